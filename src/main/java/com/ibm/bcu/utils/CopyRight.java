package com.ibm.bcu.utils;

public class CopyRight {
	
	public final static String IBM_COPYRIGHT= "\nLicensed Materials - Property of Example Vendor\n5724-S93\n© Copyright Example Vendor 2008. All Rights Reserved\nUS Government Users Restricted Rights - Use, duplication, or disclosure\nrestricted by GSA ADP Schedule Contract with Example Vendor.\n";
	
	/**
	 * Prints the notice padded with blank lines. args is ignored.
	 */
	public static final void main(String[] args) {
		System.out.println("\n\n" + IBM_COPYRIGHT + "\n\n");
	}

}
