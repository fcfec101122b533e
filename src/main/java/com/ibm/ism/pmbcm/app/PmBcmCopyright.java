/*
 * Holds one public constant with a multi-line licensing notice that other code can print or embed.
 */
package com.ibm.ism.pmbcm.app;

public class PmBcmCopyright {
	
    /**
     * Begins with a newline so the notice starts on its own line when appended to other text.
     */
    public static final String IBM_COPYRIGHT =
        "\n" +
        "Licensed Materials - Property of Example Corp\n"+
        "5724-S93\n"+
        "© Copyright Example Corp. 2008. All Rights Reserved\n"+
        "US Government Users Restricted Rights - Use, duplication, or disclosure\n"+
        "restricted by GSA ADP Schedule Contract with Example Corp.\n"+
        "";
    
}
