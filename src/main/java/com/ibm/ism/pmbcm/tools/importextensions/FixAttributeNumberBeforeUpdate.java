/*
 * Rewrites the ATTRIBUTENO values of the MAXATTRIBUTECFG elements nested in each MAXOBJECTCFG
 * element so they agree with the target database before the object is applied. For an object
 * already in maxobjectcfg, attributes that exist keep their stored number, and new ones are
 * numbered upward from the object's current maximum. For a new object, attributes are numbered 1,
 * 2, 3 in document order. Only the XML is changed; the database is only queried.
 */
package com.ibm.ism.pmbcm.tools.importextensions;

import com.ibm.ism.pmbcm.tools.Constants;
import com.ibm.ism.pmbcm.tools.ImportExtension;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * FixAttributeNumberBeforeUpdate
 * 
 * Fix the ATTRIBUTENO before applying a MAXOBJECTCFG 
 * 
 */
public class FixAttributeNumberBeforeUpdate implements ImportExtension, Constants {

	/**
	 * Debug
	 */
	static boolean debug = false;

	public boolean processObject(Connection con, PrintStream log, Element e, int mode) throws Exception {
		Element rootElement = e.getOwnerDocument().getDocumentElement();
		NodeList objectNodes = rootElement.getElementsByTagName("object");

		// getElementsByTagName returns object elements at every depth, so nested MAXOBJECTCFG
		// elements are processed as well.
		for (int objectIndex=0; objectIndex<objectNodes.getLength(); ++objectIndex) {
			Element objectNode = (Element) objectNodes.item(objectIndex);
			if(objectNode.getAttribute("name").equals("MAXOBJECTCFG")) {
				processMaxObject(con, log, objectNode);
			}
		}		

		return true;
	}

	/**
	 * assign the ATTRIBUTENO values of the MAXATTRIBUTECFG children of a MAXOBJECTCFG element
	 */
	private void processMaxObject(Connection con, PrintStream log, Element e) throws SQLException {
		String objectName = null;

		NodeList columnNodes = e.getElementsByTagName("column");

		// Columns of nested child objects are included in this list, and the last OBJECTNAME
		// column in document order decides objectName.
		for (int columnIndex=0; columnIndex<columnNodes.getLength(); ++columnIndex) {
			Element columnNode = (Element) columnNodes.item(columnIndex);

			if(columnNode.getAttribute("name").equals("OBJECTNAME")) {
				objectName = columnNode.getTextContent().trim();
			}
		}

		boolean exists = objectExists(con, log, objectName); 
		if(exists) {
			log.println("object "+objectName+"  already exists.");

			/**
			 * get the number of attributes and assign IDs to attribute nodes
			 */
			int noAttributes = getNumberOfAttributes(con, log, objectName);
			log.println("processing "+noAttributes+" attributes of object "+objectName);

			NodeList childNodes = e.getElementsByTagName("object");

			for (int childIndex=0; childIndex<childNodes.getLength(); ++childIndex) {
				Element childNode = (Element) childNodes.item(childIndex);
				if(childNode.getAttribute("name").equals("MAXATTRIBUTECFG")) {
					noAttributes = processMaxAttributeForExistingObject(con, log, objectName, noAttributes, childNode);
				}
			}			
			
		} else {
			log.println("object "+objectName+" does not exists.");
			// A new object has no stored numbers, so each MAXATTRIBUTECFG child takes the next
			// number from 1 in document order, whether or not it has an ATTRIBUTENO column.
			int numberOfCurrentAttribute = 1;

			NodeList childNodes = e.getElementsByTagName("object");

			for (int childIndex=0; childIndex<childNodes.getLength(); ++childIndex) {
				Element childNode = (Element) childNodes.item(childIndex);
				if(childNode.getAttribute("name").equals("MAXATTRIBUTECFG")) {
					processMaxAttributeForNewObject(con, log, objectName, numberOfCurrentAttribute, childNode);
					numberOfCurrentAttribute++;
				}
			}

			log.println("processed "+numberOfCurrentAttribute+" attributes of object "+objectName);
		}
	}

	/**
	 * set the ATTRIBUTENO
	 */
	private int processMaxAttributeForExistingObject(Connection con, PrintStream log, String objectName, int noAttributes, Element e) throws SQLException {
		String attributeName = null;
		NodeList columnNodes = e.getElementsByTagName("column");
		/**
		 * First find out the attributename, too
		 */
		for (int columnIndex=0; columnIndex<columnNodes.getLength(); ++columnIndex) {
			Element columnNode = (Element) columnNodes.item(columnIndex);

			if(columnNode.getAttribute("name").equals("ATTRIBUTENAME")) {
				attributeName = columnNode.getTextContent().trim();
			}
		}

		// Queries maxattributecfg for this object and attribute. The result decides between
		// keeping the stored number and allocating a new one.
		boolean exists = attributeExists(con, log, objectName, attributeName);

		/**
		 * Then set the attributeno
		 */
		columnNodes = e.getElementsByTagName("column");

		for (int columnIndex=0; columnIndex<columnNodes.getLength(); ++columnIndex) {
			Element columnNode = (Element) columnNodes.item(columnIndex);

			// Only the first ATTRIBUTENO column is handled, because both branches return. The
			// returned value becomes the counter for the next attribute.
			if(columnNode.getAttribute("name").equals("ATTRIBUTENO")) {
				if(exists) {
					int attributeNumber = getAttributeNumber(con, log, objectName, attributeName);
					setAttributeNumber(con, log, columnNode, objectName, attributeName, attributeNumber);
					log.println("update "+objectName+"."+attributeName+".ATTRIBUTENO = "+attributeNumber+"");
					return noAttributes;
				} else {
					setAttributeNumber(con, log, columnNode, objectName, attributeName, noAttributes+1);
					log.println("setting "+objectName+"."+attributeName+".ATTRIBUTENO = "+(noAttributes+1)+"");
					return noAttributes+1;
				}
			}
		}

		// Reached only when the element has no ATTRIBUTENO column, and then no number is used up.
		return noAttributes;

	}

	/**
	 * set the ATTRIBUTENO
	 */
	private void processMaxAttributeForNewObject(Connection con, PrintStream log, String objectName, int attributeNumber, Element e) throws SQLException {
		String attributeName = null;
		NodeList columnNodes = e.getElementsByTagName("column");
		/**
		 * First find out the attributename, too
		 */
		for (int columnIndex=0; columnIndex<columnNodes.getLength(); ++columnIndex) {
			Element columnNode = (Element) columnNodes.item(columnIndex);

			if(columnNode.getAttribute("name").equals("ATTRIBUTENAME")) {
				attributeName = columnNode.getTextContent().trim();
			}
		}

		/**
		 * Then set the attributeno
		 */
		columnNodes = e.getElementsByTagName("column");

		for (int columnIndex=0; columnIndex<columnNodes.getLength(); ++columnIndex) {
			Element columnNode = (Element) columnNodes.item(columnIndex);

			// Unlike the existing-object path, every ATTRIBUTENO column of the element gets the
			// same number.
			if(columnNode.getAttribute("name").equals("ATTRIBUTENO")) {
				setAttributeNumber(con, log, columnNode, objectName, attributeName, attributeNumber);
				log.println("setting "+objectName+"."+attributeName+".ATTRIBUTENO = "+attributeNumber+"");
			}
		}		
	}


	/**
	 * Returns the stored attributeno of the first matching row, or 0 when there is none.
	 */
	private int getAttributeNumber(Connection con, PrintStream log, String objectName, String attributeName) throws SQLException {
		PreparedStatement stmt = con.prepareStatement("select attributeno from maxattributecfg where attributename = ? and objectname=?");
		stmt.setString(1, attributeName);
		stmt.setString(2, objectName);
		ResultSet rs = stmt.executeQuery();
		int noAttributes = 0;
		if(rs.next()) {
			noAttributes  = rs.getInt(1);
		}
		rs.close();
		stmt.close();
		return noAttributes;
	}

	/**
	 * Only the DOM is changed here: every value element under the column, at any depth, gets the
	 * number.
	 */
	private void setAttributeNumber(Connection con, PrintStream log, Element columnNode, String objectName, String attributeName, int attributeNo) {
		NodeList valueNodes = columnNode.getElementsByTagName("value");

		for (int valueIndex=0; valueIndex<valueNodes.getLength(); ++valueIndex) {
			Element valueNode = (Element) valueNodes.item(valueIndex);
			// just one should be here
			valueNode.setTextContent(Integer.toString(attributeNo));
		}

	}

	/**
	 * The query matches by SQL equality, and the first returned name must also equal objectName
	 * ignoring case. With no row, the object counts as new.
	 */
	private boolean objectExists(Connection con, PrintStream log, String objectName) throws SQLException {
		PreparedStatement stmt = con.prepareStatement("select objectname from maxobjectcfg where objectname=?");
		stmt.setString(1, objectName);
		ResultSet rs = stmt.executeQuery();
		boolean exists = false;
		if(rs.next()) {
			if(rs.getString(1).equalsIgnoreCase(objectName)) {
				log.println("object ["+objectName+"] exists ");
				exists = true;
			}
		}
		rs.close();
		stmt.close();
		return exists;
	}

	/**
	 * Same check as objectExists, applied to an attribute of the given object and matched on the
	 * attribute name.
	 */
	private boolean attributeExists(Connection con, PrintStream log, String objectName, String attributeName) throws SQLException {
		PreparedStatement stmt = con.prepareStatement("select attributename from maxattributecfg where attributename = ? and objectname=?");
		stmt.setString(1, attributeName);
		stmt.setString(2, objectName);
		ResultSet rs = stmt.executeQuery();
		boolean exists = false;
		if(rs.next()) {
			if(rs.getString(1).equalsIgnoreCase(attributeName)) {
				exists = true;
			}
		}
		rs.close();
		stmt.close();
		return exists;
	}

	/**
	 * Returns the highest attributeno for the object, or 0 when it has none, since getInt reads
	 * the aggregate's SQL NULL as 0.
	 */
	private int getNumberOfAttributes(Connection con, PrintStream log, String objectName) throws SQLException {
		PreparedStatement stmt = con.prepareStatement("select max(attributeno) from maxattributecfg where objectname=?");
		stmt.setString(1, objectName);
		ResultSet rs = stmt.executeQuery();
		int noAttributes = 0;
		if(rs.next()) {
			noAttributes  = rs.getInt(1);
		}
		rs.close();
		stmt.close();
		return noAttributes;
	}

}
