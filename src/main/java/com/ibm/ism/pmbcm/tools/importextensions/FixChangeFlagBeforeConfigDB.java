/*
 * Marks MAXOBJECTCFG entries in the import XML, and their MAXATTRIBUTECFG and MAXSYSINDEXES child
 * entries, with a CHANGED column of "A" when their values differ from the rows already in the
 * database. processObject walks the whole document rather than only the element it is given.
 * processMaxObject reads the object name, checks that the object exists, and passes each child to
 * a per-type routine. That routine fetches the matching database row through fetchDbMetadata and
 * compares it column by column in compareMetadata. A child that differs gets CHANGED=A and also
 * marks its parent; equal entries, and entries not yet in the database, get no new CHANGED column.
 */
package com.ibm.ism.pmbcm.tools.importextensions;

import com.ibm.ism.pmbcm.tools.Constants;
import com.ibm.ism.pmbcm.tools.ExportObject;
import com.ibm.ism.pmbcm.tools.ImportExtension;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FixChangeFlagBeforeConfigDB implements ImportExtension, Constants {

	/**
	 * Column names that compareMetadata skips; ignoreMetadataName matches them case-insensitively.
	 */
	static String[] ignoreMetadataNames = new String[] { "ROWSTAMP",
			"DESCRIPTION", "REMARKS", "REQUIRED", "TITLE", "..."  };
	
	/**
	 * When true, compareMetadata also logs the XML and database values of every column it
	 * compares.
	 */
	static boolean debug = false; 
	
	public boolean processObject(Connection con, PrintStream log, Element e, int mode) throws Exception {
		
		// Starts from the owner document's root, so every MAXOBJECTCFG object in the whole export
		// is processed whatever element e is; the method always returns true.
		Element rootElement = e.getOwnerDocument().getDocumentElement();
		NodeList objectNodes = rootElement.getElementsByTagName("object");
		for (int lcv=0;lcv<objectNodes.getLength();lcv++) {
			Element objectNode = (Element) objectNodes.item(lcv);
			if (objectNode.getAttribute("name").equals("MAXOBJECTCFG") ) {
				processMaxObject(con,log,objectNode);
			}
		}
		return true;
	}

	private void processMaxObject(Connection con, PrintStream log, Element e)
			throws Exception {
		String changed = "N";
		String objectName = null;
		// getElementsByTagName searches all descendants, so OBJECTNAME columns inside nested
		// objects are seen too; the last match in document order is kept.
		NodeList columnNodes = e.getElementsByTagName("column");
		for (int lcv=0;lcv<columnNodes.getLength();lcv++) {
			Element columnNode = (Element) columnNodes.item(lcv);
			if (columnNode.getAttribute("name").equals("OBJECTNAME") ) {
				objectName = columnNode.getTextContent().trim();
			}
		}
		// Children are compared only if the object already has a MAXOBJECTCFG row; for a new
		// object, changed stays "N" and no flag is written.
		boolean exists = objectExists(con,log,objectName);
		log.println("processing attributes of object " + objectName );
		if (exists) {
			// Nested objects with any other name leave changeFlag null and are skipped.
			NodeList childNodes = e.getElementsByTagName("object");
			for (int lcv=0;lcv<childNodes.getLength();lcv++) {
				Element childNode = (Element) childNodes.item(lcv);
				String changeFlag = null;
				if (childNode.getAttribute("name").equals("MAXATTRIBUTECFG") ) {
					changeFlag = processMaxAttribute(con,log,objectName,childNode);
				} else if (childNode.getAttribute("name").equals("MAXSYSINDEXES") ) {
					changeFlag = processMaxSysIndexes(con,log,objectName,childNode);
				}
				// The child gets its own flag, and one changed child is enough to mark the parent
				// "A"; for example, a single differing MAXATTRIBUTECFG child gives both the child
				// and the object CHANGED=A.
				if (changeFlag != null && !changeFlag.equals("N")) {
					setChangeFlag(childNode, changeFlag);
					changed = "A";
				}
			}
		}
		if (!changed.equals("N")) {
			setChangeFlag(e, changed);
		}
	}

	private String processMaxSysIndexes(Connection con, PrintStream log, String objectName, Element childNode) throws Exception {
		String changed = "N";
		// The lookup is by index name and table name; with no matching row the map is empty and
		// "N" is returned, so a new index is never flagged.
		String indexName = (String) ExportObject.getObjectValue(childNode, "NAME");
		HashMap<String, String> metadataValuesDB = fetchDbMetadata(con,log,"select * from maxsysindexes where name = ? and tbname=?",objectName,indexName);
		if (!metadataValuesDB.isEmpty()) {
			changed = compareMetadata(log,objectName,indexName,childNode,metadataValuesDB);
		}
		return changed;
	}

	/* writes the flag into the element's own CHANGED column, which ImportObject then stores */
	private void setChangeFlag(Element e, String changed) {
		NodeList columnNodes = e.getChildNodes();
		// Walks backward because the child list is live: removing the node at lcv shifts later
		// nodes down, which a forward walk would skip. Only direct children are checked, so
		// CHANGED columns of nested objects stay.
		for (int lcv=columnNodes.getLength()-1;lcv>=0;lcv--) {
			if (columnNodes.item(lcv).getNodeName().equals("column") && ((Element) columnNodes.item(lcv)).getAttribute("name").equals("CHANGED")) {
				e.removeChild(columnNodes.item(lcv));
			}
		}
		// Builds a column element named CHANGED with dataType java.lang.String and a single value
		// child holding the flag, then appends it as the last child of e.
		Element columnNode = e.getOwnerDocument().createElement("column");
		columnNode.setAttribute("name", "CHANGED");
		columnNode.setAttribute("dataType", String.class.getName());
		columnNode.appendChild(e.getOwnerDocument().createElement("value")).setTextContent(changed);
		e.appendChild(columnNode);
	}

	private String processMaxAttribute(Connection con, PrintStream log,String objectName, Element e)
			throws SQLException {
		String changed = "N";
		String attributeName = null;
		// As in processMaxObject, all descendant columns are searched and the last ATTRIBUTENAME
		// found wins.
		NodeList columnNodes = e.getElementsByTagName("column");
		for (int lcv=0;lcv<columnNodes.getLength();lcv++) {
			Element columnNode = (Element) columnNodes.item(lcv);
			if (columnNode.getAttribute("name").equals("ATTRIBUTENAME")) {
				attributeName = columnNode.getTextContent().trim();
			} 
		}
		// Only an attribute already in the database is compared; for a new attribute "N" is
		// returned.
		boolean exists = attributeExists(con,log,objectName, attributeName);
		if (exists) {
			HashMap<String, String> metadataValuesDB = fetchDbMetadata(con,log,"select * from maxattributecfg where attributename = ? and objectname=?",objectName,attributeName);
			changed = compareMetadata(log,objectName,attributeName,e,metadataValuesDB);
		}
		return changed;
	}

	/* "A" when a value of the element's columns differs from the one in the database, else "N" */
	private String compareMetadata(PrintStream log, String objectName, String attributeName, Element e, HashMap<String, String> metadataValuesDB) {
		String changed = "N";
		HashMap<String, Boolean> metadataChanged = new HashMap<String,Boolean>();
		NodeList columnNodes = e.getElementsByTagName("column");
		for (int lcv=0;lcv<columnNodes.getLength();lcv++) {
			Element columnNode = (Element) columnNodes.item(lcv);
			String attributeMetadataName = columnNode.getAttribute("name");
			// The column's text content includes its value child and is trimmed. Map lookups are
			// case-sensitive on the result set's column names, so a name that differs only in case
			// reads as null.
			String attributeMetadataValueXml = columnNode.getTextContent().trim();
			String attributeMetadataValueDb = metadataValuesDB.get(attributeMetadataName);
			if (!ignoreMetadataName(attributeMetadataName)) {
				log.print("Compare ["+objectName+"."+attributeName+"." + attributeMetadataName + "]: ");
				if (debug) {
					log.println();
					log.println(" XML=DB? >> " + attributeMetadataValueXml + " = " + attributeMetadataValueDb + "?");
				}
				// Example: XML "20" vs DB "20" is equal; XML "y" vs DB "Y" is equal because case
				// is ignored; XML "10" vs DB null is changed; empty XML vs DB null is unchanged.
				if (attributeMetadataValueDb != null) {
					if (attributeMetadataValueXml != null && attributeMetadataValueDb.equalsIgnoreCase(attributeMetadataValueXml)) {
						metadataChanged.put(attributeMetadataName,new Boolean(true));
						log.println("equal => not changed");
					} else {
						metadataChanged.put(attributeMetadataName,new Boolean(false));
						log.println("not equal => changed");
						// The loop continues after a difference, so every remaining column is
						// still compared and logged.
						changed = "A";
					}
				} else {
					if (attributeMetadataValueXml == null || attributeMetadataValueXml.length() == 0) {
						metadataChanged.put(attributeMetadataName,new Boolean(true));
						log.println("equal => not changed");
					} else {
						metadataChanged.put(attributeMetadataName,new Boolean(false));
						log.println("not equal => changed");
						changed = "A";
					}					
				}
				
			}
		}
		return changed;
	}

	private boolean objectExists(Connection con, PrintStream log, String objectName) throws SQLException {
		// Only the first returned row is checked, and its name must match case-insensitively.
		PreparedStatement stmt = con.prepareStatement("select objectname from maxobjectcfg where objectname=?");
		stmt.setString(1, objectName);
		ResultSet rs = stmt.executeQuery();
		boolean exists = false;
		if (rs.next()) {
			if (rs.getString(1).equalsIgnoreCase(objectName)) {
				log.println("object [" + objectName + "] exists ");
				exists = true;
			}
		}
		rs.close();
		stmt.close();
		return exists;
	}

	private boolean attributeExists(Connection con, PrintStream log, String objectName, String attributeName) throws SQLException {
		// As in objectExists, only the first row counts, and its name must match
		// case-insensitively.
		PreparedStatement stmt = con.prepareStatement("select attributename from maxattributecfg where attributename = ? and objectname=?");
		stmt.setString(1, attributeName);
		stmt.setString(2, objectName);
		ResultSet rs = stmt.executeQuery();
		boolean exists = false;
		if (rs.next()) {
			if (rs.getString(1).equalsIgnoreCase(attributeName)) {
				exists = true;
				log.println("attribute [" + objectName + "." + attributeName + "] exists ");
			}
		}
		rs.close();
		stmt.close();
		return exists;
	}

	private boolean ignoreMetadataName(String attributeMetadataName) {
		for (int lcv=0;lcv<ignoreMetadataNames.length;lcv++) {
			if (attributeMetadataName.equalsIgnoreCase(ignoreMetadataNames[lcv])) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Returns a map from column name to string value for the first matching row. The SQL must have
	 * two placeholders, bound as attributeName and then objectName, so callers pass the key for
	 * the first placeholder as attributeName; the index query gets the index name there.
	 */
	private HashMap<String,String> fetchDbMetadata(Connection con, PrintStream log, String sql, String objectName, String attributeName) throws SQLException {
		HashMap<String,String> metadataValuesDB = new HashMap<String,String>();
		PreparedStatement stmt = con.prepareStatement(sql);
		stmt.setString(1, attributeName);
		stmt.setString(2, objectName);
		ResultSet rs = stmt.executeQuery();
		// no row: no values
		int columnCount = rs.next() ? rs.getMetaData().getColumnCount() : 0;
		// JDBC columns are 1-based; a NULL value stores a null entry, which compareMetadata treats
		// the same as a missing column.
		for (int lcv=1;lcv<=columnCount;lcv++) {
			String columnName = rs.getMetaData().getColumnName(lcv);
			String columnValue = rs.getString(lcv);
			metadataValuesDB.put(columnName, columnValue);
		}
		rs.close();
		stmt.close();
		return metadataValuesDB;
	}
	
	
	
	
}
