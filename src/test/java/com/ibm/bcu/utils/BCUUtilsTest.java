package com.ibm.bcu.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class BCUUtilsTest {

	@Test
	void numberedMessagesComeFromTheBundleWithTheirArguments() {
		IOException cause = new IOException("refused");
		BCUConnException conn = new BCUConnException(10, cause, new Object[] { "host.example", "8008", cause });
		// The text is BCUZ, then the number padded to four digits, then a severity letter, then
		// the message filled with the arguments: 10 becomes BCUZ0010E.
		assertEquals("BCUZ0010E Cannot connect to host host.example port 8008: java.io.IOException: refused", conn.getMessage());
		assertEquals(10, conn.getMessageNumber());
		assertEquals(cause, conn.getCause());

		BCUHostException host = new BCUHostException(40, new Object[] { Integer.valueOf(8), "ING408I" });
		assertEquals("BCUZ0040E The command ended with return code 8: ING408I", host.getMessage());

		assertEquals("BCUZ0041E The host returned more than one status line for system SYSA.",
				new BCUHostException(41, "SYSA").getMessage());
		// an informational message has the I suffix
		assertEquals("BCUZ0013I The host h port 1 closed the connection.",
				new BCUConnException(13, new Object[] { "h", "1" }).getMessage());
	}

	@Test
	void anUnknownMessageNumberGivesTheInternalErrorText() {
		// A number without a message gives internal error 1000, which names the method and the
		// number asked for.
		assertEquals("BCUZ1000E Internal error while invoking 'getMessage' using message number 999.",
				new BCUHostException(999).getMessage());
	}

	@Test
	void getINGRCReadsTheReturnCodeOfING408I() {
		// The code is read from the quotes of the ING408I line wherever it stands in the text. -1
		// means there is no such line, and -2 means the code is not a number.
		assertEquals(0, BCUUtils.getINGRC("AOF113I A=B.\nING408I FUNCTION 'INGLIST' ENDED WITH RC '0'"));
		assertEquals(8, BCUUtils.getINGRC("ING408I FUNCTION 'INGINFO' ENDED WITH RC '8'\n"));
		assertEquals(-1, BCUUtils.getINGRC("AOF113I AUTOSTART=YES."));
		assertEquals(-2, BCUUtils.getINGRC("ING408I FUNCTION 'INGLIST' ENDED WITH RC 'X'"));
	}

	@Test
	void integerArrayKeepsBytesAbove127() {
		// Bytes are read as unsigned, so 0x80, 0xC1 and 0xFF give 128, 193 and 255. getBytes turns
		// them back into the same signed bytes.
		byte[] bytes = { 0, 65, (byte) 0x80, (byte) 0xC1, (byte) 0xFF };
		BCUIntegerArray array = new BCUIntegerArray(bytes);
		assertArrayEquals(new int[] { 0, 65, 128, 193, 255 }, array.getArray());
		BCUIntegerArray copy = new BCUIntegerArray("");
		copy.setArray(array.getArray());
		assertArrayEquals(bytes, copy.getBytes());
	}

	@Test
	void copyRightPrintsTheCopyright() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			CopyRight.main(new String[0]);
		} finally {
			// System.out is restored in finally so that later tests print normally even if main
			// throws.
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("5724-S93"));
	}
}
