/*
 * Runs the NetView, System Automation and GDPS connectors against a NetViewStandIn host set up
 * from stubs/netview.properties. The tests check answers, parsed entries, state changes and the
 * message numbers of host and connection errors. A fresh host and fresh connectors are made before
 * each test, and the host is closed after it. Changes made by one test therefore never carry into
 * another, such as a stopped system, handed-out VOST rows or an answered reply.
 */
package com.ibm.bcu.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bcu.utils.BCUConnException;
import com.ibm.bcu.utils.BCUHostException;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Vector;

import netview.NetViewStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NetViewConnectorsTest {

	NetViewStandIn host;
	BCUNetvConnector netview;
	BCUSaConnector sa;
	BCUGdpsConnector gdps;

	@BeforeEach
	void startHost() throws Exception {
		host = new NetViewStandIn(0, new FileInputStream("stubs/netview.properties"));
		host.start();
		netview = new BCUNetvConnector("localhost", host.getPort(), 5000, "default", "default");
		sa = new BCUSaConnector("localhost", host.getPort(), 5000, "default", "default");
		gdps = new BCUGdpsConnector("localhost", host.getPort(), 5000, "default", "default");
	}

	@AfterEach
	void stopHost() throws Exception {
		host.close();
	}

	@Test
	void netviewCommandsReturnTheHostAnswer() throws Exception {
		assertTrue(netview.executeCommand("??INGRBNRH NETV,10,INGLIST OUTMODE=LINE", "OPER1", "OPER1")
				.contains("PAYROLL/APL/SYSA            AVAILABLE"));
		assertEquals("GEOE5003E SYSPLEX 123 IS NOT KNOWN.", netview.executeCommand("??VPCEXIT5 ID(123) REQ(BCPM)", "OPER1", "OPER1"));
		assertTrue(netview.nvExecuteAsyncCommand("??VPCEXIT5 ID(SAM4) REQ(BCPM)", "SYSA", "OPER1", "OPER1")
				.startsWith("GEOE5000I GDPS INFORMATION FOR SAM4: V3R5."));
		assertEquals("AOF603I DONE", netview.nvExecuteAsyncWithCB("AOCMSG,603,DONE", "SYSA", "CALLBACK", "OPER1", "OPER1"));

		// The two VOST rows come back as one string joined by a newline.
		assertEquals("TESTNRH ROW 1 SYSA ACTIVE\nTESTNRH ROW 2 SYSB ACTIVE", netview.nvGetVostData("", "OPER1", "OPER1"));
		// the rows are handed out once: no output is an empty answer
		assertEquals("", netview.nvGetVostData("", "OPER1", "OPER1"));
	}

	@Test
	void vectorLookupsFindEntriesByKey() throws Exception {
		Vector<BCUNetvConnector.Entry> entries = sa.getControlEntriesVector("SYSA", "OPTIONS", "OPER1", "OPER1");
		// Entry is an inner class, so a new one needs an enclosing connector; this adds a second
		// AUTOSTART entry after the host's own one.
		entries.add(netview.new Entry("AUTOSTART", "LATER"));
		// getFirstVectorValue gives the earliest match, the host's YES rather than the appended
		// LATER, while getVectorValues gives both; a missing key gives null.
		assertEquals("YES", BCUNetvConnector.getFirstVectorValue(entries, "AUTOSTART"));
		assertEquals(2, BCUNetvConnector.getVectorValues(entries, "AUTOSTART").size());
		assertNull(BCUNetvConnector.getFirstVectorValue(entries, "UNKNOWN"));
	}

	@Test
	void systemAutomationQueriesReadTheResources() throws Exception {
		assertTrue(sa.resList("OPER1", "OPER1").contains("MAIL/APL/SYSB               AUTODOWN"));
		assertTrue(sa.resInfo("PAYROLL/APL/SYSA", "OPER1", "OPER1").contains("OBSERVED    : AVAILABLE"));
		assertTrue(sa.resData("MAIL/APL/SYSB", "OPER1", "OPER1").startsWith("MAIL/APL/SYSB               AUTODOWN"));
		// getResource joins name, type and system with slashes, here SYSB, SYS and SYSB into
		// SYSB/SYS/SYSB.
		assertEquals("SYSB/SYS/SYSB", BCUSaConnector.getResource("SYSB", "SYS", "SYSB"));
		assertEquals("AVAILABLE", sa.getSysStatus("SYSB", "OPER1", "OPER1"));
		assertTrue(sa.getControlEntries("SYSA", "OPTIONS", "OPER1", "OPER1").contains("AOF113I SHUTDELAY=00:05:00."));

		Vector<BCUNetvConnector.Entry> entries = sa.getControlEntriesVector("SYSA", "OPTIONS", "OPER1", "OPER1");
		assertEquals(3, entries.size());
		// The value is taken from the line AOF113I SHUTDELAY=00:05:00. without its trailing
		// period.
		assertEquals("00:05:00", BCUNetvConnector.getFirstVectorValue(entries, "SHUTDELAY"));
	}

	@Test
	void systemAutomationRequestsChangeTheResourceStatus() throws Exception {
		// Empty and null optional targets are accepted. The stop shows as AUTODOWN in the next
		// status query, and the start turns it back to AVAILABLE.
		assertTrue(sa.stopResource("SYSA/SYS/SYSA", "", null, null, "OPER1", "OPER1").startsWith("ING008I REQUEST STOP"));
		assertEquals("AUTODOWN", sa.getSysStatus("SYSA", "OPER1", "OPER1"));
		assertTrue(sa.startResource("SYSA/SYS/SYSA", "SYSB", "PLEX1", "PLEX2", "OPER1", "OPER1").startsWith("ING008I REQUEST START"));
		assertEquals("AVAILABLE", sa.getSysStatus("SYSA", "OPER1", "OPER1"));

		// Excluding the HA node takes the resource to AUTODOWN, and including it with no targets
		// brings it back to AVAILABLE.
		sa.excludeHANode("PAYROLL/APL/SYSA", "SYSB", "PLEX1", "PLEX2", "OPER1", "OPER1");
		assertTrue(sa.resData("PAYROLL/APL/SYSA", "OPER1", "OPER1").contains("AUTODOWN"));
		sa.includeHANode("PAYROLL/APL/SYSA", null, null, null, "OPER1", "OPER1");
		assertTrue(sa.resData("PAYROLL/APL/SYSA", "OPER1", "OPER1").contains("AVAILABLE"));

		// The number 650 becomes AOF650I with the given inserts after it; the empty inserts add
		// nothing to the text.
		assertEquals("AOF650I SYSA STOPPED", sa.printMsg("650", "SYSA", "STOPPED", "", "", "", "", "", "", "OPER1", "OPER1"));
	}

	@Test
	void aNonZeroIng408ReturnCodeIsAHostError() {
		// A nonzero return code in the ING408I line, here 8 for an unknown resource, is raised as
		// host error 40 carrying the host's text.
		BCUHostException e = assertThrows(BCUHostException.class, () -> sa.resData("NONE/APL/SYSA", "OPER1", "OPER1"));
		assertEquals(40, e.getMessageNumber());
		assertTrue(e.getMessage().startsWith("BCUZ0040E The command ended with return code 8: ING008E NO DATA FOUND FOR NONE/APL/SYSA"),
				e.getMessage());
		assertEquals(40, assertThrows(BCUHostException.class, () -> sa.getControlEntries("SYSZ", "OPTIONS", "OPER1", "OPER1"))
				.getMessageNumber());
		assertEquals(40, assertThrows(BCUHostException.class, () -> gdps.getOptions("SYSZ", "OPER1", "OPER1")).getMessageNumber());
	}

	@Test
	void gdpsQueriesReadTheSysplexStatus() throws Exception {
		assertTrue(gdps.getInfo("SAM4", "OPER1", "OPER1").contains("GEOE5004I PRIMARY_DASD_STATUS=OK."));
		// Each GEOE status line becomes one entry, nine for SAM4, among them the version and one
		// entry per system.
		Vector<BCUNetvConnector.Entry> info = gdps.getInfoVector("SAM4", "OPER1", "OPER1");
		assertEquals("V3R5", BCUNetvConnector.getFirstVectorValue(info, "Version"));
		assertEquals("SYSTEM,ACTIVE,SITE2", BCUNetvConnector.getFirstVectorValue(info, "SYSB"));
		assertEquals("ENABLED", BCUNetvConnector.getFirstVectorValue(info, "HS_STATUS"));
		assertEquals(9, info.size());
		// a key leaves out the status lines of the other keys
		String hs = gdps.getInfo("SAM4", BCUGdpsConnector.gdps_KEY_HS_STATUS, "OPER1", "OPER1");
		// The key filter keeps the GEOE5000I header and the HS_STATUS line but drops every system
		// line.
		assertTrue(hs.startsWith("GEOE5000I ") && hs.contains("GEOE5006I HS_STATUS=ENABLED.") && !hs.contains("SYSA"), hs);
		assertEquals(3, gdps.getInfoVector("SAM4", BCUGdpsConnector.gdps_KEY_SYSTEM, "OPER1", "OPER1").size());
		assertEquals("ACTIVE", gdps.getStatus(BCUGdpsConnector.gdps_KEY_SYSTEM, "SAM4", "OPER1", "OPER1"));
		// An unknown key gives UNKNOWN instead of an exception.
		assertEquals("UNKNOWN", gdps.getStatus("NOSUCHKEY", "SAM4", "OPER1", "OPER1"));
		assertEquals("V3R5", gdps.getVersion("SAM4", "OPER1", "OPER1"));
		assertTrue(gdps.getOptions("SYSB", "OPER1", "OPER1").startsWith("AOF113I AUTOSTART=NO."));
		// The options map holds one entry per AOF113I line, three for SYSA.
		HashMap options = gdps.getOptionsMap("SYSA", "OPER1", "OPER1");
		assertEquals("YES", options.get("AUTOSTART"));
		assertEquals(3, options.size());
	}

	@Test
	void eachDocumentedStatusKeyAnswersItsStatus() throws Exception {
		assertEquals("OK", gdps.getStatus(BCUGdpsConnector.gdps_KEY_DASD_STATUS, "SAM4", "OPER1", "OPER1"));
		assertEquals("SITE1", gdps.getStatus(BCUGdpsConnector.gdps_KEY_DASD_SITE, "SAM4", "OPER1", "OPER1"));
		assertEquals("ENABLED", gdps.getStatus(BCUGdpsConnector.gdps_KEY_HS_STATUS, "SAM4", "OPER1", "OPER1"));
	}

	@Test
	void aBlankCommandIsAnsweredAndTheHostStaysUp() throws Exception {
		// A blank command gets an answer rather than an error, and the next request on a new
		// connection still works.
		assertTrue(netview.executeCommand("   ", "OPER1", "OPER1").startsWith("DSI002I "));
		assertEquals("V3R5", gdps.getVersion("SAM4", "OPER1", "OPER1"));
	}

	@Test
	void anUnknownSysplexOrAnUnknownStatusLineIsAHostError() {
		// An unknown sysplex is host error 31. A status line the parser does not recognise is
		// error 30, and its message quotes the line.
		assertEquals(31, assertThrows(BCUHostException.class, () -> gdps.getInfo("NONE", "OPER1", "OPER1")).getMessageNumber());
		BCUHostException e = assertThrows(BCUHostException.class, () -> gdps.getInfoVector("SAMW", "OPER1", "OPER1"));
		assertEquals(30, e.getMessageNumber());
		assertEquals("BCUZ0030E The GDPS status line GEOE5099W DISK MIRRORING SUSPENDED. is not known.", e.getMessage());
	}

	@Test
	void respondAnswersAnOutstandingReplyOnce() throws Exception {
		// The reply is taken once: a second answer to GEO116A on SAM4 fails as host error 1.
		assertEquals("ING405I REPLY NO SENT TO GEO116A ON SAM4", gdps.respond("GEO116A", "SAM4", "NO", "OPER2", "PASSWORD"));
		BCUHostException e = assertThrows(BCUHostException.class, () -> gdps.respond("GEO116A", "SAM4", "NO", "OPER2", "PASSWORD"));
		assertEquals(1, e.getMessageNumber());
	}

	@Test
	void aHostWhoseCertificateDoesNotNameItIsAConnectionError() {
		// 127.0.0.2 reaches the stand-in too, but its certificate does not name that address
		BCUNetvConnector other = new BCUNetvConnector("127.0.0.2", host.getPort(), 5000, "default", "default");
		// The TCP connect succeeds, so this is not error 10. The name check fails in the TLS
		// handshake on the first send, and BCUSecureSocketConnector turns an IOException there
		// into error 12.
		assertEquals(12, assertThrows(BCUConnException.class, () -> other.executeCommand("??logoff", "OPER1", "OPER1"))
				.getMessageNumber());
	}

	@Test
	void nothingListeningIsAConnectionError() throws Exception {
		int port;
		// The port is bound and then freed so that nothing listens on it, which makes connect fail
		// with error 10.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		BCUConnException e = assertThrows(BCUConnException.class,
				() -> new BCUSaConnector("localhost", port, 2000, "u", "p").resList("OPER1", "OPER1"));
		assertEquals(10, e.getMessageNumber());
	}
}
