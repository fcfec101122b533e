/*
 * Stand-in for Maximo's updatedb (the host program, not shipped here), reduced to its part for
 * one script: it creates the named script class with a connection from maximo.properties on the
 * classpath and calls process().
 *
 * java psdi.script.UpdateDB psdi.bcpm_pmp.en.V710_04
 */
package psdi.script;

import java.sql.Connection;

import psdi.configure.ConfigDB;

public class UpdateDB {

	public static void main(String[] args) throws Exception {
		Connection con = ConfigDB.connect();
		try {
			AutoUpgradeTemplate script = (AutoUpgradeTemplate) Class.forName(args[0]).getConstructor(Connection.class).newInstance(con);
			script.process();
			System.out.println("UpdateDB: " + args[0] + " done");
		} finally {
			con.close();
		}
	}
}
