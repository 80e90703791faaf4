/*
 * Opens JDBC connections through the MariaDB driver, with a five-second connect timeout.
 */
package lib.lordsill.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** Replacement for the helper's MySQL connection, on the MariaDB JDBC driver. */
public class MySQL extends Database {

	private final String host;
	private final int port;
	private final String database;
	private final String username;
	private final String password;

	public MySQL(String host, int port, String database, String username, String password) {
		this.host = host;
		this.port = port;
		this.database = database;
		this.username = username;
		this.password = password;
	}

	@Override
	protected String driverClass() {
		return "org.mariadb.jdbc.Driver";
	}

	@Override
	protected Connection connect() throws SQLException {
		return DriverManager.getConnection("jdbc:mariadb://" + host + ":" + port + "/" + database
				+ "?connectTimeout=5000", username, password);
	}
}
