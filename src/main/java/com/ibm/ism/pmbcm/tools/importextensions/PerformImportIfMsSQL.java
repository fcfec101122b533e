package com.ibm.ism.pmbcm.tools.importextensions;

import com.ibm.ism.pmbcm.tools.Constants;
import com.ibm.ism.pmbcm.tools.ImportExtension;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This import controller checks for a condition, and if true, will import the objects from the export.<br>
 * <code>
 * if (true) {<br>
 *    // In this case, if true, then import all items.<br>
 * } else {<br>
 *    // Remove all elements from XML to skip import...<br>
 *    deleteChildren(log, e);<br>
 * }<br>
 * </code>
 *
 */
public class PerformImportIfMsSQL implements ImportExtension, Constants {

	/**
	 * Lets the objects through only on Microsoft SQL Server. Otherwise it strips every child from
	 * e. Returns true either way, so the skip shows only in the emptied element.
	 */
	public boolean processObject(Connection con, PrintStream log, Element e, int mode) throws Exception {
		boolean isMsSQL = isDatabasePlatform(con, log, "MICROSOFT");
		if (isMsSQL) {
			log.println("Check: importing objects...");
		} else {
			log.println("Check: remove all elements from XML to skip import...");
			deleteChildren(log, e);
			log.println("Check: done.");
		}
		return true;
	}

	private boolean isDatabasePlatform(Connection con, PrintStream log, String  desiredDbVendor) throws SQLException {
		boolean isDesiredPlatform = false;

		String dbVendor = con.getMetaData().getDatabaseProductName().toUpperCase();
		log.println("Check 1: database platform is " + dbVendor);
		
		// Substring match on the upper-cased product name. For example, "Microsoft SQL Server"
		// becomes "MICROSOFT SQL SERVER" and passes.
		if (dbVendor.indexOf(desiredDbVendor) >= 0) {
			isDesiredPlatform = true;
			log.println("Check: ensure migration database platform is " + desiredDbVendor + "! [OK]");
		} else {
			log.println("Check: ensure migration database platform is " + desiredDbVendor + "! [FAILED]");
		}
		return isDesiredPlatform;
	}

	private void deleteChildren(PrintStream log, Node e) {
		NodeList allChildren = e.getChildNodes();
		// Re-reads the child list after each removal and always takes the first child. Every
		// child, text nodes included, is removed, while e itself stays.
		while ((allChildren != null) && (allChildren.getLength() > 0)) {
			Node child = allChildren.item(0);
			e.removeChild(child);
			allChildren = e.getChildNodes();
		}
	}
	
}
