/*
 * Base class for loaders that apply an XML input file to a database over a JDBC connection. Static
 * helpers parse the file into a DOM and read the text of a child element. The three content
 * operations throw unless a subclass overrides them, so a caller must use a subclass that
 * implements the operation it calls.
 */
package com.ibm.ism.pmbcm.script;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * Base class providing common methods for content loaders
 */
public abstract class AContentLoader {
    public AContentLoader() {
        super();
    }
    
    public static Document loadDocument(File in) throws SAXException, IOException, ParserConfigurationException {    
       DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
       // do not resolve external entities or external DTDs from the input files
       factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
       factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
       factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
       return  factory.newDocumentBuilder().parse(in);  
    }
    
    /**
     * Scans only the direct children of in and returns the value of the first child node of the
     * first matching element that has one. A match with no children is skipped. An empty string
     * comes back when nothing matches, so a caller cannot tell an absent child from an empty one.
     */
    public static String getChildValue(Element in, String childName) {
        NodeList nl = in.getChildNodes(); 
        int size =  nl.getLength();
        for (int lcv = 0; lcv < size; lcv++) {            
            Node e = ((Node) nl.item(lcv));
            if (e.getNodeName().equals(childName)) {
                if (e.getFirstChild() != null) {                                        
                    return  e.getFirstChild().getNodeValue();                   
                }                        
            }           
        }       
        return "";
    }
    
    /**
     * Each default here throws, so an operation that a subclass does not override fails when it is
     * called.
     */
    public void loadContent(File inputFile, Connection conn, PrintStream log, int dbIn) throws Exception {
        throw new Exception("Method not implemented");
    }
    public void removeContent(File inputFile, Connection conn, PrintStream log, int dbIn) throws Exception{
        throw new Exception("Method not implemented");
    }
    public void updateContent(File inputFile, Connection conn, PrintStream log, int dbIN) throws Exception{
        throw new Exception("Method not implemented");
    }
}
