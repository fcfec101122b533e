/*
 * Builds a static map from the query ids in the exported XML to the ids the same queries have in
 * the target database. Queries are matched by APP and CLAUSENAME, and getCurrentQueryId reads the
 * map.
 */
package com.ibm.ism.pmbcm.tools.importextensions;

import com.ibm.ism.pmbcm.tools.Constants;
import com.ibm.ism.pmbcm.tools.ExportObject;
import com.ibm.ism.pmbcm.tools.ImportExtension;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CaptureNewQueryId implements ImportExtension, Constants {
	// map original query id to current query id
	final static HashMap<Integer, Integer> queryIds = new HashMap<Integer, Integer>();

	public static Integer getCurrentQueryId(Integer originalId) {
		return queryIds.get(originalId);
	}

	public boolean processObject(Connection con, PrintStream log, Element e, int mode)
			throws Exception {
		Integer originalId = null;
		Integer currentId = null;

		Element rootElement = e.getOwnerDocument().getDocumentElement();

		NodeList objectNodes = rootElement.getElementsByTagName("object");

		// Looks up each object element at any depth of the document, whichever element e is, so
		// one call can map many queries.
		for (int objectIndex = 0; objectIndex < objectNodes.getLength(); ++objectIndex) {
			Element objectNode = (Element) objectNodes.item(objectIndex);
			currentId = null;

			originalId = (Integer) ExportObject.getObjectValue(objectNode, "QUERYID");
			String app = (String) ExportObject.getObjectValue(objectNode, "APP");
			String clauseName = (String) ExportObject.getObjectValue(objectNode, "CLAUSENAME");
			PreparedStatement pstmt = con.prepareStatement("select QUERYID from QUERY where APP=? and CLAUSENAME=?");
			pstmt.setObject(1, app);
			pstmt.setString(2, clauseName);
			ResultSet rs = pstmt.executeQuery();

			if (rs.next()) {
				currentId = rs.getInt("QUERYID");
			}

			rs.close();
			pstmt.close();

			// Objects with no QUERYID, or with no matching row in QUERY, are left out of the map.
			if (currentId != null && originalId != null) {
				log.println("Query ID Mapping " + originalId + " ---> " + currentId);
				queryIds.put(originalId, currentId);
			}
		}

		return true;
	}
}
