package com.ibm.ism.pmbcm.tools;

import java.io.PrintStream;
import java.sql.Connection;

import org.w3c.dom.Element;

/**
 * Callback Interface for export extensions
 *
 */
public interface ExportExtension {

    /**
     * called for an element before or after its export
     *
     * @param con The current JDBC connection
     * @param outputStream The output stream for logging purposes
     * @param element The current element
     * @param type 0 before the export, 1 after the export
     * 
     * @return True if the export of the given element goes on
     * 
     * @throws Exception
     */
    public abstract boolean processObject(Connection con, PrintStream outputStream,
            Element element, int type) throws Exception;

}
