/*
 * Exports database rows to an XML document, driven by an XML structure file whose nested object
 * elements name tables and relation where clauses. main reads the arguments and the structure
 * file, then calls getObjectData for each top-level object. getObjectData queries the table,
 * builds one object element per row with column and value children, and recurses into the child
 * object elements. Each child's :NAME placeholders are bound from the parent row's exported
 * columns through matchString. Static state ties the calls together: the command-line where
 * clause, the update flag, two lazily prepared metadata statements, and a cache of extension
 * instances. After the tree is built, values of overridden columns are stripped, key columns are
 * optionally added, export extensions run, and the document is serialized.
 */
package com.ibm.ism.pmbcm.tools;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ExportObject implements Constants {
	/**
	 * Prepared on the first getObjectData call and reused for every table after that;
	 * getObjectWhereClause uses it without preparing it, so it needs getObjectData to have run
	 * first.
	 */
	static PreparedStatement keyColumnsStatement;
	static PreparedStatement contentAttributeStatement;

	/**
	 * Keyed by extension class name, so each named extension is instantiated once and keeps its
	 * state across runExtension calls.
	 */
	static HashMap<String, ExportExtension> extensions = new HashMap<String, ExportExtension>();
	/**
	 * Matches a colon followed by word characters, e.g. ":ORDERID" in "ORDERID = :ORDERID"; the
	 * text after the colon is looked up as a column name.
	 */
	static final Pattern pattern = Pattern.compile(":\\w+");

	/**
	 * runExtension logs to this stream and passes it to each extension.
	 */
	static PrintStream output = System.out;
	
	/**
	 * Set from -whereClause and appended as is to the select of each top-level object only; child
	 * objects use their own relation clause.
	 */
	static String whereClause = null;
	static boolean addKeyColumns = false;
	/**
	 * Compared case-insensitively with "true"; when it matches, each exported object gets a
	 * whereClause attribute that identifies its row.
	 */
	static String update="false";

	/**
	 * getElementsByTagName searches all descendants, so columns of nested child objects are also
	 * seen, in document order; the first column with the given name wins, and null is returned
	 * when none matches.
	 */
	public static Object getObjectValue(Element objectElement, String columnName) throws Exception {
		NodeList columnElements = objectElement.getElementsByTagName("column");
		int size = columnElements.getLength();
		for (int lcv=0; lcv<size; lcv++) {
			Element column = (Element) columnElements.item (lcv);
			if (column.getAttribute("name").equals(columnName)) {
				return getObjectValue(column);
			}
		}
		return null;
	}
	/**
	 * Turns the value child's text into an instance of the class named by dataType. Strings are
	 * returned as is, Timestamp goes through valueOf, and every other class needs a public
	 * constructor taking one String, e.g. java.math.BigDecimal("12.50"). A column exported without
	 * a value child reads back as null.
	 */
	public static Object getObjectValue(Element columnElement) throws Exception {
		String classname = columnElement.getAttribute("dataType");

		Node valueNode = columnElement.getFirstChild();
		// Skips whitespace text nodes and any columnOverride child to reach the value element.
		while (valueNode != null && !"value".equals(valueNode.getNodeName())) {
			valueNode = valueNode.getNextSibling();
		}
		if (valueNode == null)
			return null;

		String value = valueNode.getTextContent();
		if (classname.equals(String.class.getName())) {
			return value;
		} else {
			Class c = Class.forName (classname);
			if (classname.equals(java.sql.Timestamp.class.getName())) {
				Method m = c.getMethod("valueOf", new Class[] { String.class });
				return m.invoke (null, new Object[] { value });
			} else {
				Constructor constructor = c.getConstructor(new Class[] { String.class });
				return constructor.newInstance (new Object[] { value });
			}
		}
	}

	/**
	 * Exports every row of one structure object under targetParentElement, then recurses into its
	 * child objects for each row. A top-level object selects with the global where clause. A child
	 * object binds its relation clause's placeholders from the parent row's columns. If any
	 * placeholder has no non-null parent value, the child is skipped for that parent row.
	 */
	public static void getObjectData(Connection c, Element objectElement, Element targetParentElement, int depth) throws Exception {
		// An object nested inside another object in the structure file is a child and needs a
		// relation clause.
		boolean isChild = objectElement.getParentNode().getNodeName().equals("object");
		String objectWhereClause = null;
		String sql = null;
		ArrayList<Object> parameters = new ArrayList<Object>();
		ArrayList<String> dataType = new ArrayList<String>();
		ArrayList<Object> objectParameters = new ArrayList<Object>();
		StringBuffer objectRelationship = new StringBuffer();
		// Both statements are prepared on the connection passed in first and kept for the rest of
		// the run.
		if (keyColumnsStatement == null)

			keyColumnsStatement = c.prepareStatement("select COLUMNNAME from MAXATTRIBUTE where ENTITYNAME = ? and PRIMARYKEYCOLSEQ is not null order by PRIMARYKEYCOLSEQ");
		if (contentAttributeStatement == null)
			contentAttributeStatement = c.prepareStatement("select CONTENTATTRIBUTE from MAXTABLE where TABLENAME = ?");

		if (!isChild)
			sql = "select * from " + objectElement.getAttribute("tableName") + " where " + whereClause;
		else{
			String relationwhereclause = objectElement.getAttribute("whereClause");
			// e.g. relation "ORDERID = :ORDERID" with the parent's ORDERID exported as BigDecimal
			// 42 gives "ORDERID = ?" and parameters [42].
			StringBuffer relationship = matchString(relationwhereclause,targetParentElement,parameters,null,false);
			// null means a placeholder could not be resolved, so this child is not exported for
			// this parent row.
			if(relationship==null){
				return;
			}
			else{
			sql = "select * from " + objectElement.getAttribute("tableName") + " where " + relationship;
			}
			
		}
		// Maps column name to override element. Columns below are upper-cased before lookup, so
		// only override names written in upper case match.
		HashMap columnOverrides = getColumnOverrides (objectElement);

		PreparedStatement pstmt = c.prepareStatement(sql);
		int size = parameters.size();
		// Parameters are bound in the order the placeholders were matched, at JDBC positions
		// starting from 1.
		for(int lcv=0;lcv<size;lcv++){
			
			pstmt.setObject(lcv+1,parameters.get(lcv));
		}
		try{

			ResultSet rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			String[] columnNames = new String[rsmd.getColumnCount()];
			String[] columnClassNames = new String[rsmd.getColumnCount()];
			// Upper-casing lets the ROWSTAMP check and the override lookup work whatever case the
			// driver reports.
			for (int lcv = 0; lcv < columnNames.length; lcv++) {
				columnNames[lcv] = rsmd.getColumnName(lcv+1).toUpperCase();
				int columnType = rsmd.getColumnType(lcv+1);
				// LOB and VARBINARY columns get fixed type names because their content is turned
				// into text below; other columns take the driver's class name, which becomes the
				// dataType that getObjectValue converts with.
				if (columnType == Types.BLOB) {
					columnClassNames[lcv] = java.sql.Blob.class.getName();
				} else if (columnType == Types.CLOB) {
					columnClassNames[lcv] = java.sql.Clob.class.getName();
				} else if(columnType==Types.VARBINARY){
					columnClassNames[lcv] ="byte[]";

				}else {
					columnClassNames[lcv] = rsmd.getColumnClassName (lcv+1);
				}
			}

			// Read all values first and close the cursor before processing the rows and their children
			ArrayList<String[]> values = new ArrayList<String[]>();
			// Every value becomes a string: BLOB and VARBINARY as Base64, CLOB as its full text,
			// and anything else through getString.
			while (rs.next()) {
				String[] row = new String[columnNames.length];
				for (int lcv = 0; lcv < columnNames.length; lcv++) {
					// A null BLOB fails this test and falls through to the getString branch.
					if (columnClassNames[lcv].equals(java.sql.Blob.class.getName()) && rs.getBlob(lcv+1) != null) {
						java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
						java.io.InputStream in = rs.getBlob(lcv+1).getBinaryStream();
						byte[] buffer = new byte[1024];
						java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(1024);
						int bytes;
						// Copies the stream in 1 KB chunks until read returns no more bytes.
						while ((bytes = in.read(buffer)) > 0) {
							out.write(buffer, 0, bytes);
						}
						String encoded = encoder.encodeToString(out.toByteArray());
						row[lcv] = encoded;
					}
					else if(columnClassNames[lcv].equals("byte[]")){
						java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
						byte[] bytes = rs.getBytes(lcv+1);
						if (bytes == null) {
							row[lcv] = null;
						}
						else{
							String encoded = encoder.encodeToString(bytes);
							row[lcv] = encoded;
						}
					}
					else if (columnClassNames[lcv].equals(java.sql.Clob.class.getName())) {
						java.sql.Clob clob = rs.getClob(lcv+1);
						if (clob != null) {
							BufferedReader in = new BufferedReader (clob.getCharacterStream());
							StringBuffer buffer = new StringBuffer ();
							char[] cbuffer = new char [1024];
							int bytes;
							while ((bytes = in.read(cbuffer)) > 0) {
								buffer.append (cbuffer, 0, bytes);
							}
							row[lcv] = buffer.toString ();
						} else {
							row[lcv] = null;
						}
					} else {
						row[lcv] = rs.getString(lcv+1);
					}

				}
				values.add (row);
			}

			// The cursor is closed before recursing, so this query is not left open while child
			// queries run on the same connection.
			rs.close ();
			pstmt.close ();

			for (int index=0; index<values.size(); index++) {
			
				String[] row = values.get(index);
				// One object element per row, carrying the structure element's key column and
				// extension attributes along with its table and name.
				Element newObjectElement = targetParentElement.getOwnerDocument().createElement("object");
				if (objectElement.hasAttribute("keyColumn")) {
					newObjectElement.setAttribute("keyColumn", objectElement.getAttribute("keyColumn"));
				}
				if (objectElement.hasAttribute("runBeforeImport")) {
					newObjectElement.setAttribute("runBeforeImport", objectElement.getAttribute("runBeforeImport"));
				}
				if (objectElement.hasAttribute("runAfterImport")) {
					newObjectElement.setAttribute("runAfterImport", objectElement.getAttribute("runAfterImport"));
				}
				if (objectElement.hasAttribute("runBeforeExport")) {
					newObjectElement.setAttribute("runBeforeExport", objectElement.getAttribute("runBeforeExport"));
				}
				if (objectElement.hasAttribute("runAfterExport")) {
					newObjectElement.setAttribute("runAfterExport", objectElement.getAttribute("runAfterExport"));
				}

				newObjectElement.setAttribute("tableName", objectElement.getAttribute("tableName"));
				newObjectElement.setAttribute("name", objectElement.getAttribute("name"));
				// Mode 0 runs on the element before any columns are added. A false result returns
				// from this call, so remaining rows and their children are not exported.
				if (newObjectElement.hasAttribute("runBeforeExport")) {
					if (!runExtension(newObjectElement.getAttribute("runBeforeExport"), 0, c, newObjectElement)) {
						//TODO output message
						return;
					}
				}

				int size1 = columnNames.length;
				for (int lcv=0; lcv<size1; lcv++) {
					String value = row[lcv];
					String columnName = columnNames[lcv];
					// ROWSTAMP columns are left out of the export entirely.
					if (!"ROWSTAMP".equals(columnName)) {

						// A non-null value gets a value child; a null one gets a bare column
						// element, which getObjectValue reads back as null.
						if (value!=null) {

							Element newColumnElement = newObjectElement.getOwnerDocument().createElement("column");
							newColumnElement.setAttribute("name", columnName);
							newColumnElement.setAttribute("dataType", columnClassNames[lcv]);

							if (columnOverrides.containsKey (columnName)) {
								Element overrideNode = (Element) columnOverrides.get (columnName);
								
								Element newOverrideTypeNode = newColumnElement.getOwnerDocument().createElement(overrideNode.getNodeName());
								
								// sequence keeps its name and mode, currentTimestamp needs only
								// the element, and value copies its text. Any other element name
								// is copied as an empty element.
								if (newOverrideTypeNode.getNodeName ().equals ("sequence")) {
									newOverrideTypeNode.setAttribute ("name", overrideNode.getAttribute ("name"));
									newOverrideTypeNode.setAttribute ("mode", overrideNode.getAttribute ("mode"));
								} else if (newOverrideTypeNode.getNodeName ().equals ("currentTimestamp")) { // doesn't require any more effort
								} else if (newOverrideTypeNode.getNodeName ().equals ("value")) {
									Text valueText = newOverrideTypeNode.getOwnerDocument().createTextNode(overrideNode.getTextContent());
									newOverrideTypeNode.appendChild (valueText);
								}
								
								Element o = newColumnElement.getOwnerDocument().createElement("columnOverride");
								o.appendChild (newOverrideTypeNode);
								newColumnElement.appendChild (o);
							}

							Node valueNode = newObjectElement.getOwnerDocument().createElement("value");
							valueNode.setTextContent(value);
							newColumnElement.appendChild(valueNode);

							newObjectElement.appendChild(newColumnElement);
						}else{
							Element newColumnElement = newObjectElement.getOwnerDocument().createElement("column");
							newColumnElement.setAttribute("name", columnName);
							newColumnElement.setAttribute("dataType", columnClassNames[lcv]);
							newObjectElement.appendChild(newColumnElement);
						}
					}
				}
				// Returns null unless the object is named SCTEMPLATE. The placeholder map is
				// attached only when the parent is the root objectExport element.
				HashMap arrReplaceQuery = getReplaceQuery(c,newObjectElement);
				if(targetParentElement.getNodeName().equalsIgnoreCase("objectExport")){
					addReplaceQueryToParent(targetParentElement,arrReplaceQuery);
				}
				// Appended before the update clause and runAfterExport so that extensions see the
				// element in the tree.
				targetParentElement.appendChild(newObjectElement);
				// Builds a literal clause that identifies this row from its own exported columns.
				// e.g. keys ORDERID (BigDecimal 42) and SITEID (String A) give "ORDERID = :ORDERID
				// and SITEID = :SITEID", then "ORDERID = ? and SITEID = ?", then "ORDERID = 42 and
				// SITEID = 'A'".
				if(update.equalsIgnoreCase("true")){
					objectParameters = new ArrayList<Object>();
					dataType = new ArrayList<String>();
					objectWhereClause = getObjectWhereClause(c,objectElement.getAttribute("tableName"));
					objectRelationship =matchString(objectWhereClause,newObjectElement,objectParameters,dataType,true);

					String tempWhereclause = addParamsToWhereClause(objectRelationship.toString(), objectParameters,dataType);
					if(tempWhereclause!=null && !tempWhereclause.trim().equals(""))
						newObjectElement.setAttribute("whereClause",tempWhereclause);
				}

				// Mode 1 runs after the columns and the whereClause attribute are in place; false
				// stops this call as in mode 0.
				if (newObjectElement.hasAttribute("runAfterExport")) {
					if (!runExtension(newObjectElement.getAttribute("runAfterExport"), 1, c, newObjectElement)) {
						//TODO output message
						return;
					}
				}

				// Children are exported once per row and nested under that row's element, so their
				// relation placeholders bind to this row's values.
				NodeList childObjects = objectElement.getChildNodes();
				int size2 = childObjects.getLength();
				for (int lcv=0; lcv<size2; lcv++) {
					if (childObjects.item(lcv).getNodeName().equals("object")) {
						getObjectData(c, (Element) childObjects.item(lcv), newObjectElement, depth+1);
					}
				}
			}
		}catch(SQLException e){
			// Prints the relation clause, the SQL and the bound parameters to help find the
			// failing query, then rethrows.
			System.err.println();
			System.err.println("Relation Where = [" + objectElement.getAttribute("whereClause") + "]");
			System.err.println("SQL = [" + sql + "]");
			for(int lcv=0;lcv<parameters.size();lcv++){
				System.err.println(" ["+ lcv+"]=" +parameters.get(lcv) );
			}	
			System.err.println();
			throw e;
		}
	}

	/**
	 * Only direct columnOverride children count, and only the first element inside each one; text
	 * nodes are skipped. A repeated name replaces the earlier entry.
	 */
	static HashMap getColumnOverrides(Element objectElement) {
		HashMap<String, org.w3c.dom.Node> columnOverrides = new HashMap<String, org.w3c.dom.Node>();
		NodeList overrideNodes = objectElement.getChildNodes();
		int size = overrideNodes.getLength();
		for (int lcv=0; lcv<size; lcv++) {
			org.w3c.dom.Node n = overrideNodes.item(lcv);
			if (n.getNodeName().equals("columnOverride")) {
				for (int lcv2=0; lcv2<n.getChildNodes().getLength(); lcv2++) {
					if (n.getChildNodes().item(lcv2).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
						columnOverrides.put (((Element)n).getAttribute ("name"), n.getChildNodes().item(lcv2));
						break;
					}
				}
			}
		}
		return columnOverrides;
	}
	
	/**
	 * Replaces each "?" in turn with a literal for the matching parameter and type, and stops when
	 * either list runs out. BigDecimal values go in unquoted, a null type becomes the keyword
	 * null, and everything else is single-quoted.
	 */
	private static String addParamsToWhereClause(String objectWhereClause,ArrayList<Object> parameters,ArrayList dataType) {
		if(objectWhereClause!=null && objectWhereClause.indexOf("?")!= -1){
			Object nextElement=null;
			String element =null;
			Object nextType =null;
			Iterator iterType= dataType.iterator();
			Iterator iter = parameters.iterator();
			while(iter.hasNext() && iterType.hasNext()){
				nextElement = iter.next();
				nextType = iterType.next();
				if(nextElement!=null)
					element= nextElement.toString();
				else
					element=null;
				if(nextType!=null && nextType.equals("java.math.BigDecimal")){
					// e.g. 42 is inserted as 42 without quotes.
					objectWhereClause = objectWhereClause.replaceFirst("\\?",element);
					continue;
				}
				// A null type marks a placeholder that matchString could not resolve to a column
				// value.
				if(nextType==null){
					objectWhereClause = objectWhereClause.replaceFirst("\\?","null");
					continue;
				}
				// Quote the literal for SQL and keep '$' and '\' literal in the replacement
				objectWhereClause = objectWhereClause.replaceFirst("\\?",Matcher.quoteReplacement("'" + element.replace("'", "''") + "'"));
				
				}
		}
		return objectWhereClause;
	
	}

	/**
	 * Rewrites each :NAME in the clause to "?" and collects the named column's value from
	 * targetElement. In relation mode (isObjectWhereclause false), any name without a non-null
	 * value makes the whole result null. In object mode every placeholder is rewritten, and an
	 * unresolved one adds null to both parameters and dataType, so the two lists stay aligned with
	 * the "?" marks.
	 */
	private static StringBuffer matchString(String relationwhereclause,Element targetElement,ArrayList<Object> parameters,ArrayList<String>dataType,boolean isObjectWhereclause) throws Exception {
		
		StringBuffer relationship = new StringBuffer();
		Matcher matcher = pattern.matcher(relationwhereclause);
		while (matcher.find()) {
			
			String replacement = matcher.group();
			// Drops the leading colon to get the column name, compared case-insensitively.
			String parentColumnName = replacement.substring(1);
			NodeList nodes = null;
		
			nodes=targetElement.getChildNodes();
			boolean found = false;
			if(!isObjectWhereclause){
				for (int lcv=0,size=nodes.getLength(); lcv<size; lcv++) {
					Element child = (Element) nodes.item(lcv);
					if (child.getNodeName().equals("column") && parentColumnName.equalsIgnoreCase(child.getAttribute("name"))) {
						// The "?" is written before the value is checked; a null value leaves
						// found false and the method returns null.
						matcher.appendReplacement(relationship, "?");
						Object value = ExportObject.getObjectValue(child);
						if (value != null) {
							parameters.add(value);
							found = true;
						}
						break;
					}
	
				}
				if (!found) {
					return null;
				}
			
			}else if(isObjectWhereclause){
				// Only column elements are examined. A null value breaks out with found false, so
				// the null fallback below applies.
				for (int lcc=0, objLength=nodes.getLength(); lcc<objLength; lcc++) {
					if((nodes.item(lcc).getNodeName()).equals("column")){
						Element child = (Element) nodes.item(lcc);
						if(parentColumnName.equalsIgnoreCase(child.getAttribute("name"))){
							Object value = ExportObject.getObjectValue(child);
							if (value == null) {
								break;
							}
							matcher.appendReplacement(relationship, "?");						
							parameters.add(value);
							dataType.add(child.getAttribute("dataType"));
							found = true;
							break;
						}											
					}
				}
				if(!found){
						matcher.appendReplacement(relationship, "?");
						parameters.add(null);
						dataType.add(null);
					}		
			}			
		}
		// Copies the text after the last placeholder; with no placeholders the clause comes back
		// unchanged.
		matcher.appendTail(relationship);
		return relationship;
		}	
	
	/**
	 * Adds one replaceQuery element per map key, holding the placeholder in replace and the lookup
	 * query in query. A null map adds nothing.
	 */
	private static void addReplaceQueryToParent(Element targetParentElement, HashMap arrReplaceQuery) {
		if(arrReplaceQuery != null){
			Iterator iter =arrReplaceQuery.keySet().iterator();
			while(iter.hasNext()){
				String element = (String) iter.next();
				Element replaceQueryElement = targetParentElement.getOwnerDocument().createElement("replaceQuery");
				replaceQueryElement.setAttribute("replace",element);
				replaceQueryElement.setAttribute("query", (String)arrReplaceQuery.get(element));
				targetParentElement.appendChild(replaceQueryElement);
							
			}
		}
		
	}
	/**
	 * For SCTEMPLATE objects, finds the PRESENTATION column, wraps each queryid number in its
	 * value text in double underscores, and returns a map from each wrapped id to a lookup query.
	 * Other objects get null. A missing PRESENTATION value, or no PRESENTATION column, gives an
	 * empty map.
	 */
	private static HashMap getReplaceQuery(Connection c,Element objectElement) throws Exception {
			HashMap<String, String> listMap = new HashMap<String, String>();
			
			if(objectElement.getAttribute("name").equalsIgnoreCase("SCTEMPLATE")){
				NodeList nodes = objectElement.getChildNodes();
				
				for (int lcc=0, objLength=nodes.getLength(); lcc<objLength; lcc++) {
				if((nodes.item(lcc).getNodeName()).equals("column")){
					Element child = (Element) nodes.item(lcc);
					if(child.getAttribute("name").equalsIgnoreCase("PRESENTATION")){
						Node valueNode = child.getFirstChild();
						while (valueNode != null && !"value".equals(valueNode.getNodeName())) {
							valueNode = valueNode.getNextSibling();
						}
						if (valueNode == null) {
							return listMap;
						}
						// The value text is rewritten in place, so the exported PRESENTATION
						// carries the __id__ markers.
						StringBuffer strPresentation = new StringBuffer(valueNode.getTextContent());
						strPresentation=getQueryids(strPresentation,listMap);
						valueNode.setTextContent(strPresentation.toString());						
						listMap=getReplaceQueryClause(c,listMap);
						return listMap;
					}
				}
				}
			}else
			{
				return null;
				}
			return listMap;
			}
	/**
	 * For each collected id, looks up its clause name and maps "__id__" to a query selecting
	 * QUERYID by that clause name. An id with no matching QUERY row adds no entry.
	 */
	private static HashMap getReplaceQueryClause(Connection c,HashMap<String, String> listMap) throws SQLException {
		String replaceQuery = "SELECT QUERYID FROM QUERY WHERE CLAUSENAME = \'?\'";
		String sqlQuery = "SELECT CLAUSENAME FROM QUERY WHERE QUERYID = ? ";
		HashMap<String, String> ts = new HashMap<String, String>();		
		PreparedStatement pstmt = c.prepareStatement (sqlQuery);	
		Iterator iter=listMap.keySet().iterator();
		
		while(iter.hasNext()){
						
			String element = (String) iter.next();

			pstmt.setString(1,element);
			ResultSet rs = pstmt.executeQuery ();
			String tempReplaceQuery = replaceQuery.replace("__XXX__","__"+element+"__");
			while (rs.next()) {
				// The clause name replaces the quoted "?" with single quotes doubled, e.g.
				// MY'CLAUSE becomes CLAUSENAME = 'MY''CLAUSE'.
				ts.put("__"+element+"__",tempReplaceQuery.replace("?",rs.getString(1).replace("'", "''")));
			}
			rs.close();
				
		}
		pstmt.close();
		return ts;
	}	
	
	

	/**
	 * e.g. queryid="17" becomes queryid="__17__", and "17" is recorded in listSet; duplicate ids
	 * are recorded once.
	 */
	private static StringBuffer getQueryids(StringBuffer strPresentation,HashMap listSet) {
			Pattern p = Pattern.compile ("queryid=\"[0-9]*\"");
			Matcher matcher = p.matcher (strPresentation);
			StringBuffer sbuff = new StringBuffer ();
			while (matcher.find ()) {
				String replacement = matcher.group ();
				String tempReplacement = replacement.substring (replacement.indexOf ("\"") + 1, replacement.lastIndexOf ("\""));
				String moreReplacement = replacement.replace (tempReplacement, "__" + tempReplacement + "__");
				listSet.put (tempReplacement, tempReplacement);
				matcher.appendReplacement (sbuff, moreReplacement);
			}
			matcher.appendTail (sbuff);
			return sbuff;
			
	}
	
	/**
	 * If the table has a non-blank CONTENTATTRIBUTE, returns "ATTR= :ATTR". Otherwise it joins the
	 * primary key columns, in PRIMARYKEYCOLSEQ order, with " and ". A table with no key columns
	 * gives an empty string.
	 */
	public static String getObjectWhereClause (Connection c, String tableName) throws SQLException {
		String columnName;
		contentAttributeStatement.setString (1, tableName);
		
		String whereClause=null;
		ResultSet rs = contentAttributeStatement.executeQuery ();
		rs.next();
		columnName = rs.getString("CONTENTATTRIBUTE");
		rs.close ();
		if(columnName!=null && !columnName.trim().equalsIgnoreCase("")){
			whereClause = columnName + "= :"+ columnName;
			
		}else{
			keyColumnsStatement.setString (1, tableName);
			rs = keyColumnsStatement.executeQuery ();
			whereClause = "";
					
			if(rs.next ()){
				columnName = rs.getString("COLUMNNAME");
				whereClause += columnName + " = :" + columnName ;		
			}
		
			while (rs.next ()) {
				whereClause += " and ";
				columnName = rs.getString("COLUMNNAME");
				whereClause += columnName + " = :" + columnName;
			}
			rs.close ();
		}
		return whereClause;
	}
	
	/**
	 * Arguments take the form -name=value. An unrecognized argument clears the where clause so the
	 * usage text is printed. -addKeyColumns accepts 1 or true.
	 */
	public static void main(String args[]) {
		try {
			String structureFilename = null;
			String outFileName = null;
			for (int lcv=0; lcv<args.length; lcv++) {
				if (args[lcv].startsWith("-structure=")) {
					structureFilename = args[lcv].substring(args[lcv].indexOf('=')+1);
				} else if (args[lcv].startsWith("-whereClause=")) {
					whereClause = args[lcv].substring(args[lcv].indexOf('=')+1);
				} else if (args[lcv].startsWith("-output=")) {
					outFileName = args[lcv].substring(args[lcv].indexOf('=')+1);
				} else if (args[lcv].startsWith("-addKeyColumns")) {
					String value = args[lcv].substring(args[lcv].indexOf('=')+1);
					addKeyColumns = value.equals("1") || Boolean.valueOf(value).booleanValue();
				} else if (args[lcv].startsWith("-update=")) {
					update = args[lcv].substring(args[lcv].indexOf('=')+1);				
				} else {
					whereClause = null;
					break;
				}
			}
			if (whereClause == null || structureFilename == null) {
				System.err.println("Usage: ExportObject -structure=XXXXX.xml -whereClause=XXXXX [-output=XXXXX] [-addKeyColumns=0/1] [-update=true/false]");
				return;
			}

			PrintStream output = null;
			if (outFileName != null) {
				java.io.File outFile = new java.io.File(outFileName);
				java.io.File outDir = outFile.getParentFile();
				// Creates any missing parent directories so the output file can be opened.
				if (outDir != null && !outDir.exists()) {
					outDir.mkdirs();
				}
				output = new PrintStream(new FileOutputStream(outFileName));
			}else {
				output = System.out;
			}

			java.io.File structureFile = new java.io.File(structureFilename);
			if (!structureFile.exists()) {
				System.err.println("Cannot find " + structureFilename);
				return;
			}

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The structure file is validated against schema/objectstructure.xsd, resolved from
			// the working directory, and external entities are turned off.
			dbf.setValidating(true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage" ,"http://www.w3.org/2001/XMLSchema");
			dbf.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", "file:schema/objectstructure.xsd");
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(new SaxErrorHandler());
			Document doc = db.parse(structureFile);

			Document targetDocument = db.newDocument();
			Element targetRootElement = targetDocument.createElement("objectExport");
			targetDocument.appendChild(targetRootElement);
			
			Element rootElement = doc.getDocumentElement();
			
			// Copy extension and key column attributes from root node
			if (rootElement.hasAttribute("runBeforeImport")) {
				targetRootElement.setAttribute("runBeforeImport", rootElement.getAttribute("runBeforeImport"));
			}
			if (rootElement.hasAttribute("runAfterImport")) {
				targetRootElement.setAttribute("runAfterImport", rootElement.getAttribute("runAfterImport"));
			}
			if (rootElement.hasAttribute("runBeforeExport")) {
				targetRootElement.setAttribute("runBeforeExport", rootElement.getAttribute("runBeforeExport"));
			}
			if (rootElement.hasAttribute("runAfterExport")) {
				targetRootElement.setAttribute("runAfterExport", rootElement.getAttribute("runAfterExport"));
			}
			if (rootElement.hasAttribute("useKeyColumns")) {
				targetRootElement.setAttribute("useKeyColumns", rootElement.getAttribute("useKeyColumns"));
			}

			Connection c = DBUtils.getConnection();

			// A false result from the root-level mode 0 extensions ends the run before any data is
			// read or written.
			if (targetRootElement.hasAttribute("runBeforeExport")) {
				if (!runExtension(targetRootElement.getAttribute("runBeforeExport"), 0, c, targetRootElement)) {
					//TODO output message
					return;
				}
			}

			// Each top-level object is exported directly under objectExport at depth 1.
			NodeList nodes = rootElement.getChildNodes();
			for (int lcv=0, size=nodes.getLength(); lcv<size; lcv++) {
				if (nodes.item(lcv).getNodeName().equals("object")) {
					getObjectData(c, (Element)nodes.item(lcv), targetRootElement, 1);
				}
			}

			// Runs after all rows exist, so every column carrying an override loses its exported
			// value.
			removeValueElementsForOverriddenColumns (targetRootElement);
			
			// Key columns are added only when -addKeyColumns was given as 1 or true.
			if (addKeyColumns) {
				AddKeyColumns.appendKeyColumns (c, targetDocument);
			}

			if (targetRootElement.hasAttribute("runAfterExport")) {
				if (!runExtension(targetRootElement.getAttribute("runAfterExport"), 1, c, targetRootElement)) {
					//TODO output message
					return;
				}
			}

			// The document is written with a two-space indent to the file or to standard output.
			OutputFormat format = new OutputFormat (targetDocument);
			format.setIndenting (true);
			format.setIndent (2);
			XMLSerializer serializer = new XMLSerializer (output, format);
			serializer.serialize (targetDocument);

		} catch (Exception e) {
			e.printStackTrace ();
		}
	}
	
	/**
	 * Walks the tree recursively: a column element that has a columnOverride child loses its value
	 * children, and any other element is descended into.
	 */
	private static void removeValueElementsForOverriddenColumns(Element element) {
		if (element.getNodeName().equals("column")) {
			NodeList childNodes = element.getChildNodes();

			boolean columnOverrideFound=false;
			for(int i = 0, size=childNodes.getLength(); i < size; i++){
				if("columnOverride".equals(childNodes.item(i).getNodeName())) {
					columnOverrideFound=true;
					break;
				}
			}
			if(columnOverrideFound){
				for (int j=0, size=childNodes.getLength(); j<size; j++) {
					if("value".equals(childNodes.item(j).getNodeName())) {
						element.removeChild(childNodes.item(j));
					}						
				}
			}
		} else {
			NodeList nodes = element.getChildNodes();
			for (int lcv=0, size=nodes.getLength(); lcv<size; lcv++) {
				removeValueElementsForOverriddenColumns ((Element)nodes.item(lcv));
			}			
		}
	}


	/**
	 * extensionNames is a comma-separated list of class names, used exactly as split, so a space
	 * after a comma becomes part of the name. Every extension runs in order, even after one
	 * returns false, and the result is false if any of them returned false. Mode 0 runs before
	 * export and mode 1 after.
	 */
	public static boolean runExtension(String extensionNames, int mode, Connection con, Element e) throws Exception {
		String[] list = extensionNames.split(",");
		boolean result=true;
		for (int i=0; i<list.length; i++){
			String extensionName = list[i];
			output.println();
			output.println("Running extension " + extensionName + " mode=" + mode + " Element=" + e.getNodeName() + ":" + e.getAttribute("name"));
			ExportExtension ext = extensions.get(extensionName);
			if (ext == null){
				ext = (ExportExtension)Class.forName(extensionName).newInstance();
				extensions.put(extensionName, ext);
			}
			boolean res = ext.processObject(con, output, e, mode);
			output.println("Return Code of extension " + extensionName + ": " + res);
			if( !res )
				result=false;
		}
		return result;
	}
}
