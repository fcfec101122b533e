/*
 * Loads every row of the object configuration table into memory, then writes an XML object
 * structure for one named object to a file or to standard output. main parses the arguments, calls
 * getObjects, prints the root object and its sequence overrides, and hands off to
 * listRelatedTables, which walks the relationship table recursively. All printing goes through the
 * shared static output stream and reads the shared objects map, so both must be set up before any
 * output is written. Nesting is passed as a level that is doubled into spaces.
 */
package com.ibm.ism.pmbcm.tools;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
 * Takes an object name and writes an object structure XML listing the object
 * and its related child objects, following relationships down to maxdepth.
 * An object already seen on the current path is listed but not recursed into again.
 */

public class ExportObjectStructure implements Constants {

    /**
     * Prepared on first use by listRelatedTables and reused by every recursive call, with only the
     * parent parameter rebound.
     */
    static PreparedStatement pstmt;
    static int maxDepth = 0;
    static boolean addKeyColumns = false;

    /**
     * Maps each OBJECTNAME to its whole configuration row, keyed by upper-cased column name.
     */
    static Map<String, HashMap> objects = new HashMap();
    static PrintStream output;

    public static void indent(int spaces) {
        for (int lcv = 0; lcv < spaces; lcv++) {
            output.print(" ");
        }
    }

    public static void getObjects(Connection c) throws Exception {
        Statement stmt = c.createStatement();

        ResultSet rs = stmt.executeQuery("select * from MAXOBJECTCFG");

        ResultSetMetaData rsmd = rs.getMetaData();

        while (rs.next()) {
            HashMap<String, String> columns = new HashMap();
            int size = rsmd.getColumnCount();
            for (int lcv = 0; lcv < size; lcv++) {

                // Upper-casing makes later lookups such as ENTITYNAME independent of the case the
                // driver reports.
                String columnName = rsmd.getColumnName(lcv + 1).toUpperCase();
                columns.put(columnName, rs.getString(columnName));
            }
            objects.put(rs.getString("OBJECTNAME"), columns);
        }
        rs.close();
    }

    /**
     * The indent argument is a nesting level, printed as indent * 2 spaces.
     */
    public static void getSequences(Connection c, String tablename, int indent) throws Exception {
        // This local statement shadows the shared one and is closed at the end of each call.
        PreparedStatement pstmt = c.prepareStatement("select NAME,SEQUENCENAME from MAXSEQUENCE where TBNAME=? and NAME<>'ROWSTAMP'");
        pstmt.setString(1, tablename);
        ResultSet rs = pstmt.executeQuery();

        while (rs.next()) {

            String attributeName = rs.getString("NAME");
            String sequenceName = rs.getString("SEQUENCENAME");
            indent(indent * 2);
            output.println("<columnOverride name=\"" + attributeName + "\">");
            indent(indent * 2);
            output.println("  <sequence mode=\"nextval\" name=\"" + sequenceName + "\" />");
            indent(indent * 2);
            output.println("</columnOverride>");
        }
        rs.close();
        pstmt.close();
        // ROWSTAMP is excluded from the query above and handled here instead. If JDBC metadata
        // shows the table has a ROWSTAMP column, one override using MAXSEQ is written.
        rs = c.getMetaData().getColumns(null, null, tablename, "ROWSTAMP");
        if (rs.next()) {
            indent(indent * 2);
            output.println("<columnOverride name=\"ROWSTAMP\">");
            indent(indent * 2);
            output.println("  <sequence mode=\"nextval\" name=\"MAXSEQ\" />");
            indent(indent * 2);
            output.println("</columnOverride>");
        }
        rs.close();

    }

    public static void listRelatedTables(Connection c, Set<String> previousObjects, String parent, int indent) throws Exception {
        // Example with the default maxDepth of 1: the root's children at indent 2 pass, since 2 -
        // 1 = 1 is not greater than 1. Their children at indent 3 give 2 > 1 and return, so only
        // one level is listed.
        if (indent - 1 > maxDepth) { // the first level of children has indent 2
            return;
        }
        if (pstmt == null) {
            pstmt = c.prepareStatement("select CHILD,NAME,WHERECLAUSE from MAXRELATIONSHIP where PARENT=?");
        }
        pstmt.setString(1, parent);
        ResultSet rs = pstmt.executeQuery();

        // All children are read and the result set is closed before recursing. The recursive call
        // re-executes the shared statement, which under JDBC closes any result set still open on
        // it.
        ArrayList<String[]> children = new ArrayList();

        while (rs.next()) {
            children.add(new String[]{rs.getString("CHILD"), rs.getString("NAME"), rs.getString("WHERECLAUSE")});
        }
        rs.close();

        int size = children.size();

        for (int lcv = 0; lcv < size; lcv++) {

            String row[] = children.get(lcv);
            HashMap columns = objects.get(row[0]);
            indent(indent * 2);
            // A child with no configuration row, no entity name, or a null relationship name or
            // where clause yields only an XML comment and no element.
            if (columns == null || (columns.get("ENTITYNAME") == null) || row[1] == null || row[2] == null) {

                indent(indent * 2);
                output.println("<!-- Object " + row[0] + " not found -->");
            } else {

                String keyColumnAttribute = "";

                if (addKeyColumns) {
                    String keyColumns = AddKeyColumns.getKeyColumns(c, row[0]);
                    keyColumnAttribute = "keyColumn=\"" + keyColumns + "\" ";
                }

                // The ampersand is replaced first so that the entities added by the later
                // replacements are not escaped again.
                output.println("<object "
                    + "name" + "=\"" + row[0] + "\" "
                    + "tableName" + "=\"" + columns.get("ENTITYNAME") + "\" "
                    + keyColumnAttribute
                    + "relationshipName" + "=\"" + row[1] + "\" "
                    + "whereClause" + "=\"" + row[2].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") + "\">");
                getSequences(c, (String) columns.get("ENTITYNAME"), indent + 1);

                // An object already on the path is still listed with its sequences, but its
                // children are skipped, which ends cycles.
                if (!previousObjects.contains(row[0])) {
                    // Each child gets its own copy, so the set holds only the current path. The
                    // same object can therefore still appear under different sibling branches.
                    Set<String> set = new HashSet(previousObjects);
                    set.add(row[0]);
                    listRelatedTables(c, set, row[0], indent + 1);
                }
                indent(indent * 2);
                output.println("</object>");
            }
        }

    }

    public static void main(String[] args) {
        try {
            String objectName = null;
            String outFileName = null;
            maxDepth = 1;

            for (int lcv = 0; lcv < args.length; lcv++) {
                if (args[lcv].equals("-generateSequenceInfo")) {
                    // accepted but ignored
                } else if (args[lcv].startsWith("-objectname=")) {
                    // When an argument has no '=', indexOf returns -1 and the substring is the
                    // whole argument.
                    objectName = args[lcv].substring(args[lcv].indexOf('=') + 1);
                } else if (args[lcv].startsWith("-output=")) {
                    outFileName = args[lcv].substring(args[lcv].indexOf('=') + 1);
                } else if (args[lcv].startsWith("-maxdepth")) {
                    maxDepth = Integer.parseInt(args[lcv].substring(args[lcv].indexOf('=') + 1));
                } else if (args[lcv].startsWith("-addKeyColumns")) {
                    String value = args[lcv].substring(args[lcv].indexOf('=') + 1);
                    // Boolean.parseBoolean accepts "true" in any case. Any other value apart from
                    // "1" leaves the option off.
                    addKeyColumns = value.equals("1") || Boolean.parseBoolean(value);
                } else {
                    // An unrecognised argument is echoed, clears the object name and stops
                    // parsing, so the usage message follows.
                    System.out.println("[" + args[lcv] + "]");
                    objectName = null;
                    break;
                }
            }
            if (objectName == null) {
                System.err.println("Usage: ExportObjectStructure -objectname=XXXXX [-output=XXXXX] [-maxdepth=NN] [-addKeyColumns=0/1]");
                return;
            }
            if (outFileName != null) {
                output = new PrintStream(new FileOutputStream(outFileName));
            } else {
                output = System.out;
            }

            Connection c = DBUtils.getConnection();
            getObjects(c);
            HashMap columns = objects.get(objectName);
            if (columns == null) {
                System.err.println("Object " + objectName + " not found");
                return;
            }
            output.println("<objectStructure>");

            String keyColumnAttribute = "";

            if (addKeyColumns) {
                String keyColumns = AddKeyColumns.getKeyColumns(c, objectName);
                keyColumnAttribute = "keyColumn=\"" + keyColumns + "\" ";
            }

            output.println("  <object "
                + "name" + "=\"" + objectName + "\" "
                + "tableName" + "=\"" + columns.get("ENTITYNAME") + "\" "
                + keyColumnAttribute
                + ">");

            // The root's overrides and its children both use level 2, which is four spaces, nested
            // inside the root element printed with two.
            getSequences(c, (String) columns.get("ENTITYNAME"), 2);

            Set<String> previousObjects = new HashSet();
            // Seeding the path with the root stops a relationship that leads back to it from being
            // expanded.
            previousObjects.add(objectName);
            listRelatedTables(c, previousObjects, objectName, 2);

            output.println("  </object>");

            output.println("</objectStructure>");

            return;
        } catch (Exception e) {
            // Any failure, including a non-numeric -maxdepth value, prints the stack trace and
            // exits with status 1.
            e.printStackTrace();
            System.exit(1);
        }
    }
}
