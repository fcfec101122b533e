/*
 * Checked exception that carries a numeric message number alongside its text. Most constructors
 * build the text by passing the number, plus an optional string or argument array, to
 * BCUMessages.getMessage, which looks the number up and formats it. The (int, Throwable, String)
 * constructor uses the text verbatim. Every constructor stores the number, which getMessageNumber
 * returns.
 */
package com.ibm.bcu.utils;

public class BCUException extends Exception {
	static final String COPYRIGHT = "\nLicensed Materials - Property of Example Vendor\n5724-S93\n© Copyright Example Vendor 2008. All Rights Reserved\nUS Government Users Restricted Rights - Use, duplication, or disclosure\nrestricted by GSA ADP Schedule Contract with Example Vendor.\n";

	static final String CLASSNAME = BCUException.class.getName();
	
	protected int messageNumber = 0;
	
	private static final long serialVersionUID = 1L;

	public BCUException(int messageNumber) {
		super(BCUMessages.getMessage(messageNumber));
		this.messageNumber = messageNumber;
	}
	
	public BCUException(int messageNumber, String string) {
		super(BCUMessages.getMessage(messageNumber, string));
		this.messageNumber = messageNumber;
	}
	
	public BCUException(int messageNumber, Object[] arguments) {
		super(BCUMessages.getMessage(messageNumber, arguments));
		this.messageNumber = messageNumber;
	}

	/**
	 * No catalog lookup: the message number is recorded, but the text is exactly the message
	 * passed in.
	 */
	public BCUException(int messageNumber, Throwable cause, String message) {
		super(message, cause);
		this.messageNumber = messageNumber;
	}

	/**
	 * The cause's toString() becomes the single format argument {0}, so throwable must be non-null
	 * or argument evaluation throws NullPointerException.
	 */
	public BCUException(int messageNumber, Throwable throwable) {
		super(BCUMessages.getMessage(messageNumber, throwable.toString()), throwable);
		this.messageNumber = messageNumber;
	}
	
	public BCUException(int messageNumber, Throwable throwable, Object[] arguments) {
		super(BCUMessages.getMessage(messageNumber, arguments), throwable);
		this.messageNumber = messageNumber;
	}

	public int getMessageNumber() {
		return this.messageNumber;
	}
}
