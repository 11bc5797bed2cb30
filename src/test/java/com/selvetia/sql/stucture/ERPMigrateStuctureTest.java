/*
 * Checks the statement filter that ERPMigrateStucture builds for Oracle without running any
 * script. FilterCatcher overrides importDB to keep the last AllowImport it is handed, and
 * migrateStructure runs on an H2 connection that reports itself as Oracle through the
 * jdbc:standin:oracle URL. allows wraps a piece of SQL in a Flyway ParsedSqlStatement and asks the
 * filter about it. The asserts pair rejected and accepted statements of the same kind.
 */
package com.selvetia.sql.stucture;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvetia.sql.structure.AllowImport;
import com.selvetia.sql.structure.MigrateStucture;

import java.sql.DriverManager;

import org.flywaydb.core.internal.sqlscript.ParsedSqlStatement;
import org.junit.jupiter.api.Test;

class ERPMigrateStuctureTest {

	/**
	 * Keeps the filter that migrateStructure hands to importDB instead of running the scripts.
	 */
	static class FilterCatcher extends ERPMigrateStucture {
		AllowImport allowImport;

		@Override
		protected void importDB(String path, String charset, Context context, AllowImport allowImport) {
			this.allowImport = allowImport;
		}
	}

	private static boolean allows(AllowImport allowImport, String sql) {
		// Passes a null reference, so the filter gets nothing but the statement.
		return allowImport.allowImport(new ParsedSqlStatement(0, 1, 1, sql, null, true), null);
	}

	@Test
	void oracleFilterDropsListedObjectsAndKeepsTheRest() throws Exception {
		FilterCatcher catcher = new FilterCatcher();
		// The connection reports the product name Oracle, so Context accepts it and
		// migrateStructure takes its Oracle path.
		try (MigrateStucture.Context context = new MigrateStucture.Context(DriverManager.getConnection("jdbc:standin:oracle:mem:filter", "sa", null))) {
			catcher.migrateStructure(context);
		}
		AllowImport oracle = catcher.allowImport;
		// The paired asserts show that the filter goes by object or grantee, not by kind: a grant
		// to BUGET is dropped and a grant to ALTUL is kept, and ST_LOTURI_GETNRLOT is dropped
		// while FN_OTHER is kept.
		assertFalse(allows(oracle, "CREATE TABLE \"TOTAL\".\"FIRME$AUDIT\" (ID NUMBER)"));
		assertFalse(allows(oracle, "CREATE DATABASE LINK REMOTE CONNECT TO X IDENTIFIED BY Y USING 'Z'"));
		assertFalse(allows(oracle, "GRANT SELECT ON \"TOTAL\".\"FIRME\" TO \"BUGET\""));
		assertFalse(allows(oracle, "CREATE OR REPLACE PACKAGE BODY \"TOTAL\".\"SMP_VDD\" AS END;"));
		assertFalse(allows(oracle, "CREATE OR REPLACE FUNCTION \"TOTAL\".\"ST_LOTURI_GETNRLOT\" RETURN NUMBER AS BEGIN RETURN 1; END;"));
		assertFalse(allows(oracle, "CREATE MATERIALIZED VIEW \"TOTAL\".\"REZULTAT_INDICATORI_CUBE\" AS SELECT 1 FROM DUAL"));
		assertFalse(allows(oracle, "CREATE TABLE \"TOTAL\".\"EXECUTII\" (ID NUMBER)"));
		assertTrue(allows(oracle, "CREATE OR REPLACE FUNCTION \"TOTAL\".\"FN_OTHER\" RETURN NUMBER AS BEGIN RETURN 1; END;"));
		assertTrue(allows(oracle, "GRANT SELECT ON \"TOTAL\".\"FIRME\" TO \"ALTUL\""));
		assertTrue(allows(oracle, "CREATE TABLE \"TOTAL\".\"FIRME\" (ID NUMBER)"));
	}
}
