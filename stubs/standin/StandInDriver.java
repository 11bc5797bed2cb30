/*
 * Stand-in for an Oracle or SQL Server server, which these machines can't have; it is on the test
 * classpath only. jdbc:standin:oracle:<rest> and jdbc:standin:sqlserver:<rest> open H2 as
 * jdbc:h2:<rest> in its Oracle or MSSQLServer mode and report that server's product name; every
 * other call is H2's own.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

public class StandInDriver implements Driver {

	private static final String ORACLE = "jdbc:standin:oracle:";
	private static final String SQLSERVER = "jdbc:standin:sqlserver:";

	static {
		try {
			DriverManager.registerDriver(new StandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		boolean oracle = url.startsWith(ORACLE);
		String rest = url.substring(oracle ? ORACLE.length() : SQLSERVER.length());
		Connection con = new org.h2.Driver().connect("jdbc:h2:" + rest + (oracle ? ";MODE=Oracle" : ";MODE=MSSQLServer"), info);
		String product = oracle ? "Oracle" : "Microsoft SQL Server";
		return proxy(Connection.class, con, "getMetaData", () -> proxy(DatabaseMetaData.class, con.getMetaData(), "getDatabaseProductName", () -> product));
	}

	/**
	 * Answers the named method from the callable and hands every other call to the target.
	 */
	private static <T> T proxy(Class<T> type, T target, String method, Callable<Object> answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
			if (m.getName().equals(method)) {
				return answer.call();
			}
			try {
				return m.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}));
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && (url.startsWith(ORACLE) || url.startsWith(SQLSERVER));
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
