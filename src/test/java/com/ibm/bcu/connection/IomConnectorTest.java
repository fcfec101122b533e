/*
 * Drives BCUIomConnector.createEscalation against a local ImsOmStandIn host, and against threads
 * from answeringHost that replay an ID exchange and then one answer of a chosen type. Each test
 * checks either the returned text or the message number of the BCUConnException. For a refusal it
 * also checks the BCUHostException kept as the cause.
 */
package com.ibm.bcu.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bcu.utils.BCUConnException;
import com.ibm.bcu.utils.BCUHostException;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import imsom.ImsOmStandIn;

import org.junit.jupiter.api.Test;

class IomConnectorTest {

	@Test
	void anEscalationReturnsTheHostAnswer() throws Exception {
		ImsOmStandIn host = new ImsOmStandIn(0);
		host.start();
		try {
			BCUIomConnector iom = new BCUIomConnector("localhost", host.getPort(), 5000);
			assertEquals("INGRNIOM bcpm ESCALATION 1 LEVEL 5 CREATED RC=0", iom.createEscalation("ABC", 5, "bcpm", "Please handle."));

			// The refusal of level 9 is host error 28 with return code 8, and it comes back as the
			// cause of connection error 26.
			BCUConnException e = assertThrows(BCUConnException.class, () -> iom.createEscalation("ABC", 9, "bcpm", "Unknown level"));
			assertEquals(26, e.getMessageNumber());
			BCUHostException refused = (BCUHostException) e.getCause();
			assertEquals(28, refused.getMessageNumber());
			assertEquals("BCUZ0028E The host refused the escalation with return code 8.", refused.getMessage());
		} finally {
			host.close();
		}
		int port = answeringHost("USRDATA ", "INGRNIOM bcpm CREATED RC=0");
		// The 2000 ms timeout outlasts the 500 ms pause between the two segments of the answer.
		assertEquals("INGRNIOM bcpm CREATED RC=0", new BCUIomConnector("localhost", port, 2000).createEscalation("ABC", 1, "bcpm", "text"));
	}

	/** a host that answers the ID exchange, then the EXEC with the given message type and data, each answer in two segments */
	static int answeringHost(String type, String data) throws Exception {
		// Port 0 binds a free port, and clients that connect before accept runs wait in the
		// backlog, so the port can be returned at once.
		ServerSocket server = new ServerSocket(0);
		Thread thread = new Thread(() -> {
			try (server; Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				for (String answerType : new String[] { "ID      ", type }) {
					byte[] header = new byte[20];
					in.readFully(header);
					// The body length sits in header bytes 18 and 19, low byte first: 0x2C and
					// 0x01 give 44 + 256 = 300.
					in.readFully(new byte[(header[18] & 0xff) | (header[19] & 0xff) << 8]);
					byte[] answer = ImsOmStandIn.message(new String(header, 0, 8), answerType,
							answerType.equals(type) ? data : "NAME=TEST");
					// Writing 24 bytes, pausing, then writing the rest makes the connector read an
					// answer that arrives in pieces.
					socket.getOutputStream().write(answer, 0, 24);
					Thread.sleep(500);
					socket.getOutputStream().write(answer, 24, answer.length - 24);
				}
			} catch (Exception ignored) {
			}
		});
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	@Test
	void anAnswerOfAnotherTypeOrForAnotherResourceIsAConnectionError() throws Exception {
		int port = answeringHost("EXEC    ", "INGRNIOM bcpm CREATED RC=0");
		BCUIomConnector iom = new BCUIomConnector("localhost", port, 5000);
		// An answer of type EXEC, where the first test accepts USRDATA, is error 22.
		assertEquals(22, assertThrows(BCUConnException.class, () -> iom.createEscalation("ABC", 1, "bcpm", "text")).getMessageNumber());
		assertNull(iom.socket, "the connection is closed");

		int port2 = answeringHost("USRDATA ", "INGRNIOM other CREATED RC=0");
		BCUConnException e = assertThrows(BCUConnException.class,
				() -> new BCUIomConnector("localhost", port2, 5000).createEscalation("ABC", 1, "bcpm", "text"));
		assertEquals(22, e.getMessageNumber());
		assertTrue(e.getMessage().contains("other"), e.getMessage());
	}

	@Test
	void nothingListeningIsAConnectionError() throws Exception {
		int port;
		// Binding the port and releasing it again leaves nothing listening on it, so the connect
		// fails as error 10.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertEquals(10, assertThrows(BCUConnException.class,
				() -> new BCUIomConnector("localhost", port, 2000).createEscalation("ABC", 1, "bcpm", "text")).getMessageNumber());
	}
}
