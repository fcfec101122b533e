/*
 * Updates query ids embedded in start center template presentations. processObject finds every
 * PRESENTATION column in the whole document and parses the XML text held in its value element. It
 * replaces each queryid attribute for which CaptureNewQueryId supplies a current id, then writes
 * the re-serialized XML back as the value's text.
 */
package com.ibm.ism.pmbcm.tools.importextensions;

import com.ibm.ism.pmbcm.tools.Constants;
import com.ibm.ism.pmbcm.tools.ImportExtension;

import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FixStartCenterTemplateQueryIDs implements ImportExtension, Constants {

	/**
	 * Maps an exported query id to its current id; getCurrentQueryId reads it.
	 */
	static final HashMap<Integer, Integer> queryIds = new HashMap<Integer, Integer>();
	
	/**
	 * Returns null when originalId has no entry.
	 */
	public static Integer getCurrentQueryId(Integer originalId) {
		return queryIds.get(originalId);
	}

	
	public boolean processObject(Connection con, PrintStream log, Element e, int mode) throws Exception {
		Element presentationElement = null;
		Element rootElement = e.getOwnerDocument().getDocumentElement();
		NodeList columnNodes = rootElement.getElementsByTagName("column");
		for (int lcv=0;lcv<columnNodes.getLength();lcv++) {
			Element columnNode = (Element) columnNodes.item(lcv);
			if (columnNode.getAttribute("name").equals("PRESENTATION") ) {
				NodeList presentationChildren = columnNode.getElementsByTagName("value");
				// A value child is taken only when the column has exactly one.
				if (presentationChildren.getLength() == 1) {
					presentationElement = (Element) presentationChildren.item(0);
				}
				
				String presentation = presentationElement.getTextContent();
				InputSource is = new InputSource(new StringReader(presentation));
				// external entities are not resolved while parsing the presentation
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document doc = factory.newDocumentBuilder().parse(is);
				
				NodeList attributeElements = doc.getDocumentElement().getElementsByTagName("attribute");
				log.println("Updating " + attributeElements.getLength() + " queryids");
				for (int l2cv=0, size=attributeElements.getLength() ; l2cv<size ; l2cv++) {
					Element attribute = (Element)attributeElements.item(l2cv);
					if (attribute.hasAttribute("queryid")) {
						// The attribute must be a decimal integer, otherwise new Integer throws
						// NumberFormatException out of processObject. Example: queryid "105" with
						// a captured id of 230 becomes "230"; ids with no captured entry stay as
						// they are.
						Integer originalQueryId = new Integer(attribute.getAttribute("queryid"));
						Integer currentQueryId = CaptureNewQueryId.getCurrentQueryId(originalQueryId);
						if (currentQueryId != null) {
							attribute.setAttribute("queryid", currentQueryId.toString());
						}
					}
				}
	
				StringWriter output = new StringWriter();

		        // Serializes with a two-space indent, so the stored presentation's layout can
		        // differ from the exported text even where no id changed.
		        OutputFormat format = new OutputFormat(doc);
		        format.setIndenting(true);
		        format.setIndent(2);
		        XMLSerializer serializer = new XMLSerializer(output,format);
		        serializer.serialize(doc);

		        presentationElement.setTextContent(output.toString());

			}
		}
		return true;
	}

}
