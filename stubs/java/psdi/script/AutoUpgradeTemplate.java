/*
 * Stand-in for Maximo's psdi.script.AutoUpgradeTemplate (Maximo's updatedb is the host program
 * and is not shipped here): only the members this project calls. process() is the host's call:
 * it runs a script's steps in order on the database and commits.
 */
package psdi.script;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import psdi.configure.Util;

public class AutoUpgradeTemplate {

	protected Connection con;
	protected PrintStream out;
	protected Util util;
	/** database type: 1 Oracle, 2 SQL Server, 3 DB2 (and any other) */
	protected int dbIn;
	protected String sYes = "1";

	/* what a script sets up: table names, and column entries {table, column[, sameasobject, sameasattribute]} */
	protected String[] newPTables = null;
	protected String[] changeViews = null;
	protected String[][] newPColumns = null;
	protected String[][] colsNewPTables = null;
	protected String[][] sameasNPcolumns = null;

	public AutoUpgradeTemplate(Connection con) throws Exception {
		this(con, null, System.out);
	}

	public AutoUpgradeTemplate(Connection con, PrintStream out) throws Exception {
		this(con, null, out);
	}

	public AutoUpgradeTemplate(Connection con, HashMap params, PrintStream out) throws Exception {
		this.con = con;
		this.out = out == null ? System.out : out;
		this.util = new Util(con, this.out, params);
		this.dbIn = util.dbOut;
	}

	/** runs the script's steps in order and commits */
	public void process() throws Exception {
		validationChecks();
		nativeCreateSameasTables();
		nativeCreateOtherTables();
		nativeAddSameasColumns();
		fixAttributeno();
		fixSameAs();
		con.commit();
	}

	protected void validationChecks() throws Exception {
	}

	protected void nativeCreateSameasTables() throws Exception {
	}

	protected void nativeCreateOtherTables() throws Exception {
	}

	protected void nativeAddSameasColumns() throws Exception {
	}

	protected void fixAttributeno() throws Exception {
	}

	protected void fixSameAs() throws Exception {
	}

	protected void executeSql(String sql) throws Exception {
		out.println(sql);
		Statement s = con.createStatement();
		try {
			s.execute(sql);
		} finally {
			s.close();
		}
	}

	/** creates the table with the persistent attributes of its metadata */
	protected void nativeCreateTableSub(String tbname) throws Exception {
		TreeMap attributes = (TreeMap) util.getAttributeMeta(tbname, false, true, false, false, false, null).get("$MAXATTRIBUTES");
		StringBuffer columns = new StringBuffer();
		for (Iterator i = attributes.values().iterator(); i.hasNext();) {
			HashMap attribute = (HashMap) i.next();
			if ("1".equals(attribute.get("PERSISTENT")) && attribute.get("COLUMNNAME") != null) {
				columns.append(columns.length() > 0 ? ", " : "").append(util.buildColumnLine(attribute, true, true, false));
			}
		}
		executeSql("create table " + tbname.toLowerCase() + " (" + columns + ")");
	}

	protected void colnoUpdateSub(String tbname, String name, int colno) throws Exception {
		String where = " set attributeno = " + colno + " where objectname = '" + tbname.toUpperCase() + "' and attributename = '"
				+ name.toUpperCase() + "'";
		executeSql("update maxattribute" + where);
		executeSql("update maxattributecfg" + where);
	}

	protected void sameasUpdateSub(String tbname, String name, String sameasobject, String sameasattribute) throws Exception {
		String where = " set sameasobject = '" + sameasobject.toUpperCase() + "', sameasattribute = '" + sameasattribute.toUpperCase()
				+ "' where objectname = '" + tbname.toUpperCase() + "' and attributename = '" + name.toUpperCase() + "'";
		executeSql("update maxattribute" + where);
		executeSql("update maxattributecfg" + where);
	}
}
