/*
 * Records, for each persistent non-view object type in the maxobjectcfg/maxtablecfg catalog, the
 * highest rowstamp of its table in an XML snapshot. It can later compare a saved snapshot with the
 * live database and write out the rows whose rowstamp has grown. main reads flags and calls either
 * computeSnapshot or computeDiff. Both build a DOM under an objectSnapshot root, add one
 * objecttype element per table through addSnapshotElement, and write it indented to a file or
 * standard output. The static counters and the debug and addColumns flags are set once and shared
 * by every step; nothing resets the counters.
 */
package com.ibm.ism.pmbcm.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SnapshotObjects implements Constants {
	
	// statistics
	private static int NUMBER_REMOVED_TYPES = 0;
	/**
	 * computeObjectDiff and addNewObjects fill these counters in diff mode, and
	 * computeObjectSnapshot fills NUMBER_SNAPSHOTED_TYPES; they are only printed once a run ends.
	 */
	private static int NUMBER_UNTOUCHED_TYPES = 0;
	private static int NUMBER_UPDATED_TYPES = 0;
	private static int NUMBER_UPDATED = 0;
	private static int NUMBER_ADDED_TYPES = 0;
	private static int NUMBER_ADDED = 0;
	private static int NUMBER_SNAPSHOTED_TYPES = 0;
	/**
	 * Overwritten, not summed, at the end of computeObjectSnapshot with the largest table rowstamp
	 * seen, or 0 when no table qualified.
	 */
	private static int MAX_ROWSTAMP = 0;
	
	final static Pattern pattern = Pattern.compile(":\\w+");	
		
    /**
     * The same names are used to read the snapshot and to write output, so a difference file has
     * the same layout as a snapshot and can be validated by the same schema.
     */
    private static final String OBJECT_SNAPSHOT_TAG = "objectSnapshot";
    private static final String OBJECTNAME_ATTRIBUTE = "objectname";
    private static final String TABLENAME_ATTRIBUTE = "tablename";
    private static final String ROWSTAMP_ATTRIBUTE = "rowstamp";
	private static final String OBJECTTYPE_TAG = "objecttype";

	private static boolean debug = false;
	/**
	 * When set, addDiffObjects writes every column value of each changed row as child elements,
	 * not just an empty object element.
	 */
	private static boolean addColumns = false;
	
	public static void main(String[] args) {
			    
		boolean computeDiff = false;
		
	    try {
	        String snapshotFile = null;
	        String differenceFile = null;
	        
		    // parse arguments
		    for (int lcv = 0; lcv < args.length; lcv+=1) {
	        	// Takes everything after the first '=', so "-snapshot=out/a.xml" yields
	        	// "out/a.xml".
	        	if (args[lcv].startsWith("-snapshot=")) {
	        		snapshotFile = args[lcv].substring(args[lcv].indexOf('=')+1);
	        	}
	        	else if (args[lcv].startsWith("-diff=")) {
	        		// In diff mode the -snapshot file is read as input; without -diff it is the
	        		// file written.
	        		computeDiff = true;
	        		differenceFile = args[lcv].substring(args[lcv].indexOf('=')+1);
	        	}
	        	else if (args[lcv].startsWith("-debug")) {
	        		debug = true;
	        	}
	        	else if (args[lcv].startsWith("-columns")) {
	        		addColumns = true;
	        	}
	        	else {
	        		// Parsing stops at the first unrecognised argument, so any flags after it are
	        		// ignored.
	        		break;
	        	}
	        }
	        // The snapshot file is required in both modes.
	        if (snapshotFile == null) {
	            System.err.println("Usage: SnapshotObjects -snapshot=XXXXX.xml [-diff=XXXXXX.xml] [-debug] [-columns]");
	            return;
	        }
	        Connection c = DBUtils.getConnection();
	        if (computeDiff) {
		        computeDiff(c, snapshotFile, differenceFile);	        	
	        }
	        else {
	    		computeSnapshot(c, snapshotFile);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		
	}
	
	public static void computeDiff(Connection c, String snapshotFile, String differenceFile) throws Exception {
		// setup output
		PrintStream output = null;
		if (differenceFile != null) {
			File outFile = new File(differenceFile);
			File outDir = outFile.getParentFile();
			// Missing parent directories are created first, so "out/diff.xml" works even when out
			// does not exist yet.
			if (outDir != null && !outDir.exists()) outDir.mkdirs();
			output = new PrintStream(new FileOutputStream(differenceFile));		
		}
		else {
			output = System.out;
		}

		// prepare new document and snapshot config file
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // The snapshot being read is validated against schema/snapshot.xsd, resolved relative to
        // the working directory.
        dbf.setValidating(true);
        dbf.setAttribute(
                "http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                "http://www.w3.org/2001/XMLSchema");
        dbf.setAttribute(
                "http://java.sun.com/xml/jaxp/properties/schemaSource",
                "file:schema/snapshot.xsd");
        // do not resolve external entities of the parsed snapshot
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        db.setErrorHandler(new SaxErrorHandler());
        // prepare target document and add (empty) root element
        Document targetDocument = db.newDocument();
        Element targetRootElement = targetDocument.createElement(OBJECT_SNAPSHOT_TAG);
        targetDocument.appendChild(targetRootElement);

        // prepare source document
        Document doc = db.parse (snapshotFile);
        Element rootElement = doc.getDocumentElement();
            	
		// add updates objects
        info("computing difference of existing objects...");
        // Only direct children named objecttype are compared; text nodes between elements fail the
        // name check and are skipped.
        NodeList nodes = rootElement.getChildNodes();
        int size = nodes.getLength();
        for (int lcv = 0; lcv < size; lcv++) {
			if (nodes.item(lcv).getNodeName().equals(OBJECTTYPE_TAG)) {
				computeObjectDiff(c, (Element)nodes.item(lcv), targetRootElement);
			}
		}
        info("done.");
        
        // add new objects
        info("searching for new objects...");
        // This runs after the comparison loop and adds catalog types that have no entry in the
        // snapshot.
        addNewObjects(c, rootElement, targetRootElement);
        info("done.");
        
        // output statistics
        info("Object Types Statistics:");
        info("  removed   : " + NUMBER_REMOVED_TYPES);
        info("  untouched : " + NUMBER_UNTOUCHED_TYPES);
        info("  updated   : " + NUMBER_UPDATED_TYPES);
        info("  added     : " + NUMBER_ADDED_TYPES);
        info("Object Instance Statistics:");
        info("  updated   : " + NUMBER_UPDATED);
        info("  added     : " + NUMBER_ADDED);
        
        // write new xml document to output
        OutputFormat format = new OutputFormat(targetDocument);
      	format.setIndenting(true);
      	format.setIndent(2);		
        XMLSerializer serializer = new XMLSerializer(
                output, format);
        serializer.serialize(targetDocument);
        // Only a stream this method opened is closed, so System.out stays usable.
        if (differenceFile != null) output.close();
        
	}
	
	public static void computeObjectDiff(Connection c, Element objectElement, Element targetParentElement) throws SQLException {
		String tablename = objectElement.getAttribute(TABLENAME_ATTRIBUTE);
		String objectname = objectElement.getAttribute(OBJECTNAME_ATTRIBUTE);
		// parseInt throws NumberFormatException if the rowstamp attribute is missing or not
		// numeric, which stops the whole diff.
		int snapshotRowstamp = Integer.parseInt(objectElement.getAttribute(ROWSTAMP_ATTRIBUTE));
		
		// check if table still exists and get (maximum) rowstamp
		int rowstamp = -1;
		// A table that cannot be queried keeps rowstamp at -1 and is reported as deleted;
		// getRowstamp also returns -1 when its own query fails.
		if (objectExists(c, tablename)) {
			rowstamp = getRowstamp(c, tablename);
		}
		
		// compare rowstamps to get if the object has changed
		if (rowstamp == -1) {
			info("<< deleted object " + objectname);
			NUMBER_REMOVED_TYPES++;
		}
		else if (rowstamp > snapshotRowstamp) {
			Element objectTypeElement = addSnapshotElement(targetParentElement, objectname, tablename, rowstamp);
			int count = addDiffObjects(c, objectTypeElement, tablename, snapshotRowstamp);
			info("++ updates for object " + objectname + ": " + count + " instances added");			
			NUMBER_UPDATED_TYPES++;
			NUMBER_UPDATED += count;
		}
		else {
			info("== no changes for object " + objectname);
			NUMBER_UNTOUCHED_TYPES++;
		}
	}
	
	public static void addNewObjects(Connection c, Element objectElement, Element targetParentElement) throws SQLException {

        // Names are collected from every objecttype descendant of the root, not only from direct
        // children.
        NodeList objectTypeElements = objectElement.getElementsByTagName(OBJECTTYPE_TAG);
        
        // create internal list of objects from snapshot
        ArrayList<String> snapshotElements = new ArrayList<String>(objectTypeElements.getLength());
        for (int i=0; i<objectTypeElements.getLength();i++) {
    		String objectname = ((Element)objectTypeElements.item(i)).getAttribute(OBJECTNAME_ATTRIBUTE);
    		snapshotElements.add(objectname);
        }
        
		// query all persistent object types		
		String sql = "select objectname, tablename from maxobjectcfg o, maxtablecfg t where o.isview = 0 and o.persistent = 1 and t.tablename = o.entityname order by o.maxobjectid";
		PreparedStatement pstmt = c.prepareStatement(sql);
		ResultSet rs = pstmt.executeQuery();
				
		// loop over result set
		while(rs.next()) {
			// The catalog name is upper-cased before the lookup, so a snapshot entry matches only
			// if it is stored in upper case.
			String objectname = rs.getString(1).toUpperCase();
			String tablename = rs.getString(2);
						
			if (!snapshotElements.contains(objectname)) {
				int rowstamp = getRowstamp(c, tablename);
				if (rowstamp != -1) {
					Element objectTypeElement = addSnapshotElement(targetParentElement, objectname, tablename, rowstamp);
					// A threshold of 0 selects every row whose rowstamp is positive.
					int addcount = addDiffObjects(c, objectTypeElement, tablename, 0);
					info(">> new object " + objectname + ": " + addcount  + " instances added");
					NUMBER_ADDED += addcount;
					NUMBER_ADDED_TYPES++;
				}
			}			
		}
		rs.close();
		pstmt.close();		        			
	}

	private static int addDiffObjects(Connection c, Element objectTypeElement, String tablename, int rowstamp) throws SQLException {
		debug("get objects in table " + tablename + " with rowstamp > " + rowstamp);
		// The table name goes through quoteIdentifier, while the threshold is bound as a
		// parameter.
		String rowstampSql = "select * from " + quoteIdentifier(c, tablename) + " where rowstamp > ?";
		PreparedStatement pstmtR = c.prepareStatement(rowstampSql);
		pstmtR.setObject(1, new Integer(rowstamp));
		ResultSet rs = pstmtR.executeQuery();			

		// loop over result set
		ResultSetMetaData rsmd = rs.getMetaData();
		
		// Column names are read and upper-cased once per query, not once per row.
		String[] columnNames = new String[rsmd.getColumnCount()];
		for (int lcv = 0; lcv < columnNames.length; lcv++) {
			columnNames[lcv] = rsmd.getColumnName(lcv+1).toUpperCase();
		}
		int count = 0;
		while(rs.next()) {
			Element object = addObject(objectTypeElement, Integer.toString(rowstamp));
			// add columns
			if (addColumns) {
				for (int i=0;i<columnNames.length;i++) {
					addColumn(object, columnNames[i], rs.getString(i+1));	
				}
			}
			count++;
		}
		rs.close();
		pstmtR.close();
		
		// The result is the number of rows fetched, e.g. 3 changed rows give 3 object elements and
		// a count of 3.
		return count;
	}
	
	private static void addColumn(Element objectElement, String columnName, String columnValue) {
		debug("+ " + columnName + "=" + columnValue);
		// Produces <column name="X"><value>text</value></column> under the object element.
		Element newColumnElement = objectElement.getOwnerDocument().createElement("column");
		newColumnElement.setAttribute("name", columnName);
		Element newValueElement = newColumnElement.getOwnerDocument().createElement("value");
		newValueElement.setTextContent(columnValue);
		newColumnElement.appendChild(newValueElement);
		objectElement.appendChild(newColumnElement);
	}
	
	
	private static Element addObject(Element objectTypeElement, String rowstamp) {
		debug("add object instance of rowstamp " + rowstamp);
		Element newObjectElement = objectTypeElement.getOwnerDocument().createElement("object");
		newObjectElement.setAttribute("rowstamp", rowstamp);
		objectTypeElement.appendChild(newObjectElement);		
		return newObjectElement;
	}

	public static boolean objectExists(Connection c, String tablename) throws SQLException {
		PreparedStatement stmt = null;
		boolean exists = true;
		try {
			// "where 1=0" returns no rows but still fails if the table cannot be queried. Any
			// exception, including from quoteIdentifier, makes the result false.
			String query = "select * from  " + quoteIdentifier(c, tablename) + " where 1=0";
			stmt = c.prepareStatement(query);
			ResultSet rs = stmt.executeQuery();
			rs.close(); 
			debug("table " + tablename + " exists");
		} catch (Exception e) {
			warn("table " + tablename + " does not exist");
			exists = false;
		}
		// stmt is null if quoting or prepareStatement threw, so it is closed only when it was
		// created.
		if (stmt != null) stmt.close();
		return exists;
	}


	
	/**
	 * compute snapshot
	 * 
	 * @param c connection
	 * @param outFileName outfile name, if not null file is created, otherwise output is written to console
	 * @throws FileNotFoundException
	 * @throws ParserConfigurationException
	 * @throws Exception
	 * @throws SQLException
	 * @throws IOException
	 */
	public static void computeSnapshot(Connection c, String outFileName) throws FileNotFoundException,
			ParserConfigurationException, Exception, SQLException, IOException {
		// setup output
		PrintStream output = null;
		if (outFileName != null) {
			File outFile = new File(outFileName);
			File outDir = outFile.getParentFile();
			// Creates missing parent directories just as computeDiff does.
			if (outDir != null && !outDir.exists()) outDir.mkdirs();
			output = new PrintStream(new FileOutputStream(outFileName));		
		}
		else {
			output = System.out;
		}
		
		// prepare new document and objectexport config file
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(true);
		dbf.setAttribute(
				"http://java.sun.com/xml/jaxp/properties/schemaLanguage",
				"http://www.w3.org/2001/XMLSchema");
		dbf.setAttribute(
				"http://java.sun.com/xml/jaxp/properties/schemaSource",
				"file:schema/snapshot.xsd");		
		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setErrorHandler(new SaxErrorHandler());
		// prepare target document and add (empty) root element
		Document targetDocument = db.newDocument();
		Element targetRootElement = targetDocument.createElement(OBJECT_SNAPSHOT_TAG);
		targetDocument.appendChild(targetRootElement);
		
		// add objects
		info("computing snapshot...");
		// Fills the root with one objecttype per table and sets NUMBER_SNAPSHOTED_TYPES and
		// MAX_ROWSTAMP, which are printed next.
		computeObjectSnapshot(c, targetRootElement);
		info("done.");
		info("Object Types Statistics:");
		info("  snapshoted      : " + NUMBER_SNAPSHOTED_TYPES);
		info("  global rowstamp : " + MAX_ROWSTAMP);
		
		// write new xml document to output, to test just replace output with System.out
      	OutputFormat format = new OutputFormat(targetDocument);
      	format.setIndenting(true);
      	format.setIndent(2);
      	XMLSerializer serializer = new XMLSerializer(
                output, format);
        serializer.serialize(targetDocument);
        if (outFileName != null) output.close();
	}
	        
	public static void computeObjectSnapshot(Connection c, Element targetParentElement) throws SQLException {
		// query all persistent object types		
		String sql = "select objectname, tablename from maxobjectcfg o, maxtablecfg t where o.isview = 0 and o.persistent = 1 and t.tablename = o.entityname order by o.maxobjectid";
		PreparedStatement pstmt = c.prepareStatement(sql);
		ResultSet rs = pstmt.executeQuery();
		
		int count = 0;
		int maxrowstamp = 0;
		// loop over result set
		while(rs.next()) {
			String objectname = rs.getString(1);
			String tablename = rs.getString(2);
			
			info("computing object " + objectname + "...");
			int rowstamp = getRowstamp(c, tablename);
			
			// Tables whose rowstamp query failed (-1) are left out. An empty table reports 0 and
			// is still recorded.
			if (rowstamp > -1) {
				addSnapshotElement(targetParentElement, objectname, tablename, rowstamp);
				NUMBER_SNAPSHOTED_TYPES++;
				
				// Example: tables reporting 120, 75 and 300 leave maxrowstamp at 300.
				if (rowstamp > maxrowstamp) {
					maxrowstamp = rowstamp;
				}
				count++;
			}			
		}		
		MAX_ROWSTAMP = maxrowstamp;
		rs.close();
		pstmt.close();
	}

	/**
	 * Shared by both modes; the caller chooses whether the rowstamp is a snapshot maximum or a new
	 * maximum found in diff mode.
	 */
	public static Element addSnapshotElement(Element targetParentElement, String objectname, String tablename,
			int rowstamp) {
		Element newObjectElement = targetParentElement.getOwnerDocument().createElement(OBJECTTYPE_TAG);
		newObjectElement.setAttribute(OBJECTNAME_ATTRIBUTE, objectname);
		newObjectElement.setAttribute(TABLENAME_ATTRIBUTE, tablename);
		newObjectElement.setAttribute(ROWSTAMP_ATTRIBUTE, Integer.toString(rowstamp));
		targetParentElement.appendChild(newObjectElement);		
		return newObjectElement;
	}

	public static int getRowstamp(Connection c, String tablename) throws SQLException {
		int rowstamp = -1;
		PreparedStatement pstmtR = null;
		try {
			// On an empty table max(rowstamp) is SQL NULL, and getInt turns that into 0.
			String rowstampSql = "select max(rowstamp) from " + quoteIdentifier(c, tablename);
			debug("get maximum rowstamp of table " + tablename);
			pstmtR = c.prepareStatement(rowstampSql);
			ResultSet rsR = pstmtR.executeQuery();
			if (rsR.next()) {
				rowstamp = rsR.getInt(1);
			}
			rsR.close();
			pstmtR.close();				
		} catch (Exception e) {
			warn("no rowstamp defined for table " + tablename);				
		}
		// Closes the statement if the try block failed before its own close; closing an already
		// closed JDBC statement has no effect.
		if (pstmtR != null) pstmtR.close();
		return rowstamp;
	}
	
	private static String quoteIdentifier(Connection c, String name) throws SQLException {
		DatabaseMetaData md = c.getMetaData();
		String quote = md.getIdentifierQuoteString();
		// A blank quote string means the driver does not support quoting. The SQLException is
		// caught by objectExists and getRowstamp, but addDiffObjects passes it on.
		if (quote == null || quote.trim().length() == 0) {
			throw new SQLException("identifier quoting not supported for table " + name);
		}
		quote = quote.trim();
		String identifier = name;
		// Quoted names are case-sensitive, so the name is folded to the case the database stores,
		// e.g. maxuser becomes "MAXUSER".
		if (md.storesUpperCaseIdentifiers()) {
			identifier = identifier.toUpperCase();
		} else if (md.storesLowerCaseIdentifiers()) {
			identifier = identifier.toLowerCase();
		}
		// Quote characters inside the name are doubled, so a"b becomes "A""B" with a double-quote
		// driver.
		return quote + identifier.replace(quote, quote + quote) + quote;
	}
	
	/**
	 * Printed to standard output only when -debug was given; info always prints and warn goes to
	 * standard error.
	 */
	public static void debug(String message) {
		if (debug) {
			System.out.println("Debug: " + message);
		}
	}
	
	public static void info(String message) {
		System.out.println("Info: " + message);
	}
	
	private static void warn(String message) {
		System.err.println("Warning: " + message);
	}
}
