package com.ibm.bcu.connection;

import com.ibm.bcu.utils.BCUConnException;
import com.ibm.bcu.utils.BCUHostException;
import com.ibm.bcu.utils.BCUUtils;

import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Class to connect to GDPS (Geographically Dispersed Parallel Sysplex). 
 * </p>
 */
public class BCUGdpsConnector extends BCUNetvConnector {

    static final String COPYRIGHT = 
            "\nLicensed Materials - Property of IBM\n5724-S93\n"+
            "\u00a9 Copyright IBM Corp. 2008. All Rights Reserved\n"+
            "US Government Users Restricted Rights - Use, duplication, or disclosure\n"+
            "restricted by GSA ADP Schedule Contract with IBM Corp.\n";

    /**
     * <p>
     * Class name for logging purposes.
     * </p>
     */
    static final String CLASSNAME = BCUGdpsConnector.class.getName();
     
    /**
     *  <p>
     * Logging object.
     * </p>
     */
    public static Logger trcLogger = Logger.getLogger(CLASSNAME);
    
    /** <p> Constant containing a filter criteria for the {@link #getStatus(String,String,String,String) getStatus method()}
	 * to get all availabel host state infromation. </p>
	 */
    public static final String gdps_KEY_ALL = "ALL";
    /** 
     * <p> Constant containing a filter criteria for the {@link #getStatus(String,String,String,String) getStatus method()}
     * to get the system state infromation. </p>
     * 
     */
    public static final String gdps_KEY_SYSTEM = "SYSTEM";
    
    /** <p> Constant containing a filter criteria for the {@link #getStatus(String,String,String,String) getStatus method()}
     * to get the status of the primary DASD infromation. </p>
     */
    public static final String gdps_KEY_DASD_STATUS = "PRIMARY_DASD_STATUS";
    /** 
     * <p> Constant containing a filter criteria for the {@link #getStatus(String,String,String,String) getStatus method()}
     * to get the site of the primary DASD infromation. </p>
     */
    public static final String gdps_KEY_DASD_SITE = "PRIMARY_DASD_SITE";
    
    /** 
     * <p> Constant containing a filter criteria for the {@link #getStatus(String,String,String,String) getStatus method()}
     * to get the HS status infromation. </p>
     */
    public static final String gdps_KEY_HS_STATUS = "HS_STATUS";
    
    /**
     * <p> Constructor of the class </p>.
     */
    public BCUGdpsConnector() {    
        super();
    }
    
    /**
     * <p> Constructor of the class </p>.
     * 
     * @param host   Host name
     * @param port   Port number
     * @param timeOut Time out value
     * @param user  User name/ID
     * @param password  User password
     */
    public BCUGdpsConnector(String host, int port, int timeOut, String user, String password) {
        super(host, port, timeOut, user, password);
    }
    
    /**
     * <p> Function to get all available information  </p>.
     * 
     * @param sysplexName The Sysplex name
     * @param user  User name/ID
     * @param password  User password
     * @return String  Filtered data 
     * @throws BCUConnException 
     * @throws BCUHostException
     * @see {@link #gdps_KEY_ALL}
     */
    public String getInfo(String sysplexName, String user, String password) throws BCUConnException, BCUHostException {
        return getInfo(sysplexName, gdps_KEY_ALL, user, password);
    }
    
    /**
     * <p> Function to get all available information  </p>.
     * 
     * @param sysplexName The Sysplex name
     * @param key Filter data
     * @param user  User name/ID
     * @param password  User password
     * @return String  Filtered data 
     * @throws BCUConnException 
     * @throws BCUHostException
     * @see {@link #gdps_KEY_ALL}
     * @see {@link #gdps_KEY_SYSTEM}
     * @see {@link #gdps_KEY_DASD_STATUS}
     * @see {@link #gdps_KEY_DASD_SITE}
     * @see {@link #gdps_KEY_HS_STATUS}
     * @see {@link #getStatus(String,String,String,String)}
     */
    public String getInfo(String sysplexName, String key, String user, String password) throws BCUConnException, BCUHostException {
        // The entry trace gets a mask in place of the password, so the real one never reaches the
        // log. The other public methods follow the same pattern.
        if (trcLogger.isLoggable(Level.FINER)) {
            Object[] args = {sysplexName, user, "********"};
            trcLogger.entering(CLASSNAME, "getInfo", args);
        }
        // The sysplex name goes into the command text as given. Only the start of the reply is
        // checked: unless it begins with GEOE5000I, the whole response is raised as host error 31.
        String resultString = executeCommand("??VPCEXIT5 ID("+ sysplexName +") REQ(BCPM)", user, password);
    
        if (!resultString.startsWith("GEOE5000I")) {
            BCUHostException hostException = new BCUHostException(31, resultString);
            trcLogger.throwing(CLASSNAME, "getInfoVector",hostException );
            throw hostException;        
        }
        
        // With gdps_KEY_ALL the response is returned unfiltered. Otherwise any line that is not a
        // GEOE5001I, GEOE5004I, GEOE5005I or GEOE5006I status line is kept, so the GEOE5000I
        // version line survives every filter.
        if (!gdps_KEY_ALL.equals(key)) {
            // leave out the status lines (KEY=VALUE.) of other keys
            StringBuilder filtered = new StringBuilder();
            String[] splitted = resultString.split("\n");
            for (int i = 0; i < splitted.length; i++) {
                // The pair is the last blank-separated word. In a line without a blank the index
                // is -1 + 1 = 0, so the whole line is tested.
                String pair = splitted[i].substring(splitted[i].lastIndexOf(' ') + 1);
                // A status line stays if its pair starts with "key=" or contains "=key" anywhere.
                // For key SYSTEM, both "SYSTEM=X." and "SYS1=SYSTEM,ACTIVE." stay. This is a text
                // test, so a key that is a prefix of another key also keeps that key's lines.
                if (!splitted[i].matches("GEOE500[1456]I .*") || pair.startsWith(key + "=") || pair.indexOf("=" + key) != -1) {
                    // A newline is added only between kept lines, so the result has no leading
                    // separator.
                    filtered.append(filtered.length() == 0 ? "" : "\n").append(splitted[i]);
                }
            }
            resultString = filtered.toString();
        }
        
        if (trcLogger.isLoggable(Level.FINER)) {
            trcLogger.exiting(CLASSNAME, "getInfo", resultString);
        }
     
        return resultString;
    }
    
    /**
     * <p> Function to get all available information  </p>.
     * 
     * @param sysplexName The Sysplex name
     * @param user  User name/ID
     * @param password  User password
     * @return Vector <Entry>  Filtered data 
     * @throws BCUConnException 
     * @throws BCUHostException
     * @see {@link #getInfoVector(String, String, String,String)}
     * @see #gdps_KEY_ALL
     */
    public Vector<Entry> getInfoVector(String sysplexName, String user, String password) throws BCUConnException, BCUHostException {
        return getInfoVector(sysplexName, gdps_KEY_ALL,user, password);
    }
    
    /**
     * <p> Function to get all available information. In addition, the command response is broken down
     * into single Entries.  </p>.
     * 
     * @param sysplexName The Sysplex name
     * @param key Filter data
     * @param user  User name/ID
     * @param password  User password
     * @return Vector <Entry>  Filtered data 
     * @throws BCUConnException 
     * @throws BCUHostException 
     * @see {@link #gdps_KEY_ALL}
     * @see {@link #gdps_KEY_SYSTEM}
     * @see {@link #gdps_KEY_DASD_STATUS}
     * @see {@link #gdps_KEY_DASD_SITE}
     * @see {@link #gdps_KEY_HS_STATUS}
     * @see {@link #getStatus(String,String,String,String)}
     */

    public Vector<Entry> getInfoVector(String sysplexName, String key, String user, String password) throws BCUConnException, BCUHostException {
        if (trcLogger.isLoggable(Level.FINER)) {
            Object[] args = {sysplexName, user, "********"};
            trcLogger.entering(CLASSNAME, "getInfoVector", args);
        }
    
        // Entries keep the order of the response lines. Lines dropped by the key filter in getInfo
        // never reach this list.
        Vector<Entry> list = new Vector<Entry>();
    
        // execute the comand
        String resultString = getInfo(sysplexName, key, user, password);
        
        // split the result into single lines 
        String[] splitted = resultString.split("\n");
        
        if (trcLogger.isLoggable(Level.FINER)) {
            trcLogger.logp(Level.FINER, CLASSNAME, "getInfoVector", "Received {0} lines", new Integer(splitted.length));
        }
       
        for (int i = 0; i < splitted.length; i++) {
            if (trcLogger.isLoggable(Level.FINER)) {
                trcLogger.logp(Level.FINER, CLASSNAME, "getInfoVector", splitted[i]);
            }
            // Every line must start with a known message id. Anything else, including an empty
            // line inside the response, ends with host error 30 and no partial list is returned.
            if (splitted[i].startsWith("GEOE5000I")) {
                // version information
                String version = splitted[i].substring( splitted[i].lastIndexOf(':') +2, splitted[i].length() -1);
                // The version is the text after the last colon, minus one further character and
                // the final character of the line: "...: abc." gives "abc".
                list.add( new Entry("Version", version) );
                if (trcLogger.isLoggable(Level.FINER)) {
                    Object[] args = {"Version", version};
                    trcLogger.logp(Level.FINER, CLASSNAME, "getInfoVector", "Added {0} : {1}", args);
                }
            } else if (splitted[i].startsWith("GEOE5002I")) {
                // ignore this string
               // only some Information
            } else if (splitted[i].startsWith("GEOE5001I") 
                    || splitted[i].startsWith("GEOE5004I")
                    || splitted[i].startsWith("GEOE5005I")
                    || splitted[i].startsWith("GEOE5006I")
                    ) {   
                // Host state information
                String keyvalue[] = splitted[i].substring( splitted[i].lastIndexOf(' ') +1, splitted[i].length() -1).split("=", 2);
                // The last word loses its final character and is split at the first '=' only, so
                // the value may itself contain '='. For example "SYS1=SYSTEM,ACTIVE." gives key
                // SYS1 and value "SYSTEM,ACTIVE". A word without '=' yields a one-element array,
                // and keyvalue[1] then throws ArrayIndexOutOfBoundsException.
                list.add(new Entry(keyvalue[0], keyvalue[1]));
                if (trcLogger.isLoggable(Level.FINER)) {
                    Object[] args = {keyvalue[0], keyvalue[1]};
                    trcLogger.logp(Level.FINER, CLASSNAME, "getInfoVector", "{0} : {1}", args);
                }
            } else {
                // unknown status line
                BCUHostException hostException = new BCUHostException(30, splitted[i]);
                trcLogger.throwing(CLASSNAME, "getInfoVector",hostException );
                throw hostException;        
             }
        }
        
        if (trcLogger.isLoggable(Level.FINER)) {
            trcLogger.exiting(CLASSNAME, "getInfoVector", list);
        }
        return list;
    }
    

    /**
     * <p>
     * get the status information for an entry 
     * </p>
     * 
     * @param key  The entry wich should be evaluated
     * @param sysplexName  the Sysplex name.
     * @param user user name (ID) to login with.
     * @param password password for the given user.
     * @return String  status of the entry. 
     *            "UNKNOWN" if the key cannot be found otherwise the status of the key
     * @throws BCUConnException 
     * @throws BCUHostException 
     * @see #gdps_KEY_SYSTEM
     * @see #gdps_KEY_DASD_STATUS
     * @see #gdps_KEY_DASD_SITE
     * @see #gdps_KEY_HS_STATUS  
     */

    public String getStatus(String key, String sysplexName, String user, String password) throws BCUConnException, BCUHostException {

        // the status which should be returned 
        String status = new String("UNKNOWN");

        if (trcLogger.isLoggable(Level.FINER)) {
            Object[] args = {key, sysplexName, user, "********"};
            trcLogger.entering(CLASSNAME, "getStatus", args);
        }

        // execute the comand
        String resultString = getInfo(sysplexName, key, user, password);

        // split the result into single lines 
        String[] splitted = resultString.split("\n");

        if (trcLogger.isLoggable(Level.FINER)) {
            trcLogger.logp(Level.FINER, CLASSNAME, "getVersion", "Received {0} lines", new Integer(splitted.length));
        }
        for (int i = 0; i < splitted.length; i++) 
        {
            if (trcLogger.isLoggable(Level.FINER)) {
                trcLogger.logp(Level.FINER, CLASSNAME, "getVersion", splitted[i]);
            }
            // Only GEOE5001I lines are examined, although the filter also keeps GEOE5004I to
            // GEOE5006I lines. If several lines match, the last one wins. With no match the result
            // stays "UNKNOWN".
            if (splitted[i].startsWith("GEOE5001I")) 
            {   
                String keyvalue[] = splitted[i].substring( splitted[i].lastIndexOf(' ') +1, splitted[i].length() -1).split("=", 2);
                // The value, not the key, must start with the requested key. The status is its
                // second comma-separated field, so "SYSTEM,ACTIVE,x" gives "ACTIVE". A value
                // without a comma makes status_tmp[1] throw.
                if (keyvalue[1].startsWith(key)) 
                {
                    String status_tmp[] = keyvalue[1].split(",", 4);
                    status = status_tmp[1];
                }
            }
        }

        if (trcLogger.isLoggable(Level.FINER)) {
            trcLogger.exiting(CLASSNAME, "getStatus", status);
        }
 
        return status;
    }

    /**
     * <p> Method to get the GDPS version. </p>
     * 
     * @param  sysplexName  the Sysplex Name
     * @param user user name (ID) to login with.
     * @param password password for the given user.
     * @return String  GDPS version
     * @throws BCUConnException
     * @throws BCUHostException 
     * @see {@link #gdps_KEY_HS_STATUS}
     */
    public String getVersion(String sysplexName, String user, String password) throws BCUConnException, BCUHostException {

        if (trcLogger.isLoggable(Level.FINER)) {
            Object[] args = {sysplexName, user, "********"};
            trcLogger.entering(CLASSNAME, "getVersion", args);
        }
        // This stays empty only without a GEOE5000I line, which getInfo already rules out. The
        // HS_STATUS filter just shortens the response, because the version line passes any filter.
        String version = "";
        
        // execute the comand
        String resultString = getInfo(sysplexName, gdps_KEY_HS_STATUS, user, password);

        // split the result into single lines 
        String[] splitted = resultString.split("\n");

        if (trcLogger.isLoggable(Level.FINER)) {
            trcLogger.logp(Level.FINER, CLASSNAME, "getVersion", "Received {0} lines", new Integer(splitted.length));
        }


        for (int i = 0; i < splitted.length; i++) 
        {
            if (trcLogger.isLoggable(Level.FINER)) {
                trcLogger.logp(Level.FINER, CLASSNAME, "getVersion", splitted[i]);
            }
            if (splitted[i].startsWith("GEOE5000I")) 
            {   
                // This is the same extraction as in getInfoVector: the text after the last colon
                // plus one character, without the final character.
                version = splitted[i].substring( splitted[i].lastIndexOf(':') +2, splitted[i].length() -1);
            }
        }
        
        if (trcLogger.isLoggable(Level.FINER)) {
            trcLogger.exiting(CLASSNAME, "getVersion", version);
        }
     
        return version;
    }
    
    /**
     * <p> Displays the automation options of the given target. </p>
     * 
     * @param Target  The target of the options query
     * @param User  User name/ID
     * @param Password  password for the given user.
     * @return String  Command response
     * @throws BCUConnException
     * @throws BCUHostException  
     * @see {@link #getOptionsMap(String, String, String)}
     */
    public String getOptions(String Target, String User, String Password) throws BCUConnException, BCUHostException {
        if (trcLogger.isLoggable(Level.FINER)) {
            Object[] args = {Target, User, "********"};
            trcLogger.entering(CLASSNAME, "getOptions", args);
        }

        // Target goes into the command as given. Any value other than 0 from BCUUtils.getINGRC
        // raises host error 40, carrying that value and the full response.
        String resultString =
            executeCommand("??INGRBNRH NETV,10,DISPACF * OPTIONS TARGET="+ Target +" OUTMODE=LINE", 
                    User, Password);
        
        int rc = BCUUtils.getINGRC(resultString);
        
        if (rc != 0) {
            Object[] args = {new Integer(rc), resultString};
            BCUHostException hostException = new BCUHostException(40, args);
            trcLogger.throwing(CLASSNAME, "getOptions",hostException );
            throw hostException;        
        }

        if (trcLogger.isLoggable(Level.FINER)) {
            trcLogger.exiting(CLASSNAME, "getOptions", resultString);
        }

        return resultString;
    }

    /**
     * <p> Get the options of the given target as key/value pairs. </p>
     * 
     * @param Target  The target of the options query
     * @param User  User name/ID.
     * @param Password password for the given user.
     * @return HashMap  of KeyValue pairs 
     * @throws BCUConnException
     * @throws BCUHostException 
     * @see {@link #getOptions(String, String, String)}
     */
    public HashMap getOptionsMap(String Target, String User, String Password) throws BCUConnException, BCUHostException {
        int index;
        HashMap<String, String> result = new HashMap<String, String>();

        if (trcLogger.isLoggable(Level.FINER)) {
            Object[] args = {Target, User, "********"};
            trcLogger.entering(CLASSNAME, "getOptionsMap", args);
        }

        // execute the comand
        String resultString = getOptions(Target, User, Password);

        // split the result into single lines 
        String[] splitted = resultString.split("\n");

        if (trcLogger.isLoggable(Level.FINER)) {
            trcLogger.logp(Level.FINER, CLASSNAME, "getOptionsMap", "Received {0} lines", new Integer(splitted.length));
        }
       
        for (int i = 0; i < splitted.length; i++) {
            if (trcLogger.isLoggable(Level.FINER)) {
                trcLogger.logp(Level.FINER, CLASSNAME, "getOptionsMap", splitted[i]);
            }
            // Only AOF113I lines become map entries. All other lines are ignored.
            if (splitted[i].startsWith("AOF113I") ) {
                // The key starts after the last blank before the first '=', so the words in front
                // of it are dropped. For example "AOF113I A B KEY=1,2." gives the pair "KEY=1,2"
                // once the final character is cut. A line without '=' gives -1 here, so the whole
                // line becomes the pair and keyvalue[1] throws.
                index = splitted[i].lastIndexOf(" ", splitted[i].indexOf("="));
                String pair = splitted[i].substring( index +1, splitted[i].length() -1);
                String keyvalue[] = pair.split("=", 2);
                if (trcLogger.isLoggable(Level.FINER)) {
                    Object[] args = { keyvalue[0], keyvalue[1]};
                    trcLogger.logp(Level.FINER, CLASSNAME, "getOptionsMap", "Add Entry {0}:{1}", args);
                }
                // A key that occurs twice keeps the value of the later line.
                result.put(keyvalue[0],keyvalue[1]);
            }
        }

        if (trcLogger.isLoggable(Level.FINER)) {
            trcLogger.exiting(CLASSNAME, "getOptionsMap", result);
        }

        return result;
    }
    
    /**
     * <p> Sends a reply for an operation/system pair. </p>
     * 
     * @param Operation  The operation
     * @param SysplexName  the Sysplex Name, used as second parameter of the call.
     * @param Reply the reply text, used as third parameter of the call.
     * @param User user name (ID) to login with.
     * @param Password password for the given user.
     * @return String  command response
     * @throws BCUConnException
     * @throws BCUHostException 
     */
    public String respond(String Operation, String SysplexName, String Reply, String User, String Password) throws BCUConnException, BCUHostException {

        if (trcLogger.isLoggable(Level.FINER)) {
            Object[] args = {Operation, SysplexName, Reply, User, "********"};
            trcLogger.entering(CLASSNAME, "respond", args);
        }

        // The arguments are joined with single blanks, so a blank inside Reply reaches the host as
        // further words.
        String resultString = executeCommand("??INGRBGRH " + Operation + " " + SysplexName + " " +  Reply, 
                User, Password);
        
        // Success means only that ING405I appears somewhere in the response. Otherwise the
        // response is raised as host error 1.
        if (resultString.indexOf("ING405I") == -1) {
            BCUHostException hostException = new BCUHostException(1, resultString);
            trcLogger.throwing(CLASSNAME, "respond",hostException );
            throw hostException;        
        }
        
        if (trcLogger.isLoggable(Level.FINER)) {
            trcLogger.exiting(CLASSNAME, "respond", resultString);
        }
        
        return resultString;
    }

    public static void main(String[] args) {
        BCUGdpsConnector conn = new BCUGdpsConnector("gdps-host.example", 8008, 10000, "default", "PASSWORD");

        try {

            // This test driver sends one reply and prints the response. Every exception is only
            // printed.
            System.out.println(conn.respond("GEO116A", "SAM4", "NO", "OPER2", "PASSWORD"));

        } catch (BCUConnException e) {
          e.printStackTrace();
      } catch (BCUHostException e) {
          e.printStackTrace();
      } catch (Exception e) {
          e.printStackTrace();
      }    
    }
    
}
