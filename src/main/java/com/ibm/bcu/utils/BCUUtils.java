/*
 * Extracts a numeric return code from text containing an ING408I marker, tracing entry and exit
 * through a shared java.util.logging logger at FINER level.
 */
package com.ibm.bcu.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BCUUtils {

	static final String COPYRIGHT = "\nLicensed Materials - Property of Example Vendor\n5724-S93\n© Copyright Example Vendor 2008. All Rights Reserved\nUS Government Users Restricted Rights - Use, duplication, or disclosure\nrestricted by GSA ADP Schedule Contract with Example Vendor.\n";

	static final String CLASSNAME = BCUUtils.class.getName();
	
	public static Logger trcLogger = Logger.getLogger(CLASSNAME);
	
	public static int getINGRC(String hpStr) {
		final String methodName = "getINGRC";
		// Returns the return code from an ING408I message: the fourth
		// apostrophe-delimited field, -1 if absent, -2 if not numeric
		int ingRt = -1;
		int posn = 0;

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.entering(CLASSNAME, methodName, hpStr);
		}

		posn = hpStr.indexOf("ING408I");
		// This early return, and the one for too few fields, skip the exiting trace.
		if (posn == -1) {
			return ingRt;
		}
		// Splits on apostrophes from the marker onward, with at most five pieces. For "ING408I 'X'
		// '8'" the pieces are "ING408I ", "X", " ", "8" and "", so parts[3] is "8".
		String[] parts = hpStr.substring(posn).split("'", 5);
		if (parts.length < 4) {
			return ingRt;
		}
		try {
			// No trimming is done, so a field such as " 8" fails to parse and yields -2.
			ingRt = new Integer(parts[3]).intValue();
		} catch (NumberFormatException e) {
			ingRt = -2;
			trcLogger.throwing(CLASSNAME, methodName, e);
		}

		if (trcLogger.isLoggable(Level.FINER)) {
			trcLogger.exiting(CLASSNAME, methodName, new Integer(ingRt));
		}
		return ingRt;
	}

}
