/*
 * Gives the tests connections to the Maximo database through DBUtils and runs stubs/maximo.sql on
 * the first connection of a run. It also offers helpers to query, execute, build column elements
 * and import objectExport files written to disk.
 */
package com.ibm.ism.pmbcm;

import com.ibm.ism.pmbcm.tools.DBUtils;
import com.ibm.ism.pmbcm.tools.ImportObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.hsqldb.cmdline.SqlFile;

/**
 * The tests' stand-in Maximo database: seeded once per run from stubs/maximo.sql.
 */
public class MaximoDb {

	private static boolean seeded = false;

	/**
	 * Being synchronized on the static flag makes the script run once even when tests connect from
	 * several threads.
	 */
	public static synchronized Connection connect() throws Exception {
		Connection c = DBUtils.getConnection();
		if (!seeded) {
			SqlFile sql = new SqlFile(new File("stubs/maximo.sql"));
			sql.setConnection(c);
			sql.execute();
			c.commit();
			seeded = true;
		}
		return c;
	}

	/** the first column of the first row, null without a row */
	public static String query(String sql) throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery(sql);
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public static void execute(String sql) throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.execute(sql);
			// DBUtils turns autocommit off, so the change is committed here, before the connection
			// closes, for other connections to see it.
			c.commit();
		}
	}

	public static String column(String name, String value) {
		return column(name, "java.lang.String", value);
	}

	/**
	 * For example, column("A", "1") gives <column name="A"
	 * dataType="java.lang.String"><value>1</value></column>.
	 */
	public static String column(String name, String dataType, String value) {
		return "<column name=\"" + name + "\" dataType=\"" + dataType + "\"><value>" + value + "</value></column>";
	}

	/** imports an objectExport of the given root attributes and children, validated by its schema */
	public static int importXml(Path dir, String name, String rootAttributes, String... children) throws Exception {
		Path file = write(dir, name, "<objectExport " + rootAttributes + ">" + String.join("", children) + "</objectExport>");
		return ImportObject.importFromFile(file.toString(), true);
	}

	public static Path write(Path dir, String name, String content) throws IOException {
		Path file = dir.resolve(name);
		// Creating the parent directories lets a name hold subfolders, such as sub/a.xml.
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
		return file;
	}
}
