/*
 * Builds and runs INSERT statements for one table, checked against the column metadata that the
 * JDBC driver reports. The constructor loads the columns, and addInsert queues row maps. process
 * first fills in required columns that the rows leave out, then writes each row. A ComplexString
 * value is written into the SQL text when inline, run as a query when subselect, and otherwise
 * bound as a parameter.
 */
package com.ibm.ism.pmbcm.script;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Performs the inserts for a table using its metadata
 */
public class MetaDataObject {
    
    private String tableName = null;
    
    // internal nested class to store meta data info
    class ColumnInfo {
        String name = "";
        int dataType = -1;
        boolean nullable = true;
    }
    
    // store string that can be in line or need a JDBC replacement '?'
    public static class ComplexString { 
        String value = "";
        boolean inline = false;
        boolean subselect = false; 
    }

    /**
     * Keyed by the column name exactly as the driver returns it, so a row key must match it in
     * case to be recognised.
     */
    private HashMap<String, ColumnInfo> columns =  new HashMap<String, ColumnInfo>();
    
    
    private ArrayList<Map<String, ComplexString>> inserts = new ArrayList<Map<String, ComplexString>>();
    
    public MetaDataObject(String tableName, Connection conn) throws SQLException {
        this.tableName = tableName;             
    
        DatabaseMetaData metadata = conn.getMetaData();
        ResultSet rs = metadata.getColumns(null, null, tableName, null);        
        while (rs.next() ) {                
            ColumnInfo col = new ColumnInfo(); 
            col.name = rs.getString("COLUMN_NAME"); 
            col.dataType = rs.getInt("DATA_TYPE"); 
            // JDBC reports 0 for columnNoNulls, and columnNullableUnknown counts as nullable, so
            // only columns known to be NOT NULL get defaults.
            col.nullable = rs.getInt("NULLABLE") == 0 ? false : true;
            columns.put(col.name, col);        
        }            
        rs.close();
    }
   
    public void addInsert(Map<String, ComplexString> values) {
        inserts.add(values);
    }
    
    /**
     * Uses String ordering, which is case-sensitive, so ID sorts before NAME and upper-case names
     * sort before lower-case ones.
     */
    class SortKeys implements Comparator<Object>
	{
		public int compare(Object o1, Object o2) {
			String str1 = (String)o1;
			String str2 = (String)o2;
			return str1.compareTo(str2);
		}
	}
    
    /**
     * For each NOT NULL column missing from a queued row, adds a default. DATE, TIME and TIMESTAMP
     * columns get Utilities.getDate written inline, and all other types get the string 0 as a
     * bound parameter. A column that is present with an empty value is left as it is.
     */
    private void validateInserts(Connection conn, int dbIn) {
       for (ColumnInfo ci : columns.values()) {  
           if (!ci.nullable) {
               // values cannot be null, check the maps to see if we need to add a value
               for (Map<String, ComplexString> insert : inserts) {
                  if (!insert.containsKey(ci.name)) {
                       // since we are responsible for this value, insert it       
                       ComplexString cs  = new ComplexString(); 
                       switch(ci.dataType) {
                           case Types.TIMESTAMP :
                           case Types.TIME :
                           case Types.DATE :
                               cs.value = Utilities.getDate(dbIn);
                               cs.inline = true;
                               break;                    
                           default:
                               cs.value = "0"; 
                               cs.inline= false; 
                       }
                       insert.put(ci.name, cs);
                       System.out.println(ci.name + " column is required but not defined in the XML. "
                               + cs.value + " will be inserted.");
                  }
               }
           }
       }
      
    }
    
    // Work through the data map for each insert and create insert statement for each row
    private void runInserts(Connection conn, int dbIn) throws SQLException {
        
        for (Map<String, ComplexString> valuesMap : inserts) {
            StringBuffer columnStringBuffer = new StringBuffer();
            StringBuffer valueStringBuffer = new StringBuffer();
            // Sorting gives both passes the same column order, which keeps each ? aligned with its
            // parameter index.
            ArrayList<String> mapKeys = new ArrayList (valuesMap.keySet()); 
            Collections.sort(mapKeys, new SortKeys());
            boolean firstCol = true;            
            
            for (String name: mapKeys) {
                
                ColumnInfo ci = this.columns.get(name);
                
                if (ci == null) {                    
                    System.out.println("WARNING : " + name + " is not a valid column for the table " + tableName);
                    continue;                    
                }
                
                // separate values (cols) with comma, but not first column
                if (!firstCol) {
                    columnStringBuffer.append(",");
                    valueStringBuffer.append(",");
                }
                
                // add the column name to the column list
                columnStringBuffer.append(name);
                
                // get the value for the column and process for inline replacement
                ComplexString cval = valuesMap.get(name);
               
                // Inline text goes into the SQL as written, so a string literal must carry its own
                // quotes. Each non-inline value becomes a ? placeholder.
                if (cval.inline) {
                   valueStringBuffer.append(cval.value);  
                } else {
                    valueStringBuffer.append("?");
                }               
                firstCol = false;
            }

            // For example, a row with ID inline and NAME plain gives INSERT INTO EMP (ID,NAME)
            // VALUES (idvalue,?).
            String sqlStatement = "INSERT INTO " + tableName + " (" +
                                columnStringBuffer + ") VALUES (" + valueStringBuffer + ")";
            PreparedStatement ps = conn.prepareStatement(sqlStatement);            
            
            // The index starts at 1 and advances only for non-inline values, matching the
            // placeholders built above.
            int idx = 1;
            for (String name: mapKeys) {
                // invalid columns were left out of the statement, so they get no parameter
                if (!this.columns.containsKey(name)) {
                    continue;
                }
                ComplexString cval = valuesMap.get(name);
                // The subselect is run as its own query, and the first column of its first row is
                // bound. An empty result binds the string 0 instead.
                if (cval.subselect) {
                    Statement s = conn.createStatement();
                    ResultSet rs = s.executeQuery(cval.value);
                    if (rs.next()) {
                       ps.setObject(idx++, rs.getObject(1));
                    } else {
                       System.out.println("ERROR : Nothing returned from the subselect.  Using '0'"); 
                       ps.setObject(idx++, "0");                       
                    }
                    rs.close();
                    s.close();
                } else if (!cval.inline) {
                    ps.setObject(idx++, cval.value);
                }                
            }
            ps.execute();
            ps.close();
        }
    }  
    
    public final void process(Connection conn, int dbIn ) throws SQLException {
        
        // Defaults are filled before any statement is built, so defaulted columns join the sorted
        // column list like any other.
        validateInserts(conn, dbIn);
        runInserts(conn, dbIn);
    }
}
