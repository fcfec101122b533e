package com.ibm.ism.pmbcm.tools;

import java.util.HashMap;

/**
 * One XSL transformation of an export descriptor (see ExportPmpObjects)
 */
class XslTransformStructure {
    String xslt;
    String outputFile;
    String fileName;
    String name;
    String description;
    String version;
    HashMap<String, String> params;
    boolean isActive;
}
