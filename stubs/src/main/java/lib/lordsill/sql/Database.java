package lib.lordsill.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Small replacement for the outside helper lib.lordsill.sql: one JDBC connection, with the work
 * handed to a served driver. Each query runs on its own statement and comes back as a ResultSet
 * read into memory, so callers may run another query, or write, while they read one.
 */
public abstract class Database {

	private Connection connection;

	protected abstract String driverClass();

	protected abstract Connection connect() throws SQLException;

	public boolean checklib() {
		try {
			Class.forName(driverClass());
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public synchronized void open() {
		try {
			connection = connect();
		} catch (SQLException e) {
			System.out.println("Could not open the database: " + e.getMessage());
			connection = null;
		}
	}

	public synchronized boolean isOpen() {
		try {
			return connection != null && connection.isValid(2);
		} catch (SQLException e) {
			return false;
		}
	}

	public synchronized void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				System.out.println("Could not close the database: " + e.getMessage());
			}
			connection = null;
		}
	}

	/** Runs any statement; one without rows gives an empty ResultSet. */
	public synchronized ResultSet query(String sql) throws SQLException {
		if (connection == null) {
			throw new SQLException("The database is not open");
		}
		try (Statement statement = connection.createStatement()) {
			CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
			if (statement.execute(sql)) {
				rows.populate(statement.getResultSet());
			}
			return rows;
		}
	}
}
