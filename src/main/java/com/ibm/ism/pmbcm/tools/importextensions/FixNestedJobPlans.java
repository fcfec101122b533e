/*
 * Sets JOBTASK.NESTEDJOBPLANID from the nested job plan numbers found in the import document,
 * using the JOBPLANID each number has in the connected database. processObject first loads every
 * JPNUM and JOBPLANID pair from JOBPLAN into a map. It then scans every NESTEDJPNUM column in the
 * whole document and calls updateNestedJobPlanId for each number found in the map.
 */
package com.ibm.ism.pmbcm.tools.importextensions;

import com.ibm.ism.pmbcm.tools.Constants;
import com.ibm.ism.pmbcm.tools.ImportExtension;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FixNestedJobPlans implements ImportExtension, Constants {

	/**
	 * Updates every JOBTASK row with this nested plan number, not only rows from this document;
	 * the Integer is unboxed for setInt.
	 */
	void updateNestedJobPlanId(Connection con, String nestedJpNum, Integer nestedJobPlanId) throws Exception {
		PreparedStatement pstmt = con.prepareStatement(
				"update JOBTASK set NESTEDJOBPLANID=? where NESTEDJPNUM=?");
		pstmt.setInt(1, nestedJobPlanId);
		pstmt.setString(2, nestedJpNum);
		pstmt.executeUpdate();
		pstmt.close();
	}

	
	public boolean processObject(Connection con, PrintStream log, Element e, int mode) throws Exception {
		log.println("Fixing NESTEDJOBPLANS");

		// get the jobplan ids
		Statement stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery("select JPNUM, JOBPLANID from JOBPLAN");
		HashMap<String, Integer> jobPlans = new HashMap<String, Integer>();
		while (rs.next()) {
			// If a JPNUM occurs in several rows, the id of the last row read wins.
			jobPlans.put(rs.getString("JPNUM"), new Integer(rs.getInt("JOBPLANID")));
		}
		rs.close();
		stmt.close();
		
		log.println("Loaded " + jobPlans.size() + " jobplan ids");

		Element rootElement = e.getOwnerDocument().getDocumentElement();
		NodeList columnNodes = rootElement.getElementsByTagName("column");
		for (int lcv=0;lcv<columnNodes.getLength();lcv++) {
			Element columnNode = (Element) columnNodes.item(lcv);
			if (columnNode.getAttribute("name").equals("NESTEDJPNUM") ) {
				String nestedJpNum = columnNode.getTextContent().trim();
				// Numbers with no JOBPLAN row are skipped without a log line; a number that
				// appears in several columns is updated once per occurrence.
				if (jobPlans.get(nestedJpNum) != null) {
					log.println("Setting NESTEDJOBPLANID to " + jobPlans.get(nestedJpNum) + " for NESTEDJPNUM " + nestedJpNum);
					updateNestedJobPlanId(con, nestedJpNum, jobPlans.get(nestedJpNum));
				}
			}
		}
		
		// Returns false, unlike the other extensions here.
		return false;
	}
	
	
}
