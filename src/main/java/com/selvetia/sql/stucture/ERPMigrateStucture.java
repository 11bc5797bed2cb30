/*
 * Creates the initial ERP schema in an empty database by running a dialect-specific DDL script and
 * then one follow-up script through the inherited importDB. migrateStructure stops early if table
 * FIRME already exists in schema TOTAL. Otherwise it picks the script paths and an AllowImport
 * filter from the context's database type, and for SQL Server or PostgreSQL first calls an
 * inherited helper with TOTAL. The same filter decides statement by statement what runs: the
 * Oracle filter rejects by substring matches against fixed name arrays, the SQL Server filter
 * accepts everything, and the PostgreSQL filter rejects one name.
 */
package com.selvetia.sql.stucture;

import com.selvetia.sql.structure.AllowImport;
import com.selvetia.sql.structure.MigrateStucture;
import com.selvetia.sql.structure.UTILS;

import java.sql.Connection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.flywaydb.core.internal.jdbc.DatabaseType;
import org.flywaydb.core.internal.sqlscript.SqlStatement;

public class ERPMigrateStucture extends MigrateStucture{
    
    public ERPMigrateStucture() {
    }

    @Override
    public void migrateStructure(Context context) throws Exception {
        Connection con = context.getDatabaseConnection();
        DatabaseType dbType = context.getDbType();
        // FIRME in TOTAL serves as the marker that the schema already exists, so a second run
        // reports status and returns without executing any DDL.
        if(UTILS.checkIFTableExists(con, "TOTAL", "FIRME")){
            context.sendStatus("TABLES ALREADY EXISTS !!");
            return;
        }
        List<String> extraScripts = new ArrayList<>(3);
        String path = null;
        String charset = "UTF-8";
        AllowImport allowImport = null;

        // Each supported case sets the main path, exactly one extra script and a filter; any other
        // type throws before import starts.
        switch (dbType) {
            case ORACLE:
                path = "com/selvetia/erp_console/sql_migration/importdb/export_ddl_oracle.sql";
                extraScripts.add("com/selvetia/erp_console/sql_migration/importdb/scripts-oracle.sql");
                allowImport = this.getAllowImportOracleInstance();
                break;
            case SQLSERVER:
                // Only SQL Server and PostgreSQL get this inherited setup call for TOTAL, and it
                // runs before any import statement.
                super.createDualSQL(con, "TOTAL");
                path = "com/selvetia/erp_console/sql_migration/importdb/export_ddl_mssql.sql";
                extraScripts.add("com/selvetia/erp_console/sql_migration/importdb/scripts-mssql.sql");
                allowImport = this.getAllowImportMSSqlInstance();
                break;
            case POSTGRESQL:
                super.createDualPG(con, "TOTAL");
                path = "com/selvetia/erp_console/sql_migration/importdb/export_ddl_postgres.sql";
                extraScripts.add("com/selvetia/erp_console/sql_migration/importdb/scripts-potgres.sql");
                allowImport = this.getAllowImportPostgresSqlInstance();
                break;
            default:
                throw new RuntimeException("Unknown Database :" + dbType);
        }
        if (path == null) {
            throw new RuntimeException("No migrator script found for database :" + dbType.getName());
        }
        System.out.println("Migrate structure path:"+path);
        System.out.println("Migrate structure extra scripts :"+extraScripts);
        long timeMigrateTables = System.currentTimeMillis();
        // The main script and every extra script are passed the same filter, so the rules below
        // apply to both.
        importDB(path, charset, context, allowImport);
        timeMigrateTables = System.currentTimeMillis() - timeMigrateTables;
        // Integer division truncates, so 2500 ms prints as 2, and NumberFormat adds locale
        // grouping for large values.
        System.out.println("Time to migrate tables seconds:"+NumberFormat.getInstance().format(timeMigrateTables/1000));
        if (!extraScripts.isEmpty()) {
            // Extra scripts run after the main script, in the order they were added.
            for (String extraScript : extraScripts) {
                importDB(extraScript, charset, context, allowImport);
            }
        }
    }
   
    /**
     * The SQL Server filter accepts every statement and ignores the reference.
     */
    private  AllowImport getAllowImportMSSqlInstance() {
        return new AllowImport() {
            @Override
            public boolean allowImport(SqlStatement script, DBImportReference ref) {
                return true;
            }
        };
    }
  
    private  AllowImport getAllowImportOracleInstance() {
        return new AllowImport() {
            @Override
            public boolean allowImport(SqlStatement script, DBImportReference ref) {
                return allowImportOracle(script);
            }
        };
    }
    /**
     * Entries are uppercase because they are matched against uppercased statement text, and any
     * statement containing one anywhere is rejected by the final loop.
     */
    private final  String[] IGNOREORACLE = new String[]{
            "set define off".toUpperCase(),
            "\"APPLICATION_CONFIG\"",
            "\"CONSOLE_LOCK\"",
            "\"EMS_ADMIN\"",
            "\"ENV_GLOBAL_LOCK\"",
            "\"EXECUTII\"",
            "\"EXECUTII_DET\"",
            "\"GLOBAL_LOCK\"",
            "\"SOLD_CLIENTI_SIPEX_TRANSE\"",
            "SMP_VDE_EVT_OCC_ARRAY"
       
    };
    /**
     * Checked only for package bodies, and as substrings, so a longer name starting with one of
     * these prefixes is also skipped.
     */
    private final String[] IGNORE_PCKGS = new String[]{
                    "SMP_VDD", 
                    "SMP_VDI", 
                    "SMP_VDJ",
                    "SMP_VDS", 
                    "SMP_VDU", 
                    "SMP_VDV"
            };
    private final String[] IGNORE_MATERIALIZED_VIEWS=new String[]{
            "REZULTAT_INDICATORI_CUBE"
    };
    /**
     * Checked only when the text contains CREATE OR REPLACE FUNCTION.
     */
    private final String[] IGNORE_FUNCTIONS=new String[]{
            "FN_GET_CLIENTI_SOLD_VIEW",
            "ST_LOTURI_GETNRLOT",
            "ST_VALIDARE_VALIDARE",
            "ST_VALIDARE_VALIDARE_STOC",
            "ST_VALIDARE_WRITE_STOC_IESIRI",
            "ST_VARSETARE_GETBOOLVALUE",
            "ST_VARSETARE_GETIDCONTVALUE",
            "ST_VARSETARE_GETIDCONTVALUE_CT",
            "ST_VARSETARE_GETNUMVALUE",
            "ST_VARSETARE_GETSTRINGVALUE"
    };

    // Decides whether an Oracle DDL statement is imported; statements for skipped schemas, objects and audit tables are rejected
    private boolean allowImportOracle(SqlStatement script){
        // Trimming and uppercasing make every check case-insensitive, but each check is a plain
        // contains, so words inside literals or comments also match.
        String upper = script.getSql().trim().toUpperCase();
        // Trigger and procedure DDL is dropped unless the text contains both EMSYS_APP and "
        // PACKAGE ", so CREATE OR REPLACE TRIGGER X is rejected.
        if ((upper.contains("CREATE ") || upper.contains("ALTER ")) && 
                (upper.contains(" TRIGGER ") || upper.contains(" PROCEDURE "))) {
            if (!upper.contains("EMSYS_APP") || !upper.contains(" PACKAGE ")) {
                return false;
            }
        }
        // Any index DDL mentioning the quoted SUPORT identifier is skipped.
        if (upper.contains("CREATE ") && upper.contains("INDEX ") ) {
            if (upper.contains("\"SUPORT\"")) {
                return false;
            }
        }
        // Index, table or trigger DDL naming anything with $AUDIT is skipped.
        if ((upper.contains("CREATE ") || upper.contains("ALTER ")) && (upper.contains("INDEX ") || upper.contains("TABLE ") || upper.contains("TRIGGER ")) && upper.contains("$AUDIT")) {
            return false;
        }
        // Database link creation and statements containing CONNECT, IDENTIFIED and AUTHENTICATED
        // together are rejected.
        if (upper.contains("CREATE ") && upper.contains("DATABASE ") && upper.contains("LINK ")) {
            return false;
        }
        if (upper.contains("CONNECT ") && upper.contains("IDENTIFIED ") && upper.contains("AUTHENTICATED ")) {
            return false;
        }
        // Rejects any text containing all five words UNABLE, RENDER, TYPE, DDL and OBJECT.
        if (upper.contains("UNABLE ") && upper.contains("RENDER ") && upper.contains("TYPE ") && upper.contains("DDL ") && upper.contains("OBJECT ")) {
            return false;
        }
        // A grant mentioning any of the six quoted schema names is rejected, even when another
        // name in it is allowed.
        if (upper.contains("GRANT ") && upper.contains(" ON ") && upper.contains(" TO ")) {
            if (upper.contains("\"BUGET\"")) {
                return false;
            }
            if (upper.contains("\"GUEST\"")) {
                return false;
            }
            if (upper.contains("\"SUPORT\"")) {
                return false;
            }
            if (upper.contains("\"TEMPORAR\"")) {
                return false;
            }
            if (upper.contains("\"RAPOARTE\"")) {
                return false;
            }
            if (upper.contains("\"LUCRETIA\"")) {
                return false;
            }
        }
        // Foreign keys pointing into BUGET or GUEST are dropped.
        if (upper.contains("FOREIGN KEY")) {
            if (upper.contains("REFERENCES \"BUGET\"")) {
                return false;
            }
            if (upper.contains("REFERENCES \"GUEST\"")) {
                return false;
            }
        }
        // The exact phrase CREATE INDEX does not match CREATE UNIQUE INDEX, so unique indexes on
        // these schemas pass this check.
        if (upper.contains("CREATE INDEX")) {
            if (upper.contains("ON \"BUGET\"")) {
                return false;
            }
            if (upper.contains("ON \"GUEST\"")) {
                return false;
            }
        }
    
        // Both words need a space on each side, so CREATE MATERIALIZED VIEW
        // REZULTAT_INDICATORI_CUBE AS ... is rejected, while a statement beginning with
        // MATERIALIZED would not be caught here.
        if(upper.contains(" MATERIALIZED ") && upper.contains(" VIEW ")){
            for (String statementIgnore : IGNORE_MATERIALIZED_VIEWS) {
                if(upper.contains(statementIgnore)){
                    return false;
                }
            }
        }
        
        if (upper.contains("CREATE OR REPLACE PACKAGE BODY ")) {
            for (String statementIgnore : IGNORE_PCKGS) {
                if(upper.contains(statementIgnore)){
                    return false;
                }
            }
             
        }
        if (upper.contains("CREATE OR REPLACE FUNCTION ")) {
            for (String statementIgnore : IGNORE_FUNCTIONS) {
                if(upper.contains(statementIgnore)){
                    return false;
                }
            }
             
        }
        // Synonyms whose text references the quoted SYS schema are rejected.
        if (upper.contains("CREATE OR REPLACE SYNONYM") && upper.contains("\"SYS\".")) {
            return false;
        }
        // The general list is checked last, after all the specific rules.
        for (String statementIgnore : IGNOREORACLE) {
            if(upper.contains(statementIgnore)){
                return false;
            }
        }
        // A statement that no rule above rejected is imported.
        return true;
    }

    private  AllowImport getAllowImportPostgresSqlInstance() {
        return new AllowImport() {
            @Override
            public boolean allowImport(SqlStatement script, DBImportReference ref) {
                return allowImportPostgres(script);
            }

            
        };
    }
    private final String[] IGNOREPOST = new String[]{
        "PLSQL_PROFILER"      
    };

    /**
     * Uses the same trim and uppercase normalization, so PLSQL_PROFILER in any case anywhere in
     * the text rejects the statement.
     */
    private boolean allowImportPostgres(SqlStatement script){
         String upper = script.getSql().trim().toUpperCase();
         for (String statementIgnore : IGNOREPOST) {
             if(upper.contains(statementIgnore)){
                 return false;
             }
         }
         return true;
    }
    
}
