package lib.lordsill.sql;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** Replacement for the helper's SQLite connection: the file <folder>/<name>.db, on the xerial driver. */
public class SQLite extends Database {

	private final File file;

	public SQLite(String folder, String name) {
		this.file = new File(folder, name + ".db");
	}

	@Override
	protected String driverClass() {
		return "org.sqlite.JDBC";
	}

	@Override
	protected Connection connect() throws SQLException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
	}
}
