/*
 * Stand-in for an IMS OM host taking escalations (a server that commands other machines, not to
 * be had here). It speaks BCUIomConnector's protocol over a plain socket: each message is a
 * 20-byte header (link id 8 bytes, type 8 bytes, function 2 bytes, data length 2 bytes, both
 * 16-bit fields little-endian) followed by ASCII data. An ID message is answered with the
 * caller's link id and type ID; an EXEC of "EX INGRNIOM level resource text" is answered with a
 * USRDATA message "INGRNIOM resource ... RC=n": RC=0 when it takes the escalation (levels 1 to 5),
 * RC=8 when it refuses it.
 *
 * java imsom.ImsOmStandIn [port]
 */
package imsom;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ImsOmStandIn extends Thread {

	private final ServerSocket server;
	/** the escalations taken */
	private final List<String> escalations = new ArrayList<String>();

	public ImsOmStandIn(int port) throws IOException {
		server = new ServerSocket(port);
		setDaemon(true);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		ImsOmStandIn standIn = new ImsOmStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 10040);
		System.out.println("IMS OM stand-in listening on port " + standIn.getPort());
		standIn.run();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				while (true) {
					byte[] header = new byte[20];
					in.readFully(header);
					byte[] data = new byte[(header[18] & 0xff) | (header[19] & 0xff) << 8];
					in.readFully(data);
					String link = new String(header, 0, 8, StandardCharsets.ISO_8859_1);
					String type = new String(header, 8, 8, StandardCharsets.ISO_8859_1);
					String text = new String(data, StandardCharsets.ISO_8859_1);
					if (type.equals("ID      ")) {
						out.write(message(link, "ID      ", "NAME=IMSOMSTD;VERSION=1.0"));
					} else {
						out.write(message(link, "USRDATA ", escalate(text)));
					}
					out.flush();
				}
			} catch (EOFException e) {
				// the caller closed the connection
			} catch (IOException e) {
				if (!server.isClosed()) {
					System.err.println("IMS OM stand-in: " + e);
				}
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}

	/** EX INGRNIOM level resource text */
	private synchronized String escalate(String command) {
		String[] words = command.split(" ", 5);
		if (words.length < 4 || !words[0].equals("EX") || !words[1].equals("INGRNIOM")) {
			return "INGRNIOM ? INVALID COMMAND RC=12";
		}
		String level = words[2];
		String resource = words[3];
		if (!level.matches("[1-5]")) {
			return "INGRNIOM " + resource + " LEVEL " + level + " NOT KNOWN RC=8";
		}
		escalations.add(command);
		System.out.println("IMS OM stand-in: escalation " + escalations.size() + " level " + level + " for " + resource
				+ (words.length > 4 ? ": " + words[4] : ""));
		return "INGRNIOM " + resource + " ESCALATION " + escalations.size() + " LEVEL " + level + " CREATED RC=0";
	}

	/** one message in a single write: the header (16-bit fields little-endian), then the data */
	public static byte[] message(String link, String type, String text) {
		byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
		byte[] message = new byte[20 + data.length];
		System.arraycopy(link.getBytes(StandardCharsets.ISO_8859_1), 0, message, 0, 8);
		System.arraycopy(type.getBytes(StandardCharsets.ISO_8859_1), 0, message, 8, 8);
		message[18] = (byte) data.length;
		message[19] = (byte) (data.length >> 8);
		System.arraycopy(data, 0, message, 20, data.length);
		return message;
	}
}
