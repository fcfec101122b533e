/*
 * Stand-in for Maximo's psdi.configure.Util (Maximo is the host program and is not shipped
 * here): only the members this project calls, each doing the plain thing on the database.
 * Metadata maps hold a table row's columns (upper case names) with their values as strings.
 */
package psdi.configure;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Util {

	private static final List<String> NUMERIC_TYPES = Arrays.asList("INTEGER", "SMALLINT", "BIGINT", "DECIMAL",
			"FLOAT", "AMOUNT", "DURATION", "YORN");

	/** database type: 1 Oracle, 2 SQL Server, 3 DB2 (and any other) */
	public int dbOut;

	private Connection con;

	public Util(Connection con, PrintStream out, HashMap params) throws SQLException {
		this.con = con;
		this.dbOut = dbType(con);
	}

	public static int dbType(Connection con) throws SQLException {
		String name = con.getMetaData().getDatabaseProductName().toUpperCase();
		return name.indexOf("ORACLE") >= 0 ? 1 : name.indexOf("MICROSOFT") >= 0 ? 2 : 3;
	}

	/** the first column of the first row, null without a row */
	public String selectString(String sql) throws SQLException {
		Statement s = con.createStatement();
		try {
			ResultSet rs = s.executeQuery(sql);
			return rs.next() ? rs.getString(1) : null;
		} finally {
			s.close();
		}
	}

	public boolean rowFound(String sql) throws SQLException {
		Statement s = con.createStatement();
		try {
			return s.executeQuery(sql).next();
		} finally {
			s.close();
		}
	}

	/** the highest attribute number of the object that meets the condition, 0 if none */
	public int getMaxColno(String objectname, boolean cfg, String condition) throws SQLException {
		String max = selectString("select max(attributeno) from maxattribute" + (cfg ? "cfg" : "") + " where objectname = '"
				+ objectname.toUpperCase() + "' and " + condition);
		return max == null ? 0 : Integer.parseInt(max);
	}

	/** "$MAXATTRIBUTES" -> the object's attributes by name, from MAXATTRIBUTECFG if cfg, else MAXATTRIBUTE */
	public TreeMap getAttributeMeta(String objectname, boolean cfg, boolean p2, boolean p3, boolean p4, boolean p5,
			String entityname) throws SQLException {
		TreeMap<String, HashMap<String, Object>> attributes = new TreeMap<String, HashMap<String, Object>>();
		for (HashMap<String, Object> row : rows("maxattribute" + (cfg ? "cfg" : ""), objectname)) {
			attributes.put((String) row.get("ATTRIBUTENAME"), row);
		}
		TreeMap<String, Object> meta = new TreeMap<String, Object>();
		meta.put("$MAXATTRIBUTES", attributes);
		return meta;
	}

	/**
	 * objectname -> the object's row (MAXOBJECTCFG if cfg, else MAXOBJECT) with its attributes under "$ATTRIBUTES";
	 * an object without a row has only its (empty) attributes
	 */
	public TreeMap getObjectMeta(String objectname, boolean cfg, boolean p2, boolean p3, boolean p4, boolean p5,
			boolean p6, boolean p7) throws SQLException {
		TreeMap<String, HashMap<String, Object>> objects = new TreeMap<String, HashMap<String, Object>>();
		HashMap<String, Object> object = new HashMap<String, Object>();
		for (HashMap<String, Object> row : rows("maxobject" + (cfg ? "cfg" : ""), objectname)) {
			object = row;
		}
		object.put("$ATTRIBUTES", getAttributeMeta(objectname, cfg, false, false, false, false, null));
		objects.put(objectname, object);
		return objects;
	}

	/** "I" for a new object, "A" if a value differs from the configured one, else "N" */
	public String reEvaluateObjectChanged(HashMap newObject, HashMap oldObject, boolean p2, Object p3) {
		return changeFlag(newObject, oldObject);
	}

	/** "I" for a new attribute, "A" if a value differs from the configured one, else "N" */
	public String reEvaluateAttributeChanged(String objectname, HashMap newAttribute, HashMap oldAttribute, Object p3,
			boolean p4) {
		return changeFlag(newAttribute, oldAttribute);
	}

	private static String changeFlag(Map newMeta, Map oldMeta) {
		if (oldMeta == null || oldMeta.get("OBJECTNAME") == null) {
			return "I";
		}
		for (Object key : newMeta.keySet()) {
			if (!key.equals("CHANGED") && !((String) key).startsWith("$") && oldMeta.containsKey(key)
					&& !Objects.equals(newMeta.get(key), oldMeta.get(key))) {
				return "A";
			}
		}
		return "N";
	}

	public boolean useQuotes(String maxType) {
		return !NUMERIC_TYPES.contains(maxType);
	}

	public boolean nativeColumnExists(String tbname, String columnname) throws SQLException {
		ResultSet rs = con.getMetaData().getColumns(null, null, tbname.toUpperCase(), columnname.toUpperCase());
		try {
			return rs.next();
		} finally {
			rs.close();
		}
	}

	/** the column definition of an attribute for create or alter table */
	public String buildColumnLine(HashMap colInfo, boolean p1, boolean p2, boolean p3) {
		String maxType = (String) colInfo.get("MAXTYPE");
		String type = "varchar(" + colInfo.get("LENGTH") + ")";
		if (NUMERIC_TYPES.contains(maxType)) {
			type = maxType.equals("DECIMAL") || maxType.equals("AMOUNT") ? "decimal(" + colInfo.get("LENGTH") + ",2)" : "integer";
		} else if (maxType.equals("DATE")) {
			type = "date";
		} else if (maxType.equals("DATETIME")) {
			type = "timestamp";
		}
		return colInfo.get("COLUMNNAME") + " " + type + ("1".equals(colInfo.get("REQUIRED")) ? " not null" : "");
	}

	private java.util.ArrayList<HashMap<String, Object>> rows(String table, String objectname) throws SQLException {
		java.util.ArrayList<HashMap<String, Object>> rows = new java.util.ArrayList<HashMap<String, Object>>();
		PreparedStatement ps = con.prepareStatement("select * from " + table + " where objectname = ?");
		try {
			ps.setString(1, objectname.toUpperCase());
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnName(i).toUpperCase(), rs.getString(i));
				}
				rows.add(row);
			}
		} finally {
			ps.close();
		}
		return rows;
	}
}
