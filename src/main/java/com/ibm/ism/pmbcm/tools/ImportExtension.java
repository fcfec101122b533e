package com.ibm.ism.pmbcm.tools;

import java.io.PrintStream;
import java.sql.Connection;

import org.w3c.dom.Element;

/**
 * Callback Interface for import extensions
 *
 */
public interface ImportExtension {

    /**
     * Values for the type argument of processObject, telling the extension whether the call comes
     * before or after the element's import.
     */
    public final static int BEFORE_IMPORT = 0;
    public final static int AFTER_IMPORT = 1;

    /**
     * called for an element before or after its import
     *
     * @param con The current JDBC connection
     * @param outputStream The output stream for logging purposes
     * @param element The current element
     * @param type Indicator for BEFORE_IMPORT or AFTER_IMPORT
     * 
     * @return True if the import extension handles the import of the given element
     * 
     * @throws Exception
     */
    public abstract boolean processObject(Connection con, PrintStream outputStream,
            Element element, int type) throws Exception;

}
