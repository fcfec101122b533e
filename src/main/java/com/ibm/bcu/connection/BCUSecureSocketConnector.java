package com.ibm.bcu.connection;

import com.ibm.bcu.utils.BCUConnException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * BCUSecureSocketConnector holds a TLS connection to a host and exchanges one request and its
 * answer per connection, each framed by its length in 4 bytes.
 */
public class BCUSecureSocketConnector extends BCUSocketConnector {

	static final String COPYRIGHT = "\n" + "Licensed Materials - Property of IBM" + "\n" + "5724-S93" + "\n"
	        + "\u00a9 Copyright IBM Corp. 2008. All Rights Reserved" + "\n"
			+ "US Government Users Restricted Rights - Use, duplication, or disclosure" + "\n"
			+ "restricted by GSA ADP Schedule Contract with IBM Corp." + "\n";

	/**
	 * Fully qualified class name.
	 */
	static final String CLASSNAME = BCUSecureSocketConnector.class.getName();

	/**
	 * The trace logger.
	 */
	public static Logger trcLogger = Logger.getLogger(CLASSNAME);

	/**
	 * The base user ID
	 */
	protected String user = null;

	/**
	 * The base password
	 */
	protected String password = null;

	/**
	 * Default constructor
	 */
	public BCUSecureSocketConnector() {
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
	public BCUSecureSocketConnector(String hostname, int port, int timeout, String user, String password) {
		super(hostname, port, timeout);
		this.user = user;
		this.password = password;
	}

	/**
	 * @return a new, unconnected TLS socket of the JVM's default SSL socket factory, which checks
	 *         that the host's certificate names the host connected to
	 */
	@Override
	protected Socket createSocket() throws IOException {
		SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
		SSLParameters parameters = socket.getSSLParameters();
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(parameters);
		return socket;
	}

	/**
	 * Sends a request.
	 * 
	 * @param request
	 * @throws BCUConnException
	 */
	public void send(String request) throws BCUConnException {
		try {
			// ISO-8859-1 gives one byte per char, so the frame length is the char count. A char
			// above U+00FF is sent as '?'.
			byte[] data = request.getBytes("ISO-8859-1");
			DataOutputStream dout = new DataOutputStream(out);
			// The length goes first as 4 big-endian bytes, e.g. "ABC" is sent as 00 00 00 03 41 42
			// 43.
			dout.writeInt(data.length);
			dout.write(data);
			// Pushes the whole frame through any buffering in out before the caller waits for the
			// answer.
			dout.flush();
		} catch (IOException e) {
			BCUConnException ex = new BCUConnException(12, e, new Object[] { hostname, String.valueOf(port), e });
			trcLogger.throwing(CLASSNAME, "send", ex);
			throw ex;
		}
	}

	/**
	 * Receives an answer.
	 * 
	 * @return the bytes of the answer
	 * @throws BCUConnException
	 */
	public byte[] receive() throws BCUConnException {
		byte[] data = null;
		try {
			DataInputStream din = new DataInputStream(in);
			// The length is read as 4 big-endian bytes, the same framing that send writes.
			data = new byte[din.readInt()];
			// Blocks until the whole answer is read; a peer that closes early ends in
			// EOFException.
			din.readFully(data);
		} catch (EOFException e) {
			BCUConnException ex = new BCUConnException(13, e, new Object[] { hostname, String.valueOf(port) });
			trcLogger.throwing(CLASSNAME, "receive", ex);
			throw ex;
		} catch (IOException e) {
			BCUConnException ex = new BCUConnException(12, e, new Object[] { hostname, String.valueOf(port), e });
			trcLogger.throwing(CLASSNAME, "receive", ex);
			throw ex;
		}
		// The guard skips boxing the length when FINER is off.
		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.logp(Level.FINER, CLASSNAME, "receive", "Received {0} bytes.", Integer.valueOf(data.length));
		}
		return data;
	}

}
