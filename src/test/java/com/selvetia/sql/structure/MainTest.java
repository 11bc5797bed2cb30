/*
 * Runs Main end to end in console mode, once against a real PostgreSQL database and once per
 * server against an H2 database opened through a jdbc:standin URL, and checks what Main prints to
 * standard output. runMain sets the console and jdbc.* properties, captures System.out and then
 * restores everything. Each test runs Main twice, so the second run must report that the tables
 * exist and must run no scripts. hasIndex reads JDBC metadata to confirm that indexes were created
 * with the tables.
 */
package com.selvetia.sql.structure;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs Main in console mode, as a user starts it, so the provider comes from ServiceLoader.
 */
class MainTest {

	/**
	 * System properties and System.out belong to the whole JVM, so finally puts them back even
	 * when Main throws; otherwise later tests would inherit console mode and lose their output.
	 * jdbc.password is never set, so the connection gets a null password.
	 */
	private static String runMain(String url, String user) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setProperty("console", "true");
		System.setProperty("jdbc.url", url);
		System.setProperty("jdbc.user", user);
		try {
			// Autoflush pushes each println into the buffer.
			System.setOut(new PrintStream(buffer, true));
			Main.main(new String[0]);
		} finally {
			System.setOut(out);
			System.clearProperty("console");
			System.clearProperty("jdbc.url");
			System.clearProperty("jdbc.user");
		}
		return buffer.toString();
	}

	private static boolean hasIndex(Connection con, String schema, String table, String index) throws Exception {
		// Passing unique=false lists every index, not just unique ones. PostgreSQL folds unquoted
		// names to lower case, so its test asks for total/firme/firme_denumire, while H2 stores
		// them upper case.
		try (ResultSet rs = con.getMetaData().getIndexInfo(null, schema, table, false, false)) {
			while (rs.next()) {
				if (index.equals(rs.getString("INDEX_NAME"))) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	void migratesPostgresOnceThenLeavesItAlone() throws Exception {
		try (PgTestDatabase db = new PgTestDatabase()) {
			String first = runMain(db.url, "postgres");
			// The first run on an empty database must report exactly one executed script.
			assertTrue(first.contains("Number of scripts executed:1"), first);
			try (Connection con = db.connect()) {
				assertTrue(UTILS.checkIFTableExists(con, "TOTAL", "FIRME"));
				assertTrue(hasIndex(con, "total", "firme", "firme_denumire"));
			}
			String second = runMain(db.url, "postgres");
			assertTrue(second.contains("TABLES ALREADY EXISTS !!"), second);
			assertFalse(second.contains("Number of scripts executed"), second);
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "oracle", "sqlserver" })
	void migratesThroughTheStandIn(String server) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after Main closes its connection,
		// so the check below sees the tables. INIT creates schema TOTAL on every connect, and the
		// server name in the database name keeps the two runs apart.
		String h2 = "mem:" + server + ";DB_CLOSE_DELAY=-1;INIT=CREATE SCHEMA IF NOT EXISTS TOTAL";
		String first = runMain("jdbc:standin:" + server + ":" + h2, "sa");
		assertFalse(first.contains("EXCEPTION"), first);
		// A plain jdbc:h2 URL with the same tail reaches the same in-memory database without the
		// product-name change.
		try (Connection con = DriverManager.getConnection("jdbc:h2:" + h2, "sa", null)) {
			assertTrue(UTILS.checkIFTableExists(con, "TOTAL", "FIRME"));
			assertTrue(hasIndex(con, "TOTAL", "FIRME", "FIRME_DENUMIRE"));
		}
		assertTrue(runMain("jdbc:standin:" + server + ":" + h2, "sa").contains("TABLES ALREADY EXISTS !!"));
	}
}
