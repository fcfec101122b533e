/*
 * Imports an XML content file by first setting the static database type and log on ImportObject,
 * then handing it the file and connection.
 */
package com.ibm.ism.pmbcm.tools.loaders;

import com.ibm.ism.pmbcm.script.AContentLoader;
import com.ibm.ism.pmbcm.tools.ImportObject;

import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;

public class XmlLoader extends AContentLoader {

	@Override
	public void loadContent(File inputFile, Connection con, PrintStream log,
			int dbIn) throws Exception {
		// map the loader's database code to the one ImportObject expects
		if (dbIn == 1)
			ImportObject.databaseType = 1;
		else if (dbIn == 2)
			ImportObject.databaseType = 2;
		else if (dbIn == 3)
			ImportObject.databaseType = 0;
		else throw new Exception ("Unknown database type!");

		// Both settings are static, so they must be set before importFile and apply to every later
		// import in the process.
		ImportObject.setOutput(log);
		ImportObject.importFile(con, inputFile, false);
	}
}
