/*
 * Stand-in for the SQL Server and Oracle database servers (the program's own database and
 * Clarity's), which can't be had on these machines. A JDBC driver, registered through
 * META-INF/services, that takes jdbc:sqlserver://host:port;DatabaseName=NAME (user and password
 * may stand in the URL too) and jdbc:oracle:thin:@host:port:NAME and hands on to the H2 database
 * file h2db/NAME of the working directory, in H2's MSSQLServer or Oracle mode. It comes after the
 * real drivers on the classpath, so they are tried first. Each connection runs stubs/init.sql.
 */
package stubs;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.logging.Logger;

public class dbserver implements Driver {

	static {
		try {
			DriverManager.registerDriver(new dbserver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Properties properties = new Properties();
		properties.putAll(info);
		String name = "";
		String mode = "Oracle";
		if (url.startsWith("jdbc:sqlserver:")) {
			mode = "MSSQLServer";
			String[] parts = url.split(";");
			for (int i = 1; i < parts.length; i++) {
				String key = parts[i].substring(0, parts[i].indexOf('=') + 1).toLowerCase();
				String value = parts[i].substring(parts[i].indexOf('=') + 1);
				if (key.equals("databasename=")) {
					name = value;
				} else if (key.equals("user=") || key.equals("password=")) {
					properties.setProperty(key.substring(0, key.length() - 1), value);
				}
			}
		} else {
			name = url.substring(url.lastIndexOf(':') + 1);
		}
		return new org.h2.Driver().connect("jdbc:h2:./h2db/" + name + ";MODE=" + mode + ";NON_KEYWORDS=VALUE;INIT=RUNSCRIPT FROM 'classpath:stubs/init.sql'", properties);
	}

	public boolean acceptsURL(String url) {
		return url != null && (url.startsWith("jdbc:sqlserver://") || url.startsWith("jdbc:oracle:thin:@"));
	}

	/**
	 * The procedure Z_INS_SQLTRACE, which H2 cannot compile from T-SQL or PL/SQL: one row into
	 * z_sqltrace, its columns in the order of the parameters.
	 */
	public static int insSqltrace(Connection con, int id, String logfile, Timestamp logDate, String userName, String sessionId, String action, String service, int nonsqlTime, String query, String queryparam, int executeTime, int openTime) throws SQLException {
		Object[] values = {id, logfile, logDate, userName, sessionId, action, service, nonsqlTime, query, queryparam, executeTime, openTime};
		try (PreparedStatement insert = con.prepareStatement("insert into z_sqltrace values (?,?,?,?,?,?,?,?,?,?,?,?)")) {
			for (int i = 0; i < values.length; i++) {
				insert.setObject(i + 1, values[i]);
			}
			return insert.executeUpdate();
		}
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
