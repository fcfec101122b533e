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

/**
 * The maps are static, so captured ids persist across instances and across every object processed
 * in the same JVM.
 */
public class CaptureNewClassstructureId implements ImportExtension, Constants {
	/**
	 * map original class structure id to current class structure id
	 */
	final static HashMap<String, String> classIds = new HashMap<String, String>();
	final static HashMap<String, String> newIds = new HashMap<String, String>();

	public static String getCurrentClassstructureId(String originalId) {
		return classIds.get(originalId);
	}

	public static void setCurrentClassstructureId(String originalId, String currentId) {
		classIds.put(originalId, currentId);
	}

	public static void setNewClassstructureId(String originalId, String currentId) {
		newIds.put(currentId, currentId);
	}

	/**
	 * After a new class object is put into the PMP db, get its new class structure id
	 */
	public boolean processObject(Connection con, PrintStream log, Element e, int mode)
			throws Exception {
		String originalId = null;
		String currentId = null;
		String objectName = e.getAttribute("name");

		// Elements of any other object type pass through untouched.
		if ("CLASSSTRUCTURE".equals(objectName)) {
			originalId = (String) ExportObject.getObjectValue(e, "CLASSSTRUCTUREID");

			/*
			 * don't capture again if it is already captured, or if it is among the new class structure ids.
			 */
			if (classIds.containsKey(originalId)) {
				return true;
			}
			if (newIds.containsKey(originalId)) {
				return true;
			}

			String descr = (String) ExportObject.getObjectValue(e, "DESCRIPTION");
			String parent = (String) ExportObject.getObjectValue(e, "PARENT");
			String classificationid = (String) ExportObject.getObjectValue(e, "CLASSIFICATIONID");

			PreparedStatement pstmt = null;

			// the base class is looked up by its classification id, all others by description
			if (parent == null && "TOPCICLASS".equals(classificationid)) {
				pstmt = con
						.prepareStatement("select CLASSSTRUCTUREID from CLASSSTRUCTURE where classificationid='TOPCICLASS'");
			} else {
				pstmt = con
						.prepareStatement("select CLASSSTRUCTUREID from CLASSSTRUCTURE where DESCRIPTION=?");
				pstmt.setObject(1, descr);
			}

			ResultSet rs = pstmt.executeQuery();

			// Only the first matching row is used, so duplicate descriptions map to whichever row
			// the database returns first.
			if (rs.next()) {
				currentId = Integer.toString(rs.getInt("CLASSSTRUCTUREID"));
			}
			
			rs.close();
			pstmt.close();

			// When no row matches, nothing is recorded, so a later call for the same original id
			// queries again.
			if (currentId != null) {
				log.println("Capture classstructureid " + originalId + " ---> " + currentId);
				setCurrentClassstructureId(originalId, currentId);
			}
		}

		return true;
	}

}
