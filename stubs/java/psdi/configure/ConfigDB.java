/*
 * Stand-in for Maximo's ConfigDB tool (Maximo is the host program and is not shipped here):
 * it applies the pending changes of MAXOBJECTCFG and MAXATTRIBUTECFG (CHANGED other than 'N')
 * to MAXOBJECT and MAXATTRIBUTE and clears their flags; all the attributes of a flagged object
 * are applied. It opens its own connection from maximo.properties on the classpath.
 */
package psdi.configure;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;

public class ConfigDB {

	public void setup(HashMap<String, String> params) {
	}

	public void process() throws Exception {
		Connection con = connect();
		try {
			Statement s = con.createStatement();
			apply(s, "maxattribute", "c.objectname = t.objectname and c.attributename = t.attributename",
					" or exists (select 1 from maxobjectcfg o where o.objectname = c.objectname and o.changed <> 'N')");
			apply(s, "maxobject", "c.objectname = t.objectname", "");
			s.close();
			con.commit();
		} finally {
			con.close();
		}
	}

	private void apply(Statement s, String table, String sameRow, String orChanged) throws SQLException {
		StringBuffer columns = new StringBuffer();
		ResultSet rs = s.executeQuery("select * from " + table + " where 1 = 0");
		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
			columns.append(i > 1 ? "," : "").append(rs.getMetaData().getColumnName(i));
		}
		rs.close();
		String changedRows = "from " + table + "cfg c where (c.changed <> 'N'" + orChanged + ")";
		int count = s.executeUpdate("delete from " + table + " t where exists (select 1 " + changedRows + " and " + sameRow + ")");
		count = s.executeUpdate("insert into " + table + " (" + columns + ") select " + columns + " " + changedRows);
		s.executeUpdate("update " + table + "cfg set changed = 'N' where changed <> 'N'");
		System.out.println("ConfigDB: " + count + " changed rows of " + table + "cfg applied");
	}

	/** a connection to the database of maximo.properties on the classpath, as Maximo's tools open it */
	public static Connection connect() throws Exception {
		Properties props = new Properties();
		InputStream in = ConfigDB.class.getClassLoader().getResourceAsStream("maximo.properties");
		if (in == null) {
			throw new Exception("maximo.properties not found on the classpath");
		}
		props.load(in);
		in.close();
		Class.forName(props.getProperty("mxe.db.driver"));
		Connection con = DriverManager.getConnection(props.getProperty("mxe.db.url"), props.getProperty("mxe.db.user"),
				props.getProperty("mxe.db.password"));
		con.setAutoCommit(false);
		return con;
	}
}
