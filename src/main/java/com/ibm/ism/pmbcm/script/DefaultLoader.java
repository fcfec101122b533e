/*
 * Turns an XML file into table inserts. Each element under the root names a table, and each
 * element under that names a column whose value comes from its text or from one of three
 * attributes. Each table element becomes one row map, which is handed to a new MetaDataObject and
 * written at once. Rows therefore go in document order, and an exception stops the rest of the
 * file. Only loadContent is overridden, so remove and update still throw.
 */
package com.ibm.ism.pmbcm.script;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Handles loading the data into the tables
 */
public class DefaultLoader extends AContentLoader {

    /**
     * For today and subselect only a non-empty attribute value matters, while the sequence value
     * is passed on to Utilities.getSequenceString.
     */
    private final static String ATTR_SEQUENCE = "sequence";
    private final static String ATTR_TODAY    = "today";
    private final static String ATTR_SUBSELECT= "subselect";

    
    @Override
    public void loadContent(File inputFile, Connection con, PrintStream log, int dbIn) throws SQLException, SAXException, IOException, ParserConfigurationException {
        Document doc = loadDocument(inputFile);
        Node parent = doc.getDocumentElement();
        NodeList contentNodes = parent.getChildNodes();
        int size =  contentNodes.getLength();
        for (int contentIdx = 0; contentIdx < size ; contentIdx++) {
            // Text and comment nodes between table elements are skipped, and the element's tag
            // name serves as the table name for both the metadata lookup and the INSERT.
            if (contentNodes.item(contentIdx).getNodeType() == Node.ELEMENT_NODE) {
                HashMap<String,  MetaDataObject.ComplexString> values = new HashMap<String, MetaDataObject.ComplexString>(); 
                Element firstNode = (Element)contentNodes.item(contentIdx);
                MetaDataObject mdo = new MetaDataObject(firstNode.getNodeName(), con); 
                NodeList  nodes = firstNode.getChildNodes();
                int elements = nodes.getLength();
                for (int lcv = 0; lcv < elements; lcv++) {
                    Element e = null;
                    String column = ""; 
   
                    if (nodes.item(lcv).getNodeType() == Element.ELEMENT_NODE) {
                        e = ((Element) nodes.item(lcv));
                        column =  e.getTagName();
                        MetaDataObject.ComplexString cs = new MetaDataObject.ComplexString();
                        
                        // getAttribute returns an empty string for an absent attribute, so the
                        // length checks below decide whether each option applies.
                        String sequence = e.getAttribute(ATTR_SEQUENCE); 
                        String today  = e.getAttribute(ATTR_TODAY); 
                        String subselect  = e.getAttribute(ATTR_SUBSELECT);
                        int attrsSet = 0;
                        
                        // The checks run in the order sequence, today, subselect, and each one
                        // overwrites cs.value, so when several attributes are set the last one
                        // wins.
                        if ((sequence != null) && (sequence.length() > 0) ) {
                            attrsSet++;
                            sequence =  Utilities.getSequenceString(sequence, con, dbIn);                                
                            cs.inline = true;
                            cs.value = sequence;                        
                        }
                        
                        if ((today != null) && (today.length() > 0) ) {
                            attrsSet++;
                            cs.inline = true;                                    
                            cs.value = Utilities.getDate(dbIn);                                   
                        }
                        
                        if ((subselect != null) && (subselect.length() > 0) ) {
                            attrsSet++;
                            cs.subselect = true;                                    
                            cs.value = e.getTextContent();
                        }                        
                        
                        // Plain text is bound as a parameter. For example, <NAME>Bob</NAME> adds
                        // NAME to the column list with a ? placeholder and later binds Bob to it.
                        if (attrsSet == 0 ) {
                            cs.inline = false;                                                                          
                            cs.value = e.getTextContent();
                        } else if  (attrsSet > 1) {
                           // user has set more than 1 attribute on the field tag                       
                           log.println("ERROR: Can only set one attribute for " + column );                           
                           log.println("        Using the last value set " + cs.value);                                                      
                        } 
                        
                        // A repeated column tag inside one table element replaces the earlier
                        // entry in the map.
                        values.put(column, cs);                            
                    }                   
                }
                System.out.println("VALUES = " + values);
                // One row is queued and processed straight away, so each table element runs its
                // own metadata query and its own statement.
                mdo.addInsert(values);
                mdo.process(con, dbIn);                  
            }           
        } 
    }    
}
