package com.ibm.ism.pmbcm.tools;

/**
 * One export of an export descriptor (see ExportPmpObjects)
 */
class ExportStructure {
    String whereClause;
    String structureFile;
    String outputFile;
    String fileName;
    String name;
    String description;
    String version;
    boolean addKeyColumns;
    boolean isActive;
}
