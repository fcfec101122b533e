/*
 * A BCUException subclass with no state of its own. Its three constructors forward a message
 * number and an optional string or argument array, so the text always comes from the message
 * catalog, and none of them takes a cause.
 */
package com.ibm.bcu.utils;

public class BCUHostException extends BCUException {
	static final String COPYRIGHT = "\nLicensed Materials - Property of Example Vendor\n5724-S93\n© Copyright Example Vendor 2008. All Rights Reserved\nUS Government Users Restricted Rights - Use, duplication, or disclosure\nrestricted by GSA ADP Schedule Contract with Example Vendor.\n";

	static final String CLASSNAME = BCUHostException.class.getName();
	
	private static final long serialVersionUID = 1L;

	public BCUHostException(int messageNumber) {
		super(messageNumber);
	}
	
	public BCUHostException(int messageNumber, String string) {
		super(messageNumber, string);
	}
	
	public BCUHostException(int messageNumber, Object[] arguments) {
		super(messageNumber, arguments);
	}

}
