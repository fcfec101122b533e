/*
 * An upgrade step that does its work during construction: each constructor passes its connection,
 * and optionally parameters, a logger or verbose output, to the inherited setup, then calls the
 * inherited runConfigRestoreAndDrop, so creating an instance runs the step.
 */
package psdi.bcpm_pmp.en;

import com.ibm.ism.pmbcm.script.XmlAutoUpgrade;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.HashMap;

public class V710_04 extends XmlAutoUpgrade
{
    static final String COPYRIGHT = "\nLicensed Materials - Property of IBM\n5724-S93\n© Copyright IBM Corp. 2008. All Rights Reserved\nUS Government Users Restricted Rights - Use, duplication, or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n";

    public V710_04(Connection connection)
        throws Exception
    {
        super(connection);
        // This runs only after super has received the connection, and any exception it throws
        // escapes the constructor, so no instance is returned.
        runConfigRestoreAndDrop();
    }

    public V710_04(Connection connection, HashMap parameters, PrintStream logger)
        throws Exception
    {
        super(connection, parameters, logger);
        runConfigRestoreAndDrop();
    }

    public V710_04(Connection connection, PrintStream verboseOutput)
        throws Exception
    {
        super(connection, verboseOutput);
        runConfigRestoreAndDrop();
    }
}
