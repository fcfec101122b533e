/*
 * Runs upgrade scripts built on PmpAutoUpgradeTemplate against the test database reached through
 * MaximoDb, then reads the results back with query. It covers four areas: the V710_04 and V710_99
 * scripts applying configuration changes and content, DefaultLoader on its own, what process does
 * with the inherited table and column arrays, and the menu position helpers. The Script subclass
 * fills the arrays that process works from, as a real script would in its constructor. Each test
 * opens its own connection; assertions run after a commit or after the connection is closed, so
 * they see only committed rows.
 */
package com.ibm.ism.pmbcm.script;

import static com.ibm.ism.pmbcm.MaximoDb.query;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ism.pmbcm.MaximoDb;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import psdi.bcpm_pmp.en.V710_04;
import psdi.bcpm_pmp.en.V710_99;

class UpgradeScriptsTest {

	/**
	 * Discards everything a script prints, so the template's log output never reaches the console.
	 */
	static final PrintStream QUIET = new PrintStream(OutputStream.nullOutputStream());

	/** a script as a subclass sets it up */
	static class Script extends PmpAutoUpgradeTemplate {
		Script(Connection con) throws Exception {
			super(con, QUIET);
		}

		/**
		 * Assigns the four inherited arrays that process works from and returns this, so process
		 * can be chained onto the call.
		 */
		Script with(String[] tables, String[][] pColumns, String[][] npColumns, String[][] sameasNP) {
			newPTables = tables;
			newPColumns = pColumns;
			newNPColumns = npColumns;
			sameasNPcolumns = sameasNP;
			return this;
		}
	}

	@BeforeAll
	static void seed() throws Exception {
		MaximoDb.connect().close();
	}

	/**
	 * Edits the configured description of PMBCMRECTASK and flags the row with changed = 'A',
	 * leaving a pending change for the next ConfigDB run to carry into maxobject. The text is
	 * pasted into the SQL as a literal, so it must not contain a single quote.
	 */
	static void pendingChange(String description) throws Exception {
		MaximoDb.execute("update maxobjectcfg set description = '" + description + "', changed = 'A' where objectname = 'PMBCMRECTASK'");
	}

	@Test
	void v710_04RunsConfigDBThroughEachOfItsConstructors() throws Exception {
		try (Connection c = MaximoDb.connect()) {
			pendingChange("By the first constructor");
			// With the one-argument constructor the change reaches maxobject only once process is
			// called.
			new V710_04(c).process();
			assertEquals("By the first constructor", query("select description from maxobject where objectname = 'PMBCMRECTASK'"));

			pendingChange("By the second constructor");
			// The two other constructors apply the change during construction; no process call
			// follows them.
			new V710_04(c, new HashMap(), QUIET);
			assertEquals("By the second constructor", query("select description from maxobject where objectname = 'PMBCMRECTASK'"));

			pendingChange("By the third constructor");
			new V710_04(c, QUIET);
			assertEquals("By the third constructor", query("select description from maxobject where objectname = 'PMBCMRECTASK'"));
			// After the third run the configured row is flagged N again, so ConfigDB has consumed
			// the pending change.
			assertEquals("N", query("select changed from maxobjectcfg where objectname = 'PMBCMRECTASK'"));
		}
	}

	@Test
	void aScriptLoadsEachContentFileWithItsLoader() throws Exception {
		try (Connection c = MaximoDb.connect()) {
			new V710_99(c).process();
		}
		// plans.xml through XmlLoader (ImportObject), menu.xml through DefaultLoader
		assertEquals("Loaded by the script", query("select description from pmbcmrecplan where recplannum = 'RP9900'"));
		// The generated menu id is not fixed, so only a lower bound of 100 is checked.
		assertEquals("22", query("select position from maxmenu where keyvalue = 'LOADED'"));
		assertTrue(Integer.parseInt(query("select maxmenuid from maxmenu where keyvalue = 'LOADED'")) >= 100);
	}

	@Test
	void aScriptCommitsItsContentBeforeConfigDBAppliesIt() throws Exception {
		try (Connection c = MaximoDb.connect()) {
			// Only the constructor runs here: the plan content already reaches maxobject and the
			// flag is back to N, so construction both commits the content and runs ConfigDB on it.
			new V710_99(c);
		}
		assertEquals("Plans of the script", query("select description from maxobject where objectname = 'PMBCMRECPLAN'"));
		assertEquals("N", query("select changed from maxobjectcfg where objectname = 'PMBCMRECPLAN'"));
	}

	@Test
	void defaultLoaderFillsRequiredAndTodayDatesInline() throws Exception {
		try (Connection c = MaximoDb.connect()) {
			// the Oracle syntax (dbIn 1): HSQLDB does not parse DB2's CURRENT TIMESTAMP
			new DefaultLoader().loadContent(new File("src/test/resources/script/jobplans.xml"), c, QUIET, 1);
			// Committed before the connection closes, so the loaded rows do not depend on what
			// closing an uncommitted connection does.
			c.commit();
		}
		// Compared with current_date cast to a timestamp, so the expected value is today at
		// midnight rather than the current time of day.
		assertEquals(query("values cast(current_date as timestamp)"), query("select changedate from jobplan where jpnum = 'JP-REQUIRED'"));
		assertEquals(query("values cast(current_date as timestamp)"), query("select changedate from jobplan where jpnum = 'JP-TODAY'"));
	}

	@Test
	void processRefusesSameasNPColumns() throws Exception {
		try (Connection c = MaximoDb.connect()) {
			// A single entry in sameasNPcolumns is enough to make process throw; only the start of
			// the message is checked.
			Script script = new Script(c).with(null, null, null, new String[][] { { "PMBCMRECPLAN", "X" } });
			Exception e = assertThrows(Exception.class, script::process);
			assertTrue(e.getMessage().startsWith("Use of array \"sameasNPcolumns\" is not supported"), e.getMessage());
		}
	}

	@Test
	void processCreatesNewTablesButTheStandInRefusesTheirSequence() throws Exception {
		// PMBCMRISK is described in maxattribute first, with a required 12-character upper-case
		// key and an optional integer, and process builds the new table from these rows.
		MaximoDb.execute("insert into maxattribute (objectname, attributename, columnname, attributeno, maxtype, length, required)"
				+ " values ('PMBCMRISK', 'RISKNUM', 'RISKNUM', 1, 'UPPER', 12, 1), ('PMBCMRISK', 'SCORE', 'SCORE', 2, 'INTEGER', 12, 0)");
		try (Connection c = MaximoDb.connect()) {
			Script script = new Script(c).with(new String[] { "PMBCMRISK" }, null, null, null);
			// process still fails, with an SQLException whose message mentions ORDER.
			SQLException e = assertThrows(SQLException.class, script::process);
			assertTrue(e.getMessage().contains("ORDER"), e.getMessage());
		}
		// The table was created before that failure, since this insert and read succeed.
		MaximoDb.execute("insert into pmbcmrisk (risknum, score) values ('R1', 5)");
		assertEquals("5", query("select score from pmbcmrisk where risknum = 'R1'"));
	}

	@Test
	void processAddsColumnsAndFixesTheirNumbersAndSameas() throws Exception {
		// OWNER is persistent and has a column; ISLATE has no column and is not persistent. Both
		// start with attribute number 0.
		MaximoDb.execute("insert into maxattribute (objectname, attributename, columnname, attributeno, maxtype, length, persistent)"
				+ " values ('PMBCMRECTASK', 'OWNER', 'OWNER', 0, 'UPPER', 30, 1), ('PMBCMRECTASK', 'ISLATE', null, 0, 'YORN', 1, 0)");
		// Only OWNER has a configured row, so for OWNER the number must be corrected in both
		// tables.
		MaximoDb.execute("insert into maxattributecfg (objectname, attributename, attributeno) values ('PMBCMRECTASK', 'OWNER', 0)");
		try (Connection c = MaximoDb.connect()) {
			// Each pColumns entry is object, attribute, then the same-as object and attribute;
			// each npColumns entry is just object and attribute.
			new Script(c).with(null, new String[][] { { "PMBCMRECTASK", "OWNER", "PMBCMRECPLAN", "DESCRIPTION" } },
					new String[][] { { "PMBCMRECTASK", "ISLATE" } }, null).process();
		}
		// The update succeeds, so process added the OWNER column to the PMBCMRECTASK table.
		MaximoDb.execute("update pmbcmrectask set owner = 'OPS' where recplannum = 'RP1000' and tasknum = 10");
		assertEquals("OPS", query("select owner from pmbcmrectask where recplannum = 'RP1000' and tasknum = 10"));
		// numbered one after the other after the highest attribute number below 990
		assertEquals("5", query("select attributeno from maxattribute where attributename = 'OWNER'"));
		assertEquals("5", query("select attributeno from maxattributecfg where attributename = 'OWNER'"));
		// OWNER, from pColumns, gets 5 and ISLATE, from npColumns, gets 6. The highest number
		// below 990 for PMBCMRECTASK was therefore 4, and the persistent columns were numbered
		// first.
		assertEquals("6", query("select attributeno from maxattribute where attributename = 'ISLATE'"));
		// The same-as pair is written to both the configured and the applied attribute metadata.
		assertEquals("PMBCMRECPLAN", query("select sameasobject from maxattributecfg where attributename = 'OWNER'"));
		assertEquals("DESCRIPTION", query("select sameasattribute from maxattribute where attributename = 'OWNER'"));
	}

	@Test
	void menuPositionsAreFoundAfterOrBeforeExistingRows() throws Exception {
		try (Connection c = MaximoDb.connect()) {
			Script script = new Script(c);
			// Positions come back as strings. A key with no matching row, such as missing, yields
			// 22 in each of the three lookups below, the same value as after rpreport.
			assertEquals("22", script.menuGetPositionAfterExistingRow("module", "pmbcm", "app", "rpreport"));
			assertEquals("11", script.menuGetPositionAfterExistingRow("module", "pmbcm", "header", "plans"));
			assertEquals("22", script.menuGetPositionAfterExistingRow("module", "pmbcm", "app", "missing"));

			// The sub variant returns position and subposition together; for the header row plans,
			// as for a missing key, it gives position 22 with subposition 0.
			assertArrayEquals(new String[] { "10", "12" }, script.menuGetSubPositionAfterExistingRow("module", "pmbcm", "app", "recplan"));
			assertArrayEquals(new String[] { "22", "0" }, script.menuGetSubPositionAfterExistingRow("module", "pmbcm", "header", "plans"));
			assertArrayEquals(new String[] { "22", "0" }, script.menuGetSubPositionAfterExistingRow("module", "pmbcm", "app", "missing"));

			// Before rpreport gives 19, where after it gives 22.
			assertEquals("19", script.menuGetPositionBeforeExistingRow("module", "pmbcm", "app", "rpreport"));
			// no free position above 0 before the first row
			assertEquals("22", script.menuGetPositionBeforeExistingRow("module", "pmbcm", "app", "first"));
			assertEquals("22", script.menuGetPositionBeforeExistingRow("module", "pmbcm", "app", "missing"));
		}
	}

	@Test
	void menuRowsAreAddedAndReordered() throws Exception {
		try (Connection c = MaximoDb.connect()) {
			Script script = new Script(c);
			// The key value and the module name are stored upper-case, as TOOLS and PMBCMR; the
			// eighth argument lands in headerdescription.
			script.menuAddRow("module", "pmbcmr", "header", "tools", "5", "0", "", "Tools", "", "", "");
			script.menuAddRow("module", "pmbcmr", "app", "export", "5", "3", "", "", "", "", "e");
			script.menuAddRow("module", "pmbcmr", "app", "import", "5", "7", "", "", "", "", "");
			script.menuAddRow("module", "pmbcmr", "app", "snapshot", "8", "0", "", "", "", "", "");
			c.commit();
			assertEquals("Tools", query("select headerdescription from maxmenu where keyvalue = 'TOOLS'"));
			assertEquals("1", query("select visible from maxmenu where keyvalue = 'EXPORT'"));

			// With a step of 1, SNAPSHOT keeps its position of 8.
			script.reorderMenuPositions("module", "pmbcmr", 1);
			script.reorderMenuSubPositions("module", "pmbcmr", 1);
			c.commit();
			assertEquals("8", query("select position from maxmenu where keyvalue = 'SNAPSHOT'"));

			// With a step of 10, IMPORT at 5 becomes 10 and SNAPSHOT at 8 becomes 20, so the
			// distinct positions are renumbered in order by the step.
			script.reorderMenuPositions("module", "pmbcmr", 10);
			c.commit();
			assertEquals("10", query("select position from maxmenu where keyvalue = 'IMPORT'"));
			assertEquals("20", query("select position from maxmenu where keyvalue = 'SNAPSHOT'"));
			// Subpositions are renumbered the same way: EXPORT at 3 becomes 5 and IMPORT at 7
			// becomes 10, while TOOLS keeps its subposition of 0.
			script.reorderMenuSubPositions("module", "pmbcmr", 5);
			c.commit();
			assertEquals("5", query("select subposition from maxmenu where keyvalue = 'EXPORT'"));
			assertEquals("10", query("select subposition from maxmenu where keyvalue = 'IMPORT'"));
			assertEquals("0", query("select subposition from maxmenu where keyvalue = 'TOOLS'"));
			// After reordering, IMPORT is still under PMBCMR and no row is left with a moduleapp
			// starting with temp.
			assertEquals("PMBCMR", query("select moduleapp from maxmenu where keyvalue = 'IMPORT'"));
			assertNull(query("select keyvalue from maxmenu where moduleapp like 'temp%'"));
		}
	}
}
