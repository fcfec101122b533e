/*
 * Copies the storage partition into table and index configuration rows, then recomputes change
 * flags for every object element named MAXOBJECTCFG in the document being imported. For each such
 * object it reads the OBJECTNAME column and loads the object's metadata twice through Util. The
 * two loads differ only in their first flag and are compared as old and new state. It then writes
 * an object-level flag to maxobjectcfg and one flag per attribute to maxattributecfg.
 */
package com.ibm.ism.pmbcm.tools.importextensions;

import com.ibm.ism.pmbcm.tools.Constants;
import com.ibm.ism.pmbcm.tools.ImportExtension;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import psdi.configure.Util;

public class SetChangedForConfigDB implements ImportExtension, Constants {

	@Override
	public boolean processObject(Connection con, PrintStream log, Element e, int mode) throws Exception {
		// The storage partition pass runs first on the same connection, and its boolean result is
		// ignored.
		SetDefaultStoragePartition sdsp = new SetDefaultStoragePartition();
		sdsp.processObject(con, log, e ,mode);
		// Searches from the document root rather than from e, so every object element in the file
		// is visited whichever element triggered the call.
		Element rootElement = e.getOwnerDocument().getDocumentElement();
		NodeList objectNodes = rootElement.getElementsByTagName("object");
		for (int objectIndex = 0; objectIndex < objectNodes.getLength(); objectIndex ++) {
			Element objectNode = (Element)objectNodes.item(objectIndex);
			if (objectNode.getAttribute("name").equals("MAXOBJECTCFG")) {
			    NodeList columnNodes = objectNode.getElementsByTagName("column");
			    String objectname = null;
			    // getElementsByTagName matches descendants at any depth in document order, and the
			    // loop stops at the first OBJECTNAME column.
			    for (int i=0; i<columnNodes.getLength(); i++) {
			    	Element columnNode = (Element)columnNodes.item(i);
			    	if (columnNode.getAttribute("name").equals("OBJECTNAME")) {
			    		objectname = columnNode.getTextContent().trim();
			    		break;
			    	}
			    }
			    setObjectChangeFlag(con, log, objectname);
			}
		}
		return true;
	}
	
	@SuppressWarnings("unchecked")
	private void setObjectChangeFlag(Connection con, PrintStream log, String objectname) throws Exception {
    	// A fresh Util is built for each object, wrapping the shared connection.
    	Util util = new Util(con, null, null);
    	try {
    		log.println("-- Processing object " + objectname);
		    // The result named obj (first flag false) is treated as the old state; objCfg (first
		    // flag true) is treated as the new state.
		    TreeMap<String,HashMap<String,Object>> obj = util.getObjectMeta(objectname, false, false, false, true, false, false, false);
	    	TreeMap<String,HashMap<String,Object>> objCfg = util.getObjectMeta(objectname, true, false, false, true, false, false, false);
	    	HashMap<String, Object> oldObject = obj.get(objectname);
	    	HashMap<String, Object> newObject = objCfg.get(objectname);
	    	String objectChangeFlag = util.reEvaluateObjectChanged(newObject, oldObject, false, null);
	    	log.println("   change flag of " + objectname + " = " + objectChangeFlag);
	    	// The object flag is written before any attribute is processed, so it is stored even
	    	// if a later attribute step fails.
	    	updateObjectChangeFlag (con, objectname, objectChangeFlag);
		    TreeMap tempNewAttrs = (TreeMap)newObject.get("$ATTRIBUTES");
		    TreeMap tempOldAttrs = (TreeMap)oldObject.get("$ATTRIBUTES");
			// Attribute maps are nested two levels deep, first under $ATTRIBUTES and then under
			// $MAXATTRIBUTES, keyed by attribute number.
			TreeMap newAttrs =  (TreeMap)tempNewAttrs.get ("$MAXATTRIBUTES");
		    TreeMap oldAttrs =  (TreeMap)tempOldAttrs.get ("$MAXATTRIBUTES");
		    // Only keys of the new map are walked, so an attribute present only in the old map
		    // gets no flag update.
		    Iterator i = newAttrs.keySet().iterator();
		    while (i.hasNext()) {
		    	String key = (String)i.next();
		    	HashMap newAttr = (HashMap)newAttrs.get (key);
		    	// An attribute missing from the old map is compared against an empty map.
		    	HashMap oldAttr = new HashMap();
		    	if (oldAttrs.containsKey(key)) {
		    		oldAttr = (HashMap)oldAttrs.get (key);
		    	}
		    	String attributename = (String)newAttr.get("ATTRIBUTENAME");
			    log.println("   processing attribute no "+key);
			    if (newAttr==null || newAttr.isEmpty()) {
			    	log.println("new attributes are null or empty");
			    }
			    if (oldAttr==null || oldAttr.isEmpty()) {
			    	log.println("old attributes are null or empty");
			    }
			    String attributeChangeFlag = util.reEvaluateAttributeChanged (objectname, newAttr, oldAttr, null, false);
		    	log.println("     change flag of " + objectname + "." + attributename + " = " + attributeChangeFlag);
		    	updateAttributeChangeFlag (con, objectname, attributename, attributeChangeFlag);
		    }
    	} catch (Exception e1) {
    		e1.printStackTrace(log);
    	}
	}
	
	/**
	 * Updates every maxattributecfg row matching both object and attribute name.
	 */
	private void updateAttributeChangeFlag (Connection con, String objectname, String attributename, String attributeChangeFlag) throws SQLException {
		PreparedStatement pstmt = con.prepareStatement("update maxattributecfg set changed=? where objectname=? and attributename=?");
		pstmt.setString(1, attributeChangeFlag);
		pstmt.setString(2, objectname);
		pstmt.setString(3, attributename);
		pstmt.executeUpdate();
		pstmt.close();
	}
	private void updateObjectChangeFlag (Connection con, String objectname, String objectChangeFlag) throws SQLException {
		PreparedStatement pstmt = con.prepareStatement("update maxobjectcfg set changed=? where objectname=?");
		pstmt.setString(1, objectChangeFlag);
		pstmt.setString(2, objectname);
		pstmt.executeUpdate();
		pstmt.close();
	}
	
}
