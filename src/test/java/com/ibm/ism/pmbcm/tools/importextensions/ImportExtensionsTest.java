/*
 * Runs the import extensions of this package through ImportObject, importing small XML files built
 * in a temporary directory and checking the database afterwards. Extensions are named in
 * runBeforeImport or runAfterImport attributes, on an object or on the root, as a comma-separated
 * list of class names. The helpers build these attributes and the object elements, and importXml
 * places the root attributes on the file's root. Some tests wrap the connection in a proxy that
 * reports another database product, so the platform checks can be exercised.
 */
package com.ibm.ism.pmbcm.tools.importextensions;

import static com.ibm.ism.pmbcm.MaximoDb.column;
import static com.ibm.ism.pmbcm.MaximoDb.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ism.pmbcm.MaximoDb;
import com.ibm.ism.pmbcm.tools.ImportExtension;
import com.ibm.ism.pmbcm.tools.ImportObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportExtensionsTest {

	/**
	 * Ends with a dot so that a bare class name can be appended to it.
	 */
	static final String PACKAGE = "com.ibm.ism.pmbcm.tools.importextensions.";

	@TempDir
	Path dir;

	@BeforeAll
	static void seed() throws Exception {
		MaximoDb.connect().close();
	}

	/**
	 * Prefixes every name with the package; for example, runBeforeImport with A and B gives
	 * runBeforeImport="PACKAGE+A,PACKAGE+B", each part being PACKAGE followed by the name.
	 */
	static String extensions(String attribute, String... names) {
		return attribute + "=\"" + PACKAGE + String.join("," + PACKAGE, names) + "\"";
	}

	/**
	 * The table name always equals the object name, and the children, whether columns or nested
	 * objects, are concatenated in order.
	 */
	static String object(String name, String attributes, String... children) {
		return "<object name=\"" + name + "\" tableName=\"" + name + "\" " + attributes + ">" + String.join("", children) + "</object>";
	}

	/**
	 * The root attributes go on the file's root element; the children are the file's top-level
	 * objects.
	 */
	int importXml(String rootAttributes, String... children) throws Exception {
		return MaximoDb.importXml(dir, "import.xml", rootAttributes, children);
	}

	/** the connection, reporting another database product */
	static Connection reporting(Connection c, String productName) {
		// Every call except getMetaData goes to the real connection. getMetaData returns a second
		// proxy that answers getDatabaseProductName with productName and forwards everything else,
		// so commits on c still cover the work done through the proxy.
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class }, (p, m, a) -> {
			if (!m.getName().equals("getMetaData")) {
				return m.invoke(c, a);
			}
			DatabaseMetaData md = c.getMetaData();
			return Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(), new Class[] { DatabaseMetaData.class },
					(p2, m2, a2) -> m2.getName().equals("getDatabaseProductName") ? productName : m2.invoke(md, a2));
		});
	}

	@Test
	void addNewWorkflowRevisionImportsTheProcessAsItsNextRevision() throws Exception {
		// The file gives revision 1 of PLANAPPR.
		assertEquals(0, importXml("", object("WFPROCESS", "keyColumn=\"PROCESSNAME,PROCESSREV\" " + extensions("runBeforeImport", "AddNewWorkflowRevision"),
				column("PROCESSNAME", "PLANAPPR"), column("PROCESSREV", "java.lang.Integer", "1"), column("DESCRIPTION", "Revised"))));
		// Revision 1 keeps its description, and the file's content lands as revision 2, one above
		// it.
		assertEquals("Plan approval", query("select description from wfprocess where processname='PLANAPPR' and processrev=1"));
		assertEquals("Revised", query("select description from wfprocess where processname='PLANAPPR' and processrev=2"));
	}

	@Test
	void classStructureIdsAreMappedToTheTargetOnes() throws Exception {
		// The objects are imported in file order, and each class comes before the rows that refer
		// to its source id.
		assertEquals(0, importXml("",
				// an existing class: its id in the target is captured, then used
				object("CLASSSTRUCTURE", "keyColumn=\"CLASSIFICATIONID\" " + extensions("runBeforeImport", "CaptureNewClassstructureId", "FixNewClassstructureId"),
						column("CLASSSTRUCTUREID", "9001"), column("CLASSIFICATIONID", "TOPCICLASS"), column("DESCRIPTION", "Top class")),
				// a new class gets the next id and its parent's target id
				object("CLASSSTRUCTURE", "keyColumn=\"CLASSIFICATIONID\" " + extensions("runBeforeImport", "FixParentClassstructureId"),
						column("CLASSSTRUCTUREID", "9002"), column("CLASSIFICATIONID", "NEWCLASS"), column("DESCRIPTION", "New class"),
						column("PARENT", "9001")),
				// a row referring to the new class
				object("CLASSSPEC", extensions("runBeforeImport", "FixNewClassstructureId"),
						column("CLASSSTRUCTUREID", "9002"), column("ASSETATTRID", "SIZE")),
				// a new top-level class: its PARENT as ExportObject writes a null, without a value
				object("CLASSSTRUCTURE", "keyColumn=\"CLASSIFICATIONID\" " + extensions("runBeforeImport", "FixParentClassstructureId"),
						column("CLASSSTRUCTUREID", "9003"), column("CLASSIFICATIONID", "NEWTOP"),
						"<column name=\"PARENT\" dataType=\"java.lang.String\"/>")));
		// Source ids 9001 to 9003 map to 1001 to 1003. TOPCICLASS keeps its target id, the two new
		// classes take the next ids in turn, and the autokey seed ends at the last id given, 1003.
		assertEquals("1001", query("select classstructureid from classstructure where classificationid='TOPCICLASS'"));
		assertEquals("1002", query("select classstructureid from classstructure where classificationid='NEWCLASS'"));
		assertEquals("1001", query("select parent from classstructure where classificationid='NEWCLASS'"));
		assertEquals("1003", query("select classstructureid from classstructure where classificationid='NEWTOP'"));
		assertNull(query("select parent from classstructure where classificationid='NEWTOP'"));
		assertEquals("1003", query("select seed from autokey where autokeyname='CLASSSTRUCTUREID'"));
		assertEquals("1002", query("select classstructureid from classspec where assetattrid='SIZE'"));
	}

	@Test
	void startCenterTemplatesGetTheTargetQueryIds() throws Exception {
		// The column has both a sequence override and the source value 50.
		String queryId = "<column name=\"QUERYID\" dataType=\"java.lang.Integer\"><columnOverride><sequence mode=\"nextval\" name=\"QUERYSEQ\"/>"
				+ "</columnOverride><value>50</value></column>";
		// The presentation is escaped XML holding two query ids: 50, which belongs to the imported
		// query, and 7, which belongs to none.
		String presentation = "&lt;layout&gt;&lt;attribute queryid=\"50\"/&gt;&lt;attribute queryid=\"7\"/&gt;&lt;/layout&gt;";
		assertEquals(0, importXml("",
				object("QUERY", "keyColumn=\"APP,CLAUSENAME\"", queryId, column("APP", "PMBCMRP"), column("CLAUSENAME", "Plans due")),
				object("SCTEMPLATE", "keyColumn=\"SCTEMPLATEID\" " + extensions("runBeforeImport", "CaptureNewQueryId", "FixStartCenterTemplateQueryIDs"),
						column("SCTEMPLATEID", "java.lang.Integer", "2"), column("PRESENTATION", presentation))));
		// The id the query received in the target; it is read back because a sequence assigns it.
		String newId = query("select queryid from query where clausename='Plans due'");
		String stored = query("select presentation from sctemplate where sctemplateid=2");
		assertTrue(stored.contains("<attribute queryid=\"" + newId + "\"/>"), stored);
		// Id 7 matches no imported query, so it is left as it was.
		assertTrue(stored.contains("<attribute queryid=\"7\"/>"), stored);
	}

	@Test
	void aQueryIdGivenOnlyAsASequenceOverrideIsNotMapped() throws Exception {
		// as ExportObject writes an overridden column: no value
		String queryId = "<column name=\"QUERYID\" dataType=\"java.lang.Integer\"><columnOverride><sequence mode=\"nextval\" name=\"QUERYSEQ\"/>"
				+ "</columnOverride></column>";
		assertEquals(0, importXml("", object("QUERY", "keyColumn=\"APP,CLAUSENAME\" " + extensions("runBeforeImport", "CaptureNewQueryId"),
				queryId, column("APP", "PMBCMRP"), column("CLAUSENAME", "Overdue plans"))));
		// With no value to capture, the query simply gets the next sequence value, which is at
		// least 200 here.
		assertTrue(Integer.parseInt(query("select queryid from query where clausename='Overdue plans'")) >= 200);
	}

	@Test
	void theDatabaseChecksImportTheChildrenOnlyOnTheirPlatform() throws Exception {
		// Every run below uses plan id 50; only the plan number changes.
		String plan = object("PMBCMRECPLAN", "keyColumn=\"RECPLANNUM\"", column("PMBCMRECPLANID", "java.lang.Integer", "50"),
				column("RECPLANNUM", "RP8800"));
		// On the connection as it is, none of the four checks imports its children, so RP8800 is
		// absent after all four runs.
		for (String check : new String[] { "CheckForDB2MigrationNeed", "PerformImportIfDB2", "PerformImportIfOracle", "PerformImportIfMsSQL" }) {
			assertEquals(0, importXml(extensions("runBeforeImport", check), plan));
		}
		assertNull(query("select recplannum from pmbcmrecplan where recplannum='RP8800'"));

		MaximoDb.execute("insert into maxattributecfg (objectname, attributename) values ('PMBCMSIMLOGENTRY', 'DATE')");
		// Each row names a reported product, a check and a plan number. The first four pair a
		// check with its own platform; the last runs the DB2 check on Oracle.
		String[][] checks = { { "DB2/LINUXX8664", "CheckForDB2MigrationNeed", "RP8801" }, { "DB2/LINUXX8664", "PerformImportIfDB2", "RP8802" },
				{ "Oracle", "PerformImportIfOracle", "RP8803" }, { "Microsoft SQL Server", "PerformImportIfMsSQL", "RP8804" },
				{ "Oracle", "PerformImportIfDB2", "RP8805" } };
		for (String[] check : checks) {
			Path file = MaximoDb.write(dir, "check.xml", "<objectExport " + extensions("runBeforeImport", check[1]) + ">"
					+ plan.replace("RP8800", check[2]) + "</objectExport>");
			try (Connection c = MaximoDb.connect()) {
				// importFile is called directly so the proxy can be passed in; the commit goes
				// through c, the connection behind the proxy.
				ImportObject.importFile(reporting(c, check[0]), file.toFile(), true);
				c.commit();
			}
		}
		assertEquals("4", query("select count(*) from pmbcmrecplan where recplannum in ('RP8801', 'RP8802', 'RP8803', 'RP8804')"));
		assertNull(query("select recplannum from pmbcmrecplan where recplannum='RP8805'"));
	}

	@Test
	void assetAttributeAndNestedJobPlanIdsAreSetToTheTargetOnes() throws Exception {
		// After the import, the ids given in the file are replaced by the target ones for COLOR
		// and for JP-NEST: 77 becomes 301 and 88 becomes 501.
		assertEquals(0, importXml(extensions("runAfterImport", "FixAssetAttributes", "FixNestedJobPlans"),
				object("CLASSSPEC", "", column("CLASSSTRUCTUREID", "1001"), column("ASSETATTRID", "COLOR"),
						column("ASSETATTRIBUTEID", "java.lang.Integer", "77")),
				object("JOBTASK", "", column("JPNUM", "JP-MAIN"), column("JPTASK", "java.lang.Integer", "10"), column("NESTEDJPNUM", "JP-NEST"),
						column("NESTEDJOBPLANID", "java.lang.Integer", "88"))));
		assertEquals("301", query("select assetattributeid from classspec where assetattrid='COLOR'"));
		assertEquals("501", query("select nestedjobplanid from jobtask where jpnum='JP-MAIN'"));
	}

	@Test
	void attributeNumbersAreTakenFromTheTargetOrAppended() throws Exception {
		String attributes = "keyColumn=\"OBJECTNAME,ATTRIBUTENAME\"";
		// DESCRIPTION already exists in the target and OWNER does not; the numbers 99 and 98 in
		// the file are both ignored.
		assertEquals(0, importXml(extensions("runBeforeImport", "FixAttributeNumberBeforeUpdate"),
				object("MAXOBJECTCFG", "keyColumn=\"OBJECTNAME\"", column("OBJECTNAME", "PMBCMRECTASK"), column("DESCRIPTION", "Recovery plan task"),
						object("MAXATTRIBUTECFG", attributes, column("OBJECTNAME", "PMBCMRECTASK"), column("ATTRIBUTENAME", "DESCRIPTION"),
								column("ATTRIBUTENO", "java.lang.Integer", "99"), column("LENGTH", "java.lang.Integer", "150")),
						object("MAXATTRIBUTECFG", attributes, column("OBJECTNAME", "PMBCMRECTASK"), column("ATTRIBUTENAME", "OWNER"),
								column("ATTRIBUTENO", "java.lang.Integer", "98")))));
		// DESCRIPTION takes its target number, 4, and OWNER is appended after it as 5, while
		// LENGTH is still updated to 150.
		assertEquals("4", query("select attributeno from maxattributecfg where objectname='PMBCMRECTASK' and attributename='DESCRIPTION'"));
		assertEquals("150", query("select length from maxattributecfg where objectname='PMBCMRECTASK' and attributename='DESCRIPTION'"));
		assertEquals("5", query("select attributeno from maxattributecfg where objectname='PMBCMRECTASK' and attributename='OWNER'"));
	}

	@Test
	void changeFlagCheckFlagsTheChangedAttributeAndIndexMetadata() throws Exception {
		String attribute = "keyColumn=\"OBJECTNAME,ATTRIBUTENAME\"";
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The import log is redirected so the comparison lines can be read, and it is put back on
		// System.out in finally.
		ImportObject.setOutput(new PrintStream(log, true));
		try {
			assertEquals(0, importXml(extensions("runBeforeImport", "FixChangeFlagBeforeConfigDB"),
					object("MAXOBJECTCFG", "keyColumn=\"OBJECTNAME\"", column("OBJECTNAME", "PMBCMRECPLAN"),
							object("MAXATTRIBUTECFG", attribute, column("OBJECTNAME", "PMBCMRECPLAN"),
									column("ATTRIBUTENAME", "RECPLANNUM"), column("MAXTYPE", "UPPER"), column("LENGTH", "java.lang.Integer", "30")),
							object("MAXATTRIBUTECFG", attribute, column("OBJECTNAME", "PMBCMRECPLAN"),
									column("ATTRIBUTENAME", "STATUS"), column("MAXTYPE", "UPPER"),
									"<column name=\"SAMEASOBJECT\" dataType=\"java.lang.String\"/>"),
							object("MAXSYSINDEXES", "keyColumn=\"NAME\"", column("NAME", "PMBCMRECPLAN_NDX1"), column("TBNAME", "PMBCMRECPLAN"),
									column("STORAGEPARTITION", "INDEXES")))));
		} finally {
			ImportObject.setOutput(System.out);
		}
		assertTrue(log.toString().contains("Compare [PMBCMRECPLAN.RECPLANNUM.MAXTYPE]: equal => not changed"), log.toString());
		assertTrue(log.toString().contains("Compare [PMBCMRECPLAN.RECPLANNUM.LENGTH]: not equal => changed"), log.toString());
		// RECPLANNUM is flagged A because its LENGTH differs from the target's, even though its
		// MAXTYPE is equal.
		assertEquals("A", query("select changed from maxattributecfg where objectname='PMBCMRECPLAN' and attributename='RECPLANNUM'"));
		// STATUS stays N: neither its MAXTYPE nor its valueless SAMEASOBJECT counts as a change.
		assertEquals("N", query("select changed from maxattributecfg where objectname='PMBCMRECPLAN' and attributename='STATUS'"));
		assertEquals("A", query("select changed from maxsysindexes where name='PMBCMRECPLAN_NDX1'"));
		// The object is flagged A although only its key was given, so a changed attribute or index
		// under it flags the object too.
		assertEquals("A", query("select changed from maxobjectcfg where objectname='PMBCMRECPLAN'"));
	}

	@Test
	void changedMetadataIsFlaggedThenAppliedByConfigDB() throws Exception {
		String attribute = "keyColumn=\"OBJECTNAME,ATTRIBUTENAME\"";
		// The order matters: flag first, then commit, then apply with ConfigDB.
		String flagAndApply = extensions("runAfterImport", "SetChangedForConfigDB", "DatabaseCommit", "RunConfigDB");
		assertEquals(0, importXml(flagAndApply,
				object("MAXOBJECTCFG", "keyColumn=\"OBJECTNAME\"", column("OBJECTNAME", "PMBCMRECPLAN"), column("DESCRIPTION", "Recovery plans"),
						object("MAXATTRIBUTECFG", attribute, column("OBJECTNAME", "PMBCMRECPLAN"), column("ATTRIBUTENAME", "NOTES"),
								column("LENGTH", "java.lang.Integer", "4000"))),
				object("MAXTABLECFG", "keyColumn=\"TABLENAME\"", column("TABLENAME", "PMBCMRECPLAN"))));
		// applied to the configured metadata, the flags cleared
		assertEquals("Recovery plans", query("select description from maxobject where objectname='PMBCMRECPLAN'"));
		assertEquals("4000", query("select length from maxattribute where objectname='PMBCMRECPLAN' and attributename='NOTES'"));
		// No configured attribute is left flagged after ConfigDB has run.
		assertEquals("0", query("select count(*) from maxattributecfg where changed <> 'N'"));
		// the default storage partition is set too
		assertEquals("PMBCMDATA", query("select storagepartition from maxtablecfg where tablename='PMBCMRECPLAN'"));
		assertEquals("PMBCMDATA", query("select storagepartition from maxsysindexes where tbname='PMBCMRECPLAN'"));
	}

	@Test
	void aNewObjectIsFlaggedAsInsertedAndCreatedByConfigDB() throws Exception {
		assertEquals(0, importXml(extensions("runAfterImport", "SetChangedForConfigDB"),
				object("MAXOBJECTCFG", "keyColumn=\"OBJECTNAME\"", column("OBJECTNAME", "PMBCMRISK"), column("DESCRIPTION", "Risks"),
						object("MAXATTRIBUTECFG", "keyColumn=\"OBJECTNAME,ATTRIBUTENAME\"", column("OBJECTNAME", "PMBCMRISK"),
								column("ATTRIBUTENAME", "RISKNUM"), column("LENGTH", "java.lang.Integer", "12")))));
		assertEquals("I", query("select changed from maxobjectcfg where objectname='PMBCMRISK'"));
		assertEquals("I", query("select changed from maxattributecfg where objectname='PMBCMRISK' and attributename='RISKNUM'"));

		// Called directly, outside any import; it applies the pending inserts and clears their
		// flags.
		new RunConfigDB().processObject(null, System.out, null, ImportExtension.AFTER_IMPORT);
		assertEquals("Risks", query("select description from maxobject where objectname='PMBCMRISK'"));
		assertEquals("12", query("select length from maxattribute where objectname='PMBCMRISK' and attributename='RISKNUM'"));
		assertEquals("N", query("select changed from maxattributecfg where objectname='PMBCMRISK'"));
	}

	@Test
	void aTopLevelAttributeChangeIsAppliedThroughItsAlteredObject() throws Exception {
		// The attribute is imported without its object as a parent.
		assertEquals(0, importXml(extensions("runAfterImport", "DatabaseCommit", "RunConfigDB"),
				object("MAXATTRIBUTECFG", "keyColumn=\"OBJECTNAME,ATTRIBUTENAME\"", column("OBJECTNAME", "PMBCMRECTASK"),
						column("ATTRIBUTENAME", "DESCRIPTION"), column("LENGTH", "java.lang.Integer", "120"))));
		// The length reaches the applied metadata, and the object ends flagged N, so ConfigDB went
		// through the object the attribute belongs to.
		assertEquals("120", query("select length from maxattribute where objectname='PMBCMRECTASK' and attributename='DESCRIPTION'"));
		assertEquals("N", query("select changed from maxobjectcfg where objectname='PMBCMRECTASK'"));
	}
}
