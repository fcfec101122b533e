package com.ibm.bcu.connection;

import java.util.Base64;

/**
 * Base64Encoder builds the value of a BASIC authorization.
 */
public class Base64Encoder {

	static final String COPYRIGHT = "\n" + "Licensed Materials - Property of IBM" + "\n" + "5724-S93" + "\n"
	        + "\u00a9 Copyright IBM Corp. 2008. All Rights Reserved" + "\n"
			+ "US Government Users Restricted Rights - Use, duplication, or disclosure" + "\n"
			+ "restricted by GSA ADP Schedule Contract with IBM Corp." + "\n";

	/**
	 * @param user
	 * @param password
	 * @return user:password in Base64
	 */
	public static String encodeid(String user, String password) {
		return Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
	}

}
