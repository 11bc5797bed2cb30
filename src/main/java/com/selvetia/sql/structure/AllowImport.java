package com.selvetia.sql.structure;

import org.flywaydb.core.internal.sqlscript.SqlStatement;

/**
 * Per-statement filter used by importDB. A null filter there imports every statement.
 */
public interface AllowImport {
	/**
	 * Specified if this statament sql import should be imported
	 * @param ssql the statment to be imported
	 * @param dbref context 
	 * @return returns false if the statement should be skiped
	 */
	boolean allowImport(SqlStatement ssql,MigrateStucture.DBImportReference dbref);
}
