/*
 * Tests importDB through a small subclass that imports importdb-test.sql into a PostgreSQL
 * database made once for the class. Schema total is dropped and recreated before each test, and
 * status lines are collected into a list, so the tests can check exact messages and their order.
 * The cases are these: a failing statement is reported and the import continues, the filter skips
 * what it rejects, a null filter runs everything, and both a missing script and an unrecognised
 * database raise a RuntimeException.
 */
package com.selvetia.sql.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MigrateStuctureTest {

	/**
	 * Imports one script of the test's own through importDB.
	 */
	static class ScriptMigrate extends MigrateStucture {
		final String path;
		final AllowImport allowImport;

		ScriptMigrate(String path, AllowImport allowImport) {
			this.path = path;
			this.allowImport = allowImport;
		}

		@Override
		public void migrateStructure(Context context) throws Exception {
			importDB(path, "UTF-8", context, allowImport);
		}
	}

	static PgTestDatabase db;
	/**
	 * JUnit makes a new instance for each test method, so this list starts empty for every test.
	 */
	final List<String> status = new ArrayList<>();

	@BeforeAll
	static void createDatabase() throws Exception {
		db = new PgTestDatabase();
	}

	@AfterAll
	static void dropDatabase() throws Exception {
		db.close();
	}

	@BeforeEach
	void emptySchema() throws Exception {
		// cascade also drops the tables the previous test created, so exists() reflects only the
		// current run.
		PgTestDatabase.execute(db.url, "drop schema total cascade; create schema total");
	}

	private void run(AllowImport allowImport) throws Exception {
		// try-with-resources closes the context when the import ends, whether or not it throws.
		try (MigrateStucture.Context context = new MigrateStucture.Context(db.connect(), status::add)) {
			new ScriptMigrate("importdb-test.sql", allowImport).migrateStructure(context);
		}
	}

	private static boolean exists(String table) throws Exception {
		try (Connection con = db.connect()) {
			return UTILS.checkIFTableExists(con, "total", table);
		}
	}

	@Test
	void reportsAFailingStatementAndGoesOnAndSkipsWhatTheFilterRejects() throws Exception {
		// The filter rejects every statement whose SQL contains "skipped", so the table of that
		// name must never appear.
		run((statement, ref) -> !statement.getSql().contains("skipped"));
		// The expected order is the failing SQL, then its exception, then the summary line;
		// after_error existing shows that the import went on past the failure.
		assertEquals("SQL :insert into total.missing values (1)", status.get(0));
		assertTrue(status.get(1).startsWith("EXCEPTION : org.postgresql.util.PSQLException"), status.get(1));
		assertEquals("Number of scripts executed:4 lines:4 time seconds:0", status.get(2));
		assertTrue(exists("after_error"));
		assertFalse(exists("skipped"));
	}

	@Test
	void runsEveryStatementWithoutAFilter() throws Exception {
		// With a null filter every statement runs, so the table the filter test skips now exists
		// too.
		run(null);
		assertTrue(exists("before_error"));
		assertTrue(exists("skipped"));
	}

	@Test
	void failsOnAMissingScriptOrAnUnknownDatabase() throws Exception {
		// This constructor takes no status listener.
		try (MigrateStucture.Context context = new MigrateStucture.Context(db.connect())) {
			RuntimeException missing = assertThrows(RuntimeException.class, () -> new ScriptMigrate("no-such.sql", null).migrateStructure(context));
			assertEquals("No ddl sql found for :no-such.sql", missing.getMessage());
		}
		// Plain H2 reports its own product name, which the Context constructor rejects with
		// "Unknown Database".
		try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:unknown")) {
			RuntimeException unknown = assertThrows(RuntimeException.class, () -> new MigrateStucture.Context(h2));
			assertTrue(unknown.getMessage().startsWith("Unknown Database"));
		}
	}
}
