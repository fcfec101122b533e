package com.ibm.ism.pmbcm.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Finds the primary key columns of Maximo objects.
 */
public class AddKeyColumns implements Constants {

	/*
	 * returns the primary key columns of the object as a comma separated list
	 */
	public static String getKeyColumns(Connection c, String objectName) throws SQLException {
		PreparedStatement pstmt = c.prepareStatement("select COLUMNNAME from MAXATTRIBUTE where OBJECTNAME = ? and PRIMARYKEYCOLSEQ is not null order by PRIMARYKEYCOLSEQ");
		pstmt.setString(1, objectName);
		ResultSet rs = pstmt.executeQuery();
		StringBuffer keyColumns = new StringBuffer();
		while (rs.next()) {
			if (keyColumns.length() > 0) {
				keyColumns.append(",");
			}
			keyColumns.append(rs.getString(1));
		}
		rs.close();
		pstmt.close();
		return keyColumns.toString();
	}

	/*
	 * gives each object element without a keyColumn attribute the key columns of its object
	 */
	public static void appendKeyColumns(Connection c, Document doc) throws SQLException {
		NodeList objects = doc.getElementsByTagName("object");
		for (int lcv = 0; lcv < objects.getLength(); lcv++) {
			Element object = (Element) objects.item(lcv);
			if (!object.hasAttribute("keyColumn")) {
				object.setAttribute("keyColumn", getKeyColumns(c, object.getAttribute("name")));
			}
		}
	}
}
