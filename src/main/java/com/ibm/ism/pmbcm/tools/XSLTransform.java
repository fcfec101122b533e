/*
 * Applies one XSLT stylesheet named on the command line through the JAXP TransformerFactory.
 * String parameters come from -param:name=value flags, and the result goes to a file or to
 * standard output. main reads the flags, checks that the stylesheet file exists, then calls
 * performXSLTransformation. Any exception is printed as a single line, not as a stack trace.
 */
package com.ibm.ism.pmbcm.tools;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XSLTransform {
	static boolean	debug = false;
	
	public static void main(String[] args) {

		String xsltFilename = null;
		String outFileName = null;
		// If the same parameter name is given twice, the later value replaces the earlier one.
		HashMap<String, String> params = new HashMap<String, String>();
		
		// parse arguments
		for (int lcv = 0; lcv < args.length; lcv+=1) {
        	if (args[lcv].startsWith("-xslt=")) {
        		xsltFilename = args[lcv].substring(args[lcv].indexOf('=')+1);
        	}
        	else if (args[lcv].startsWith("-param:")) {
        		// The name lies between the first ':' and the first '=', so "-param:lang=en" gives
        		// lang and en. Without an '=', substring throws an exception that main does not
        		// catch.
        		String name = args[lcv].substring(args[lcv].indexOf(':')+1, args[lcv].indexOf('='));
        		String value = args[lcv].substring(args[lcv].indexOf('=')+1);
        		params.put(name, value);
        	}
        	else if (args[lcv].startsWith("-output=")) {
        		outFileName = args[lcv].substring(args[lcv].indexOf('=')+1);
        	}
        	else if (args[lcv].startsWith("-debug")) {
        		debug = true;
        	}
    		else break;
		}
		if (xsltFilename == null) {
            System.err.println("Usage: XSLTransform -xslt=XXXXX.xsl [-param:<name>=<value] [-output=XXXXX] [-debug]");
            return;
		}
		
		File xsltFile = new File(xsltFilename);
		if (!xsltFile.exists()) {
			System.err.println("Cannot find " + xsltFilename);
			return;
		}		

		try {
			performXSLTransformation(xsltFilename, outFileName, params);
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	public static void performXSLTransformation(String xsltFilename,
			String outFileName, HashMap<String, String> params) throws TransformerFactoryConfigurationError,
			TransformerConfigurationException, TransformerException {
		TransformerFactory tfactory = TransformerFactory.newInstance();
		// The stylesheet is compiled before parameters are set; a syntax error surfaces here as
		// TransformerConfigurationException.
		Transformer transformer = tfactory.newTransformer(new StreamSource(xsltFilename));
		
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(true);
        dbf.setAttribute(
                "http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                "http://www.w3.org/2001/XMLSchema");
        dbf.setAttribute(
                "http://java.sun.com/xml/jaxp/properties/schemaSource",
                "file:schema/objectexport.xsd");
		
        Iterator it = params.keySet().iterator();
        while (it.hasNext()) {
        	String name = (String)it.next();
        	String value = params.get(name);
        	// Parameters must be set before transform is called to take effect, and each is passed
        	// as a string value.
        	transformer.setParameter(name, value);
        	if (debug) System.out.println("adding paramter/value: " + name + "=" + value);
        }
        StreamResult result = null;
		if (outFileName != null)  {
			// With no -output flag the result is written to System.out.
			result = new StreamResult(new File(outFileName));
		}
		else {
			result = new StreamResult(System.out);
		}
		transformer.transform(new StreamSource(), result);
	}
	
}
