/*
 * Reports SAX parse problems on stderr with the system id and line number. Errors and fatal errors
 * are rethrown so the parse aborts, while warnings are only printed and parsing continues.
 */
package com.ibm.ism.pmbcm.tools;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** Simple ErrorHandler  for SAX 
 */

public class SaxErrorHandler implements ErrorHandler {
    public void error(SAXParseException e) throws SAXException {
      System.err.println("ERROR: " + e);
      System.err.println("  " + e.getSystemId() + ":" + e.getLineNumber());
      throw e;
    }

    public void fatalError(SAXParseException e) throws SAXException {
      System.err.println("FATAL ERROR: " + e);
      System.err.println("  " + e.getSystemId() + ":" + e.getLineNumber());
      throw e;
    }

    public void warning(SAXParseException e) throws SAXException {
      System.err.println("WARNING: " + e);
      System.err.println("  " + e.getSystemId() + ":" + e.getLineNumber());
    }
}
