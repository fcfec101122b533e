/*
 * Decides whether the elements under the processed element get imported by running three checks
 * against the target. The database product name must contain DB2, the maxvars value of DBBCPMPMP
 * must be one of three V710 versions, and maxattributecfg must define PMBCMSIMLOGENTRY.DATE. Each
 * check is logged. Unless all three pass, every child node of e is removed so nothing below it
 * remains to import. It returns true either way.
 */
package com.ibm.ism.pmbcm.tools.importextensions;

import com.ibm.ism.pmbcm.tools.Constants;
import com.ibm.ism.pmbcm.tools.ImportExtension;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * CheckForDB2MigrationNeed
 * 
 * This import extension checks the migration requirements (DB2 database platform, installed PMP version,
 * PMBCMSIMLOGENTRY.DATE attribute). If they are not met, it removes all child elements of the processed element to skip their import.
 * 
 */
public class CheckForDB2MigrationNeed implements ImportExtension, Constants {
	
	/**
	 * 
	 * Check the migration requirements
	 * 
	 */
	public boolean processObject(Connection con, PrintStream log, Element e, int mode) throws Exception {		

		boolean isDB2 = false;
		
		String dbVendor = "";
		
		// Upper-casing makes the match case-insensitive, so a product name containing db2 also
		// passes.
		dbVendor = con.getMetaData().getDatabaseProductName().toUpperCase();		
		log.println("Check 1: database platform is "+dbVendor);
		
		if(dbVendor.indexOf("DB2")>=0) {
			isDB2 = true;
			log.println("Check 1: ensure migration database platform is DB2! [OK]");
		}
		else {
			log.println("Check 1: ensure migration database platform is DB2! [FAILED]");
		}

		String dbVersion = getInstallVersion(con, "DBBCPMPMP");
		log.println("Check 2: installed version of PMP is "+dbVersion);
		
		boolean hasReqVersion = false;
		
		// getInstallVersion yields an empty string when maxvars has no row, and that fails the
		// check like any unlisted value.
		if(dbVersion != null) {
			if(dbVersion.equals("V710-6") || dbVersion.equals("V710-7") || dbVersion.equals("V710-8")){
				hasReqVersion = true;
			}
		}
		
		if(hasReqVersion) {
			log.println("Check 2: ensure installed version of PMP is V710-6! [OK] ");
		} else {
			log.println("Check 2: ensure installed version of PMP is V710-6! [FAILED] ");
		}
		
		boolean logentryDateAttributeExists = existsAttribute(con, "PMBCMSIMLOGENTRY", "DATE");

		if(logentryDateAttributeExists) {
			log.println("Check 3: ensure migration attribute PMBCMSIMLOGENTRY.DATE exists! [OK] ");		
		} else {
			log.println("Check 3: ensure migration attribute PMBCMSIMLOGENTRY.DATE exists! [FAILED] ");
		}

		
		if ( isDB2 && hasReqVersion && logentryDateAttributeExists ) {
			log.println("Check 4: all migration requirements satisfied.");
			log.println("Check 4: importing objects to perform migration...");
		} else {
			log.println("Check 4: some migration requirements are not met.");
			log.println("Check 4: remove all elements from XML to skip import...");
			// Changes the caller's DOM in place; e itself stays in the document, empty.
			deleteChildren(log, e);
			log.println("Check 4: done.");
		}

		return true;
	}



	/**
	 * 
	 * Remove all child nodes of the given node from the XML.
	 * 
	 */
	private void deleteChildren(PrintStream log, Node e) {
		NodeList allChildren = e.getChildNodes();				
		
		// Takes item 0 and re-reads the child list after each removal. The loop ends only when e
		// has no children of any node type left, text nodes included.
		while(allChildren != null && allChildren.getLength()>0) {			
			Node child = allChildren.item(0);
			e.removeChild(child);
			allChildren = e.getChildNodes();			
		}
		
		
	}
	
	/**
	 * True when maxattributecfg has at least one row for this object and attribute name pair.
	 */
	private boolean existsAttribute(Connection con, String objectname, String attributename) throws Exception {
		PreparedStatement pstmt =  con.prepareStatement("select attributename from maxattributecfg where OBJECTNAME=? and ATTRIBUTENAME=?");
		pstmt.setString(1, objectname);
		pstmt.setString(2, attributename);
		ResultSet rs = pstmt.executeQuery();

		boolean exists = false;
		
		if(rs.next()) {
			exists = true;
		}
		
		rs.close();
		pstmt.close();

		return exists;
	}


	/**
	 * Returns the varvalue of the first matching maxvars row, or an empty string when there is
	 * none.
	 */
	private String getInstallVersion(Connection con, String variable) throws Exception {
		PreparedStatement pstmt =  con.prepareStatement("select varvalue from maxvars where varname=?");
		pstmt.setString(1, variable);
		ResultSet rs = pstmt.executeQuery();
		
		String dbValue = "";
		if(rs.next()) {
			dbValue = rs.getString(1);
		}
		
		rs.close();
		pstmt.close();

		return dbValue;		
	}
	

	
	
}
