/*
 * Drives the command-line tools end to end against the test database: ExportObjectStructure,
 * ExportObject, ImportObject, SnapshotObjects, ExportPmpObjects and XSLTransform. Inputs are
 * written and outputs read in a fresh temporary directory per test, using a sample project tree
 * for structures and stylesheets. The plan and task helpers build object elements for import
 * files, and MaximoDb.importXml wraps them in a file and imports it. ImportObject keeps
 * validateOnly, continueOnError and dateShift in static fields shared across tests, so they are
 * reset after each test.
 */
package com.ibm.ism.pmbcm.tools;

import static com.ibm.ism.pmbcm.MaximoDb.column;
import static com.ibm.ism.pmbcm.MaximoDb.query;
import static com.ibm.ism.pmbcm.MaximoDb.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ism.pmbcm.MaximoDb;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MaximoToolsTest {

	/**
	 * The sample project tree, holding the recplan object structure and the titles stylesheet used
	 * below.
	 */
	static final Path PMP = Path.of("src/test/resources/tools/pmp");
	static final String STRUCTURE = PMP + "/structures/recplan.xml";
	static final String XSLT = PMP + "/xsl/titles.xsl";

	@TempDir
	Path dir;

	@BeforeAll
	static void seed() throws Exception {
		MaximoDb.connect().close();
	}

	/**
	 * Without this reset, a switch set by one test would leak into every test that runs after it.
	 */
	@AfterEach
	void resetSwitches() {
		ImportObject.validateOnly = false;
		ImportObject.continueOnError = false;
		ImportObject.dateShift = null;
	}

	/** a recovery plan object with its id from the sequence and no STATUS (the column has a default) */
	static String plan(String attributes, String number, String description, String more) {
		// The attributes string is pasted into the opening tag, so it may be empty or hold
		// keyColumn, whereClause or failOnError. more is appended after DESCRIPTION inside the
		// object, either as extra columns or as child objects.
		return "<object name=\"PMBCMRECPLAN\" tableName=\"PMBCMRECPLAN\" " + attributes + ">"
				+ "<column name=\"PMBCMRECPLANID\" dataType=\"java.lang.Integer\"><columnOverride>"
				+ "<sequence mode=\"nextval\" name=\"PMBCMRECPLANSEQ\"/></columnOverride></column>"
				+ column("RECPLANNUM", number) + column("DESCRIPTION", description) + more + "</object>";
	}

	/**
	 * The common form, keyed on RECPLANNUM and with no extra content.
	 */
	static String plan(String number, String description) {
		return plan("keyColumn=\"RECPLANNUM\"", number, description, "");
	}

	/**
	 * Passes no root attributes. The result is the import status: 0 for success and 1 for failure
	 * in the assertions below.
	 */
	int importXml(String name, String... objects) throws Exception {
		return MaximoDb.importXml(dir, name, "", objects);
	}

	/**
	 * Returns null when no plan has that number, which the tests use to prove that nothing was
	 * written.
	 */
	static String description(String number) throws Exception {
		return query("select description from pmbcmrecplan where recplannum='" + number + "'");
	}

	/**
	 * Pattern.quote makes part literal, and a limit of -1 keeps trailing empty pieces, so the
	 * piece count less one equals the occurrences. For example, a,b, split at the comma gives
	 * three pieces, which is two occurrences.
	 */
	static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void objectStructureListsChildObjectsKeyColumnsAndSequences() throws Exception {
		// Adds a second relationship from plans to tasks whose where clause contains a less-than
		// sign, to check that the sign is escaped in the output.
		MaximoDb.execute("insert into maxrelationship (parent, child, name, whereclause) "
				+ "values ('PMBCMRECPLAN', 'PMBCMRECTASK', 'FIRSTTASKS', 'recplannum=:recplannum and tasknum<3')");
		Path out = dir.resolve("structure.xml");
		// the default depth, 1: one level of children
		ExportObjectStructure.main(new String[] { "-objectname=PMBCMRECPLAN", "-output=" + out, "-addKeyColumns=1" });
		String xml = Files.readString(out);
		assertTrue(xml.contains("<object name=\"PMBCMRECPLAN\" tableName=\"PMBCMRECPLAN\" keyColumn=\"RECPLANNUM\" >"), xml);
		// A child object carries its relationship name and where clause, and its composite key is
		// listed comma-separated.
		assertTrue(xml.contains("<object name=\"PMBCMRECTASK\" tableName=\"PMBCMRECTASK\" keyColumn=\"RECPLANNUM,TASKNUM\" "
				+ "relationshipName=\"RECTASK\" whereClause=\"recplannum=:recplannum\">"), xml);
		assertTrue(xml.contains("<sequence mode=\"nextval\" name=\"PMBCMRECTASKSEQ\" />"), xml);
		assertTrue(xml.contains("whereClause=\"recplannum=:recplannum and tasknum&lt;3\">"), xml);
	}

	@Test
	void exportWritesTheSelectedRowsTheirChildrenKeyColumnsAndWhereClauses() throws Exception {
		Path out = dir.resolve("rp1000.xml");
		ExportObject.main(new String[] { "-structure=" + STRUCTURE, "-whereClause=recplannum='RP1000'", "-output=" + out,
				"-update=true", "-addKeyColumns=1" });
		// Whitespace is collapsed to single spaces, so the checks do not depend on indentation or
		// line breaks.
		String xml = Files.readString(out).replaceAll("\\s+", " ");
		// Here the attributes come out in alphabetical order, and the where clause is written as
		// RECPLANNUM = 'RP1000' rather than as it was given.
		assertTrue(xml.contains("keyColumn=\"RECPLANNUM\" name=\"PMBCMRECPLAN\" tableName=\"PMBCMRECPLAN\" whereClause=\"RECPLANNUM = 'RP1000'\""), xml);
		// The two tasks of RP1000 are written as child objects.
		assertEquals(2, count(xml, "keyColumn=\"RECPLANNUM,TASKNUM\" name=\"PMBCMRECTASK\""), xml);
		assertTrue(xml.contains("<value>Switch the disks</value>"), xml);
		// no value where a columnOverride stands
		assertTrue(xml.contains("<sequence mode=\"nextval\" name=\"PMBCMRECPLANSEQ\"/> </columnOverride> </column>"), xml);
		// RP2000 does not match the where clause, so it appears nowhere in the output.
		assertFalse(xml.contains("RP2000"), xml);
	}

	@Test
	void blobAndClobColumnsSurviveExportAndImport() throws Exception {
		Path out = dir.resolve("rp1000.xml");
		ExportObject.main(new String[] { "-structure=" + STRUCTURE, "-whereClause=recplannum='RP1000'", "-output=" + out });
		// Renaming every RP1000 to RP1001 makes the import insert a new plan with its tasks
		// instead of updating the exported one.
		Path copy = write(dir, "rp1001.xml", Files.readString(out).replace("RP1000", "RP1001"));
		// With true, the file is validated against its schema before import; 0 means it succeeded.
		assertEquals(0, ImportObject.importFromFile(copy.toString(), true));
		// rawtohex shows the stored bytes as hex, so 00ff10 proves the three bytes survived the
		// round trip through the XML.
		assertEquals("00ff10", query("select rawtohex(attachment) from pmbcmrecplan where recplannum='RP1001'").toLowerCase());
		assertEquals("Call the site manager first.", query("select notes from pmbcmrecplan where recplannum='RP1001'"));
		assertEquals("2", query("select count(*) from pmbcmrectask where recplannum='RP1001'"));

		// a plan without attachment: an empty column
		Path rp2000 = dir.resolve("rp2000.xml");
		ExportObject.main(new String[] { "-structure=" + STRUCTURE, "-whereClause=recplannum='RP2000'", "-output=" + rp2000 });
		// An empty attachment is written as a self-closing column with no value.
		assertTrue(Files.readString(rp2000).contains("<column dataType=\"java.sql.Blob\" name=\"ATTACHMENT\"/>"));
	}

	@Test
	void startCenterTemplateQueryIdsTravelAsReplaceQueries() throws Exception {
		Path structure = write(dir, "sctemplate-structure.xml",
				"<objectStructure><object name=\"SCTEMPLATE\" tableName=\"SCTEMPLATE\" keyColumn=\"SCTEMPLATEID\"/></objectStructure>");
		Path out = dir.resolve("sctemplate.xml");
		ExportObject.main(new String[] { "-structure=" + structure, "-whereClause=sctemplateid=1", "-output=" + out });
		String xml = Files.readString(out).replaceAll("\\s+", " ");
		// Query id 5 in the presentation is replaced by the placeholder __5__, with a replaceQuery
		// that finds the id again by the query's clause name.
		assertTrue(xml.contains("<replaceQuery query=\"SELECT QUERYID FROM QUERY WHERE CLAUSENAME = 'My open plans'\" replace=\"__5__\"/>"), xml);
		assertTrue(xml.contains("queryid=\"__5__\""), xml);

		// Moving the query to id 6 forces the import to look the id up again instead of reusing 5.
		MaximoDb.execute("update query set queryid = 6 where queryid = 5");
		assertEquals(0, ImportObject.importFromFile(out.toString(), true));
		assertEquals("<layout><portlet queryid=\"6\"/></layout>", query("select presentation from sctemplate where sctemplateid = 1"));
	}

	@Test
	void importInsertsANewPlanAndUpdatesItWhenItsKeyExists() throws Exception {
		assertEquals(0, importXml("rp6000.xml", plan("RP6000", "First")));
		assertEquals("First", description("RP6000"));
		assertEquals("DRAFT", query("select status from pmbcmrecplan where recplannum='RP6000'"));
		assertTrue(Integer.parseInt(query("select pmbcmrecplanid from pmbcmrecplan where recplannum='RP6000'")) >= 100);

		// Importing the same key a second time updates the row instead of adding one.
		assertEquals(0, importXml("rp6000.xml", plan("RP6000", "Second")));
		assertEquals("Second", description("RP6000"));
		assertEquals("1", query("select count(*) from pmbcmrecplan where recplannum='RP6000'"));

		// only its unchanged key: nothing to update, but its child objects are imported
		assertEquals(0, importXml("rp6000-task.xml", "<object name=\"PMBCMRECPLAN\" tableName=\"PMBCMRECPLAN\" keyColumn=\"RECPLANNUM\">"
				+ column("RECPLANNUM", "RP6000") + task("RP6000", "901") + "</object>"));
		// The plan is left as it was, while its task child is inserted.
		assertEquals("1", query("select count(*) from pmbcmrectask where recplannum='RP6000'"));
	}

	@Test
	void importReadsEveryFileOfADirectoryAndEachEntryOfAListFile() throws Exception {
		write(dir, "in/a.xml", "<objectExport>" + plan("RP6100", "From a directory") + "</objectExport>");
		write(dir, "in/b.xml", "<objectExport>" + plan("RP6101", "From a directory") + "</objectExport>");
		assertEquals(0, ImportObject.importFromDirectory(dir.resolve("in").toString()));
		assertEquals("From a directory", description("RP6101"));

		Path listed = write(dir, "listed.xml", "<objectExport>" + plan("RP6102", "From a list") + "</objectExport>");
		// A list file names one file per line; the line starting with # is not read as a file.
		Path list = write(dir, "list.txt", "# comment\n" + listed + "\n");
		assertEquals(0, ImportObject.importFromFileList(list.toString(), true));
		assertEquals("From a list", description("RP6102"));
	}

	@Test
	void aFileThatFailsInADirectoryOrAListFailsTheImportAndSaysWhy() throws Exception {
		write(dir, "in/a.xml", "<objectExport>" + plan("RP6600", "Before the failure") + "</objectExport>");
		Path fails = write(dir, "in/b.xml", "<objectExport>" + plan("RP6600-IS-FAR-TOO-LONG-FOR-THE-COLUMN", "Fails") + "</objectExport>");
		// a.xml and b.xml are imported as one unit: b fails, the status is 1, and RP6600 from
		// a.xml is not kept either.
		assertEquals(1, ImportObject.importFromDirectory(dir.resolve("in").toString()));
		assertNull(description("RP6600"));

		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.err is captured to check the reason printed, and it is restored in finally so a
		// failed assertion does not leave it redirected.
		System.setErr(new PrintStream(printed, true));
		try {
			assertEquals(1, ImportObject.importFromFileList(write(dir, "list.txt", fails + "\n").toString(), true));
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString().contains("ERROR: java.sql."), printed.toString());
	}

	@Test
	void aListWithAFileItsSchemaRefusesFails() throws Exception {
		Path good = write(dir, "good.xml", "<objectExport>" + plan("RP6300", "Listed") + "</objectExport>");
		// The schema does not allow a remark element, so this file fails validation.
		Path invalid = write(dir, "invalid.xml", "<objectExport><remark/></objectExport>");
		assertEquals(1, ImportObject.importFromFileList(write(dir, "list.txt", good + "\n" + invalid + "\n").toString(), true));
		// The valid file listed first is not imported either, so a single refused entry rejects
		// the whole list.
		assertNull(description("RP6300"));
	}

	@Test
	void replaceQueryExecuteSqlAndDeletionRunBeforeTheObjects() throws Exception {
		assertEquals(0, importXml("rp6700.xml", plan("keyColumn=\"RECPLANNUM\"", "RP6700", "Without tasks", task("RP6700", "902"))));
		// Plan id 2 resolves to RP2000, so @PLAN@ becomes RP2000 everywhere. @NONE@, whose query
		// finds no row, takes its default of none.
		assertEquals(0, importXml("root.xml",
				"<replaceQuery replace=\"@PLAN@\" query=\"select recplannum from pmbcmrecplan where pmbcmrecplanid = 2\"/>",
				"<replaceQuery replace=\"@NONE@\" query=\"select recplannum from pmbcmrecplan where 1 = 0\" default=\"none\"/>",
				"<executeSql command=\"update pmbcmrecplan set description = 'Touched' where recplannum = '@PLAN@'\"/>",
				"<executeSql command=\"this is no sql for DB2\" database=\"ORACLE\"/>",
				"<deletion tableName=\"PMBCMRECTASK\" whereClause=\"recplannum = 'RP2000'\"/>",
				"<deletion tableName=\"PMBCMRECTASK\" whereClause=\"recplannum in (select recplannum from pmbcmrecplan where description = 'Without tasks')\"/>",
				"<object name=\"PMBCMRECTASK\" tableName=\"PMBCMRECTASK\" keyColumn=\"RECPLANNUM,TASKNUM\">"
						+ column("PMBCMRECTASKID", "java.lang.Integer", "900")
						+ column("RECPLANNUM", "@PLAN@") + column("DESCRIPTION", "@NONE@")
						+ column("TASKNUM", "java.lang.Integer", "99") + "</object>"));
		// The executeSql marked ORACLE is skipped; if it ran, its text would have failed the
		// import.
		assertEquals("Touched", description("RP2000"));
		assertEquals("99", query("select tasknum from pmbcmrectask where recplannum='RP2000'"));
		assertEquals("none", query("select description from pmbcmrectask where recplannum='RP2000'"));
		// One task remains: the deletion ran before the object was inserted and removed the tasks
		// RP2000 had before.
		assertEquals("1", query("select count(*) from pmbcmrectask where recplannum='RP2000'"));
		// a deletion whose where clause holds a subquery
		assertEquals("0", query("select count(*) from pmbcmrectask where recplannum='RP6700'"));
	}

	/**
	 * Builds task 10 of the given plan, with its id given explicitly rather than taken from a
	 * sequence.
	 */
	static String task(String number, String id) {
		return "<object name=\"PMBCMRECTASK\" tableName=\"PMBCMRECTASK\" keyColumn=\"RECPLANNUM,TASKNUM\">"
				+ column("PMBCMRECTASKID", "java.lang.Integer", id) + column("RECPLANNUM", number)
				+ column("TASKNUM", "java.lang.Integer", "10") + "</object>";
	}

	@Test
	void validateOnlyWritesNothing() throws Exception {
		ImportObject.validateOnly = true;
		// The import reports 0 even though nothing is written.
		assertEquals(0, importXml("rp6200.xml", plan("RP6200", "Never")));
		assertNull(description("RP6200"));
	}

	@Test
	void aWhereClauseOrAnOriginalValueFindsTheRowToUpdate() throws Exception {
		assertEquals(0, importXml("rp7000.xml", plan("RP7000", "Created")));
		// Here a where clause takes the place of keyColumn in finding the row to update.
		assertEquals(0, importXml("where.xml", plan("whereClause=\"recplannum = 'RP7000'\"", "RP7000", "By where clause", "")));
		assertEquals("By where clause", description("RP7000"));

		// originalValue gives the key to look up, RP7000, while value sets the new key, RP7001, so
		// the row is renamed rather than copied.
		String renamed = plan("RP7001", "Renamed").replace("<value>RP7001</value>", "<value>RP7001</value><originalValue>RP7000</originalValue>");
		assertEquals(0, importXml("renamed.xml", renamed));
		assertNull(description("RP7000"));
		assertEquals("Renamed", description("RP7001"));
	}

	@Test
	void columnsForAnotherDatabaseAreLeftOut() throws Exception {
		String more = "<column name=\"NOTES\" dataType=\"java.lang.String\" database=\"ORACLE\"><value>Oracle only</value></column>"
				+ "<column name=\"STATUS\" dataType=\"java.lang.String\" database=\"DB2\"><value>ACTIVE</value></column>";
		// Only the column marked DB2 is imported here; the one marked ORACLE is left out.
		assertEquals(0, importXml("rp7100.xml", plan("keyColumn=\"RECPLANNUM\"", "RP7100", "Per database", more)));
		assertNull(query("select notes from pmbcmrecplan where recplannum='RP7100'"));
		assertEquals("ACTIVE", query("select status from pmbcmrecplan where recplannum='RP7100'"));
	}

	@Test
	void aFailingInsertStopsTheImportUnlessFailOnErrorIsOffOrContinueOnErrorIsOn() throws Exception {
		String tooLong = "RP7200-IS-FAR-TOO-LONG-FOR-THE-COLUMN";
		// The first object fails, so the import stops with status 1 and the plan after it is never
		// written.
		assertEquals(1, importXml("fails.xml", plan(tooLong, "Fails"), plan("RP7200", "After the failure")));
		assertNull(description("RP7200"));

		// failOnError set to false on the failing object lets the import go on to the next plan
		// and report 0.
		assertEquals(0, importXml("ignored.xml", plan("keyColumn=\"RECPLANNUM\" failOnError=\"false\"", tooLong, "Fails", ""),
				plan("RP7200", "After the failure")));
		assertEquals("After the failure", description("RP7200"));

		// continueOnError does the same for every object, without changing the file.
		ImportObject.continueOnError = true;
		assertEquals(0, importXml("continued.xml", plan(tooLong, "Fails"), plan("RP7201", "After the failure")));
		assertEquals("After the failure", description("RP7201"));
	}

	@Test
	void shiftDateMovesDatesByThatManyDays() throws Exception {
		// Each imported timestamp is moved forward by three days, keeping its time of day.
		ImportObject.dateShift = 3;
		String date = column("CHANGEDATE", "java.sql.Timestamp", "2026-03-01 10:00:00.0");
		assertEquals(0, importXml("rp7300.xml", plan("keyColumn=\"RECPLANNUM\"", "RP7300", "Shifted", date)));
		assertEquals("2026-03-04 10:00:00.000000", query("select changedate from pmbcmrecplan where recplannum='RP7300'"));
	}

	@Test
	void useKeyColumnsTakesTheKeyColumnsFromTheMetadata() throws Exception {
		try {
			// No keyColumn is given; the key comes from the metadata, so the second import updates
			// the row instead of adding another.
			assertEquals(0, MaximoDb.importXml(dir, "keys.xml", "useKeyColumns=\"true\"", plan("", "RP7400", "Once", "")));
			assertEquals(0, MaximoDb.importXml(dir, "keys.xml", "useKeyColumns=\"true\"", plan("", "RP7400", "Once", "")));
			assertEquals("1", query("select count(*) from pmbcmrecplan where recplannum='RP7400'"));
		} finally {
			// Imports an empty file with useKeyColumns false in finally, so later tests run
			// without the setting even if an assertion fails.
			MaximoDb.importXml(dir, "off.xml", "useKeyColumns=\"false\"");
		}
	}

	@Test
	void aMissingFileOrOneItsSchemaRefusesFailsTheImport() throws Exception {
		assertEquals(1, ImportObject.importFromFile(dir.resolve("missing.xml").toString(), true));
		String unknownElement = plan("keyColumn=\"RECPLANNUM\"", "RP7500", "Invalid", "<remark>not in the schema</remark>");
		// The unknown element is refused by validation, so nothing is written.
		assertEquals(1, importXml("invalid.xml", unknownElement));
		assertNull(description("RP7500"));
		// -noXmlValidate: the same file imports
		assertEquals(0, ImportObject.importFromFile(dir.resolve("invalid.xml").toString(), false));
		assertEquals("Invalid", description("RP7500"));
	}

	@Test
	void snapshotThenDiffShowsWhatChangedSince() throws Exception {
		Path snapshot = dir.resolve("snapshot.xml");
		Path diff = dir.resolve("diff.xml");
		try (Connection c = MaximoDb.connect()) {
			SnapshotObjects.computeSnapshot(c, snapshot.toString());
		}
		assertTrue(Files.readString(snapshot).contains("objectname=\"PMBCMRECTASK\""));
		assertEquals(0, importXml("rp8000.xml", plan("RP8000", "After the snapshot")));
		try (Connection c = MaximoDb.connect()) {
			SnapshotObjects.computeDiff(c, snapshot.toString(), diff.toString());
		}
		String xml = Files.readString(diff);
		assertTrue(xml.contains("objectname=\"PMBCMRECPLAN\""), xml);
		// The diff holds one object, PMBCMRECPLAN, where a row was added; the unchanged
		// PMBCMRECTASK is left out.
		assertEquals(1, count(xml, "<object "), xml);
		assertFalse(xml.contains("PMBCMRECTASK"), xml);
	}

	@Test
	void exportDescriptorWritesExportsTransformsAndDeletionsAndPrintsTheIncludes() throws Exception {
		// The descriptor, structure and stylesheet are copied into the temporary directory, so the
		// export writes there and not into the source tree.
		for (String file : new String[] { "export.xml", "structures/recplan.xml", "xsl/titles.xsl" }) {
			write(dir, file, Files.readString(PMP.resolve(file)));
		}
		// Creates the content folder of script V710_04 beforehand as the place the exports below
		// are written to.
		Files.createDirectories(dir.resolve("scripts/V710_04.content"));
		Path descriptor = dir.resolve("export.xml");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ExportPmpObjects.main(new String[] { "-pmpRoot=" + dir, "-exportFile=" + descriptor });
		} finally {
			System.setOut(out);
		}
		Path content = dir.resolve("scripts/V710_04.content");
		assertTrue(Files.readString(content.resolve("recplan_data.xml")).contains("<value>RP1000</value>"));
		assertTrue(Files.readString(content.resolve("titles.xml")).contains("<title>Recover the payroll site</title>"));
		assertTrue(Files.readString(content.resolve("RECPLAN_deletion.xml")).contains("<deletion tableName=\"PMBCMRECTASK\" whereClause=\"recplannum='RP2000'\"/>"));
		String includes = printed.toString();
		// The tool prints the File lines to paste into the script's XML, one for each file it
		// wrote.
		assertTrue(includes.contains("Insert the following lines to script=V710_04.xml"), includes);
		for (String file : new String[] { "recplan_data.xml", "titles.xml", "RECPLAN_deletion.xml" }) {
			assertTrue(includes.contains("  <File path=\"" + file + "\"/>"), includes);
		}
	}

	@Test
	void xslTransformHandsItsParametersToTheStylesheet() throws Exception {
		Path data = write(dir, "data.xml", "<objectExport>" + plan("RP9000", "A title") + "</objectExport>");
		Path out = dir.resolve("titles.xml");
		// Each -param:name=value is passed to the stylesheet as a parameter; data names the file
		// the stylesheet reads its plans from.
		XSLTransform.main(new String[] { "-xslt=" + XSLT, "-param:title=Plans", "-param:data=" + data, "-output=" + out });
		String xml = Files.readString(out);
		assertTrue(xml.contains("<titles name=\"Plans\">"), xml);
		assertTrue(xml.contains("<title>A title</title>"), xml);
	}
}
