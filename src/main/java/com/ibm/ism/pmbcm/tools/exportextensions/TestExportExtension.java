/*
 * Adds a string-typed column to the processed element on each call, named BEFORE_CONTENTUID for
 * mode 0 and AFTER_CONTENTUID for mode 1, whose value holds a per-instance call count.
 */
package com.ibm.ism.pmbcm.tools.exportextensions;

import com.ibm.ism.pmbcm.tools.Constants;
import com.ibm.ism.pmbcm.tools.ExportExtension;

import java.io.PrintStream;
import java.sql.Connection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TestExportExtension implements ExportExtension, Constants {
	/**
	 * Counts successful calls on this instance. It is read into the value text before it is
	 * incremented, so the first call writes BEFORE__0 or AFTER__0.
	 */
	int called = 0;

	/**
	 * Appends a BEFORE_CONTENTUID (mode 0) or AFTER_CONTENTUID (mode 1) column to the element
	 */
	public boolean processObject(Connection con, PrintStream log, Element e, int mode) throws Exception {
		Element newColumnElement = e.getOwnerDocument().createElement("column");
		newColumnElement.setAttribute("dataType", "java.lang.String");			
		
		Node valueNode = e.getOwnerDocument().createElement("value");
		
		// Any other mode returns false before anything is appended, so the counter stays
		// unchanged.
		if(mode == 0) {
			log.println("called before export of "+e.getAttribute("name"));
			newColumnElement.setAttribute("name", "BEFORE_CONTENTUID");			
			valueNode.setTextContent("BEFORE__"+called);					
		} else if (mode == 1) {
			log.println("called after export of "+e.getAttribute("name"));
			newColumnElement.setAttribute("name", "AFTER_CONTENTUID");			
			valueNode.setTextContent("AFTER__"+called);			
		} else return false;
		
		newColumnElement.appendChild(valueNode);
		e.appendChild(newColumnElement);			
		called++;
		log.println("called "+called+" times");
		return true;
	}


}
