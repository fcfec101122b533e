/*
 * Before a WFPROCESS object is imported, rewrites its PROCESSREV value in the XML to one more than
 * the highest revision the target database holds for the same PROCESSNAME. The import then adds a
 * new revision instead of replacing an existing one. It reads the name from the document, queries
 * the maximum, and writes the result back.
 */
package com.ibm.ism.pmbcm.tools.importextensions;

import com.ibm.ism.pmbcm.tools.Constants;
import com.ibm.ism.pmbcm.tools.ImportExtension;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * AddNewWorkflowRevision
 * 
 * Don't overwrite WFPROCESS, copy it instead. If the workflow already exists, then add a new revision to it
 * 
 */
public class AddNewWorkflowRevision implements ImportExtension, Constants {
	
	/**
	 * 
	 * Set the PROCESSREV to max(processrev)+1
	 * 
	 */	
	public boolean processObject(Connection con, PrintStream log, Element e, int mode) throws Exception {
		log.println("Start AddNewWorkflowRevision");
		
		Element rootElement = e.getOwnerDocument().getDocumentElement();
		
		NodeList columnNodes = rootElement.getElementsByTagName("column");
		
		/**
		 * First find the PROCESSNAME out
		 */
		String processName = "";
		
		// Scans every column in the whole document, not just e. If several PROCESSNAME columns
		// exist the last one wins, and with none the query runs with an empty name.
		for (int columnIndex=0; columnIndex<columnNodes.getLength(); ++columnIndex) {
			Element columnNode = (Element) columnNodes.item(columnIndex);
			if(columnNode.getAttribute("name").equals("PROCESSNAME")) {
				processName = columnNode.getTextContent().trim();
				log.println("ProcessName "+processName);
			}			
		}

		/**
		 * Query to max(PROCESSREV)
		 */
		PreparedStatement stmt = con.prepareStatement("select max(processrev) from wfprocess where processname = ?");
		stmt.setString(1, processName);
		ResultSet rs = stmt.executeQuery();
		// An aggregate query returns one row. With no revisions, max is SQL NULL, getInt yields 0
		// and the new revision is 1; existing revisions 1, 2 and 3 give 4.
		rs.next();
		int processRev = rs.getInt(1) + 1;
		rs.close();
		stmt.close();					

		columnNodes = rootElement.getElementsByTagName("column");

		for (int columnIndex=0; columnIndex<columnNodes.getLength(); ++columnIndex) {
			Element columnNode = (Element) columnNodes.item(columnIndex);
			if(columnNode.getAttribute("name").equals("PROCESSREV")) {
				// Only the first value child of each PROCESSREV column is replaced.
				columnNode.getElementsByTagName("value").item(0).setTextContent(processRev+"");
				log.println("Setting process revision to maximum: "+processRev);
			}
		}
		
		
		log.println("End AddNewWorkflowRevision");		
		return true;
	}

	

}
