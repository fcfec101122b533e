package com.ibm.bcu.connection;

import com.ibm.bcu.utils.BCUConnException;
import com.ibm.bcu.utils.BCUHostException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Create IMS OM escalations via a socket interface
 */
public class BCUIomConnector extends BCUSocketConnector {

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
    static final String CLASSNAME = BCUIomConnector.class.getName();

    /** <p> Logging object. </p> */
    public static Logger trcLogger = Logger.getLogger(CLASSNAME);

    /** <p> ID MESSAGE </p>     */
    private final String ID   = "ID      ";

    /** <p> EXECUTE COMMAND MESSAGE </p>     */
    private final String EXEC = "EXEC    ";

    /** <p> RESPONSE MESSAGE </p>     */
    private final String USRDATA = "USRDATA ";

    /** <p> APPLICATION NAME SENT IN THE ID MESSAGE </p>     */
    private final String APP  =  "BCUIOMCN";

    /** <p> VERSION SENT IN THE ID MESSAGE </p>     */
    private final String VER  =  "1.0";

    /** <p> CHARACTERSET TO USE </p>     */
    private final String CCSID = "ISO-8859-1";

    /** <p> LINK ID OF THE SESSION </p>     */
    private byte[] link  = new byte[] { 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20 };

     /**         TEST DRIVER                  */
    public static void main(String[] args) {
        System.out.println("***********************************************************");
        
        // This test driver targets a local listener. Errors are only printed.
        BCUIomConnector test_conn = new BCUIomConnector("localhost", 10040, 10000);
        
        try { 
            test_conn.createEscalation("ABC", 5, "bcpm", "There is a problem on our AOC4 System. Please handle.");
        } catch (BCUConnException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("***********************************************************");        
    }
     /**            MAIN ENTRY FUNCTIONS                                    **/
    /**
     * <p>
     * Creates a default empty instance.
     * </p>
     */
    public BCUIomConnector() {
        super();
    }

    /**
     * <p>
     * Creates a new instance.
     * </p>
     */
    public BCUIomConnector(String serverName, int portNumber, int connectTimeOut ) {
        super( serverName, portNumber, connectTimeOut);
    }

    /**
     * <p>
     * Does nothing; the connection is opened per escalation.
     * </p>
     * 
     * @throws BCUConnException 
     */
    @Override
    public void init() throws BCUConnException {
        

     // Intentionally left blank !
        
    }

     /** 
     * <p>
     *                 CREATE ESCALATION A FUNCTION                             
     *                                                                         
     *  Create IMS OM escalations via interface
     *                                                                         
     *  @param  String  linkId   Session identification, up to 8 characters are used.
     *  @param  int     level    Escalation level
     *  @param  String  resource Resource the escalation is created for
     *  @param  String  text     Message text                                  
     *  @return String           Response of the host
     *  @throws  BCUConnException                                              
     *  @throws  BCUHostException                                              
     * </p>
     */
    public String createEscalation ( String linkId, int level, String resource, String text ) throws BCUConnException, BCUHostException {
        String sResponse = null;
        String sOperation  = "EX INGRNIOM";

       if (trcLogger.isLoggable(Level.FINER)) {
            Object[] args = { linkId, new Integer(level), resource, text };
            trcLogger.entering(CLASSNAME, "createEscalation", args );
        }
        // Every failure in this block closes the connection. A BCUConnException passes through
        // unchanged. Any other exception, including a parse error on a malformed response, becomes
        // connection error 26.
        try {
            // A new connection is opened for every escalation, which is why init does nothing.
            connect();

        // Establish Communication
        

            establishCommunication(linkId);

        // Send the command
            byte[] responseBuffer = executeCommand (EXEC, sOperation+" "+level+" "+resource+" "+text);
        
        // Disassemble Result String
            ByteArrayInputStream bain = new ByteArrayInputStream(responseBuffer);
            // Response layout: bytes 0-7 hold the link id, 8-15 the message type, 16-17 the
            // function flag, 18-19 the data length, and the data starts at offset 20.
            DataInputStream      dain = new DataInputStream(bain);

            dain.skipBytes(8); // skip the link id

            byte[] msgType = new byte[8];
            dain.read(msgType, 0, 8);
            // The type must be "USRDATA " including its trailing blank. Anything else is
            // connection error 22.
            if (!(new String(msgType)).equals(USRDATA) ) {
                Object[] args = {msgType};
                BCUConnException connException = new BCUConnException(22, args);
                trcLogger.throwing(CLASSNAME, "createEscalation",connException );
                throw connException;
            } 
    
            dain.skipBytes(2); // don't need he EBCDIC Flag 

            // executeCommand has already reversed bytes 18-19, so readShort yields the length that
            // was sent low byte first.
            short length = dain.readShort(); // Size of data area from offset 20 on
            byte[] data = new byte[length];
            // The buffer from executeCommand holds at least length + 20 bytes, so all data bytes
            // are present.
            dain.read(data, 0, length);

            dain.close();
            bain.close();
        
            // The response is fully in memory, so the socket is closed before parsing.
            close();

            sResponse = new String(data);
            if (trcLogger.isLoggable(Level.FINER)) {
                trcLogger.logp(Level.FINER, CLASSNAME, "createEscalation", "Received response {0}.", sResponse ); 
            }

            // the second word of the response must be the resource
            int iFirstBlank = sResponse.indexOf(' ');
            // The resource is the text between the first and second blank: "X ABC RC=0" gives
            // "ABC". Without a second blank indexOf returns -1 and substring throws, which ends as
            // error 26.
            String sResource = sResponse.substring(iFirstBlank + 1, sResponse.indexOf(' ', iFirstBlank + 1));
            if (!sResource.equals(resource)) {
                Object[] args = {sResource};
                BCUConnException connException = new BCUConnException(22, args);
                trcLogger.throwing(CLASSNAME, "createEscalation",connException );
                throw connException;
            }

            // The return code is everything after the last " RC=": "... RC=12" gives "12". The
            // substring runs before the -1 check, and with -1 it starts at index 3. Text that is
            // not a plain integer, for example with trailing blanks, fails parseInt and ends as
            // error 26.
            int iTokS = sResponse.lastIndexOf(" RC=");
            String rcText = sResponse.substring(iTokS + 4, sResponse.length());   // the return code
            if ( (rcText.length() == 0) || ( iTokS == -1 ) ) {
                Object[] args = {rcText};
                BCUConnException connException = new BCUConnException(27, args);
                trcLogger.throwing(CLASSNAME, "createEscalation",connException );
                throw connException;
            }
            int rc = Integer.parseInt(rcText);
    
            // Only RC 0 is success. Any other value is raised as host error 28.
            if (0 != rc ) {
                Object[] args = {new Integer(rc)};
                BCUHostException hostException = new BCUHostException(28, args);
                trcLogger.throwing(CLASSNAME, "createEscalation",hostException );
                throw hostException;
            }
        } catch (BCUConnException connException ) {
            close();
            throw connException;
        } catch (Exception e) {
            close();
            trcLogger.throwing(CLASSNAME, "createEscalation", e);
            throw new BCUConnException(26,e);
        }
        if (trcLogger.isLoggable(Level.FINER)) {
            trcLogger.exiting(CLASSNAME, "createEscalation",  sResponse );
        }
        return sResponse;
    }

    /**
     * <p>
     * Sends an ID message over the connected socket and checks that the
     * reply carries the link id and the ID message type.
     * </p>
     * 
     * @param linkId  session identification; if null, the hash code of this instance is used
     * @return 0 on success
     * @throws BCUConnException 
     */
    public int establishCommunication(String linkId ) throws BCUConnException {
        if (trcLogger.isLoggable(Level.FINER)) {
            trcLogger.entering(CLASSNAME, "establishCommunication", linkId );
        }
        // A null link id is replaced by this instance's hash code in decimal. Only its first 8
        // characters are used.
        if (linkId == null) {
            linkId = new Integer(this.hashCode()).toString();
        } 
        if (trcLogger.isLoggable(Level.FINER)) {
            trcLogger.logp(Level.FINER, CLASSNAME, "establishCommunication", "Actual linkId {0}.", linkId );
        }
    
        // init link id
        Arrays.fill(link, (byte) 0x20);
        // Each character is cast to a byte, so only its low 8 bits are kept. Shorter ids stay
        // blank-padded: "ABC" becomes "ABC" plus five blanks. The fill above clears any previous,
        // longer id.
        for (int i = 0; i < 8 && i < linkId.length(); i++) {
            link[i] = (byte) linkId.charAt(i);
        }
        
        // The link id is set before sending because executeCommand puts it into every header.
        if (null == socket || !socket.isConnected()) {
             BCUConnException connException = new BCUConnException(20);
             trcLogger.throwing(CLASSNAME, "establishCommunication",connException );
             throw connException;
        }

        // The host must echo the padded link id in bytes 0-7 and the type "ID      " in bytes
        // 8-15.
        byte[] responseBuffer = executeCommand (ID, "NAME="+APP+";VERSION="+VER+";DATA=ASCII;REPLY=YES");

        // disassemble result string

        String receivedLinkId;
        try {
            receivedLinkId = new String(responseBuffer, 0, 8, CCSID);
        } catch (UnsupportedEncodingException e) {
            Object[] args = {CCSID};
            BCUConnException connException = new BCUConnException(11, e, args);
            trcLogger.throwing(CLASSNAME, "establishCommunication",connException );
            throw connException;
        }

        // The comparison includes the trailing blanks, so the echo must match all 8 bytes as sent.
        if ( !receivedLinkId.equals(new String(link)) ) {
            Object[] args = {receivedLinkId};
            BCUConnException connException = new BCUConnException(21, args);
            trcLogger.throwing(CLASSNAME, "establishCommunication",connException );
            throw connException;
        }

        String msgType;
        try {
            msgType = new String(responseBuffer, 8, 8, CCSID);
        } catch (UnsupportedEncodingException e) {
            Object[] args = {CCSID};
            BCUConnException connException = new BCUConnException(11, e, args);
            trcLogger.throwing(CLASSNAME, "establishCommunication",connException );
            throw connException;
        }

        if ( !msgType.equals(ID) ) {
            Object[] args = {msgType};
            BCUConnException connException = new BCUConnException(22, args);
            trcLogger.throwing(CLASSNAME, "establishCommunication",connException );
            throw connException;
        }

        if (trcLogger.isLoggable(Level.FINER)) {
            trcLogger.exiting(CLASSNAME, "establishCommunication");
        }
        return 0;
    }

    /*                                                                    */
    /*                      E X E C U T E  C O M M A N D                       */
    /*---------------------------------------------------------------------*/
    /**
     * <p>
     * Sends a message of the given type and reads the response.
     * </p>
     * 
     *  @param actualType
     *  @param sCommand
     *  @return byte[]
     *  @throws BCUConnException 
     */
    private byte[] executeCommand(String actualType, String sCommand ) throws BCUConnException {
        byte[] result = null;

        if (trcLogger.isLoggable(Level.FINER)) {
            Object[] args = {actualType, sCommand };
            trcLogger.entering(CLASSNAME, "executeCommand", args );
        }
    
        try {
            // The header is 20 bytes: an 8-byte link id, an 8-byte type, a 2-byte function field
            // and a 2-byte data length, followed by the data. Types must therefore be exactly 8
            // characters.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.write(link);                                 // link id
            dout.writeBytes( actualType );                    // Type of data
            dout.writeShort(0);                               // Function information default is 0x0000
            // writeBytes sends one byte per character and drops the high byte, so the character
            // count equals the byte count. Only the low 16 bits of the length are sent.
            dout.writeShort(sCommand.length()); // Size of data area from offset 20
            dout.writeBytes(sCommand );                       // Here the command goes in
    
            byte[] command = bout.toByteArray();  
            dout.close();
            bout.close();

            // swap the byte order of the two 16-bit header fields
            byte help = command[16];
            // DataOutputStream writes big-endian, so the swaps send both 16-bit fields low byte
            // first. For example, length 300 = 0x012C goes out as 2C 01.
            command [16] = command[17];
            command [17] = help;
            help = command[18];
            command [18] = command[19];
            command [19] = help;

            out.write(command);         
            out.flush();

        // Analyse Response
            int available = in.available();    // whait for response
            // This polls up to 10 times, sleeping a tenth of the time-out each time, so the total
            // wait is about the time-out in milliseconds: 10000 gives ten sleeps of 1000 ms. An
            // interrupt keeps the flag set and stops waiting early.
            int count = 0;
            while ((available == 0) && (count++ < 10)) {
                try {
                    Thread.sleep( this.getTimeOut()/10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();  // keep the interrupt and stop waiting
                    break;
                }
                available = in.available();
            }

            // Nothing arrived within the time-out, which is connection error 23.
            if (available == 0 ) {  // waited for the time-out, then throw execption
                BCUConnException connException = new BCUConnException(23);
                trcLogger.throwing(CLASSNAME, "executeCommand",connException );
                throw connException;
            }
            // The mark lets the packet be read again from its start once its full length is known.
            // The first read stays within the 1024-byte mark limit.
            in.mark(1024);
            result = new byte[1024];                            // standard length is 1024, larger responses are reread below
            // One read may return only part of the packet, but only the 20-byte header is needed
            // here. Fewer than 20 bytes, or -1 at end of stream, is connection error 24.
            int iLen = in.read(result, 0, result.length);

            if (trcLogger.isLoggable(Level.FINER)) {
                trcLogger.logp(Level.FINER, CLASSNAME, "executeCommand", "Received resonse {0}.", result);
            }
            if (iLen < 20 ) {   // minimal length 20
                BCUConnException connException = new BCUConnException(24);
                trcLogger.throwing(CLASSNAME, "executeCommand",connException );
                throw connException;
            }
                              
            // swap the byte order of the two 16-bit header fields
            help         = result[16];
            // The swap turns the length back to big-endian so that readShort below reads it
            // correctly.
            result [16]  = result[17];
            result [17]  = help;
            help         = result[18];
            result [18]  = result[19];
            result [19]  = help;
    
            // get the length information
            ByteArrayInputStream bain = new ByteArrayInputStream(result);
            DataInputStream dain      = new DataInputStream(bain);
            dain.skipBytes(18);     // the data length is at offset 18

            short sLength = dain.readShort();     // header always ends at 20th byte
            dain.close();
            bain.close();

            // Up to 1000 data bytes, the packet (at most 1020 bytes) fits the 1024-byte buffer.
            // Beyond that the buffer is sized to the packet: length 1500 needs 1520 bytes.
            if (sLength > 1000) {
                // Too large for the standard buffer
                result = new byte[sLength + 20];
            }
            // readFully blocks until the whole packet of length + 20 bytes is read, and throws
            // EOFException if the stream ends first. It overwrites the header with the raw bytes,
            // so the swap below is needed again and callers see big-endian fields.
            in.reset();
            new DataInputStream(in).readFully(result, 0, sLength + 20);  // reread the whole response packet

            // swap the byte order of the two 16-bit header fields
            help         = result[16];
            result [16]  = result[17];
            result [17]  = help;
            help         = result[18];
            result [18]  = result[19];
            result [19]  = help;
        } catch (IOException e) {
            // Any I/O failure becomes connection error 25, carrying the command and the type.
            Object[] args = {sCommand, actualType};
            BCUConnException connException = new BCUConnException(25, e, args);
            trcLogger.throwing(CLASSNAME, "executeCommand",connException );
            throw connException;
        }
    
        if (trcLogger.isLoggable(Level.FINER)) {
            trcLogger.exiting(CLASSNAME, "executeCommand",  result);
        }
        return result;
    }
}
