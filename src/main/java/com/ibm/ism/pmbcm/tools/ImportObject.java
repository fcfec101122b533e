/*
 * Reads XML export files that describe database rows and writes those rows into the connected
 * database. Each <object> element becomes an insert or an update, chosen by counting matching rows
 * through key columns or a where clause, and nested <object> elements are imported after their
 * parent row. Top-level <replaceQuery>, <executeSql> and <deletion> elements run before any
 * object, and the replaceQuery results are substituted into every value text and SQL command that
 * follows. Static fields hold the run options set by main and the detected database type, which
 * picks the SQL dialect for timestamps, sequences and per-database filters. The public entry
 * points open a connection, import one file, a directory or a list, commit unless validating, and
 * close the connection.
 */
package com.ibm.ism.pmbcm.tools;

import com.ibm.ism.pmbcm.service.MaximoResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import psdi.configure.Util;

import java.util.Base64;

/**
 * All members are static, so options, the extension instances and the key-column cache set during
 * one import stay in effect for later imports in the same process; only the replacement map is
 * reset, once per file.
 */
public class ImportObject implements Constants {

	/* return value = 0  (success) */
	private static final int STATUS_SUCCESS = 0;
	/* return value = 1  (failure) */
	private static final int STATUS_FAILURE = 1;

	// matches : followed by letters and numbers   i.e. :NAME
    static final Pattern relationShipPattern = Pattern.compile(":\\w+");

	/**
	 * Lets validateDatabaseColumns ask whether a default value needs quotes; set by
	 * getDatabaseConnection, or created there on first use when importFile is called with a
	 * caller's connection.
	 */
	static Util util;
	/**
	 * getDatabaseConnection sets 0, 1 or 2 when the product name contains DB2, ORACLE or
	 * MICROSOFT; otherwise the value it held before stays. processDbSequence,
	 * processDbCurrentTimestamp and forThisDatabase switch on it.
	 */
	public static int databaseType = 0;
	/**
	 * When set, insert and update statements are prepared and printed but not executed, executeSql
	 * and deletion only print, and no commit is made.
	 */
	static boolean validateOnly = false;
	/**
	 * When set, doDbUpdate builds and prints its statement but never runs it; after-import
	 * extensions and child objects are still processed.
	 */
	static boolean disableUpdates = false;
	static boolean verbose = false;
	/**
	 * When set, a failing insert, update, executeSql or deletion is printed and the import carries
	 * on instead of rethrowing.
	 */
	static boolean continueOnError = false;
	/**
	 * Set by the -useKeyColumns flag, or by a useKeyColumns attribute on a file's root element;
	 * when true, objects without a keyColumn attribute get their key columns from AddKeyColumns.
	 */
	private static boolean useKeyColumns = false;
	
	/**
	 * Destination for SQL echoes and messages; when it is not System.out, progress dots and some
	 * messages are also written to System.out.
	 */
	static PrintStream output = System.out;

	// keeps running instances of each ImportExtension class found
	static HashMap<String, ImportExtension> extensions = new HashMap<String, ImportExtension>();
	
	// keeps track of key/value pairs defined by <replaceQuery> statements.
	static HashMap<String,String> replacements = null;
	
	/**
	 * Key columns found through AddKeyColumns, keyed by the object's name attribute; a null result
	 * is stored but reads back like a miss, so it is looked up again next time.
	 */
	private static Map<String, String> cachedKeyColumns = new HashMap<String, String>();
	
	/**
	 * Number of days, from -shiftDate, added to every Timestamp and Date parameter; null means
	 * values are used unchanged, and a negative number shifts them earlier.
	 */
	static Integer dateShift = null;


	/**
	 * Switched on by the -debug flag.
	 */
	private static boolean DEBUG = false;	 // set to true for debug messages

	private static void debug(String message) {
		if (DEBUG) {
			System.err.println("ImportObject::Debug - " + message);
		}
	}

	protected static void setDatabaseType(int i) {
		databaseType = i;
	}

	/**
	 * Runs each class in a comma-separated list in turn and returns false if any of them returned
	 * false, though every class still runs. For example "a.B,c.D" where B returns true and D
	 * returns false gives false. Names are not trimmed, so a space after a comma becomes part of
	 * the name passed to Class.forName.
	 */
	public static boolean runExtension(String extensionNames, int mode, Connection con, Element e) throws Exception {
		String[] list = extensionNames.split(",");
		boolean result = true;
		for (int i = 0; i < list.length; i++) {
			String extensionName = list[i];
			output.println();
			output.println("Running extension " + extensionName + " mode=" + mode + " Element=" + e.getNodeName() + ":" + e.getAttribute("name"));
			ImportExtension ext = extensions.get(extensionName);
			if (ext == null) {
				// not found so instantiate it
				ext = (ImportExtension)Class.forName(extensionName).newInstance();
				extensions.put(extensionName, ext);
			}
			boolean res = ext.processObject(con, output, e, mode);
			output.println("Return Code of extension " + extensionName + ": " + res);
			if (!res) {
				result = false;
			}
		}
		
		return result;
	}

	/* checks to see if object exists in database */
	private static boolean objectExistsInDatabase(Connection conn, Element objectElement) {
		boolean exists = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String keyColumns = getKeyColumns(conn, objectElement);
			// key columns are not needed when a where clause is given
			String[] keyColumnList = keyColumns == null ? new String[0] : keyColumns.toLowerCase().split(",");
			StringBuffer query = new StringBuffer("select count(*) from ");
			query.append(objectElement.getAttribute("tableName").toLowerCase());
			query.append(" where ");
			String whereClause = objectElement.getAttribute("whereClause");
			ArrayList<String> parameters = new ArrayList<String>();
			if (DEBUG) {
				debug("num of keyColumns =" + keyColumnList.length);
			}
			// if no where clause has been specified, use keyColumn approach.
			if (isNull(whereClause)) {
				for (int i = 0; i < keyColumnList.length; ++i) {
					String keyColumn = keyColumnList[i];
					if (DEBUG) {
						debug("defined keyColumn=" + keyColumn);
					}
					// NOTE: there can be multiple column elements with the
					// same attribute name=keyColumn, so we only check the XML
					// path to this object.
					//
					Element keyElement = getKeyElement(objectElement, keyColumn);
					String value = getValueText(keyElement, "value");
					String originalValue = getValueText(keyElement, "originalValue");
					query.append("(").append(keyColumn);
					if (value == null || "".equals(value)) {
						query.append(" is null");
					}
					else {
						query.append("=?");
						parameters.add(value);
					}
					if (DEBUG) {
						debug("add keyColumn:" + keyColumn + "=" + value);
					}
					// the stored value may be found in the originalValue element instead of the value element
					if (isNull(originalValue) == false) {
						query.append(" or ");
						query.append(keyColumn).append("=?");
						parameters.add(originalValue);
						if (DEBUG) {
							debug("add keyColumn:" + keyColumn + "=" + originalValue);
						}
					}
					query.append(")");			
					if (i + 1 < keyColumnList.length) {
						query.append(" and ");
					}
				}
			}
			else {
				// The whereClause attribute is appended as written, with no parameters bound.
				query.append(whereClause);
			}
			ps = conn.prepareStatement(query.toString());
			debug("searching object with query: " + query.toString());
			if (isNull(whereClause)) {
				// loop through all the key columns and add parameters
				for (int i = 0; i < parameters.size(); i++) {
					ps.setObject(i + 1, parameters.get(i));
				}
			}
			rs = ps.executeQuery();
			if (rs != null) {
				// A count query always returns exactly one row, so the result of next() is not
				// checked.
				rs.next();
				int numFound = rs.getInt(1);
				if (numFound > 0) {
					exists = true;
				}
				if (DEBUG) {
					debug("numFound = " + numFound);
				}
			}
			else if (DEBUG) {
				debug("null result set");
			}
			if (rs != null) {
				rs.close();
			}
			ps.close();
			ps = null;
		}
		catch (Exception any) {
			if (DEBUG) {
				debug(any.toString());
			}
			any.printStackTrace();
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception ignore1) {}
			}
			if (ps != null) {
				try {
					ps.close();
				}
				catch (Exception ignore2) {}
			}
		}
		return exists;
	}

	/*
	 * this method should be called for each <object> element in the
	 * import file
	 * 
	 */
	public static void importObjectData(Connection con, Element objectElement) throws Exception {
		// One dot per object, nested objects included, as a progress mark.
		output.print(".");
		if (output != System.out) {
			System.out.print(".");
		}
		// check if pre-import action(s) requested
		if (objectElement.hasAttribute("runBeforeImport")) {
			// When a before-import extension returns false, this object and all objects nested in
			// it are skipped.
			if (!runExtension(objectElement.getAttribute("runBeforeImport"), ImportExtension.BEFORE_IMPORT, con, objectElement)) {
				return;
			}
			
			
		}
		boolean exists = false;
		// getKeyElement returns null when no key column is configured or no column element is
		// named after the first key column; without a whereClause the row is then inserted with no
		// existence check. With keyColumn "NAME" and a NAME column present, the count query
		// decides between update and insert instead.
		if (getKeyElement(con, objectElement) == null && !objectElement.hasAttribute("whereClause")) {
			// if key column wasn't found, just do a do an insert...
			doDbInsert(con, objectElement);
		} 
		else {
			exists = objectExistsInDatabase(con, objectElement);
			if (exists) {
				// object exists in database - do the update
				doDbUpdate(con, objectElement);
			}
			else {
				// object doesn't exist in database - do the insert
				doDbInsert(con, objectElement);
			}
		}
	}

	/* return the text from the value element */
	static String getColumnValue(Element elem) {
		return getValueText(elem, "value");
	}

	/* return the text from the originalValue element */
	static String getColumnOriginalValue(Element elem) { 
		return getValueText(elem, "originalValue");
	}

	/**
	 * Returns the text of the first direct child named nodename, after doReplacements. A missing
	 * child gives null, which doDbInsert reads as "leave this column out" and doDbUpdate as "set
	 * to NULL", while a null element or blank nodename gives "".
	 */
	static String getValueText(Element elem, String nodename) {
		if (!isNull(nodename) && elem!=null) { 
			Node valueNode = elem.getFirstChild();
			while (valueNode!=null && !valueNode.getNodeName().equals(nodename)) {
				valueNode = valueNode.getNextSibling();
			}
			String val = valueNode == null ? null : valueNode.getTextContent();
			return doReplacements(val);
		}
		else {
			return "";
		}
	}

	/* returns true if string is null or blank */
	public static boolean isNull(String value) {
		return value == null || value.trim().equals("");
	}
	
	// returns the keyColumn attribute, or the key columns looked up for the object (cached per object name)
	private static String getKeyColumns(Connection con, Element objectElement) throws SQLException {
		String retVal = null;
		if (objectElement.hasAttribute("keyColumn")) {
			retVal = objectElement.getAttribute("keyColumn");
		} else if (useKeyColumns) {
			retVal = cachedKeyColumns.get(objectElement.getAttribute("name"));
			if (retVal == null) {
				retVal = AddKeyColumns.getKeyColumns(con, objectElement.getAttribute("name"));
				cachedKeyColumns.put(objectElement.getAttribute("name"), retVal);
			}
		}
		return retVal;
	}

	/*
	 * returns the column element matching the first key column,
	 * null if no key columns are defined
	 */
	private static Element getKeyElement(Connection con, Element objectElement) throws SQLException {
		String[] keyColumnList = null;
		if (objectElement.hasAttribute("keyColumn") || useKeyColumns) {
			keyColumnList = getKeyColumns(con, objectElement).toLowerCase().split(",");
			String keyColumn = keyColumnList[0];
			NodeList children = objectElement.getChildNodes();
			int size = children.getLength();			
			for (int lcv = 0; lcv < size; lcv++) {
				if (children.item(lcv) instanceof Element) {
					Element child = (Element) children.item(lcv);
					if (child.getNodeName().equals("column")) {
						if (child.getAttribute("name").toLowerCase().equals(keyColumn)) {
							if (DEBUG) {
								debug("found keyColumn element " + child.toString());
							}
							return child;
						}
					}
				}
			}
		}
		else {
			if (DEBUG) {
				debug("no keyColumn");
			}
			return null;
		}
		// didn't find it
		return null;
	}
	
	/*
	 * returns true if the child element is a key element
	 */
	private static boolean isKeyElement(Connection con, Element objectElement, Element child) throws SQLException {
		String[] keyColumnList = null;
		if (objectElement.hasAttribute("keyColumn") || useKeyColumns) {
			keyColumnList = getKeyColumns(con, objectElement).toLowerCase().split(",");
		}
		else {
			if (DEBUG) {
				debug("no keyColumn");
			}
			return false;
		}
		for (int i = 0; i < keyColumnList.length; i++) {
			String keyColumn = keyColumnList[i];
			if (child.getNodeName().equals("column")) {
				if (child.getAttribute("name").equalsIgnoreCase(keyColumn)) {
					if (DEBUG) {
						debug("found keyColumn element " + child.toString());
					}
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * returns the column element matching this keyColumn
	 * returns null if no such column element exists
	 */
	private static Element getKeyElement(Element objectElement, String keyColumn) {
		NodeList children = objectElement.getChildNodes();
		int size = children.getLength();			
		for (int lcv = 0; lcv < size; lcv++) {
			if (children.item(lcv) instanceof Element) {
				Element child = (Element) children.item(lcv);
				if (child.getNodeName().equalsIgnoreCase("column")) {
					if (child.getAttribute("name").equalsIgnoreCase(keyColumn)) {
						if (DEBUG) {
							debug("found keyColumn element " + child.toString());
						}
						return child;
					}
				}
			}
		}
		// didn't find it
		return null;
	}

	/**
	 * Builds one insert from the direct column children, skipping columns for other databases and
	 * any named exactly ROWSTAMP. A column is included when it has a value child or a
	 * columnOverride, and the override wins over the value. Required columns missing from the
	 * element are then filled with their defaults as literal SQL. After the insert, after-import
	 * extensions run and nested objects are imported recursively.
	 */
	private static void doDbInsert(Connection con, Element objectElement) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, IOException, InstantiationException, SQLException, Exception {
		StringBuffer insertSql =  new StringBuffer("insert into ").append(objectElement.getAttribute("tableName").toLowerCase()).append(" ( ");
		StringBuffer valuesSql = new StringBuffer(") values (");
		ArrayList<Object> parameters = new ArrayList<Object>();
		ArrayList<String> columnsToInsert = new ArrayList<String>();
		NodeList children = objectElement.getChildNodes();
		String failOnError = objectElement.getAttribute("failOnError");
		boolean ignoreErrors = false;
		// failOnError of "0" or "false", any case for "false", lets this object's insert failure
		// be reported without stopping the import.
		if (!isNull(failOnError) && (failOnError.equals("0") || failOnError.equalsIgnoreCase("false"))) {
			ignoreErrors = true;
		}
		boolean firstColumn = true;
		int size = children.getLength();
		for (int lcv = 0; lcv < size; lcv++) {
			if (children.item(lcv) instanceof Element) {
				Element child = (Element) children.item(lcv);
				if (child.getNodeName().equals("column")) {
					if (!forThisDatabase(child.getAttribute("database"))) {
						continue;
					}
					if (!child.getAttribute("name").equals("ROWSTAMP")) {
					    child.normalize();
						
						// use the column value
						String value = getColumnValue(child);
						// if there is an overridde of some sort, check it out..

						// of course we allow for the possibility that the value can be null
						if (!(value == null) || child.getElementsByTagName("columnOverride").getLength()!=0) {
							if (DEBUG) {
								debug(" column " + child.getAttribute("name").toLowerCase() + " = " + value);
							}

							if (!firstColumn) {
								insertSql.append(",");
								valuesSql.append(",");
							}
							else {
								firstColumn = false;
							}
							insertSql.append(child.getAttribute("name").toLowerCase());
							columnsToInsert.add(child.getAttribute("name").toLowerCase());
							if (child.getElementsByTagName("columnOverride").getLength()>0) {
								// The override kind is the first element child of the first
								// columnOverride; whitespace and text nodes before it are skipped.
								Node overrideTypeNode = child.getElementsByTagName("columnOverride").item(0).getFirstChild();
								while (overrideTypeNode != null &&
									overrideTypeNode.getNodeType() != Node.ELEMENT_NODE) {
									overrideTypeNode = overrideTypeNode.getNextSibling();
								}

								if (overrideTypeNode!=null &&
									overrideTypeNode.getNodeType()==Node.ELEMENT_NODE) {
								if (DEBUG) {
									debug("override type node " + overrideTypeNode);
								}
								// we must have a type of override
								String overTypeName = overrideTypeNode.getNodeName();
								// currentTimestamp and sequence write SQL text directly into the
								// values list, so they add no bound parameter.
								if (overTypeName.equals("currentTimestamp")) {
									processDbCurrentTimestamp(valuesSql);
								}
								else if (overTypeName.equals("sequence")) {
									processDbSequence(con, valuesSql, (Element) overrideTypeNode);
								}
								else if (overTypeName.equals("value")) {
									valuesSql.append("?");
									// The override text is converted with the column's own
									// dataType, just as a plain value is.
									String valueType = child.getAttribute("dataType");
									String overrideValue = ((Element) overrideTypeNode).getTextContent();
									Object parmValue = getParameterObject(overrideValue, valueType);
									parameters.add(parmValue);
									if (DEBUG) {
										debug("override value "+overrideValue);
									}
								}
								}
							}
							else {
								String classname = child.getAttribute("dataType");
								Object parameterValue = getParameterObject(value, classname);
								parameters.add(parameterValue);
								valuesSql.append("?");
								if (DEBUG) {
									debug("added parameter: " + parameterValue);
								}
							}
						}
					}
				}
			}
		}
		// Defaults are appended as SQL literals rather than placeholders, so the parameter list
		// still matches the question marks. Each column is appended together with its own default,
		// so the order of the map does not pair them wrongly.
		HashMap defaultValues = validateDatabaseColumns(con, objectElement.getAttribute("tableName").toLowerCase(), columnsToInsert);
		Iterator columns = defaultValues.keySet().iterator();
		String currColumn;
		while (columns.hasNext()) {
			currColumn = (String)columns.next();
			insertSql.append(",");
			insertSql.append(currColumn);
			valuesSql.append(",");
			valuesSql.append(defaultValues.get(currColumn));
		}
		insertSql.append(valuesSql);
		insertSql.append(")");
		if (DEBUG) {
			debug("parameters.size() = " + parameters.size());
		}
		if (verbose || validateOnly || DEBUG) {
			output.println();
			output.println("SQL = [" + insertSql + "]");
			int i = 0;
			int size1 = parameters.size();
			for (int lcv = 0; lcv < size1; lcv++) {
				output.println(" parameter[" + i++ + "]=" + parameters.get(lcv));
			}
		}
		int index = 1;
		try {
			// prepare the statement
			PreparedStatement pstmt = con.prepareStatement(insertSql.toString());
			int size1 = parameters.size();
			for (int lcv = 0; lcv < size1; lcv++) {
				Object parameter = parameters.get(lcv);
				// char[] comes from a Clob dataType and is bound as a character stream; byte[]
				// comes from a Blob or byte[] dataType and is bound as bytes.
				if (parameter instanceof char[]) {
					StringReader sr = new StringReader(new String((char[])parameter));
					pstmt.setCharacterStream(index++, sr, ((char[])parameter).length);
				}
				else if (parameter instanceof byte[]) {
					pstmt.setBytes(index++, (byte[])parameter);
				}
				else {
					
					pstmt.setObject(index++, parameters.get(lcv));
				}
			}
			// In validate-only mode the statement is prepared, which still lets the driver reject
			// bad SQL, but it is never executed.
			if (!validateOnly) {
				try {
					pstmt.executeUpdate();
				} catch (SQLException e) {
					if (DEBUG) {
					  e.printStackTrace();
					}
					// When the failure is tolerated, the after-import extensions and nested
					// objects below are still processed.
					if (continueOnError || ignoreErrors) {
						output.println("WARNING!!!");
						output.println("SQL = [" + insertSql.toString() + "]");
						// output the parameters
						int i = 0;
						int size2 = parameters.size();
						for (int lcv = 0; lcv < size2; lcv++) {
							if (lcv == index)
								output.print("*");
							output.println(" parameter[" + i++ + "]=" + parameters.get(lcv));
						}
						output.println();
						// The exception is not re-thrown as we just try to continue on
						// rather than terminating the import
					} else {
						// Closed here because the rethrow skips the close below; the outer catch
						// then prints the SQL a second time and rethrows.
						pstmt.close();
						throw e;
					}
				}
			}
			pstmt.close();
			
			// check if post-import action(s) requested
			if (objectElement.hasAttribute("runAfterImport")) {
				// A false result from an after-import extension skips the nested objects.
				if (!runExtension(objectElement.getAttribute("runAfterImport"), ImportExtension.BEFORE_IMPORT, con, objectElement)) {
					return;
				}
			}

			// now do all of the <object> elements within this object
			int size2 = children.getLength();
			for (int lcv = 0; lcv < size2; lcv++) {
				if (children.item(lcv) instanceof Element) {
					Element child = (Element) children.item(lcv);
					if (child.getNodeName().equals("object")) {
						importObjectData(con, child);
					}
				}
			}


		
		
		}
		catch (SQLException e) {
			// if we got to here, there was a problem with the interaction with 
			// the database
			output.println();
			// Prints the statement and its parameters before rethrowing, so the caller's stack
			// trace can be matched to the SQL that failed.
			output.println("SQL = [" + insertSql.toString() + "]");
			// output the parameters
			int size1 = parameters.size();
			for (int lcv = 0; lcv < size1; lcv++) {
				if (lcv == index)
					output.print("*");
				output.println(" parameter["+(lcv+1)+"]=" + parameters.get(lcv));				
			}
			output.println();
			// re-throw the exception
			throw e;
		}
	}

	/**
	 * Returns, for each persistent attribute of the table that is required but absent from
	 * columnsToInsert, the SQL literal to insert. Attributes are read from MAXATTRIBUTE using the
	 * upper-cased table name, and columns are compared in lower case. A required column with no
	 * default throws before the insert is prepared, so the continueOnError and failOnError
	 * settings do not apply. For example, a required column with default ACTIVE whose type
	 * util.useQuotes reports as quoted yields 'ACTIVE'.
	 */
	private static HashMap validateDatabaseColumns(Connection con, String tablename, ArrayList<String> columnsToInsert) throws SQLException, Exception {
		/// get metadata from MAXATTRIBUTE
		String query = "select columnname, defaultvalue, required, maxtype from maxattribute where persistent = 1 and objectname=? and columnname is not null";
		HashMap<String,String> defaultValues = new HashMap<String,String>();
		PreparedStatement stmt = con.prepareStatement(query);
		stmt.setString(1, tablename.toUpperCase());
		ResultSet rs = stmt.executeQuery();
		if (util == null) {
			util = new Util(con, null, null);
		}
		String colName, defaultValue, maxType;
		Boolean required;		
		try {
			while (rs.next()) {
				colName = rs.getString(1).toLowerCase();
				defaultValue = rs.getString(2);
				// getBoolean turns the numeric flag into true for nonzero values.
				required = rs.getBoolean(3);
				maxType = rs.getString(4);
				if (columnsToInsert.contains(colName)) {
					debug("Column " + colName + " found in columns to insert");
				} else { // Column is not in insert list
					if (!required) {
						debug("Column " + colName + " not found in columns to insert, but is not required");
					} else {
						if (defaultValue==null) {
							throw new Exception("Required column " + colName + " not in object data to be inserted, and there is no default value");
						}
						debug("Column " + colName + " not found in columns to insert, but default of " + defaultValue + " exists");
						// Check to see if we need quotes
						boolean useQuotes = util.useQuotes(maxType);
						if (useQuotes) {
							defaultValue = "\'" + defaultValue + "\'";
							debug("added quotes to " + defaultValue);
						}
						defaultValues.put(colName, defaultValue);
					}
				}
			}
		} finally {
			if (rs!=null) {
				rs.close();
			}
			if (stmt!=null) {
				stmt.close();
			}
		}
		return defaultValues;
	}
	
	/*-- 
	 * this method does an update when the objectElement already exists in the target database
	-----------------------------------------------------------------------------------------*/
	private static void doDbUpdate(Connection con, Element objectElement) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, IOException, InstantiationException, SQLException, Exception {
		StringBuffer updateSql = new StringBuffer("update ").append(
				objectElement.getAttribute("tableName").toLowerCase())
				.append(" set ");
		ArrayList<Object> parameters = new ArrayList<Object>();
		HashMap<String, Element> keyElements = new HashMap<String, Element>();
		HashMap<String, String> keyValueClasses = new HashMap<String,String>();
		HashMap<String,String> keyValueForWhereClauses = new HashMap<String,String>();
		// check if a where clause has been specified
		String whereClause = objectElement.getAttribute("whereClause");
		boolean whereClauseSpecified = !isNull(whereClause);
		String failOnError = objectElement.getAttribute("failOnError");
		boolean ignoreErrors = false;
		// Same failOnError rule as in doDbInsert.
		if (!isNull(failOnError) && (failOnError.equals("0") || failOnError.equalsIgnoreCase("false"))) {
			ignoreErrors = true;
		}
		
		objectElement.normalize();
		NodeList children = objectElement.getChildNodes();
		// The continue statements in this do-while jump to the loop condition, which advances kid,
		// so a skipped column still moves on to the next sibling.
		Node kid = objectElement.getFirstChild();
		boolean firstColumn = true;
		if (DEBUG) {
			debug("children size = " + children.getLength());
		}
		NodeList columns = objectElement.getElementsByTagName("column");
		if (DEBUG) {
			debug("columns size = " + columns.getLength());
		}
		do {
			if (kid instanceof Element) {
				Element child = (Element) kid;
				if (DEBUG) {
					debug(" child " + child.getNodeName() + " name = " + child.getAttribute("name"));
				}
					if (child.getNodeName().equals("column")) {
						if (DEBUG) {
							debug("child column" + child.getAttribute("name"));
						}
						if (!forThisDatabase(child.getAttribute("database"))) {
							continue;
						}
						if (!child.getAttribute("name").equals("ROWSTAMP")) {
							if (isKeyElement(con, objectElement, child)) {
								// store the keyValues for later place in where-clause
								String keyColumn = child.getAttribute("name").toLowerCase();
								if (DEBUG) {
									debug("found keyColumn for whereClause: " + keyColumn);
								}
								keyElements.put(keyColumn, getKeyElement(objectElement, keyColumn));
								keyValueClasses.put(keyColumn, child.getAttribute("dataType"));
								// The original value takes priority so that a row whose key
								// changed is found under its old key. With originalValue OLD and
								// value NEW, the statement becomes "set name=? ... where name=?"
								// with NEW and then OLD.
								keyValueForWhereClauses.put(keyColumn, getColumnOriginalValue(child));
								if (isNull(keyValueForWhereClauses.get(keyColumn))) {
									keyValueForWhereClauses.put(keyColumn, getColumnValue(child));
								}
								// only update a key column if its value has changed
								if (isNull(getColumnOriginalValue(child)) || getColumnOriginalValue(child).equals(getColumnValue(child))) {
									continue;
								}
							}
							if (child.getElementsByTagName("columnOverride").getLength()>0) {
								Node overrideTypeNode = child.getElementsByTagName("columnOverride").item(0).getFirstChild();
								while (overrideTypeNode != null &&
									overrideTypeNode.getNodeType()!=Node.ELEMENT_NODE) {
									overrideTypeNode = overrideTypeNode.getNextSibling();
								}
								// skip columns without an override type or with a sequence override
								if (overrideTypeNode==null || 
										(overrideTypeNode.getNodeType()==Node.ELEMENT_NODE &&
										 overrideTypeNode.getNodeName().equals("sequence")))
									continue;
							}

							if (!firstColumn) {
								updateSql.append(",");
							}
							else {
								firstColumn = false;
							}
							updateSql.append(child.getAttribute("name").toLowerCase());
							child.normalize();
							String value = getColumnValue(child);
							String valueType = child.getAttribute("dataType");
							if (DEBUG) {
								debug("value = " + value);
							}
							if (value != null) {
								// A dataType of currentTimestamp is not a class name, so no
								// conversion is tried and the database's current-time function is
								// written instead of a placeholder.
								Object parmValue = valueType.equals("currentTimestamp") ? null : getParameterObject(value, valueType);
								String data_type_attribute = child.getAttribute("dataType");
								if (data_type_attribute != null) {
								 if(data_type_attribute.equals("currentTimestamp")) {
									 updateSql.append("=");
									 processDbCurrentTimestamp(updateSql);
								 }
								 else {
									 updateSql.append("=?");
									 parameters.add(parmValue);
								 }
								}
								else {
									updateSql.append("=?");
									parameters.add(parmValue);
								}
							}
							else {
								// A column without a value child is written as NULL rather than
								// left alone.
								updateSql.append("=NULL");
							}
						}
					}
			}
		} while ((kid = kid.getNextSibling())!=null);
		
		// when there wasn't even one column added, no update is run, but the post-import
		// action(s) and the child objects still are
		// use one of the key elements we found in the for loop above
		updateSql.append(" where ");
		// use the where-clause if it exists, otherwise us the keyElements variable to build it.
		if (whereClauseSpecified) {
			updateSql.append(whereClause);
		}
		else {
			// Key columns are matched in their listed order, each converted with its column's
			// dataType. A key with no column element, or with an empty value, becomes "is null".
			String[] keyColumnList = getKeyColumns(con, objectElement).toLowerCase().split(",");
			for (int i = 0; i < keyColumnList.length; ++i) {
				String keyColumn = keyColumnList[i];
				updateSql.append(keyColumn);
				String keyValue = keyValueForWhereClauses.get(keyColumn);
				Object paramValue = keyValue == null ? null : getParameterObject(keyValue, keyValueClasses.get(keyColumn));
				if (paramValue != null && ! "".equals(paramValue)) {
					updateSql.append("=?");
					parameters.add(paramValue);
				}
				else {
					updateSql.append(" is null");
				}
				if (DEBUG) {
					debug("add keyColumn parameter: " + keyColumn);
				}
				if (i < keyColumnList.length - 1) {
					updateSql.append(" and ");
				}
			}
		}
		
		if ((verbose || validateOnly || DEBUG) && !firstColumn) {
			output.println();
			output.println("SQL = [" + updateSql + "]");
			for (int aa = 0; aa < parameters.size(); aa++) {
				output.println("  Parameter[" + (1 + aa) + "] = " + parameters.get(aa).toString());
			}
		}

		int index = 1;
		try {
			// prepare the statement
			if (!disableUpdates && !firstColumn) {
				PreparedStatement pstmt = con.prepareStatement(updateSql.toString());
				int size = parameters.size();
				for (int lcv = 0; lcv < size; lcv++) {
					Object parameter = parameters.get(lcv);
					if (DEBUG) {
						debug("parameter: " + parameter.toString());
					}
					if (!(parameter instanceof Element)) {
						if (parameter instanceof char[]) {
							StringReader sr = new StringReader(new String((char[])parameter));
							pstmt.setCharacterStream(index++, sr, ((char[])parameter).length);
						}
						else if (parameter instanceof byte[]) {
							pstmt.setBytes(index++, (byte[])parameter);
						}
						else {
							pstmt.setObject(index++, parameters.get(lcv));
						}
					}
				}
				if (!validateOnly) {
					try {
						pstmt.executeUpdate();
					} catch (SQLException e) {
						if (continueOnError || ignoreErrors) {
							output.println("WARNING!!!");
							output.println("SQL = [" + updateSql.toString() + "]");
							// output the parameters
							int size1 = parameters.size();
							for (int lcv = 0; lcv < size1; lcv++) {
								if (lcv == index)
									output.print("*");
								output.println(" parameter["+(lcv+1)+"]=" + parameters.get(lcv));
							}
							output.println();
							// The exception is not re-thrown as we just try to continue on
							// rather than terminating the import
						} else {
							pstmt.close();
							throw e;
						}
					}
				}
				pstmt.close();
			}
			// check if post-import action(s) requested
			if (objectElement.hasAttribute("runAfterImport")) {
				if (!runExtension(objectElement.getAttribute("runAfterImport"), ImportExtension.BEFORE_IMPORT, con, objectElement)) {
					return;
				}
			}
			
			// now do all of the <object> elements within this object
			int size = children.getLength();
			for (int lcv = 0; lcv < size; lcv++) {
				if (children.item(lcv) instanceof Element) {
					Element child = (Element) children.item(lcv);
					if (child.getNodeName().equals("object")) {
						importObjectData(con, child);
					}
				}
			}
		}
		catch (SQLException e) {
			// if we got to here, there was a problem with the interaction with 
			// the database
			output.println();
			output.println("SQL = [" + updateSql.toString() + "]");
			// output the parameters
			int size = parameters.size();
			for (int lcv = 0; lcv < size; lcv++) {
				if (lcv == index)
					output.print("*");
				output.println(" parameter["+(lcv+1)+"]=" + parameters.get(lcv));					
			}
			output.println();
			// re-throw the exception
			throw e;
		}
	}

	/**
	 * Adds calendar days and keeps the time of day; for example a shift of -3 moves a value three
	 * days earlier.
	 */
	private static Date shiftDate(java.util.Date date, int days) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		calendar.add(Calendar.DATE, days);
		return calendar.getTime();
	}

	/**
	 * Turns a value's text into the JDBC object its dataType attribute names. Timestamp and Date
	 * use their valueOf formats ("yyyy-mm-dd hh:mm:ss[.f]" and "yyyy-mm-dd") and then dateShift;
	 * Clob becomes a char[]; Blob and "byte[]" are MIME Base64-decoded. Any other name needs a
	 * public constructor taking one String, so "java.lang.Integer" with "42" gives 42. A missing
	 * dataType attribute is "" and fails with ClassNotFoundException.
	 */
	private static Object getParameterObject(String value, String classname) throws ClassNotFoundException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, IOException, ParseException, InstantiationException {
		if (!classname.equals(String.class.getName())) {
			// handle storing date/timestamp columns
			if (classname.equals(Timestamp.class.getName())) {
				Timestamp timeStamp = Timestamp.valueOf(value);
				if (dateShift!=null) {
					timeStamp = new Timestamp(shiftDate(timeStamp, dateShift).getTime());
				}
				return timeStamp;
			}
			else if (classname.equals(java.sql.Date.class.getName())) {
				java.sql.Date date = java.sql.Date.valueOf(value);
				if (dateShift!=null) {
					date = new java.sql.Date(shiftDate(date, dateShift).getTime());
				}
				return date;
			}
			else if (classname.equals(Clob.class.getName())) {
				return value.toCharArray();
			}
			else if (classname.equals(Blob.class.getName())) {
				Base64.Decoder decoder = Base64.getMimeDecoder();
				byte[] bytes = decoder.decode(value);
				return bytes;
			}
			else if (classname.equals("byte[]")) {
				Base64.Decoder decoder = Base64.getMimeDecoder();
				byte[] bytes = decoder.decode(value);
				return bytes;
			}
			else {
				// we need to find a constructor the class in question + 1 parameter (String)
				Class clazz = Class.forName(classname);
				Constructor constructor = clazz.getConstructor(new Class[] { String.class });
				return constructor.newInstance(new Object[] { value });
			}
		}
		else {
			return value;
		}						
	}
	

	/**
	 * Appends a sequence expression to the SQL. Type 0 writes "mode for name" with currval turned
	 * into prevval, so nextval on S gives "nextval for S". Type 1 writes "name.mode" with prevval
	 * turned into currval, giving "S.currval". Type 2 writes a literal number read from, or
	 * reserved in, MAXSEQUENCE. Any other type appends nothing.
	 */
	private static void processDbSequence(Connection con, StringBuffer insertSql, Element e) throws SQLException, Exception {
		String mode = e.getAttribute("mode");
		switch (databaseType) {
		case 0:
			insertSql.append(mode.replaceAll("currval", "prevval") + " for " + e.getAttribute("name"));
			break;
			
		case 1:
			insertSql.append(e.getAttribute("name") + "." + mode.replaceAll("prevval", "currval"));
			break;
			
		case 2:
			int seqValue = 0;
			// get the next maxseqversion and update the maxsequence table so we don't 
			// accidentally end up with the same value if we insert multiple records
			// into the table that this sequence is associated with.
			//
			// Since we don't know which table the sequence value will be used in
			// when we're importing the data, we might end up using the same
			// value for a bunch of different tables, and that would be bad! 
			if (mode.equals("prevval") || mode.equals("currval")) {
				seqValue = getCurrentSequenceValue(con, e);
			}
			else {
				seqValue = getNextSequenceValue(con, e);
			}
			insertSql.append(seqValue);
		}

	}

	/**
	 * Other databaseType values append nothing.
	 */
	private static void processDbCurrentTimestamp(StringBuffer insertSql) {
		switch (databaseType) {
		case 0:
			insertSql.append("CURRENT TIMESTAMP");
			break;

		case 1:
			insertSql.append("CURRENT_DATE");	
			break;

		case 2:
			insertSql.append("GETDATE()");
			break;
		}
	}
	
	/**
	 * Reads maxreserved for the upper-cased sequence name, writes back one more and returns that
	 * number, so a stored 41 becomes 42 and 42 is used. The write goes through the import
	 * connection, so it is committed along with the rest of the import. A missing row throws.
	 */
	private static int getNextSequenceValue(Connection con, Element e) throws SQLException,Exception {
		String query = "select maxreserved from maxsequence where sequencename=?";
		PreparedStatement stmt = con.prepareStatement(query);
		stmt.setString(1, e.getAttribute("name").toUpperCase());
		ResultSet rs = stmt.executeQuery();
		try {
			// query should only return 1 row...
			if (rs.next()) {
				int nextVal = rs.getInt(1) + 1;
				query = "update maxsequence set maxreserved=? where sequencename=?";
				PreparedStatement update = con.prepareStatement(query);
				try {
					update.setInt(1, nextVal);
					update.setString(2, e.getAttribute("name").toUpperCase());
					update.executeUpdate();
				}
				finally {
					update.close();
				}
				rs.close();
				stmt.close();
				rs = null;
				stmt = null;
				return nextVal;
			}
			else {
				// nothing returned...
				if (rs!=null) {
					rs.close();
				}
				rs = null;
				if (stmt!=null) {
					stmt.close();
				}
				stmt = null;
				throw new Exception("No sequence named "+e.getAttribute("name"));
			}
		}
		finally {
			if (rs!=null) {
				rs.close();
			}
			if (stmt!=null) {
				stmt.close();
			}
		}
	}
	
	/**
	 * Returns maxreserved unchanged and reserves nothing; a missing row throws.
	 */
	private static int getCurrentSequenceValue(Connection con, Element e) throws SQLException,Exception {
		String query = "select maxreserved from maxsequence where sequencename=?";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(query);
			if (stmt!=null) {
				// querying for the current sequence value
				stmt.setString(1, e.getAttribute("name").toUpperCase());
				rs = stmt.executeQuery();
			}
			// query should only return 1 row...
			if (rs!=null && rs.next()) {
				int val = rs.getInt(1);
				rs.close();
				rs = null;
				stmt.close();
				stmt = null;
				return val;
			}
			else {
				// nothing returned...
				if (rs!=null) {
					rs.close();
				}
				rs = null;
				if (stmt!=null) {
					stmt.close();
				}
				stmt = null;
				throw new Exception("No sequence named "+e.getAttribute("name"));
			}
		}
		finally {
			if (rs!=null) {
				rs.close();
			}
			if (stmt!=null) {
				stmt.close();
			}
		}
	}
	

	/**
	 * Blank, "all" and "any" match every database; otherwise the upper-cased text is searched for
	 * the current database's marker. A single attribute can name several databases, so
	 * "DB2,ORACLE" matches types 0 and 1.
	 */
	private static boolean forThisDatabase(String dbtype) {
		if (isNull(dbtype)) return true;
		if (dbtype.equalsIgnoreCase("all")) return true;
		if (dbtype.equalsIgnoreCase("any")) return true;
		String upperType = dbtype.toUpperCase();
		switch (databaseType) {
		case 0:
			if (upperType.indexOf("DB2")>=0) {
				return true;
			}
			break;

		case 1:
			if (upperType.indexOf("ORA")>=0) {
				return true;
			}
			break;

		case 2:
			if (upperType.indexOf("MICROSOFT")>=0 ||
				upperType.indexOf("MSSQL")>=0 ||
				upperType.indexOf("SQLSERVER")>=0) 
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the query and stores the first column of its first row, as text, under the replace key.
	 * With no row, the default is stored if one is given, and otherwise no entry is made. Both
	 * replace and query must be set, or an exception is thrown. The replacement map must already
	 * exist, which importFile ensures.
	 */
	public static void replaceQuery(Connection conn, Element element) throws Exception {
		String replace = element.getAttribute("replace");
		String query = element.getAttribute("query");
		String defval = element.getAttribute("default");
		String database = element.getAttribute("database");
		
		if (!forThisDatabase(database)) {
			if (DEBUG) {
				debug("replaceQuery not for this database! ");
			}
			return;
		}
		Statement s = null;
		ResultSet rs = null;
		if (!isNull(replace) && !isNull(query)) {
			try {
				s = conn.createStatement();
				if (s!=null) {
					rs = s.executeQuery(query);
				}
				if (DEBUG) {
					debug("replaceQuery:  replace='"+replace+"'\n   query='"+query+"'");
				}
				if (rs!=null && rs.next()) {
					String val = rs.getObject(1).toString();
					if (DEBUG) {
						debug("   replacement value is '"+val+"'");
					}
					replacements.put(replace, val);
				}
				else if (!isNull(defval)) {
					replacements.put(replace, defval);
				}
				if (rs!=null) {
					rs.close();
					rs = null;
				}
				if (s!=null) {
					s.close();
					s = null;
				}
			}
			finally {
				try {
					if (rs!=null) {
						rs.close();
					}
				}
				catch (Exception oops) {} // nothing to do
				try {
					if (s!=null) {
						s.close();
					}
				}
				catch (Exception oops2) {} // nothing to do				
			}
		}
		else {
			// invalid replaceQuery specified
			throw new Exception("Invalid replaceQuery specified");
		}
	}

	private static String doReplacements(String text) {
		if (isNull(text)) {
			return text;
		}
		String result = text;
		Set keys = replacements.keySet();
		Iterator it = keys.iterator();
		if (DEBUG) {
			debug("doReplacements on\n"+text);
		}
		while (it.hasNext()) {
			String replace = (String)it.next();
			String value = replacements.get(replace);
			if (DEBUG) {
				debug("    replace = "+replace+"  value = "+value);
			}
			result = result.replace(replace, value);
		}
		if (DEBUG) {
			debug("doReplacements returns\n"+result);
		}
		return result;
	}
	
	/**
	 * Runs a free-form SQL command after replacements, unless its database attribute excludes this
	 * database. In validate-only mode the command is only printed.
	 */
	public static void executeSql(Connection conn, Element element) throws Exception {
		String command = element.getAttribute("command");
		String failOnError = element.getAttribute("failOnError");
		String database = element.getAttribute("database");
		boolean ignoreErrors = false;
		Statement s = null;
		
		if (!forThisDatabase(database)) {
			if (DEBUG)
				debug("Not for this database");
			return;
		}
		
		command = doReplacements(command);

		if (DEBUG) {
			debug("executeSql: command = "+command+ " ignoreErrors="+failOnError);
		}

		if (!isNull(failOnError) && (failOnError.equals("0") || failOnError.equalsIgnoreCase("false"))) {
			ignoreErrors = true;
		}
		
		try {
			// execute the statement
			if (!validateOnly) {
				s = conn.createStatement();
				s.execute(command);
				s.close();
				s = null;
				output.println("SQL [ "+command+" ]");
			}
			if (validateOnly || DEBUG) {
				System.out.println("SQL [ "+command+" ]");
			}
		}
		catch (Exception any) {
			output.println("Exception executing: "+command + " : "+ any.getMessage());
			if (s != null){
			   try { s.close(); } catch (Exception nested) {}
			}
			// Failures are printed either way; they are rethrown only when neither failOnError
			// false/0 nor continueOnError is in effect.
			if (ignoreErrors || continueOnError) {
				// just continue on...
			} else {
				any.printStackTrace(output);
				throw any;
			}
		}
	}

	/**
	 * Builds a delete from the tableName attribute, an optional whereClause, and an "and name=?"
	 * test for each column child other than ROWSTAMP. With whereClause "status='OLD'" and one
	 * column A, the statement is "delete from t where status='OLD' and a=?". Column values are
	 * bound as text, without dataType conversion.
	 */
	public static void deletion(Connection conn, Element element) throws Exception {
		String tableName = element.getAttribute("tableName");
		String whereClause = element.getAttribute("whereClause");
		String failOnError = element.getAttribute("failOnError");
		String database = element.getAttribute("database");
		
		if (!forThisDatabase(database)) {
			if (DEBUG) {
				debug("deletion not for this database");
			}
			return;
		}
		boolean ignoreErrors = false;
		PreparedStatement ps = null;
		if (!isNull(failOnError) && (failOnError.equals("0") || failOnError.equalsIgnoreCase("false"))) {
			ignoreErrors = true;
		}
		if (isNull(tableName)) {
			if (ignoreErrors) {
			    // if we should ignore an exception
			    // then just return
				return;
			} else {
			   throw new Exception("Can not delete without tableName specified");
			}
		}
		try {
			StringBuffer command = new StringBuffer("delete from ");
			boolean first = true;
			command.append(tableName.toLowerCase());
			if (!isNull(whereClause)) {
				String wc = whereClause.toUpperCase();
				// A whereClause that already starts with " WHERE " is appended as is, and one
				// starting with "WHERE " only gets a leading space; any other text gets " where "
				// in front.
				int wcI = wc.indexOf(" WHERE ");
				if (wcI == 0) {
					command.append(whereClause);
				} else if (wc.startsWith("WHERE ")) {
					command.append(" "+whereClause);
				} else {					
				  command.append(" where "+whereClause);
				}
				first = false;
			} else {
				command.append(" where ");
			}
			NodeList columns = element.getChildNodes();
			ArrayList<Object> parameters = new ArrayList<Object>();
			int size = columns.getLength();
			for (int j = 0; j < size; j++) {
				if (columns.item(j) instanceof Element) {
					Element col = (Element) columns.item(j);
					String name = null;
					String value = null;
					if (col.getNodeName().equals("column")) {
						col.normalize();
						name = col.getAttribute("name");
						value = getColumnValue(col);
						if (!isNull(name) && !name.equals("ROWSTAMP")) {
							if (!first) {
								command.append(" and ");
							}
							else {
								first = false;
							}
							command.append(name.toLowerCase());
							command.append("=?");
							parameters.add(value);
						}
					}
				}
			}
			// In validate-only mode nothing is prepared or run; the statement is only printed
			// below.
			if (!validateOnly) {
				String cmd = command.toString();
				Object p = null;
				output.println("SQL ["+ cmd+"]");
				ps = conn.prepareStatement(cmd);
				for (int i = 0; i < parameters.size(); i++){
					p = parameters.get(i);
					ps.setObject(i + 1, p);
					output.println("  Parameter[" + (i +1) + "] "+ p.toString());
				}
				int numupdates = ps.executeUpdate();
				output.println(numupdates+" records processed");
				ps.close();
				ps = null;
			}
			// Prints to output and also to System.out when output has been redirected.
			if (verbose || validateOnly || DEBUG) {
				if (output != System.out) {
					output.println("SQL [ "+ command.toString() +" ]");
					for (int k = 0; k < parameters.size(); k++){
						output.println("  Parameter ["+ (k + 1) +"] "+ parameters.get(k).toString());
					}
				}
				System.out.println("SQL [ "+ command.toString() +" ]");
				for (int k = 0; k < parameters.size(); k++){
					System.out.println("  Parameter ["+ (k + 1) +"] "+ parameters.get(k).toString());
				}
			}
		} catch (Exception any) {
			output.println("Exception: "+any.getMessage());
			any.printStackTrace(output);
			if (ps != null){
			   try { ps.close(); } catch (Exception nested) {}
			}
			if (ignoreErrors || continueOnError) {
				// just continue on...
			} else {
				any.printStackTrace(output);
				throw any;
			}
		}
	}

	/*
	 * this is the one that gets the file and does the work
	 */
	public static void importFile(Connection c, File inputFile, boolean validateXml) throws ParserConfigurationException, SAXException, IOException, Exception, SQLException 
	{
		// The replacements are rebuilt for each file, so a replaceQuery in one file never affects
		// another.
		replacements  = new HashMap<String,String>();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringComments(true);
		dbf.setIgnoringElementContentWhitespace(true);
		// do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

/*
 * if xmlValidate switch on, activate strong type checking
 */
		if (validateXml) {
			// turn on strong typing using XML schema
			dbf.setValidating(true);
			// The schema path is relative to the working directory.
			dbf.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
			dbf.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource",
				"file:schema/objectexport.xsd");
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setErrorHandler(new SaxErrorHandler());
		Document doc = db.parse(inputFile);
		Element rootElement = doc.getDocumentElement();
		rootElement.normalize();
		// The flag only changes when the attribute is present, so a true value set by an earlier
		// file or by the command-line flag stays in effect otherwise.
		if (rootElement.hasAttribute("useKeyColumns")) {
			useKeyColumns = rootElement.getAttribute("useKeyColumns").equalsIgnoreCase("true");
		}
		
		// getElementsByTagName counts nested objects too; the count is only used for debug output.
		NodeList objNodes =  rootElement.getElementsByTagName("object");
		int objCount = objNodes.getLength();
		if (DEBUG) {
			debug("objCount is "+objCount);
		}

		StringBuffer msg = new StringBuffer("Importing or updating objects from ");
		msg.append(inputFile.getAbsolutePath());
		output.println(msg.toString());
		if (output!=System.out) {
			System.out.print(msg.toString());
		}

		// check if pre-import action(s) requested
		if (rootElement.hasAttribute("runBeforeImport")) {
			// A false result ends this file without error, so callers count it as imported.
			if (!runExtension(rootElement.getAttribute("runBeforeImport"), ImportExtension.BEFORE_IMPORT, c, rootElement)) {
				return;
			}
		}

		/*
		 * Step 0. iterate through the top level elements which aren't 
		 *         <object> elements: <replaceQuery>, <executeSql>
		 *         and <deletion>
		 *          
		 */
		NodeList nodes = rootElement.getChildNodes();
		int size = nodes.getLength();
		for (int i=0; i<size; i++) {
			// Step 0 runs before any object so that replacements from every top-level replaceQuery
			// apply to all object values. Only direct children are examined, and text nodes have
			// names such as #text, so only matching elements reach the casts.
			String nodename = nodes.item(i).getNodeName();
			if (nodename.equals("replaceQuery")) {
				replaceQuery(c, (Element)nodes.item(i));
			}
			else if (nodename.equals("executeSql")) {
				executeSql(c, (Element)nodes.item(i));
			}
			else if (nodename.equals("deletion")) {
				deletion(c, (Element)nodes.item(i));
			}
		}
		
		/*
		 * Step 1. import or update each top level <object> element
		 */ 
		nodes = rootElement.getChildNodes();
		size = nodes.getLength();
		for (int lcv =0; lcv < size; lcv++) {
			if (nodes.item(lcv).getNodeName().equals("object")) {
				Element childElement = (Element) nodes.item(lcv);
				importObjectData(c, childElement);

				// check if this is the MAXATTRIBUTECFG object
				if (childElement.getAttribute("name").equals("MAXATTRIBUTECFG")) {
					// if it is, mark the objects in the CHANGED state
					NodeList childColumnNodes = childElement.getElementsByTagName("column");
					for (int columnIndex = 0; columnIndex < childColumnNodes.getLength(); columnIndex++) {
						if (((Element) childColumnNodes.item(columnIndex)).getAttribute("name").equalsIgnoreCase("OBJECTNAME")) {
							String value = null;
							Node valueNode = childColumnNodes.item(columnIndex).getFirstChild();
							while (!"value".equals(valueNode.getNodeName())) {
								valueNode = valueNode.getNextSibling();
								if (valueNode == null) {
									break;
								}
							}
							value = valueNode.getTextContent();
							output.println("Marking object " + value + " as altered");
							PreparedStatement pstmt = c.prepareStatement("update maxobjectcfg set changed='A' where objectname=?");
							pstmt.setString(1, value);
							pstmt.executeUpdate();
							pstmt.close();
							break;
						}
					}
				}
			}
		}
		// check if post-import action(s) requested
		if (rootElement.hasAttribute("runAfterImport")) {
			// must be a list of one or more ImportExtension classes...
			runExtension(rootElement.getAttribute("runAfterImport"), ImportExtension.AFTER_IMPORT, c, rootElement);
		}

		System.out.println();
		output.println("Done.");
	}

	/*
	 * imports every .xml file in the directory and returns the number
	 * of files imported successfully; a file that fails stops the import
	 */
	private static int loadFilesFromDirectory(Connection c, String inputDirectory) throws Exception {
		File directoryFile = new File(inputDirectory);
		if (directoryFile.isDirectory()) {
			int counter = 0; // number of successful file imports

			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					String f = new File(name).getName().toLowerCase();
					return f.indexOf(".xml") != -1;
				}
			};
			File[] files = directoryFile.listFiles(filter);
			for (int f = 0; files != null && f < files.length; f++) {
				try {
					importFile(c, files[f], true);
					counter++;
				} catch (Exception any) {
					any.printStackTrace();
					// Rethrowing stops the remaining files, so a count is returned only when every
					// file succeeded.
					throw any;
				}
			}
			return counter;
		} else {
			System.err.println(inputDirectory + " is not a directory.");
			return 0;
		}
	}

	private static Connection getDatabaseConnection() throws Exception {
		return getDatabaseConnection(null);
	}

	/**
	 * DBUtils supplies the connection; the product name sets databaseType, and a name matching
	 * none of the three leaves databaseType as it was.
	 */
	private static Connection getDatabaseConnection(MaximoResolver maximoResolver) throws Exception {
	  	Connection c = DBUtils.getConnection(maximoResolver);
        util = new Util(c,null,null);
        String dbName = c.getMetaData().getDatabaseProductName().toUpperCase();
        if (dbName.indexOf("DB2") > -1) {
        	databaseType = 0;
        }
        else if (dbName.indexOf("ORACLE") > -1) {
        	databaseType = 1;
        }
        else if (dbName.indexOf("MICROSOFT") > -1) {
        	databaseType = 2;
        }
		return c;
	}

	/*
	 * @param Database Connection
	 */
	private static void releaseDatabaseConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * public method to import a single file and update the database.
	 * 
	 * @param filename
	 *            - the filename to import
	 * @param validateXml
	 * @return STATUS_SUCCESS if file imported, STATUS_FAILURE if there was an error
	 */
	public static int importFromFile(String filename, boolean validateXml) 	{
		return importFromFile(filename, validateXml, null);
	}

	/**
	 * Commits once, after the whole file, and only when not validating. On any exception nothing
	 * is committed and the connection is closed. A null filename returns failure without a
	 * message.
	 */
	public static int importFromFile(String filename, boolean validateXml, MaximoResolver maximoResolver)
	{
		int status = STATUS_FAILURE;
		Connection conn = null;
		try {
			conn = getDatabaseConnection(maximoResolver);
			if (filename != null) {
				File inputFile = new File(filename);
				if (!inputFile.exists()) {
					System.err.println("Cannot find " + filename);
					status = STATUS_FAILURE;
				} else {
					importFile(conn, inputFile, validateXml);
					if (!validateOnly) {
						conn.commit();
					}
					status = STATUS_SUCCESS;
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace(System.out);
			status = STATUS_FAILURE;
		} 
		finally {
			releaseDatabaseConnection(conn);
		}
		return status;
	}

	/**
	 * public method to import an entire directory and update the database.
	 * 
	 * @param importDirectory
	 *            - the directory
	 * @return non-zero if there was an error
	 */
	public static int importFromDirectory(String importDirectory) {
		int status = STATUS_FAILURE;
		Connection conn = null;
		try {
			conn = getDatabaseConnection();
			if (!isNull(importDirectory)) {
				int count = loadFilesFromDirectory(conn, importDirectory);
				if (!validateOnly) {
					conn.commit();
				}
				output.println("Done: " + count + " files processed from directory, " + importDirectory);
				status = STATUS_SUCCESS;
			}
		} 
		catch (Exception e) {
			e.printStackTrace(System.out);
			status = STATUS_FAILURE;
		} 
		finally {
			releaseDatabaseConnection(conn);
		}
		return status;
	}

	/**
	 * public method to import from a list of files or directories (one entry per line).
	 * 
	 * @param importXmlFileList
	 *            - the file containing the list
	 * @param validateXml
	 * @return int 0 if success, otherwise non-zero if there was an error
	 */
	public static int importFromFileList(String importXmlFileList, boolean validateXml) {
		int status = STATUS_FAILURE;
		Connection conn = null;
		try {
			conn = getDatabaseConnection();
			if (isNull(importXmlFileList)) {
				return status;
			} else {
				File lf = new File(importXmlFileList);
				if (lf.exists()) {
					BufferedReader reader = new BufferedReader(new FileReader(lf));
					try {
						String aLine;
						while ((aLine = reader.readLine()) != null) {
							if (DEBUG)
								debug("Line: " + aLine);
							aLine = aLine.trim();
							if (!isNull(aLine) && !aLine.startsWith("#")) { // # is comment
								File aFile = new File(aLine);
								if (aFile.exists()) {
									if (aFile.isDirectory()) {
										int count = loadFilesFromDirectory(conn, aLine);
										output.println("** " + count + " files processed from directory, " + aLine);
									} else {
										importFile(conn, aFile, validateXml);
									}
								} else {
									System.err.println("ERROR: File " + aLine + " does not exist!");
								}
							}
						}
						reader.close();
						if (!validateOnly) {
							conn.commit();
						}
						status = STATUS_SUCCESS;
					} catch (Exception e) {						
						reader.close();
						System.err.println("ERROR: " + e);
						if (DEBUG)
							e.printStackTrace();
						status = STATUS_FAILURE;
					}
				} else {
					System.err.println("ERROR: " + importXmlFileList + " does not exist!");
					status = STATUS_FAILURE;
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace(System.out);
			status = STATUS_FAILURE;
		} 
		finally {
			releaseDatabaseConnection(conn);
		}
		return status;
	}

	/**
	 * don't call this from another java file!
	 * 
	 * @param args
	 *            - the command line arguments
	 */
	public static void main(String[] args)
	{
		int status = STATUS_FAILURE;
		try {
			String inputFilename = null;
			String inputDirectory = null;
			String listFilename = null;
			boolean badParm = false;
			boolean xmlValidate=true;
			for (int i = 0; i < args.length; i++) {
				// -input, -directory, -listfile, -shiftDate, -debug, -noXmlValidate and
				// -useKeyColumns are matched by prefix, with case; the other flags must match
				// whole words, ignoring case. Any other argument prints the usage text and exits
				// with status 1.
				if (args[i].startsWith("-input=")) {
					inputFilename = args[i].substring(args[i].indexOf('=')+1);
				}
				else if (args[i].equalsIgnoreCase("-validateOnly")) {
					validateOnly = true;
				}
				else if (args[i].equalsIgnoreCase("-disableUpdates")) {
					disableUpdates = true;
				}
				else if (args[i].equalsIgnoreCase("-continueOnError")) {
					continueOnError = true;
				}
				else if (args[i].startsWith("-directory=")) {
					inputDirectory = args[i].substring(args[i].indexOf('=')+1);
				}
				else if (args[i].startsWith("-listfile=")) {
					listFilename = args[i].substring(args[i].indexOf('=')+1);
				}
				else if (args[i].equalsIgnoreCase("-verbose")) {
					verbose = true;
				}
				else if (args[i].startsWith("-shiftDate=")) {
					// A non-numeric shift throws NumberFormatException, which the outer catch
					// turns into exit status 1.
					dateShift = Integer.valueOf(args[i].substring(args[i].indexOf('=')+1));
				}
				else if (args[i].startsWith("-debug")) {
				    DEBUG = true;
				}
				else if (args[i].startsWith("-noXmlValidate")) {
				    xmlValidate = false;
				}
				else if (args[i].startsWith("-useKeyColumns")) {
					useKeyColumns = true;
				}
				else {
					badParm = true;
				}
			}

			if (badParm || (inputFilename == null && inputDirectory == null && listFilename == null)) {
				System.err.println("Usage: ImportObject -input=XXXXX.xml [-shiftDate=NUMBER_OF_DAYS] [-noXmlValidate] [-validateOnly] [-disableUpdates] [-continueOnError] [-useKeyColumns] [-verbose]");
				System.err.println("or     ImportObject -directory=XXXXX [-shiftDate=NUMBER_OF_DAYS] [-noXmlValidate] [-validateOnly] [-disableUpdates] [-continueOnError] [-useKeyColumns] [-verbose]");
				System.err.println("or     ImportObject -listfile=xxxx [-shiftDate=NUMBER_OF_DAYS] [-noXmlValidate] [-validateOnly] [-disableUpdates] [-continueOnError] [-useKeyColumns] [-verbose]");
				System.exit(STATUS_FAILURE);
			}

			if (validateOnly) {
				output.println("Validation only!");
			}
			
			// System.exit follows the first mode given, so -input wins over -directory, which wins
			// over -listfile.
			if (inputFilename != null) {
				status = importFromFile(inputFilename, xmlValidate);
				System.exit(status);
			}
			
			if (!isNull(inputDirectory)) {
				status = importFromDirectory(inputDirectory);
				System.exit(status);
			}
			if (!isNull(listFilename)) {
				status = importFromFileList(listFilename, xmlValidate);
				System.exit(status);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(STATUS_FAILURE);
		}
	}

	/**
	 * Also makes importObjectData and importFile echo progress to System.out, since those compare
	 * output with System.out.
	 */
	public static void setOutput(PrintStream output) {
		ImportObject.output = output;
	}

}
