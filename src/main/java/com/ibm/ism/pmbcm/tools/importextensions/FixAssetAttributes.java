/*
 * Sets CLASSSPEC.ASSETATTRIBUTEID in the target database for each ASSETATTRID named in the
 * imported XML, taking the value from the target's own ASSETATTRIBUTE table. The whole
 * ASSETATTRIBUTE table is first read into a map. Then the document's columns are scanned and one
 * update runs per matching column. The XML itself is not changed.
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

/**
 * 
 * FixAssetAttributes
 * 
 * Set the ASSETATTRIBUTEID of the CLASSSPEC rows from the ASSETATTRIBUTE table of the target
 * 
 */
public class FixAssetAttributes implements ImportExtension, Constants {
	
	/**
	 * Updates every CLASSSPEC row with the given ASSETATTRID, not a single row.
	 */
	void updateAssetAttributeId(Connection con, String assetAttrId, Integer assetAttributeId) throws Exception {
		PreparedStatement pstmt = con.prepareStatement("update CLASSSPEC set ASSETATTRIBUTEID=? where ASSETATTRID=?");
		pstmt.setObject(1, assetAttributeId);
		pstmt.setString(2, assetAttrId);
		pstmt.executeUpdate();
		pstmt.close();
	}
	
	/**
	 * 
	 * Update the ASSETATTRIBUTEID for every ASSETATTRID column in the XML
	 * 
	 */		
	public boolean processObject(Connection con, PrintStream log, Element e, int mode) throws Exception {
		
		log.println("Fixing ASSETATTRIBUTES");
		
		/**
		 * First load the ASSETATTRID to ASSETATTRIBUTEID mapping from ASSETATTRIBUTE in the target
		 */
		Statement stmt = con.createStatement();		
		ResultSet rs = stmt.executeQuery("select ASSETATTRID, ASSETATTRIBUTEID from ASSETATTRIBUTE");
		HashMap<String, Integer> assetAttributes = new HashMap<String, Integer>();
		
		// If an ASSETATTRID repeats in the table, the row read last decides the mapping.
		while(rs.next()) {
			assetAttributes.put(rs.getString("ASSETATTRID"), (Integer)rs.getObject("ASSETATTRIBUTEID"));
		}
		
		rs.close();
		stmt.close();					
		
		log.println("Loaded "+assetAttributes.size()+" asset attribute unique ids");
		
		Element rootElement = e.getOwnerDocument().getDocumentElement();
		
		NodeList columnNodes = rootElement.getElementsByTagName("column");
		
		/**
		 * Update each ASSETATTRIBUTEID
		 */
		for (int columnIndex=0; columnIndex<columnNodes.getLength(); ++columnIndex) {
			Element columnNode = (Element) columnNodes.item(columnIndex);

			// Columns anywhere in the document are scanned. An id that appears in several columns
			// is updated once per occurrence.
			if(columnNode.getAttribute("name").equals("ASSETATTRID")) {
				String assetAttr = columnNode.getTextContent().trim();

				// Ids absent from the target table are skipped without an update.
				if(assetAttributes.get(assetAttr) != null) {
					log.println("Setting ASSETATTRIBUTEID to "+assetAttributes.get(assetAttr)+" for ASSETATTRID "+assetAttr);
					updateAssetAttributeId(con, assetAttr, assetAttributes.get(assetAttr));
				}
			}
		}		
		
		return false;
	}

	

}
