package com.ibm.ism.pmbcm.script;

import java.sql.Connection;

import psdi.configure.CommonShell;
import psdi.configure.UpgConstants;

/**
 * This class provides utility methods for getting the sequence and
 * current date syntax appropriate for the DB type
 */
public class Utilities implements UpgConstants{
	
	/**
	 * Only static methods are offered; no instances are made.
	 */
	private Utilities(){
		
	}
	/**
	 * This method returns the syntax used in retrieving the sequence 
	 * so that the retreived value can be used for inserting.
	 * @param sequenceVar - A String instance, containing the variable name for which sequence
	 * is to be used
	 * @param conn - A Connection instance
	 * @param dbIn - A dbtype constant for the dbtype of connection
	 * @return - A String having the sequence for the sequenceVar and DB type
	 */
	public final static String getSequenceString(String sequenceVar, Connection conn, int dbIn){
		// The leading space lets the result follow a keyword directly when concatenated.
		String sql = " " + sequenceVar+".nextval";
		switch(dbIn){
		case 1:
			return sql;
		// For SQL Server the nextval form is reformatted. On failure the error is printed and the
		// unformatted form is returned.
		case 2:
			try{
				return CommonShell.reformatForSqlsvr(conn, sql);
			}
			catch(Exception e){
				System.out.println("Exception when trying to get sequence for SQLServer" + e);
				return sql;
			}
		// DB2 uses the NEXTVAL FOR syntax.
		case 3:
			return " NEXTVAL FOR "+ sequenceVar +" ";
		default:
			return sql;
		}
	}
	
	/**
	 * This method returns the String representing the syntax needed 
	 * to get the current system date for the provided DB type	
	 *
	 * @param dbIn - A dbtype constant for the dbtype of connection
	 * @return - A String . The current date syntax representation 
	 * for the dbtype connection.
	 */
	public final static String getDate(int dbIn){
		switch(dbIn){
		case 1:
			return "CURRENT_DATE";
			
		case 2:
			return "getdate()";
			
		// The DB2 form yields a timestamp, not only a date.
		case 3:
			return "current timestamp";
		
		default:
			return "CURRENT_DATE";
		}
	}
}
