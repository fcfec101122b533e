/*
 * Reads the storage partition from the DBSTORAGEPARTITION domain, or uses MAXIMO when that domain
 * has no rows. It then writes that value for every TABLENAME column found anywhere in the
 * document. Each table gets the value in both its maxtablecfg row and its maxsysindexes rows.
 */
package com.ibm.ism.pmbcm.tools.importextensions;

import com.ibm.ism.pmbcm.tools.Constants;
import com.ibm.ism.pmbcm.tools.ImportExtension;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SetDefaultStoragePartition implements ImportExtension, Constants {

	/**
	 * Index rows are matched on tbname, so all indexes of the table receive the same partition,
	 * and no commit is issued here.
	 */
	void updateStoragePartition (Connection con, String tablename, String sp) throws Exception{
		PreparedStatement pstmt = con.prepareStatement("update maxtablecfg set storagepartition=? where tablename=?");
		pstmt.setString(1, sp);
		pstmt.setString(2, tablename);
		pstmt.executeUpdate();
		pstmt.close();

		PreparedStatement pstmt1 = con.prepareStatement("update maxsysindexes set storagepartition=? where tbname=?");
		pstmt1.setString(1, sp);
		pstmt1.setString(2, tablename);
		pstmt1.executeUpdate();
		pstmt1.close();
	}

	
	@Override
	public boolean processObject(Connection con, PrintStream log, Element e, int mode) throws Exception {
		log.println ("Fixing STORAGEPARTITON");
		Statement stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery ("select value from alndomain where domainid='DBSTORAGEPARTITION'");
		String sp="MAXIMO";
		// The query has no ORDER BY, so with several domain rows the one used depends on the
		// database's row order.
		if (rs.next()) {
			sp = rs.getString("value");
		}
		rs.close();
		stmt.close();
		Element rootElement = e.getOwnerDocument().getDocumentElement();
		NodeList columnNodes = rootElement.getElementsByTagName("column");
		for (int columnIndex = 0; columnIndex < columnNodes.getLength(); columnIndex ++) {
			Element columnNode = (Element)columnNodes.item(columnIndex);
			if (columnNode.getAttribute("name").equals("TABLENAME")) {
				String value=null;
				Node valueNode = columnNode.getFirstChild();
				// Walks the column's direct children for the first node named value; text nodes
				// are named #text and are skipped.
				while(valueNode != null && !"value".equals(valueNode.getNodeName())) {
					valueNode = valueNode.getNextSibling();
					if (valueNode==null) break;
				}
				// column without a <value> child: nothing to update
				if (valueNode==null) continue;
				// The text is not trimmed, so any whitespace inside the value element becomes part
				// of the table name matched in the WHERE clause.
				value=valueNode.getTextContent();
				log.println("Setting storagepartition="+sp+" for table "+value);
				this.updateStoragePartition(con, value, sp);
			}
		}

		// Returns false whether or not any table was updated.
		return false;
	}

}
