/*
 * Stand-in for a NetView host with System Automation and GDPS on it (a server that commands
 * other machines, not to be had here). It speaks BCUSecureSocketConnector's protocol: over TLS
 * (key store from the javax.net.ssl.keyStore settings), one request a connection, each message
 * framed by its length in 4 bytes; the request is an NVREQ with its BASIC authorization, the
 * answer is EBCDIC (IBM-1047) text. It keeps the state read from a data file
 * (stubs/netview.properties) and computes each answer from that state and the request.
 *
 * java -Djavax.net.ssl.keyStore=stubs/netview.p12 -Djavax.net.ssl.keyStorePassword=changeit \
 *      netview.NetViewStandIn [port [data file]]
 */
package netview;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Serves one request per accepted TLS connection on a single thread: run reads the 4-byte length
 * and the request, answer checks the NVREQ header and logs the decoded user name, and execute
 * tries its patterns in a fixed order, unwrapping an ATTACH command and calling itself on the
 * inner one. System Automation functions go to saFunction and GDPS queries to gdpsInformation,
 * both reading the sorted state map through entries. Some commands change that map for later
 * requests: INGREQ sets a resource's status, INGRBGRH removes the reply it answers, and reading
 * the VET rows removes every vost. key.
 */
public class NetViewStandIn extends Thread {

	private static final Charset EBCDIC = Charset.forName("IBM1047");
	private static final Pattern RBNRH = Pattern.compile("\\?\\?INGRBNRH NETV,10,(\\S+)(.*) OUTMODE=LINE");
	private static final Pattern DISPACF = Pattern.compile("\\* (\\S+) TARGET=(\\S+)");
	private static final Pattern INGREQ = Pattern.compile("INGREQ (\\S+) REQ=(START|STOP|CANCEL) .*");
	private static final Pattern ATTACH = Pattern.compile("ATTACH \\(NAME=\\S+ ACTION=[^)]*\\) (.*)");
	private static final Pattern VPCEXIT5 = Pattern.compile("\\?\\?VPCEXIT5 ID\\((\\S+)\\) REQ\\(BCPM\\)");
	private static final Pattern INGRBGRH = Pattern.compile("\\?\\?INGRBGRH (\\S+) (\\S+) (\\S+)");

	private final ServerSocket server;
	/** the state: the data file's keys and values, sorted */
	private final TreeMap<String, String> state = new TreeMap<String, String>();

	public NetViewStandIn(int port, InputStream data) throws IOException {
		Properties props = new Properties();
		props.load(data);
		for (String key : props.stringPropertyNames()) {
			state.put(key, props.getProperty(key));
		}
		server = SSLServerSocketFactory.getDefault().createServerSocket(port);
		setDaemon(true);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8008;
		String data = args.length > 1 ? args[1] : "stubs/netview.properties";
		NetViewStandIn standIn = new NetViewStandIn(port, new FileInputStream(data));
		System.out.println("NetView stand-in listening on port " + standIn.getPort());
		standIn.run();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] request = new byte[in.readInt()];
				in.readFully(request);
				byte[] answer = answer(new String(request, StandardCharsets.ISO_8859_1)).getBytes(EBCDIC);
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeInt(answer.length);
				out.write(answer);
				out.flush();
			} catch (IOException e) {
				if (!server.isClosed()) {
					System.err.println("NetView stand-in: " + e);
				}
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}

	/** NVREQ AUTHORIZATION: BASIC user:password in Base64, the release level, a blank line, the command */
	synchronized String answer(String request) {
		String[] parts = request.split("\r\n", 4);
		if (parts.length < 4 || !parts[0].startsWith("NVREQ AUTHORIZATION: BASIC ")) {
			return "DSI001I INVALID REQUEST";
		}
		String user = new String(Base64.getDecoder().decode(parts[0].substring(27).trim())).split(":")[0];
		String command = parts[3];
		System.out.println("NetView stand-in: " + user + ": " + command);
		return execute(command);
	}

	private String execute(String command) {
		Matcher m;
		if ((m = ATTACH.matcher(command)).matches()) {
			return execute(m.group(1));
		}
		if ((m = RBNRH.matcher(command)).matches()) {
			return saFunction(m.group(1), m.group(2).trim());
		}
		if ((m = INGREQ.matcher(command)).matches()) {
			String resource = m.group(1);
			if (!state.containsKey("resource." + resource)) {
				return "ING009E RESOURCE " + resource + " NOT FOUND";
			}
			state.put("resource." + resource, m.group(2).equals("STOP") ? "AUTODOWN" : "AVAILABLE");
			return "ING008I REQUEST " + m.group(2) + " FOR " + resource + " ACCEPTED";
		}
		if ((m = VPCEXIT5.matcher(command)).matches()) {
			return gdpsInformation(m.group(1));
		}
		if ((m = INGRBGRH.matcher(command)).matches()) {
			String key = "reply." + m.group(1) + "." + m.group(2);
			if (!state.containsKey(key) || !Arrays.asList(state.get(key).split(",")).contains(m.group(3))) {
				return "ING406E NO REPLY " + m.group(3) + " OUTSTANDING FOR " + m.group(1) + " ON " + m.group(2);
			}
			state.remove(key);
			return "ING405I REPLY " + m.group(3) + " SENT TO " + m.group(1) + " ON " + m.group(2);
		}
		if (command.startsWith("AOCMSG,")) {
			String[] values = command.split(",", -1);
			StringBuilder message = new StringBuilder("AOF" + values[1] + "I");
			for (int i = 2; i < values.length; i++) {
				if (!values[i].isEmpty() && !values[i].equals("null")) {
					message.append(' ').append(values[i]);
				}
			}
			return message.toString();
		}
		if (command.equals("PIPE | VET NEXT ROWS NAME TESTNRH | CONSOLE ONLY")) {
			List<String> rows = entries("vost.");
			state.keySet().removeIf(key -> key.startsWith("vost."));
			return rows.isEmpty() ? "(command had no output)" : String.join("\n", rows);
		}
		// an unknown or an empty command
		return "DSI002I " + command.trim().split(" ")[0] + " IS AN INVALID COMMAND";
	}

	/** System Automation functions; each answer ends with ING408I and the function's return code */
	private String saFunction(String function, String operands) {
		List<String> lines = new ArrayList<String>();
		String resource = operands.trim();
		Matcher m;
		if (function.equals("INGLIST")) {
			for (String key : state.keySet()) {
				if (key.startsWith("resource.")) {
					lines.add(statusLine(key.substring(9)));
				}
			}
		} else if (function.equals("INGDATA") && state.containsKey("resource." + resource)) {
			lines.add(statusLine(resource));
		} else if (function.equals("INGINFO") && state.containsKey("resource." + resource)) {
			lines.add("RESOURCE    : " + resource);
			lines.add("OBSERVED    : " + state.get("resource." + resource));
		} else if (function.equals("DISPACF") && (m = DISPACF.matcher(operands)).matches()) {
			for (String entry : entries("acf." + m.group(2) + "." + m.group(1) + ".")) {
				lines.add("AOF113I " + entry + ".");
			}
		}
		String rc = lines.isEmpty() ? "8" : "0";
		if (lines.isEmpty()) {
			lines.add("ING008E NO DATA FOUND FOR " + operands);
		}
		lines.add("ING408I FUNCTION '" + function + "' ENDED WITH RC '" + rc + "'");
		return String.join("\n", lines);
	}

	/** the resource name, its status starting in column 28 */
	private String statusLine(String resource) {
		return String.format("%-28s%-11s", resource, state.get("resource." + resource));
	}

	private String gdpsInformation(String sysplex) {
		String version = state.get("gdps." + sysplex + ".version");
		if (version == null) {
			return "GEOE5003E SYSPLEX " + sysplex + " IS NOT KNOWN.";
		}
		List<String> lines = new ArrayList<String>();
		lines.add("GEOE5000I GDPS INFORMATION FOR " + sysplex + ": " + version + ".");
		for (String entry : entries("gdps." + sysplex + ".")) {
			String[] keyValue = entry.split("=", 2);
			String[] type = keyValue[0].split("\\.", 2);
			if (type[0].equals("info")) {
				lines.add("GEOE5002I " + keyValue[1] + ".");
			} else if (type[0].equals("warning")) {
				lines.add("GEOE5099W " + keyValue[1] + ".");
			} else if (!type[0].equals("version")) {
				lines.add("GEOE" + type[0] + "I " + type[1] + "=" + keyValue[1] + ".");
			}
		}
		return String.join("\n", lines);
	}

	/** the entries below a prefix as rest-of-key=value, or the values alone for numbered rows */
	private List<String> entries(String prefix) {
		List<String> entries = new ArrayList<String>();
		for (String key : state.keySet()) {
			if (key.startsWith(prefix)) {
				entries.add(prefix.equals("vost.") ? state.get(key) : key.substring(prefix.length()) + "=" + state.get(key));
			}
		}
		return entries;
	}
}
