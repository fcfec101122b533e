package com.ibm.bcu.connection;

import com.ibm.bcu.utils.BCUConnException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * BCUSocketConnector holds a plain socket connection to a host.
 */
public class BCUSocketConnector {

	static final String COPYRIGHT = "\n" + "Licensed Materials - Property of IBM" + "\n" + "5724-S93" + "\n"
	        + "\u00a9 Copyright IBM Corp. 2008. All Rights Reserved" + "\n"
			+ "US Government Users Restricted Rights - Use, duplication, or disclosure" + "\n"
			+ "restricted by GSA ADP Schedule Contract with IBM Corp." + "\n";

	/**
	 * Fully qualified class name.
	 */
	static final String CLASSNAME = BCUSocketConnector.class.getName();

	/**
	 * The trace logger.
	 */
	public static Logger trcLogger = Logger.getLogger(CLASSNAME);

	protected String hostname = null;

	protected int port = 0;

	/**
	 * The time-out in milliseconds to connect and to receive data
	 */
	protected int timeOut = 0;

	protected Socket socket = null;

	/**
	 * The input stream of the socket; it supports mark and reset
	 */
	protected InputStream in = null;

	protected OutputStream out = null;

	/**
	 * Default constructor
	 */
	public BCUSocketConnector() {
	}

	/**
	 * Constructor
	 * 
	 * @param hostname
	 *            The host name of the server
	 * @param port
	 *            The port number of the server
	 * @param timeOut
	 *            The timeout period to be used to connect and to receive data from the server
	 */
	public BCUSocketConnector(String hostname, int port, int timeOut) {
		this.hostname = hostname;
		this.port = port;
		this.timeOut = timeOut;
	}

	public int getTimeOut() {
		return timeOut;
	}

	/**
	 * @return a new, unconnected socket
	 */
	protected Socket createSocket() throws IOException {
		return new Socket();
	}

	/**
	 * Opens the connection to the host.
	 * 
	 * @throws BCUConnException
	 */
	public void connect() throws BCUConnException {

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.entering(CLASSNAME, "connect", new Object[] { hostname, String.valueOf(port) });
		}

		try {
			socket = createSocket();
			socket.connect(new InetSocketAddress(hostname, port), timeOut);
			socket.setSoTimeout(timeOut);
			in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		} catch (IOException e) {
			close();
			BCUConnException ex = new BCUConnException(10, e, new Object[] { hostname, String.valueOf(port), e });
			trcLogger.throwing(CLASSNAME, "connect", ex);
			throw ex;
		}

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, "connect");
		}
	}

	/**
	 * Initialises the connection after connect; nothing to do for a plain socket.
	 * 
	 * @throws BCUConnException
	 */
	public void init() throws BCUConnException {
	}

	/**
	 * Closes the connection; never throws.
	 */
	public void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				trcLogger.throwing(CLASSNAME, "close", e);
			}
		}
		socket = null;
		in = null;
		out = null;
	}

}
