/*
 * Checks that an export extension named in runBeforeExport and runAfterExport, on the structure
 * root and on an object, runs around the root and around each exported object. Each run adds a
 * _CONTENTUID column numbered by a running counter.
 */
package com.ibm.ism.pmbcm.tools.exportextensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ism.pmbcm.MaximoDb;
import com.ibm.ism.pmbcm.tools.ExportObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestExportExtensionTest {

	@TempDir
	Path dir;

	@Test
	void runsBeforeAndAfterTheExportOfTheRootAndEachObject() throws Exception {
		// Opens and closes a connection first, as the other test classes do in their setup.
		MaximoDb.connect().close();
		String extension = TestExportExtension.class.getName();
		String hooks = "runBeforeExport=\"" + extension + "\" runAfterExport=\"" + extension + "\"";
		Path structure = MaximoDb.write(dir, "structure.xml", "<objectStructure " + hooks + ">"
				+ "<object name=\"PMBCMRECTASK\" tableName=\"PMBCMRECTASK\" " + hooks + "/></objectStructure>");
		Path out = dir.resolve("tasks.xml");
		// The where clause ends with order by tasknum, so the two tasks are exported in a fixed
		// order.
		ExportObject.main(new String[] { "-structure=" + structure, "-whereClause=recplannum='RP1000' order by tasknum", "-output=" + out });
		String xml = Files.readString(out).replaceAll("\\s+", " ");
		// the root, then each of the two tasks, before and after its columns
		assertTrue(xml.indexOf("<value>BEFORE__0</value>") < xml.indexOf("<object "), xml);
		assertTrue(xml.contains("<value>Stop the batch jobs</value> </column> <column dataType=\"java.lang.String\" name=\"AFTER_CONTENTUID\"> "
				+ "<value>AFTER__2</value>"), xml);
		assertTrue(xml.contains("<value>BEFORE__3</value>"), xml);
		assertTrue(xml.contains("<value>AFTER__5</value> </column> </objectExport>"), xml);
		// Six columns in all, counted 0 to 5: root before is 0, the first task takes 1 and 2, the
		// second task 3 and 4, and root after is 5.
		assertEquals(6, xml.split("_CONTENTUID").length - 1, xml);
	}
}
