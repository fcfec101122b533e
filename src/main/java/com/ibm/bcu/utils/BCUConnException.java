/*
 * Adds no state of its own to BCUException: each constructor passes its arguments to the base
 * constructor with the same shape. So the message number, the catalog text and any cause are
 * handled entirely by BCUException.
 */
package com.ibm.bcu.utils;

public class BCUConnException extends BCUException {

	static final String COPYRIGHT = "\nLicensed Materials - Property of Example Vendor\n5724-S93\n© Copyright Example Vendor 2008. All Rights Reserved\nUS Government Users Restricted Rights - Use, duplication, or disclosure\nrestricted by GSA ADP Schedule Contract with Example Vendor.\n";

	static final String CLASSNAME = BCUConnException.class.getName();
	
	private static final long serialVersionUID = 1L;

	public BCUConnException(int messageNumber) {
		super(messageNumber);
	}

	public BCUConnException(int messageNumber, String string) {
		super(messageNumber, string);
		// The base constructor used here sets no cause, so this call fixes getCause() as null, and
		// any later initCause call throws IllegalStateException.
		initCause(null); // disallow subsequent initCause
	}

   /**
    * Unlike the other constructors, the message text is taken as given rather than looked up by
    * number.
    */
   public BCUConnException(int messageNumber, Throwable cause, String message) {
      super(messageNumber, cause, message);
   }

	public BCUConnException(int messageNumber, Throwable e) {
		super(messageNumber, e);
	}
	
	public BCUConnException(int messageNumber, Throwable e, Object[] arguments) {
		super(messageNumber, e, arguments);
	}

	public BCUConnException(int messageNumber, Object[] arguments) {
		super(messageNumber, arguments);
	}

}
