/*
 * Sends System Automation requests through the inherited executeCommand, which connects, sends one
 * request, reads the reply and closes the socket on every call. The query methods wrap a command
 * in "??INGRBNRH NETV,10,... OUTMODE=LINE" and pass the reply to BCUUtils.getINGRC, throwing host
 * exception 40 with the code and the raw reply when it is nonzero. getControlEntriesVector and
 * getSysStatus parse those checked replies further, and getSysStatus builds its resource name with
 * getResource. The start, stop, exclude and include methods send INGREQ with different REQ values
 * and return the reply without checking a return code.
 */
package com.ibm.bcu.connection;

import com.ibm.bcu.utils.BCUConnException;
import com.ibm.bcu.utils.BCUHostException;
import com.ibm.bcu.utils.BCUUtils;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * BCUSaConnector issues System Automation commands like list or data through the NetView
 * connection.
 */
public class BCUSaConnector extends BCUNetvConnector {

	/*
	 * Constants
	 */

	// ---------------------------------------
	static final String COPYRIGHT = "\n" + "Licensed Materials - Property of IBM" + "\n" + "5724-S93" + "\n"
	        + "\u00a9 Copyright IBM Corp. 2008. All Rights Reserved" + "\n"
			+ "US Government Users Restricted Rights - Use, duplication, or disclosure" + "\n"
			+ "restricted by GSA ADP Schedule Contract with IBM Corp." + "\n";

	// ---------------------------------------

	/**
	 * Fully qualified class name.
	 */
	static final String CLASSNAME = BCUSaConnector.class.getName();

	/**
	 * The trace logger.
	 */
	public static Logger trcLogger = Logger.getLogger(CLASSNAME);

	/*
	 * Constructors
	 */

	/**
	 * Default constructor
	 */
	public BCUSaConnector() {
    }

	/**
	 * Constructor
	 * 
	 * @param hostname
	 *            The host name of the server
	 * @param port
	 *            The port number of the server
	 * @param timeout
	 *            The timeout period to be used to receive data from the server
	 * @param user
	 *            The base user ID
	 * @param password
	 *            The base password.
	 */
	public BCUSaConnector(String hostname, int port, int timeout, String user, String password) {
		// Each command method below authenticates with its own username and password arguments,
		// because executeCommand encodes the pair it is given rather than these.
		super(hostname, port, timeout, user, password);
	}

	/*
	 * Command functions
	 */

	/**
	 * @param target
	 * @param information
	 * @param username
	 * @param password
	 * @return
	 * @throws BCUConnException
	 * @throws BCUHostException
	 */
	public String getControlEntries(String target, String information, String username, String password)
	    throws BCUConnException, BCUHostException {

		String response = "";
		// Holds the return code that BCUUtils.getINGRC parses from the reply; only zero lets the
		// reply through.
		int ingrc = 0;

		if (trcLogger.isLoggable(Level.FINER)) {
			// Only target and user are traced on entry, with the password masked; information is
			// left out.
			trcLogger.entering(CLASSNAME, "getControlEntries", new Object[] { target, username, "********" });
		}

		// With target "SYS1" and information "ABC", the command is "??INGRBNRH NETV,10,DISPACF *
		// ABC TARGET=SYS1 OUTMODE=LINE"; socket or send failures arrive as BCUConnException from
		// executeCommand.
		response = executeCommand("??INGRBNRH NETV,10,DISPACF * " + information + " TARGET=" + target + " OUTMODE=LINE",
		    username, password);

		// Any nonzero code aborts with host exception 40 carrying the code and the full reply, so
		// a caller gets either a zero-code reply or an exception.
		if ((ingrc = BCUUtils.getINGRC(response)) != 0) {

			BCUHostException ex = new BCUHostException(40, new Object[] {
			    Integer.valueOf(ingrc), response });

			trcLogger.throwing(CLASSNAME, "getControlEntries", ex);
			throw (ex);

		}

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "getControlEntries", response);
		}

		return response;

	}

	/**
	 * @param target
	 * @param information
	 * @param username
	 * @param password
	 * @return
	 * @throws BCUConnException
	 * @throws BCUHostException
	 */
	@SuppressWarnings("unchecked")
	public Vector<Entry> getControlEntriesVector(String target, String information, String username, String password)
	    throws BCUConnException, BCUHostException {

		String response = "";
		String[] lines;
		// A raw Vector is filled here, which is why the method suppresses unchecked warnings when
		// it is returned as Vector<Entry>.
		Vector result = new Vector();

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.entering(CLASSNAME, "getControlEntriesVector", new Object[] { target, username, "********" });
		}

		// A nonzero return code is thrown from getControlEntries before any parsing starts.
		response = getControlEntries(target, information, username, password);

		// Splits on newline alone; an empty reply gives one empty line and therefore no entries.
		lines = response.split("\n");

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.logp(Level.FINER, CLASSNAME, "getControlEntriesVector", "Received {0} lines", new Integer(
			    lines.length));
		}

		for (int i = 0; i < lines.length; i++) {

			if (trcLogger.isLoggable(Level.FINER)) {
				trcLogger.logp(Level.FINER, CLASSNAME, "getControlEntriesVector", lines[i]);
			}

			// Only lines beginning with the message id AOF113I become entries, and every other
			// line is skipped.
			if (lines[i].startsWith("AOF113I")) {

				// The key starts after the last space before the first '=', and the final
				// character of the line is dropped; "AOF113I X KEY=VAL." becomes "KEY=VAL", and
				// the split limit of 2 keeps any later '=' inside the value.
				String[] parts = (lines[i]).substring((lines[i]).lastIndexOf(" ", (lines[i]).indexOf("=")) + 1,
				    (lines[i]).length() - 1).split("=", 2);

				if (trcLogger.isLoggable(Level.FINER)) {
					trcLogger.logp(Level.FINER, CLASSNAME, "getControlEntriesVector", "Add Entry {0}:{1}", new Object[] {
					    parts[0], parts[1] });
				}

				// Entries keep line order and duplicates, so getFirstVectorValue returns the first
				// match for a key and getVectorValues returns all of them; the inner Entry is
				// created with this connector as its enclosing instance.
				result.add(new Entry(parts[0], parts[1]));
			}

		}

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "getControlEntriesVector", result);
		}

		return result;

	}

	/**
	 * @param commandID
	 * @param value1
	 * @param value2
	 * @param value3
	 * @param value4
	 * @param value5
	 * @param value6
	 * @param value7
	 * @param value8
	 * @param username
	 * @param password
	 * @return
	 * @throws BCUConnException
	 */
	public String printMsg(String commandID, String value1, String value2, String value3, String value4, String value5,
	    String value6, String value7, String value8, String username, String password) throws BCUConnException {

		// The reply is returned as received, with no return-code check.
		String result = "";

		if (trcLogger.isLoggable(Level.FINER)) {
			// commandID is not part of the entry trace.
			trcLogger.entering(CLASSNAME, "printMsg", new Object[] { value1, value2, value3, value4, value5, value6,
			        value7, value8, username, "********" });
		}

		/*
		 * Execute the requested command
		 */
		result = executeCommand("AOCMSG," + commandID + "," + value1 + "," + value2 + "," + value3 + "," + value4 + ","
		    + value5 + "," + value6 + "," + value7 + "," + value8, username, password);

		// Any null value appears as the text "null" in the command, because Java string
		// concatenation renders null that way.
		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "printMsg", result);
		}

		return result;

	}

	/**
	 * @param username
	 * @param password
	 * @return
	 * @throws BCUConnException
	 * @throws BCUHostException
	 */
	public String resList(String username, String password) throws BCUConnException, BCUHostException {

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.entering(CLASSNAME, "resList", new Object[] { username, "********" });
		}

		int ingrc = 0;

		// Asks for the resource list in line mode.
		String result = executeCommand("??INGRBNRH NETV,10,INGLIST OUTMODE=LINE", username, password);

		/*
		 * Check the result
		 */
		if ((ingrc = BCUUtils.getINGRC(result)) != 0) {

			// Same failure contract as getControlEntries: host exception 40 with the code and the
			// raw reply.
			BCUHostException ex = new BCUHostException(40, new Object[] {
			    Integer.valueOf(ingrc), result });

			trcLogger.throwing(CLASSNAME, "resList", ex);
			throw (ex);

		}

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "resList", result);
		}

		return result;

	}

	/**
	 * @param resourceName
	 * @param username
	 * @param password
	 * @return
	 * @throws BCUConnException
	 * @throws BCUHostException
	 */
	public String resInfo(String resourceName, String username, String password) throws BCUConnException,
	    BCUHostException {

		String result = "";

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.entering(CLASSNAME, "resInfo", new Object[] { resourceName, username, "********" });
		}
		int ingrc = 0;

		// The resource name is inserted unquoted, so a name containing spaces would become extra
		// INGINFO arguments.
		result = executeCommand("??INGRBNRH NETV,10,INGINFO " + resourceName + " OUTMODE=LINE", username, password);

		/*
		 * Check the result
		 */
		if ((ingrc = BCUUtils.getINGRC(result)) != 0) {

			// A nonzero return code ends the call with host exception 40.
			BCUHostException ex = new BCUHostException(40, new Object[] {
			    Integer.valueOf(ingrc), result });

			trcLogger.throwing(CLASSNAME, "resInfo", ex);
			throw (ex);

		}

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "resInfo", result);
		}

		return result;

	}

	/**
	 * @param resourceName
	 * @param username
	 * @param password
	 * @return
	 * @throws BCUConnException
	 * @throws BCUHostException
	 */
	public String resData(String resourceName, String username, String password) throws BCUConnException,
	    BCUHostException {

		String result = "";
		int ingrc = 0;

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.entering(CLASSNAME, "resData", new Object[] { resourceName, username, "********" });
		}

		// getSysStatus depends on this reply, so the INGDATA line layout determines where its
		// status column sits.
		result = executeCommand("??INGRBNRH NETV,10,INGDATA " + resourceName + " OUTMODE=LINE", username, password);

		/*
		 * Check the result
		 */
		if ((ingrc = BCUUtils.getINGRC(result)) != 0) {

			// Callers such as getSysStatus rely on this throw to see only zero-code replies.
			BCUHostException ex = new BCUHostException(40, new Object[] {
			    Integer.valueOf(ingrc), result });

			trcLogger.throwing(CLASSNAME, "resData", ex);
			throw (ex);

		}

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "resData", result);
		}

		return result;

	}

	/**
	 * @param systemName
	 * @param username
	 * @param password
	 * @return
	 * @throws BCUConnException
	 * @throws BCUHostException
	 */
	public String getSysStatus(String systemName, String username, String password) throws BCUConnException,
	    BCUHostException {

		// This default is always replaced or an exception is thrown, so "UNKNOWN" is never
		// returned as it stands.
		String result = "UNKNOWN";
		String resource = "";
		String[] lines;

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.entering(CLASSNAME, "getSysStatus", new Object[] { systemName, username, "********" });
		}

		// For systemName "SYS1" the resource is "SYS1/SYS/SYS1", using the system name as both
		// class and object name.
		resource = getResource(systemName, "SYS", systemName);

		// resData has already thrown if the return code was nonzero.
		lines = resData(resource, username, password).split("\n");

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.logp(Level.FINER, CLASSNAME, "getSysStatus", "Received {0} lines", new Integer(lines.length));
		}

		// More than two lines raises host exception 41 naming the system; with one or two lines,
		// only the first is read.
		if (lines.length > 2) {

			BCUHostException ex = new BCUHostException(41, systemName);

			trcLogger.throwing(CLASSNAME, "getSysStatus", ex);
			throw (ex);

		}

		// The status is read from the fixed columns 28 to 38 of the first line and trimmed, so
		// that line must be at least 39 characters long.
		result = lines[0].substring(28, 39).trim();

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "getSysStatus", result);
		}

		return result;

	}

	/**
	 * @param resourceName
	 * @param proc_sysname
	 * @param proc_sysplex
	 * @param sysplex
	 * @param username
	 * @param password
	 * @return
	 * @throws BCUConnException
	 * @throws BCUHostException
	 */
	public String startResource(String resourceName, String proc_sysname, String proc_sysplex, String sysplex,
	    String username, String password) throws BCUConnException, BCUHostException {

		String result = "";
		String feedback = "";

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.entering(CLASSNAME, "startResource", new Object[] { resourceName, proc_sysname, proc_sysplex,
			        sysplex, username, "********" });
		}

		// The feedback clause is added only for a non-null, non-empty proc_sysname; "SYSA",
		// "PLX1", "PLX2" give " FDBK=(MRO,SYSA PLX1,PLX2)".
		if (proc_sysname != null && !proc_sysname.equals("")) {
			feedback = " FDBK=(MRO," + proc_sysname + " " + proc_sysplex + "," + sysplex + ")";
		}

		// Start uses SCOPE=ONLY and puts the caller's username into USERID as well as into the
		// authorization header.
		result = executeCommand("INGREQ " + resourceName + " REQ=START SCOPE=ONLY SOURCE=BCPM USERID=" + username
		    + " WAIT=NO VERIFY=NO OUTMODE=LINE CMT=BCPM" + feedback, username, password);

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "startResource", result);
		}

		return result;

	}

	/**
	 * @param resourceName
	 * @param proc_sysname
	 * @param proc_sysplex
	 * @param sysplex
	 * @param username
	 * @param password
	 * @return
	 * @throws BCUConnException
	 * @throws BCUHostException
	 */
	public String stopResource(String resourceName, String proc_sysname, String proc_sysplex, String sysplex,
	    String username, String password) throws BCUConnException, BCUHostException {

		String result = "";
		String feedback = "";

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.entering(CLASSNAME, "stopResource", new Object[] { resourceName, proc_sysname, proc_sysplex,
			        sysplex, username, "********" });
		}

		// Same feedback rule as startResource.
		if (proc_sysname != null && !proc_sysname.equals("")) {
			feedback = " FDBK=(MRO," + proc_sysname + " " + proc_sysplex + "," + sysplex + ")";
		}

		// Stop uses SCOPE=ALL, unlike the SCOPE=ONLY of startResource.
		result = executeCommand("INGREQ " + resourceName + " REQ=STOP SCOPE=ALL SOURCE=BCPM USERID=" + username
		    + " WAIT=NO VERIFY=NO OUTMODE=LINE CMT=BCPM" + feedback, username, password);

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "stopResource", result);
		}

		return result;

	}

	/**
	 * @param resourceName
	 * @param proc_sysname
	 * @param proc_sysplex
	 * @param sysplex
	 * @param username
	 * @param password
	 * @return
	 * @throws BCUConnException
	 * @throws BCUHostException
	 */
	public String excludeHANode(String resourceName, String proc_sysname, String proc_sysplex, String sysplex,
	    String username, String password) throws BCUConnException, BCUHostException {

		String result = "";
		String feedback = "";

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.entering(CLASSNAME, "excludeHANode", new Object[] { resourceName, proc_sysname, proc_sysplex,
			        sysplex, username, "********" });
		}

		// Same feedback rule as startResource.
		if (proc_sysname != null && !proc_sysname.equals("")) {
			feedback = " FDBK=(MRO," + proc_sysname + " " + proc_sysplex + "," + sysplex + ")";
		}

		// Sends REQ=STOP like stopResource but omits SCOPE entirely.
		result = executeCommand("INGREQ " + resourceName + " REQ=STOP SOURCE=BCPM USERID=" + username
		    + " WAIT=NO VERIFY=NO OUTMODE=LINE CMT=BCPM" + feedback, username, password);

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "excludeHANode", result);
		}

		return result;

	}

	/**
	 * @param resourceName
	 * @param proc_sysname
	 * @param proc_sysplex
	 * @param sysplex
	 * @param username
	 * @param password
	 * @return
	 * @throws BCUConnException
	 * @throws BCUHostException
	 */
	public String includeHANode(String resourceName, String proc_sysname, String proc_sysplex, String sysplex,
	    String username, String password) throws BCUConnException, BCUHostException {

		String result = "";
		String feedback = "";

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.entering(CLASSNAME, "includeHANode", new Object[] { resourceName, proc_sysname, proc_sysplex,
			        sysplex, username, "********" });
		}

		// Same feedback rule as startResource.
		if (proc_sysname != null && !proc_sysname.equals("")) {
			feedback = " FDBK=(MRO," + proc_sysname + " " + proc_sysplex + "," + sysplex + ")";
		}

		// Uses REQ=CANCEL, the only place this class sends it.
		result = executeCommand("INGREQ " + resourceName + " REQ=CANCEL SOURCE=BCPM USERID=" + username
		    + " WAIT=NO VERIFY=NO OUTMODE=LINE CMT=BCPM" + feedback, username, password);

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "includeHANode", result);
		}

		return result;

	}

	/*
	 * Utility and parser methods
	 */

	/**
	 * @param class_name
	 * @param object_type
	 * @param object_name
	 * @return
	 */
	public static String getResource(String class_name, String object_type, String object_name) {

		String result = "";

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.entering(CLASSNAME, "getResource", new Object[] { class_name, object_type, object_name });
		}

		// Joins the three parts with slashes and checks none of them; a null part becomes "null".
		result = class_name + "/" + object_type + "/" + object_name;

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "getResource", result);
		}

		return result;
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {

		String result = "";

		// Connects to a fixed host on port 8008 with a timeout of 5000 and runs one resList.
		BCUSaConnector test = new BCUSaConnector("netview-host.example", 8008, 5000, "default", "default");

		try {
			result = test.resList("OPER1", "OPER1");
			System.out.println(result);

		} catch (BCUConnException e) {
			// Connection failures are only printed, so main always ends normally.
			e.printStackTrace();
		} catch (BCUHostException e) {
			// Nonzero return codes from resList land here and are only printed.
			e.printStackTrace();
		} catch (Exception e) {
			// The more specific catches must come first, because Java rejects a catch that an
			// earlier Exception catch has already covered.
			e.printStackTrace();
		}

	}

}
