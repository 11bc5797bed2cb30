/*
 * Static helpers. One renders a throwable's stack trace as a string. The other checks through JDBC
 * metadata whether a table exists, lower-casing schema and table names for PostgreSQL, which
 * stores unquoted names in lower case.
 */
package com.selvetia.sql.structure;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class UTILS {
	public static String printException(Throwable th) {
		StringWriter sw =  new StringWriter();
		th.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
	
    public static boolean checkIFTableExists(Connection con,String schema,String tableName) throws SQLException {
        boolean isNotPostgress = isNotPostgres(con);
        // Any matching row counts as the table existing.
        try( ResultSet rs=con.getMetaData().getTables(null, (isNotPostgress?schema:schema.toLowerCase()), (isNotPostgress?tableName:tableName.toLowerCase()),null); ) {
            return rs.next();
        }
    }    
    
	private static boolean isNotPostgres(Connection con) throws SQLException {
		return !con.getMetaData().getDatabaseProductName().toUpperCase().contains("POSTGRE");
	}
}
