package psdi.bcpm_pmp.en;

import com.ibm.ism.pmbcm.script.XmlAutoUpgrade;

import java.sql.Connection;

/** a script with content: V710_99.xml and V710_99.content/ beside it; built like V710_04 */
public class V710_99 extends XmlAutoUpgrade {

	public V710_99(Connection connection) throws Exception {
		super(connection);
		// Called from the constructor, so merely creating this script runs it, before any other
		// method.
		runConfigRestoreAndDrop();
	}
}
