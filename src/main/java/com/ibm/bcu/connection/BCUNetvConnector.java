package com.ibm.bcu.connection;

import com.ibm.bcu.utils.BCUConnException;
import com.ibm.bcu.utils.BCUHostException;
import com.ibm.bcu.utils.EbcdicTranslator;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * BCUNetvConnector sends NVREQ requests to a NetView host over a secure socket and returns the
 * responses.
 */
public class BCUNetvConnector extends BCUSecureSocketConnector {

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
	static final String CLASSNAME = BCUNetvConnector.class.getName();

	/**
	 * The trace logger.
	 */
	public static Logger trcLogger = Logger.getLogger(CLASSNAME);

	/**
	 * Constant String for NETV Authorization request
	 */
	private final String authorizationReq = "AUTHORIZATION: BASIC";

	/**
	 * Constant String for NETV Release request.
	 */
	private final String releaseReq = "RELEASELEVEL: 5.2.0.0";

	/**
	 * Constant String for NETV Request
	 */
	private final String reqReq = "NVREQ";

	/*
	 * General attributes
	 */

	/**
	 * Whether a request has been sent since the last logoff
	 */
	private boolean loggedOn = false;

	/*
	 * Constructors
	 */

	/**
	 * Default constructor
	 */
	public BCUNetvConnector() {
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
	public BCUNetvConnector(String hostname, int port, int timeout, String user, String password) {
		super(hostname, port, timeout, user, password);
	}

	/*
	 * Executes a supplied command and returns the response.
	 */
	/**
	 * @param command
	 * @param username
	 * @param password
	 * @return
	 * @throws BCUConnException
	 */
	public String executeCommand(String command, String username, String password) throws BCUConnException {

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.entering(CLASSNAME, "executeCommand", new Object[] { command, username, "********" });
		}

		// Request layout: first line "NVREQ AUTHORIZATION: BASIC <encoded credentials>", then the
		// release line, then an empty line, then the command. The trace below drops everything up
		// to the first CRLF, so the credentials must stay on the first line if the header lines
		// are reordered.
		String request = (new StringBuilder()
		    .append(reqReq)
		    .append(" ")
		    .append(authorizationReq).append(" ").append(Base64Encoder.encodeid(username, password)).append("\r\n")
		    .append(releaseReq).append("\r\n\r\n").append(command)).toString();

		String response = "";

		/*
		 * Open a socket to the host
		 */
		try {
			// connect and init sit inside the try so that the finally block closes the socket even
			// when they fail. Every call opens and closes its own connection.
			connect();
			/*
			 * Initialise the connection
			 */
			init();
			if (trcLogger.isLoggable(Level.FINER)) {
				// the first line carries the credentials and is left out of the trace
				trcLogger.logp(Level.FINER, CLASSNAME, "executeCommand", "Sending request {0}.",
				    request.substring(request.indexOf("\r\n") + 2));
			}

			/*
			 * Send the command
			 */
			send(request);

			/*
			 * Now logged on
			 */
			loggedOn = true;

			/*
			 * Receive the response
			 */
			response = new String(EbcdicTranslator.toAscii(receive()));

			if (trcLogger.isLoggable(Level.FINER)) {
				trcLogger.logp(Level.FINER, CLASSNAME, "executeCommand", "Received response {0}.", response);
			}

		} catch (BCUConnException e) {
			// A BCUConnException is rethrown unchanged so its message number survives; logoff
			// depends on seeing message number 13.
			trcLogger.throwing(CLASSNAME, "executeCommand", e);
			throw e;
		} catch (Exception e) {
			// Any other failure, including one from send, receive or the EBCDIC conversion, is
			// wrapped as message number 1.
			trcLogger.throwing(CLASSNAME, "executeCommand", e);
			throw new BCUConnException(1, e);

		} finally {
			/*
			 * Close socket
			 */
			close();
		}

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "executeCommand", response);
		}

		return response;

	}

	/**
	 * @param command
	 * @param hostId
	 * @param username
	 * @param password
	 * @return
	 * @throws BCUConnException
	 */
	public String nvExecuteAsyncCommand(String command, String hostId, String username, String password)
	    throws BCUConnException {

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.entering(
			    CLASSNAME,
			    "nvExecuteAsyncCommand",
			    new Object[] { command, hostId, username, "********" });
		}

		// Same header block as executeCommand, but the body gets an ATTACH prefix with hostId
		// inserted unquoted. Example: hostId AUTO1 and command LIST X give "ATTACH (NAME=AUTO1
		// ACTION=DEMAND) LIST X".
		String request = (new StringBuilder())
		    .append(reqReq)
		    .append(" ")
		    .append(authorizationReq).append(" ").append(Base64Encoder.encodeid(username, password)).append("\r\n")
		    .append(releaseReq).append("\r\n\r\n").append("ATTACH (NAME=").append(hostId).append(" ACTION=DEMAND) ")
		    .append(command).toString();

		String response = "";

		/*
		 * Open a socket to the host
		 */
		try {
			connect();
			/*
			 * Initialise the connection
			 */
			init();
			if (trcLogger.isLoggable(Level.FINER)) {
				// the first line carries the credentials and is left out of the trace
				trcLogger.logp(Level.FINER, CLASSNAME, "nvExecuteAsyncCommand", "Sending request {0}.",
				    request.substring(request.indexOf("\r\n") + 2));
			}

			/*
			 * Send the command
			 */
			send(request);

			/*
			 * Now logged on
			 */
			loggedOn = true;

			/*
			 * Receive the response
			 */
			response = new String(EbcdicTranslator.toAscii(receive()));

			if (trcLogger.isLoggable(Level.FINER)) {
				trcLogger.logp(Level.FINER, CLASSNAME, "nvExecuteAsyncCommand", "Received response {0}.", response);
			}

		} catch (BCUConnException e) {
			trcLogger.throwing(CLASSNAME, "nvExecuteAsyncCommand", e);
			throw e;
		} catch (Exception e) {
			trcLogger.throwing(CLASSNAME, "nvExecuteAsyncCommand", e);
			throw new BCUConnException(1, e);

		} finally {
			/*
			 * Close socket
			 */
			close();
		}

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "nvExecuteAsyncCommand", response);
		}

		return response;

	}

	/**
	 * @param command
	 * @param hostId
	 * @param action
	 * @param username
	 * @param password
	 * @return
	 * @throws BCUConnException
	 */
	public String nvExecuteAsyncWithCB(String command, String hostId, String action, String username, String password)
	    throws BCUConnException {

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.entering(
			    CLASSNAME,
			    "nvExecuteAsyncWithCB",
			    new Object[] { command, hostId, action, username, "********" });
		}

		// Like nvExecuteAsyncCommand, except the caller's action replaces the fixed DEMAND and is
		// wrapped in single quotes. Example: hostId AUTO1, action A1 and command LIST X give
		// "ATTACH (NAME=AUTO1 ACTION='A1') LIST X".
		String request = (new StringBuilder())
		    .append(reqReq)
		    .append(" ")
		    .append(authorizationReq).append(" ").append(Base64Encoder.encodeid(username, password)).append("\r\n")
		    .append(releaseReq).append("\r\n\r\n").append("ATTACH (NAME=").append(hostId).append(" ACTION='")
		    .append(action).append("') ").append(command).toString();

		String response = "";

		/*
		 * Open a socket to the host
		 */
		try {
			connect();
			/*
			 * Initialise the connection
			 */
			init();
			if (trcLogger.isLoggable(Level.FINER)) {
				// the first line carries the credentials and is left out of the trace
				trcLogger.logp(Level.FINER, CLASSNAME, "nvExecuteAsyncWithCB", "Sending request {0}.",
				    request.substring(request.indexOf("\r\n") + 2));
			}

			/*
			 * Send the command
			 */
			send(request);

			/*
			 * Now logged on
			 */
			loggedOn = true;

			/*
			 * Receive the response
			 */
			response = new String(EbcdicTranslator.toAscii(receive()));

			if (trcLogger.isLoggable(Level.FINER)) {
				trcLogger.logp(Level.FINER, CLASSNAME, "nvExecuteAsyncWithCB", "Received response {0}.", response);
			}

		} catch (BCUConnException e) {
			trcLogger.throwing(CLASSNAME, "nvExecuteAsyncWithCB", e);
			throw e;
		} catch (Exception e) {
			trcLogger.throwing(CLASSNAME, "nvExecuteAsyncWithCB", e);
			throw new BCUConnException(1, e);

		} finally {
			/*
			 * Close socket
			 */
			close();
		}

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "nvExecuteAsyncWithCB", response);
		}

		return response;

	}

	/**
	 * @param command
	 * @param username
	 * @param password
	 * @return
	 * @throws BCUConnException
	 */
	public String nvGetVostData(String command, String username, String password)
	    throws BCUConnException, BCUHostException {

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.entering(
			    CLASSNAME,
			    "nvGetVostData",
			    new Object[] { command, username, "********" });
		}

		String request = "PIPE | VET NEXT ROWS NAME TESTNRH | CONSOLE ONLY";

		String response = "";

		// Connection handling, tracing and exception wrapping all come from executeCommand.
		response = executeCommand(request, username, password);

		// Only this exact reply text becomes the empty string, so callers can test for no output
		// with isEmpty. Any other reply is passed through, including this text with extra
		// whitespace.
		if (response.equals("(command had no output)"))
			response = "";

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "nvGetVostData", response);
		}

		return response;

	}

	/*
	 * Utility and parser methods
	 */

	/**
	 * @param myVector
	 * @param key
	 * @return
	 */
	public static String getFirstVectorValue(Vector<Entry> myVector, String key) {

		String result = null;

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.entering(CLASSNAME, "getFirstVectorValue", key);
		}

		// The result == null test stops the scan at the first match. Returns null when the vector
		// is empty or no key matches. Every entry must have a non-null key, or getKey().equals
		// throws NullPointerException.
		for (int i = 0; i < myVector.size() && result == null; i++) {

			Entry getit = myVector.elementAt(i);

			if (getit.getKey().equals(key)) {

				result = getit.getValue();

			}

		}

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "getFirstVectorValue", result);
		}

		return result;
	}

	/**
	 * @param myVector
	 * @param key
	 * @return
	 */
	public static Vector<Entry> getVectorValues(Vector<Entry> myVector, String key) {

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.entering(CLASSNAME, "getVectorValues", key);
		}

		// Holds the matching Entry objects themselves, in their original order. When nothing
		// matches it is an empty vector, never null.
		Vector result = new Vector();

		for (int i = 0; i < myVector.size(); i++) {

			Entry getit = myVector.elementAt(i);

			if (getit.getKey().equals(key)) {

				result.add(getit);

			}

		}

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "getVectorValues", result);
		}

		return result;
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {

		String result = "";

		BCUNetvConnector test = new BCUNetvConnector("netview-host.example", 8008, 5000, "default", "default");

		try {
			result = test.executeCommand("??VPCEXIT5 ID(123) REQ(BCPM)", "OPER1", "OPER1");
			System.out.println(result);

		} catch (BCUConnException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*
	 * Internal methods
	 */

	/**
	 * @param user
	 * @param password
	 * @return
	 * @throws BCUConnException
	 */
	private String logoff(String user, String password) throws BCUConnException {

		String result = null;

		// Nothing is sent when no request has gone out since the last logoff. In that case the
		// empty string is returned and no trace entry is written.
		if (!loggedOn)
			return "";

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.entering(CLASSNAME, "logoff", new Object[] { user, "********" });
		}

		try {

			/*
			 * Log off the host
			 */
			result = executeCommand("??logoff", user, password);

		} catch (BCUConnException e) {
			// Message number 13 counts as a finished logoff. Its localized text becomes the result
			// instead of an exception.
			if (e.getMessageNumber() == 13) {
				result = e.getLocalizedMessage();
			} else {
				trcLogger.throwing(CLASSNAME, "logoff", e);
				throw (e);
			}

		} catch (Exception e) {
			trcLogger.throwing(CLASSNAME, "logoff", e);
			throw new BCUConnException(1, e);

		} finally {
			/*
			 * Close socket
			 */
			close();

			// Cleared in finally, so the next logoff is skipped even when this one threw.
			loggedOn = false;
		}

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "logoff", result);
		}
		System.out.println("==> " + result);

		return result;

	}

	/**
	 * Inner, not static, class. Each Entry holds a reference to its enclosing connector and can
	 * only be created through an instance.
	 */
	public class Entry {

		private String key = null;
		private String value = null;

		public Entry() {
		}

		public Entry(String _key, String _value) {
			key = _key;
			value = _value;
		}

		public String getKey() {
			return key;
		}

		/**
		 * Like Map.Entry.setValue, returns the value being replaced.
		 */
		public String setKey(String _key) {
			String old = key;
			key = _key;
			return old;
		}

		public String getValue() {
			return value;
		}

		public String setValue(String _value) {
			String old = value;
			value = _value;
			return old;
		}

		/**
		 * Same formula as Map.Entry.hashCode, with null counting as 0, so it agrees with equals.
		 * Example: key "A" with value "A" hashes to 0, and swapping key and value keeps the hash.
		 */
		public int hashCode() {
			return ((key == null) ? 0 : key.hashCode()) ^ ((value == null) ? 0 : value.hashCode());
		}

		/**
		 * Null-safe on both fields. Two entries are equal only when both key and value match.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof Entry)) {
				return false;
			}
			Entry e = (Entry) o;
			return (key == null ? e.getKey() == null : key.equals(e.getKey()))
			    && (value == null ? e.getValue() == null : value.equals(e.getValue()));
		}

	}

}
