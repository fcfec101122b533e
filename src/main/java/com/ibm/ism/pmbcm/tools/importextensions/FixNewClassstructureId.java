/*
 * Rewrites the CLASSSTRUCTUREID column of the given element to the id that
 * CaptureNewClassstructureId.getCurrentClassstructureId returns for the exported value, and logs
 * each replacement.
 */
package com.ibm.ism.pmbcm.tools.importextensions;

import com.ibm.ism.pmbcm.tools.Constants;
import com.ibm.ism.pmbcm.tools.ImportExtension;

import java.io.PrintStream;
import java.sql.Connection;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FixNewClassstructureId implements ImportExtension, Constants {

	public boolean processObject(Connection con, PrintStream log, Element e, int mode) throws Exception {
		String originalId = null;
		
		// Only direct children of e are examined; text and other non-element nodes fail the
		// instanceof test and are skipped.
		NodeList columnNodes = e.getChildNodes();
		for (int lcv=0;lcv<columnNodes.getLength();lcv++) {
			if (columnNodes.item(lcv) instanceof Element) {
				Element columnNode = (Element) columnNodes.item(lcv);
				if ("CLASSSTRUCTUREID".equals(columnNode.getAttribute("name")) ) {
					originalId = columnNode.getTextContent().trim();
					// The old id is the column's whole text content, trimmed.
					String fixedId = CaptureNewClassstructureId.getCurrentClassstructureId(originalId);
					// replace the text of the existing value element
					columnNode.getElementsByTagName("value").item(0).setTextContent(fixedId);
					log.println("Fix classstructureid " + originalId + " ---> " + fixedId);
				}
			}
		}
		return true;
	}
	
}
