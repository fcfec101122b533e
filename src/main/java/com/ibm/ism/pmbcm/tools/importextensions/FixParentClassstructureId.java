package com.ibm.ism.pmbcm.tools.importextensions;

import com.ibm.ism.pmbcm.tools.Constants;
import com.ibm.ism.pmbcm.tools.ExportObject;
import com.ibm.ism.pmbcm.tools.ImportExtension;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Gives each imported class the CLASSSTRUCTUREID it has, or will get, in the target database. It
 * records old id to new id so later PARENT and CLASSSTRUCTUREID columns can be remapped.
 */
public class FixParentClassstructureId implements ImportExtension, Constants {

	public boolean processObject(Connection con, PrintStream log, Element e, int mode) throws Exception {
		String originalId = null;
		String currentId = null;
		
		// Get the object's class ID
		String classid = (String) ExportObject.getObjectValue(e, "CLASSIFICATIONID");
		
		// Look up the classid to see if it is already known
		PreparedStatement pstmt = con.prepareStatement("select CLASSSTRUCTUREID from CLASSSTRUCTURE where classificationid=?");
		pstmt.setObject(1, classid);
		ResultSet rs = pstmt.executeQuery();
		if (rs.next()) {
			currentId = (String) rs.getObject("CLASSSTRUCTUREID");
		}
		rs.close();
		pstmt.close();
		
		// If classid not found, that means it doesn't exist currently in the maximo database
		if (currentId == null) {
			// Get the next key value to use for an auto generated classserstructureid
			pstmt = con.prepareStatement("select SEED + 1 as NEXTVAL from autokey where autokeyname = 'CLASSSTRUCTUREID'");
			// Reserves the next key. With SEED 41 the class gets "42" and SEED becomes 42, so the
			// next new class gets 43.
			rs = pstmt.executeQuery();
			if (rs.next()) {
				currentId = Integer.toString(rs.getInt("NEXTVAL"));
			}
			rs.close();
			pstmt.close();
			
			// Increment the classstructureid autokey
			pstmt = con.prepareStatement("update autokey set seed=seed + 1 where autokeyname = 'CLASSSTRUCTUREID'");
			pstmt.executeUpdate();
			rs.close();
			pstmt.close();
		}
		
		NodeList columnNodes = e.getChildNodes();
		for (int lcv=0;lcv<columnNodes.getLength();lcv++) {
			if (columnNodes.item(lcv) instanceof Element) {
				Element columnNode = (Element) columnNodes.item(lcv);
				// a class without a parent keeps its PARENT column without a value
				if ("PARENT".equals(columnNode.getAttribute("name")) && columnNode.getElementsByTagName("value").getLength() > 0) {
					originalId = columnNode.getTextContent().trim();
					// The parent's mapping must already be recorded, so a parent class has to come
					// before its children in the import.
					String fixedId = CaptureNewClassstructureId.getCurrentClassstructureId(originalId);
					// replace the text of the existing value element
					columnNode.getElementsByTagName("value").item(0).setTextContent(fixedId);
					log.println("Fix parent of classstructureid " + currentId + " from " + originalId + " ---> " + fixedId);
				}
				if ("CLASSSTRUCTUREID".equals(columnNode.getAttribute("name")) ) {
					originalId = columnNode.getTextContent().trim();
					
					// replace the text of the existing value element
					columnNode.getElementsByTagName("value").item(0).setTextContent(currentId);
					
					// save the current classstructureid for use in ability to remap old id to new id
					CaptureNewClassstructureId.setCurrentClassstructureId(originalId, currentId);
					CaptureNewClassstructureId.setNewClassstructureId(currentId, currentId);
					log.println("Set new classstructureid " + originalId + " ---> " + currentId);
				}
			}
		}
		return true;
	}
}
