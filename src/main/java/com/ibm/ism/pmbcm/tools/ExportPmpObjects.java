/*
 * Reads a schema-validated XML description of modules grouped under script versions, then runs
 * each active module's object exports, XSL transformations and table deletions, writing results
 * under the PMP root. main gathers command-line options and calls parse. parse can first copy the
 * input with placeholder substitution, then walks the DOM: config sets directory and flag fields,
 * script and module elements fill three maps keyed by module name, and active/execute elements
 * fill the active module list. executeExport runs the active modules' entries and records each
 * written file per version in includeMap, which printIncludes lists at the end.
 */
package com.ibm.ism.pmbcm.tools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExportPmpObjects {
    private static final String ACTIVE_TAG = "active";
    private static final String EXECUTE_TAG = "execute";
    private static final String NAME_ATTR = "name";
    private static final String ADDKEYCOLUMNS_ATTR = "addKeyColumns";
    /**
     * Tag and attribute names matched exactly against node names and attributes of the export XML.
     */
    private static String EXPORT_TAG = "export";
    private static String XSLTRANSFORM_TAG = "xsltransform";
    private static String DELETION_TAG = "deletion";
    private static String XSLPARAM_TAG = "xslparam";
    private static String STRUCTURE_ATTR = "objectStructure";
    private static String WHERE_ATTR = "whereClause";
    private static String OUTPUT_ATTR = "outputFile";
    private static String SCRIPT_TAG = "script";
    private static String VERSION_ATTR = "version";
    private static String CONFIG_TAG = "config";
    private static String XSLT_ATTR = "xslt";
    private static String VALUE_ATTR = "value";
    private static String XMLREF_ATTR = "xmlref";
    private static String TABLENAME_ATTR = "tableName";
    private static String OUTPUTDIR_ATTR = "scriptDir";
    private static String STRUCTUREDIR_ATTR = "structureDir";
    private static String XSLTDIR_ATTR = "xsltDir";
    private static String DEBUGON_ATTR = "debugOn";
    private static String ACTIVEON_ATTR = "activeOn";
    private static String MODULE_TAG = "module";
    private static String ISACTIVE_ATTR = "isActive";
    private static String DESCRIPTION_ATTR = "description";
    private static String TEMPON_ATTR = "tempOn";
    /**
     * Literal token that parse replaces, line by line, with replaceString when that value is
     * non-empty.
     */
    private static String REPLACESTRING = "REPLACESTRING";
    
    /**
     * Defaults that apply only until a config element is parsed; parseConfig then overwrites all
     * three, so a config without activeOn turns activeOn to false and nothing is exported.
     */
    private boolean debugOn = false;
    private boolean activeOn = true;
    private boolean tempOn = false;
    /**
     * Empty by default, which yields paths such as root//v1.content/file when no config element
     * precedes the modules.
     */
    private String outputDir = "";
    private String structureDir = "";
    private String xsltDir = "";
    /**
     * Null or empty means the export file is parsed directly, without a .tmp copy.
     */
    private String replaceString;

    /**
     * Keyed by module name; each list keeps document order, and modules with the same name under
     * different script versions share one list.
     */
    HashMap<String, LinkedList<ExportStructure>> exports;
    HashMap<String, LinkedList<DeletionStructure>> deletions;
    HashMap<String, LinkedList<XslTransformStructure>> xsltransformations;
    /**
     * Keyed by script version; each list holds bare output file names in the order their files
     * were produced.
     */
    HashMap<String, LinkedList<String>> includeMap;
    /**
     * Created fresh by parse, so executeExport before parse does nothing because of its null
     * check.
     */
    LinkedList<String> activeModules;
    private String pmpRoot;

    ExportPmpObjects(String replaceStr) {
    	replaceString = replaceStr;
        exports = new HashMap<String, LinkedList<ExportStructure>>();
        deletions = new HashMap<String, LinkedList<DeletionStructure>>();
        xsltransformations = new HashMap<String, LinkedList<XslTransformStructure>>();
        includeMap = new HashMap<String, LinkedList<String>>();
    }

    /**
     * <code><pre>
     * Usage: ExportPmpObjects -pmpRoot=&lt;pmp directory&gt; -exportFile=XXXXX.xml -active=MODULE1,MODULE2,...
     *  -pmpRoot:    Path to the PMP Project directory
     *  -exportFile: XML file which describes the exports (see schema/pmpexport.xsd)
     *  -active      A comma separated list of module names. overwrites &lt;active&gt; of XML
     * </pre></code>
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        String pmpRoot=null;
        String exportFile=null;
        String activeModules=null;
        String replaceStr=null;

        // Each option is matched by prefix and its value is everything after the first '=', so
        // -pmpRoot=/a=b gives /a=b; unknown arguments are ignored and a repeated option keeps its
        // last value.
        for (int lcv = 0; lcv < args.length; lcv++) {
            if (args[lcv].startsWith("-pmpRoot=")) {
                pmpRoot = args[lcv].substring(args[lcv].indexOf('=') + 1);
            } else if (args[lcv].startsWith("-exportFile=")) {
                exportFile = args[lcv].substring(args[lcv].indexOf('=') + 1);
            } else if (args[lcv].startsWith("-active=")) {
                activeModules = args[lcv].substring(args[lcv].indexOf('=') + 1);
            } else if (args[lcv].startsWith("-replaceString=")) {
                replaceStr = args[lcv].substring(args[lcv].indexOf('=') + 1);   
            } else if (args[lcv].startsWith("-help")) {
                printUsage();
                return;
            }
        }
        // Both -pmpRoot and -exportFile are required; without them the program ends silently with
        // no usage text.
        if ((pmpRoot == null) || (exportFile == null)) {
            return;
        }

        ExportPmpObjects pmpExport = new ExportPmpObjects(replaceStr);
        pmpExport.parse(pmpRoot, exportFile, activeModules);
        // Only reached when parse did not exit the process, so the listed includes cover every
        // file produced.
        pmpExport.printIncludes();
    }


    /**
     * print usage information to stderr
     */
    public static void printUsage() {
        System.err.println("Usage: ExportPmpObjects -pmpRoot=<pmp directory> -exportFile=XXXXX.xml -active=MODULE1,MODULE2,... [-replaceString=<someval>]");
        System.err.println("\t-pmpRoot:    Path to the PMP Project directory");
        System.err.println("\t-exportFile: XML file which describes the exports (see schema/pmpexport.xsd)");
        System.err.println("\t-active:     A comma separated list of module names. overwrites <active> of XML.");
        System.err.println("    -replaceString:  If this argument is specified, an <exportFileName>.tmp file will be created and used");
        System.err.println("                     where each instance of \"REPLACESTRING\" has been replaced by \"<someval>\".");
    }

    /**
     * prints the includes which need to get inserted to the scripts
     */
    public void printIncludes() {
        // HashMap iteration order is unspecified, so versions are not printed in document order.
        Iterator mit = includeMap.keySet().iterator();
        while (mit.hasNext()) {
            String version = (String) mit.next();

            infoNote("Insert the following lines to script="+version+".xml");

            Iterator iit = (includeMap.get(version)).iterator();
            while (iit.hasNext()) {
                String include = (String) iit.next();
                infoNote("  <File path=\""+include+"\"/>");
            }
        }
    }

    /**
     * registers an include to the file map
     *
     * @param fileName file name to include
     */
    private void registerInclude(String version, String fileName) {
        // Get-or-create; the put is what stores a newly created list, and is harmless for an
        // existing one.
        LinkedList<String> list = includeMap.get(version);
        if (list == null) {
            list = new LinkedList<String>();
        }
        list.add(fileName);
        includeMap.put(version, list);
    }

    /**
     * parses export infomation
     *
     * @param pmpRoot path to the pmp root directory
     * @param filename the filename specifying the export
     */
    public void parse(String pmpRoot, String filename, String activeModules) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Validation uses a schema given as a relative file path, so the tool must run from
            // the directory that contains the schema folder.
            dbf.setValidating(true);
            dbf.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
            dbf.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", "file:schema/pmpexport.xsd");
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The handler rethrows errors and fatal errors, which lands in the catch below and
            // ends the process with -1.
            db.setErrorHandler(new com.ibm.ism.pmbcm.tools.SaxErrorHandler());
            Document doc;
            
            this.pmpRoot = pmpRoot;
            this.activeModules = new LinkedList<String>();
            // The -active value overrides the XML: "A, B" becomes [A, B]; an empty or missing
            // value leaves the list empty, so parseRoot falls back to the active element.
            if (activeModules != null && activeModules.length() > 0) {
                String tmp[] = activeModules.split(",");
                for (int i=0; i<tmp.length; i++) {
                    this.activeModules.add(tmp[i].trim());
                }
            }
            
            //create a file that should be parsed instead of the original file if replaceString has been assigned
            if (replaceString != null && !replaceString.equals("")) {
            	// Each line is rewritten with REPLACESTRING replaced, e.g. replaceString dev turns
            	// REPLACESTRING_data into dev_data, and written to filename.tmp with a "\n" ending
            	// using the platform default charset.
            	FileInputStream inputXML = new FileInputStream(filename);
                FileOutputStream outputXML = new FileOutputStream(filename + ".tmp");
                
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputXML));
                String currLine;
                while ((currLine = reader.readLine()) != null) {
                    //replace all occurrences of REPLACESTRING with replaceString and write the new line into the output file
                    currLine = currLine.replace(REPLACESTRING, replaceString);
                    outputXML.write(currLine.getBytes());
                    outputXML.write("\n".getBytes());
                }
                reader.close();
                outputXML.close();
                // The substituted copy is what gets validated and parsed.
                doc = db.parse(filename + ".tmp");
            } else {
                doc = db.parse(filename);
            }
            
            Element rootElement = doc.getDocumentElement();
            // parse the document
            parseRoot(rootElement);
            // execute the exports
            executeExport();
        } catch (Exception e) {
            // Any failure here, including validation errors, reading or writing files, or problems
            // during export, prints the trace and ends the JVM with status -1.
            e.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Only direct children of the root are examined, in document order, so config values apply
     * only to script elements that follow them.
     */
    private void parseRoot(Element rootElement) {
        NodeList nodes   = rootElement.getChildNodes();
        int size    = nodes.getLength();
        for (int lcv = 0; lcv < size; lcv++) {
            if (nodes.item(lcv).getNodeName().equals(CONFIG_TAG)) {
                Element config = (Element) nodes.item(lcv);
                parseConfig(config);
            } else if (nodes.item(lcv).getNodeName().equals(SCRIPT_TAG)) {
                Element script = (Element) nodes.item(lcv);
                parseScript(script);
            } else if (nodes.item(lcv).getNodeName().equals(ACTIVE_TAG) && activeModules.size() ==0) {
                Element active = (Element) nodes.item(lcv);
                parseActive(active);
            }
        }
    }

    private void parseActive(Element active) {
        NodeList nodes = active.getChildNodes();
        int esize = nodes.getLength();
        for (int ecv = 0; ecv < esize; ecv++) {
            if (nodes.item(ecv).getNodeName().equals(EXECUTE_TAG)) {
                Element execute = (Element) nodes.item(ecv);
                parseExecute(execute);
            }
        }
    }

    private void parseExecute(Element execute) {
        // A missing name attribute yields "", which is added as a module name and later warned
        // about as having nothing defined.
        String name = execute.getAttribute(NAME_ATTR);
        activeModules.add(name);
    }

    /**
     * For each active module in list order, exports run first, then XSL transformations, then
     * deletions; a module listed twice is processed twice and registers its includes twice.
     */
    public void executeExport() {
        if (activeModules != null && activeModules.size() > 0) {
            Iterator lit = activeModules.iterator();
            while (lit.hasNext()) {
                String name = (String) lit.next();
                if (exports.containsKey(name)) {
                    List<ExportStructure> exportStructures = exports.get(name);
                    Iterator it = exportStructures.iterator();
                    while (it.hasNext()) {
                        ExportStructure ex = (ExportStructure) it.next();
                        ex.isActive = true;
                        callExport(ex);
                    }
                } else {
                    warnNote("no exports defined for module "+name);
                }
                if (xsltransformations.containsKey(name)) {
                    List<XslTransformStructure> xsltStructures = xsltransformations.get(name);
                    Iterator it = xsltStructures.iterator();
                    while (it.hasNext()) {
                        XslTransformStructure xslTransformStructure = (XslTransformStructure) it.next();
                        xslTransformStructure.isActive = true;
                        callXslTransformation(xslTransformStructure);
                    }
                } else {
                    warnNote("no xsl transformations defined for module "+name);
                }
                if (deletions.containsKey(name)) {
                    List<DeletionStructure> deletionStructures = deletions.get(name);
                    // All deletions of the module go into one file, handled together.
                    createDeletions(deletionStructures);
                } else {
                    warnNote("no deletions defined for module "+name);
                }
            }
        }
    }

    private void parseScript(Element script) {
        // The version names both the output subdirectory and the include group for printIncludes.
        String version = script.getAttribute(VERSION_ATTR);
        NodeList exports   = script.getChildNodes();
        int esize    = exports.getLength();
        for (int ecv = 0; ecv < esize; ecv++) {
            if (exports.item(ecv).getNodeName().equals(MODULE_TAG)) {
                Element module = (Element) exports.item(ecv);
                parseModule(module, version);
            }
        }
    }

    private void parseModule(Element module, String version) {
        String name     = module.getAttribute(NAME_ATTR);
        String description = module.getAttribute(DESCRIPTION_ATTR);
        NodeList exports   = module.getChildNodes();
        int esize    = exports.getLength();
        // Printed before the children are parsed, so debug lines for this module follow it.
        infoNote("<< parse export "+name+" ["+version+"]");
        for (int ecv = 0; ecv < esize; ecv++) {
            if (exports.item(ecv).getNodeName().equals(EXPORT_TAG)) {
                Element export = (Element) exports.item(ecv);
                parseExport(export, version, name, description);
            } else if (exports.item(ecv).getNodeName().equals(XSLTRANSFORM_TAG)) {
                Element xslt = (Element) exports.item(ecv);
                parseXslTransform(xslt, version, name, description);
            } else if (exports.item(ecv).getNodeName().equals(DELETION_TAG)) {
                Element deletion = (Element) exports.item(ecv);
                parseDeletion(deletion, version, name, description);
            }
        }
    }
    
    private void parseXslTransform(Element xslt, String version, String name, String description) {
        String xsltfilename = xslt.getAttribute(XSLT_ATTR);
        String outputFile = xslt.getAttribute(OUTPUT_ATTR);
        // Default name derives from the stylesheet: module M with xslt map.xsl gives M_map.xml;
        // only a trailing .xsl is replaced.
        if (outputFile == null || outputFile.equals("")) {
            String suffix = xsltfilename.replaceAll("\\.xsl$", ".xml");
            outputFile = name+"_"+suffix;
        }
        // tempOn chooses the subdirectory suffix, e.g. version v1 gives v1.temp or v1.content.
        String scriptDir = version;
        if (tempOn) {
            scriptDir += ".temp";
        } else {
            scriptDir += ".content";
        }
        // Example: pmpRoot /p, scriptDir scripts, version v1 and file M_map.xml give
        // /p/scripts/v1.content/M_map.xml.
        String outputfile = pmpRoot+"/"+outputDir+"/"+scriptDir+"/"+outputFile;
        String xsltfile = pmpRoot+"/"+xsltDir+"/"+xsltfilename;

        // loop through parameter
        XslTransformStructure xsltstructure = new XslTransformStructure();
        xsltstructure.xslt = xsltfile;
        xsltstructure.outputFile = outputfile;
        // The bare file name is kept separately because includes are registered by name, not full
        // path.
        xsltstructure.fileName = outputFile;
        xsltstructure.name = name;
        xsltstructure.description = description;
        xsltstructure.version = version;
        xsltstructure.params = new HashMap<String, String>();

        NodeList parameters   = xslt.getChildNodes();
        int esize    = parameters.getLength();
        for (int ecv = 0; ecv < esize; ecv++) {
            if (parameters.item(ecv).getNodeName().equals(XSLPARAM_TAG)) {
                Element xslparam = (Element) parameters.item(ecv);
                String key = xslparam.getAttribute(NAME_ATTR);
                String value = null;
                // A value attribute wins over xmlref; xmlref is resolved under pmpRoot/outputDir
                // without the version subdirectory, and a parameter with neither gets a null
                // value; a repeated name keeps the last one.
                if(xslparam.hasAttribute(VALUE_ATTR)) {
                    value = xslparam.getAttribute(VALUE_ATTR);
                } else if(xslparam.hasAttribute(XMLREF_ATTR)) {
                    value = pmpRoot+"/"+outputDir+"/"+xslparam.getAttribute(XMLREF_ATTR);
                }
                xsltstructure.params.put(key,value);
            }
        }

        // register the xsl structures
        LinkedList<XslTransformStructure> list = xsltransformations.get(name);
        if (list == null) {
            list = new LinkedList<XslTransformStructure>();
        }
        list.add(xsltstructure);
        xsltransformations.put(name, list);
    }


    private void parseExport(Element export, String version, String name, String description) {
        String objectStructure  = export.getAttribute(STRUCTURE_ATTR);
        String whereClause      = export.getAttribute(WHERE_ATTR);
        String outputFile      = export.getAttribute(OUTPUT_ATTR);
        // Default name is module plus structure, e.g. M and ASSET give M_ASSET, with no extension
        // added.
        if (outputFile == null || outputFile.equals("")) {
            outputFile = name+"_"+objectStructure;
        }
        // Boolean.parseBoolean accepts only "true" in any case, so "1" is false here, unlike
        // getBoolean used for config flags.
        boolean addKeyColumns  = Boolean.parseBoolean( export.getAttribute(ADDKEYCOLUMNS_ATTR));

        String scriptDir = version;
        if (tempOn) {
            scriptDir += ".temp";
        } else {
            scriptDir += ".content";
        }
        String outputfile = pmpRoot+"/"+outputDir+"/"+scriptDir+"/"+outputFile;
        // The object structure is looked up under structureDir, independent of version and tempOn.
        String structurefile = pmpRoot+"/"+structureDir+"/"+objectStructure;

        ExportStructure exportStructure = new ExportStructure();
        exportStructure.whereClause = whereClause;
        exportStructure.structureFile = structurefile;
        exportStructure.outputFile = outputfile;
        exportStructure.fileName = outputFile;
        exportStructure.name = name;
        exportStructure.description = description;
        exportStructure.version = version;
        exportStructure.addKeyColumns = addKeyColumns;
        // register the exports
        LinkedList<ExportStructure> list = exports.get(name);
        if (list == null) {
            list = new LinkedList<ExportStructure>();
        }
        list.add(exportStructure);
        exports.put(name, list);

        // debugging
        debugNote("   whereClause     = "+whereClause);
        debugNote("   objectStructure = "+objectStructure);
        debugNote("   outputfile      = "+outputFile);
        debugNote("   addKeyColumns   = "+addKeyColumns);
    }


    private void parseDeletion(Element deletion, String version, String name, String description) {
        String tableName  = deletion.getAttribute(TABLENAME_ATTR);
        String whereClause      = deletion.getAttribute(WHERE_ATTR);
        String outputFile      = deletion.getAttribute(OUTPUT_ATTR);
        // Default is M_deletion.xml for module M; createDeletions uses only the first deletion's
        // path and name for the whole module.
        if (outputFile == null || outputFile.equals("")) {
            outputFile = name+"_"+"deletion.xml";
        }
        String scriptDir = version;
        if (tempOn) {
            scriptDir += ".temp";
        } else {
            scriptDir += ".content";
        }
        String outputfile = pmpRoot+"/"+outputDir+"/"+scriptDir+"/"+outputFile;

        DeletionStructure deletionStructure = new DeletionStructure();
        deletionStructure.whereClause = whereClause;
        deletionStructure.tableName = tableName;
        deletionStructure.outputFile = outputfile;
        deletionStructure.fileName = outputFile;
        deletionStructure.name = name;
        deletionStructure.description = description;
        deletionStructure.version = version;
        // register the exports
        LinkedList<DeletionStructure> list = deletions.get(name);
        if (list == null) {
            list = new LinkedList<DeletionStructure>();
        }
        list.add(deletionStructure);
        deletions.put(name, list);

        // debugging
        debugNote("   whereClause     = "+whereClause);
        debugNote("   tableName       = "+tableName);
        debugNote("   outputfile      = "+outputFile);
    }

    private void callExport(ExportStructure exportStructure) {
        // With activeOn false nothing is exported and nothing is registered, so only parsing and
        // logging happen.
        if (activeOn) {

            debugNote(" ---------------------------------");
            System.out.println(">> exporting name="+exportStructure.name+" version="+exportStructure.version+" output="+exportStructure.fileName);
            debugNote(exportStructure.toString());

            // call export
            String args[] = new String[4];
            args[0] = "-structure="+exportStructure.structureFile;
            args[1] = "-whereClause="+exportStructure.whereClause;
            args[2] = "-output="+exportStructure.outputFile;
            args[3] = "-addKeyColumns="+exportStructure.addKeyColumns;
            try {
                // System.out is redirected into an in-memory buffer for the duration of the call,
                // hiding the export's console output, and restored afterwards; on an exception the
                // process exits instead.
                PrintStream ps = System.out;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                System.setOut( new PrintStream( baos,true ) ) ;  
                ExportObject.main(args);
                System.setOut( ps ) ;
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(-1);
            }

            // register the export for inclusion to the scripts
            registerInclude(exportStructure.version, exportStructure.fileName);
        }
    }


    private void createDeletions(List<DeletionStructure> deletionStructures) {
        // An empty list does nothing; otherwise the first entry supplies the output path, include
        // name and version for all entries.
        if (deletionStructures.size() > 0) {
            String outputFile = deletionStructures.get(0).outputFile;
            String fileName = deletionStructures.get(0).fileName;
            String version = deletionStructures.get(0).version;
            File f = new File(outputFile);
            PrintStream output = null;
            try {
                // A file that cannot be created skips this module's deletions and registers
                // nothing, but processing of other modules continues, unlike export failures,
                // which end the process.
                output = new PrintStream(new FileOutputStream(f));
            } catch (FileNotFoundException e2) {
                e2.printStackTrace();
                return;
            }

            // documentbuilderfactory
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating(true);
            dbf.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
            // The builder is used only to create an empty document, so this schema setting is not
            // applied to any parsing here.
            dbf.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", "file:schema/objectexport.xsd");
            DocumentBuilder db = null;
            try {
                db = dbf.newDocumentBuilder();
            } catch (ParserConfigurationException e1) {
                e1.printStackTrace();
                output.close();
                return;
            }
            db.setErrorHandler(new com.ibm.ism.pmbcm.tools.SaxErrorHandler());

            Document targetDocument = db.newDocument();

            // we have to create the root element.
            Element targetRootElement = targetDocument.createElement("objectExport");
            targetDocument.appendChild(targetRootElement);

            Iterator it = deletionStructures.iterator();
            while (it.hasNext()) {
                DeletionStructure deletionStructure = (DeletionStructure) it.next();
                Element newDeletionElement = targetRootElement.getOwnerDocument().createElement("deletion");
                newDeletionElement.setAttribute(TABLENAME_ATTR, deletionStructure.tableName);
                newDeletionElement.setAttribute(WHERE_ATTR, deletionStructure.whereClause);
                targetRootElement.appendChild(newDeletionElement);

                System.out.println(">> deletion tableName="+deletionStructure.name+" version="+deletionStructure.version+" output="+deletionStructure.fileName);
            }
            
            // Serialized with two-space indentation through the Xerces serializer into the
            // PrintStream opened above.
            OutputFormat format = new OutputFormat(targetDocument);
            format.setIndenting(true);
            format.setIndent(2);
            XMLSerializer serializer = new XMLSerializer(output, format);
            try {
                serializer.serialize(targetDocument);
            } catch (IOException e) {
                e.printStackTrace();
                output.close();
                return;
            }
            output.close();

            // Registered only after serialization succeeded; failures above return before this.
            registerInclude(version, fileName);
        }
    }
    
    private void callXslTransformation(XslTransformStructure xslTransformStructure) {
        // Same flow as callExport: skipped when activeOn is false, and any exception from the
        // transformation ends the process with -1.
        if (activeOn) {

            debugNote(" ---------------------------------");
            System.out.println(">> transforming name="+xslTransformStructure.name+" version="+xslTransformStructure.version+" output="+xslTransformStructure.fileName);
            debugNote(xslTransformStructure.toString());

            // call xsl transform
            try {
                XSLTransform.performXSLTransformation(xslTransformStructure.xslt, xslTransformStructure.outputFile, xslTransformStructure.params);
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(-1);
            }

            // register the export for inclusion to the scripts
            registerInclude(xslTransformStructure.version, xslTransformStructure.fileName);
        }
    }

    private void parseConfig(Element config) {
        // getAttribute returns "" for an absent attribute, so missing directories become empty and
        // missing flags become false; a later config element overwrites all of these for modules
        // parsed after it.
        outputDir = config.getAttribute(OUTPUTDIR_ATTR);
        structureDir = config.getAttribute(STRUCTUREDIR_ATTR);
        xsltDir = config.getAttribute(XSLTDIR_ATTR);
        debugOn = getBoolean(config.getAttribute(DEBUGON_ATTR));
        activeOn = getBoolean(config.getAttribute(ACTIVEON_ATTR));
        tempOn = getBoolean(config.getAttribute(TEMPON_ATTR));

        // debugging
        infoNote("## configuration");
        infoNote("   outputDir   = "+outputDir);
        infoNote("   structureDir= "+structureDir);
        infoNote("   xsltDir     = "+xsltDir);
        infoNote("   debugOn     = "+debugOn);
        infoNote("   activeOn    = "+activeOn);
        infoNote("   tempOn      = "+tempOn);
    }

    /**
     * evaluates a boolean attribute
     *
     * @param attribute
     *
     * @return attribute=="1" || attribute=="true" = true
     */
    private boolean getBoolean(String attribute) {
        // Exact match only: "1" and "true" are true, while "TRUE", "yes" and "" are false.
        if (attribute.equals("1") || attribute.equals("true") ) {
            return true;
        }
        return false;
    }

    private void debugNote(String string) {
        // debugOn is read at call time, so debug output before the config element is parsed never
        // appears.
        if (debugOn) {
            System.out.println(string);
        }
    }

    private void errorNote(String string) {
        System.err.println("[ERROR] "+string);
    }

    private void infoNote(String string) {
        System.out.println(string);
    }

    private void warnNote(String string) {
        System.out.println("[WARN] "+string);
    }
}
