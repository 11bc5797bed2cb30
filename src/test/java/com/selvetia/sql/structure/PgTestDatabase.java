package com.selvetia.sql.structure;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * A fresh PostgreSQL database of the test's own, with schema total; close() drops it.
 */
public class PgTestDatabase implements AutoCloseable {

	/**
	 * A random UUID with its dashes removed keeps the name unique across runs and valid as an
	 * unquoted identifier.
	 */
	public final String name = "backend_test_" + UUID.randomUUID().toString().replace("-", "");
	public final String url = "jdbc:postgresql://127.0.0.1:5432/" + name;

	public PgTestDatabase() throws SQLException {
		execute("jdbc:postgresql://127.0.0.1:5432/postgres", "create database " + name);
		execute(url, "create schema total");
	}

	public Connection connect() throws SQLException {
		return DriverManager.getConnection(url, "postgres", null);
	}

	public static void execute(String url, String sql) throws SQLException {
		try (Connection con = DriverManager.getConnection(url, "postgres", null); Statement st = con.createStatement()) {
			st.execute(sql);
		}
	}

	@Override
	public void close() throws SQLException {
		// with (force) ends any connections still open, so the drop succeeds even if a test leaks
		// one.
		execute("jdbc:postgresql://127.0.0.1:5432/postgres", "drop database " + name + " with (force)");
	}
}
