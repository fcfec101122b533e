package com.ibm.ism.pmbcm.script;

import com.ibm.ism.pmbcm.tools.ImportExtension;
import com.ibm.ism.pmbcm.tools.importextensions.RunConfigDB;
import com.ibm.ism.pmbcm.tools.loaders.XmlLoader;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.sql.Connection;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base class for auto upgrade scripts that load content files.
 *
 * The script's content is listed in &lt;ScriptName&gt;.xml beside the script class as
 * &lt;File path="P" [loader="class name"]/&gt; entries, P being a file in &lt;ScriptName&gt;.content/.
 * Each file is loaded with the AContentLoader named by its loader attribute, objectExport files
 * (no loader attribute) with XmlLoader. A script without such an XML loads nothing.
 */
public class XmlAutoUpgrade extends PmpAutoUpgradeTemplate
{
	public XmlAutoUpgrade(Connection con) throws Exception
	{
		super(con);
		loadContent();
	}

	public XmlAutoUpgrade(Connection con, HashMap params, PrintStream ps) throws Exception
	{
		super(con, params, ps);
		loadContent();
	}

	public XmlAutoUpgrade(Connection con, PrintStream ps) throws Exception
	{
		super(con, ps);
		loadContent();
	}

	private void loadContent() throws Exception
	{
		String scriptName = getClass().getSimpleName();
		URL scriptXml = getClass().getResource(scriptName + ".xml");
		if (scriptXml == null) return;

		NodeList files = AContentLoader.loadDocument(new File(scriptXml.toURI())).getElementsByTagName("File");
		for (int i = 0; i < files.getLength(); i++)
		{
			Element file = (Element) files.item(i);
			String loaderName = file.getAttribute("loader");
			AContentLoader loader = loaderName.equals("") ? new XmlLoader() : (AContentLoader) Class.forName(loaderName).newInstance();
			File content = new File(getClass().getResource(scriptName + ".content/" + file.getAttribute("path")).toURI());
			out.println("Loading " + content + " with " + loader.getClass().getName());
			loader.loadContent(content, con, out, dbIn);
		}
	}

	/**
	 * Runs Maximo's ConfigDB restore and drops its backup. ConfigDB works on its own connection,
	 * so the script's loaded content is committed first.
	 */
	protected void runConfigRestoreAndDrop() throws Exception
	{
		con.commit();
		new RunConfigDB().processObject(con, out, null, ImportExtension.AFTER_IMPORT);
	}
}
