package com.ibm.ism.pmbcm.tools;

/**
 * One deletion of an export descriptor (see ExportPmpObjects)
 */
class DeletionStructure {
    String whereClause;
    String tableName;
    String outputFile;
    String fileName;
    String name;
    String description;
    String version;
}
