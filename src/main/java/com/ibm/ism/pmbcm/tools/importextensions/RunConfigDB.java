/*
 * Runs two configuration tools in order, DropBackup and then ConfigDB, each set up from a map of
 * command-line style flags before its process call, and returns true.
 */
package com.ibm.ism.pmbcm.tools.importextensions;

import com.ibm.ism.pmbcm.tools.ImportExtension;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.HashMap;

import org.w3c.dom.Element;

import psdi.configure.ConfigDB;
import psdi.configure.DropBackup;

public class RunConfigDB implements ImportExtension {

	public boolean processObject(Connection con, PrintStream log, Element e, int mode) throws Exception {
		DropBackup db = new DropBackup();
		HashMap<String, String> paramsb = new HashMap<String,String>();
		paramsb.put("-l","");
		paramsb.put("-e","");
		// The -k path is relative with backslash separators, so it resolves against the process's
		// working directory.
		paramsb.put("-k","..\\..\\applications\\maximo\\properties");
		db.setup(paramsb);
		db.process();
		
		ConfigDB cdb = new ConfigDB();
		HashMap<String, String> params = new HashMap<String,String>();
		params.put("-l","");
		params.put("-r","");
		params.put("-e","");
		params.put("-k","..\\..\\applications\\maximo\\properties");
		cdb.setup(params);
		cdb.process();
		
		return true;
	}
}
