package com.ibm.ism.pmbcm.tools.importextensions;

import com.ibm.ism.pmbcm.tools.ImportExtension;

import java.io.PrintStream;
import java.sql.Connection;

import org.w3c.dom.Element;

/**
 * 
 * DatabaseCommit
 * 
 * use the database commit extension with the SAME connection used in the other extensions
 * to write a database commit
 * 
 */
public class DatabaseCommit implements ImportExtension {

	/**
	 * call con.commit() for the processed object
	 */
	public boolean processObject(Connection con, PrintStream log, Element e, int mode) throws Exception {		
		// Commits all work done so far on the shared connection; JDBC throws SQLException if the
		// connection is in auto-commit mode.
		con.commit();
		return true;
	}

	

}
