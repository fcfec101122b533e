/*
 * Converts bytes into an int array holding each byte as an unsigned value from 0 to 255, and
 * converts back. Each constructor fills workBuf, from a string's encoding or a given array, then
 * initArray widens it. getBytes narrows the ints back into a new workBuf.
 */
package com.ibm.bcu.utils;

import java.io.UnsupportedEncodingException;

public class BCUIntegerArray {

	static final String COPYRIGHT = "\nLicensed Materials - Property of Example Vendor\n5724-S93\n© Copyright Example Vendor 2008. All Rights Reserved\nUS Government Users Restricted Rights - Use, duplication, or disclosure\nrestricted by GSA ADP Schedule Contract with Example Vendor.\n";
	
	static final String CLASSNAME = BCUIntegerArray.class.getName();
	
	private int[] integerData;
	private byte[] workBuf;
	
	/**
	 * getBytes throws UnsupportedEncodingException when charsetName names no supported charset.
	 */
	public BCUIntegerArray(String sin, String charsetName) throws UnsupportedEncodingException {
		this.workBuf = sin.getBytes(charsetName);
		this.initArray();
	}

	/**
	 * Encodes with the platform default charset, so the values depend on the JVM's settings.
	 */
	public BCUIntegerArray(String sin) {
		this.workBuf = sin.getBytes();
		initArray();
	}

	public BCUIntegerArray(byte[] bin) {
		this.workBuf = bin;
		initArray();
	}

	private void initArray() {
		this.integerData = new int[this.workBuf.length];
		for (int i = 0; i < this.workBuf.length; i++) {
			this.integerData[i] = this.workBuf[i];
			// Bytes are signed, so values of 0x80 and above arrive negative; for example byte 0xF0
			// is -16, and -16 + 256 gives 240.
			if (this.integerData[i] < 0) {
				this.integerData[i] = this.integerData[i] + 256;
			}
		}
	}

	public int[] getArray() {
		// Returns the internal array itself, so a caller's changes to it show up in a later
		// getBytes.
		return this.integerData;
	}

	/**
	 * Values are copied without a range check; getBytes later keeps only the low 8 bits, so 300
	 * becomes 44.
	 */
	public void setArray(int[] in) {
		this.integerData = new int[in.length];
		for (int i = 0; i < in.length; i++) {
			this.integerData[i] = in[i];
		}
	}

	public byte[] getBytes() {
		this.workBuf = new byte[this.integerData.length];
		for (int i = 0; i < this.integerData.length; i++) {
			this.workBuf[i] = (byte) this.integerData[i];
		}
		return this.workBuf;
	}

}
