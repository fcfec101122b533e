/*
 * Turns EBCDIC bytes into ASCII bytes by decoding them with the IBM1047 charset and re-encoding
 * the resulting text as US-ASCII.
 */
package com.ibm.bcu.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class EbcdicTranslator {

	static final String COPYRIGHT = "\nLicensed Materials - Property of Example Vendor\n5724-S93\n© Copyright Example Vendor 2008. All Rights Reserved\nUS Government Users Restricted Rights - Use, duplication, or disclosure\nrestricted by GSA ADP Schedule Contract with Example Vendor.\n";

	static final String CLASSNAME = EbcdicTranslator.class.getName();

	/**
	 * If the runtime lacks IBM1047, forName throws and the class fails to initialise.
	 */
	private static final Charset EBCDIC = Charset.forName("IBM1047");

	/**
	 * Translates EBCDIC (IBM-1047) bytes to ASCII bytes.
	 */
	public static byte[] toAscii(byte[] ebcdic) {
		// Characters with no ASCII equivalent become the US-ASCII replacement byte '?'.
		return new String(ebcdic, EBCDIC).getBytes(StandardCharsets.US_ASCII);
	}

}
