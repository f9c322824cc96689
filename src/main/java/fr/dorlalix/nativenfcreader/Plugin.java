/*
 * Runs the native-messaging loop, turning each framed JSON request into one framed JSON reply. The
 * "fct" field selects the work: list serial ports, read or write the saved port choice, or run a
 * card read or write through NFCModbus. The saved port lives in a JSON file under user.home and is
 * re-read on every card call. Every reply carries "status", which is either PLUGIN_STATUS_OK or an
 * error code, and logging goes to stderr.
 */
package fr.dorlalix.nativenfcreader;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.bind.DatatypeConverter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The native-messaging host that the browser starts: reads each request from stdin as a 4-byte
 * length in native byte order followed by that many bytes of UTF-8 JSON, and answers in the same
 * framing on stdout, which carries nothing else.
 */
public class Plugin {
	public static final String CONFIG_FILE = "nativenfcreader.json";

	public static void main(String[] args) throws IOException {
		run(System.in, System.out);
	}

	static void run(InputStream in, OutputStream out) throws IOException {
		byte[] header;
		// readNBytes waits for 4 bytes or end of input, so the loop ends when the browser closes
		// stdin, and any partial header is dropped.
		while ((header = in.readNBytes(4)).length == 4) {
			int length = ByteBuffer.wrap(header).order(ByteOrder.nativeOrder()).getInt();
			JSONObject request = new JSONObject(new String(in.readNBytes(length), StandardCharsets.UTF_8));
			byte[] reply = process(request).toString().getBytes(StandardCharsets.UTF_8);
			// The prefix counts UTF-8 bytes, not characters, so "é" adds 2 to the length.
			out.write(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(reply.length).array());
			out.write(reply);
			// Flushing after each reply lets the browser receive it before the loop blocks on the
			// next header.
			out.flush();
		}
	}

	static JSONObject process(JSONObject request) {
		JSONObject reply = new JSONObject();
		String fct = request.optString("fct");
		System.err.println("fct : " + fct);
		// errorCode is moved to the current function's code before its work begins, so a generic
		// exception is reported under the function that was running.
		String errorCode = PluginException.PLUGIN_STATUS_UKNOWN_FCT_ERROR;
		try {
			// optString yields "" when "fct" is absent, which reaches default instead of failing
			// on null.
			switch (fct) {
			case "listCom":
				errorCode = PluginException.PLUGIN_STATUS_LIST_COM_ERROR;
				JSONArray coms = new JSONArray();
				for (SerialPort port : SerialPort.getCommPorts()) {
					coms.put(port.getSystemPortPath());
				}
				reply.put("coms", coms);
				break;
			case "readConfig":
				errorCode = PluginException.PLUGIN_STATUS_CONFIG_READ_ERROR;
				reply.put("com", readCom());
				break;
			case "writeConfig":
				errorCode = PluginException.PLUGIN_STATUS_CONFIG_WRITE_ERROR;
				JSONObject config = new JSONObject().put("com", request.getString("com"));
				// Replaces the whole file, keeping only "com".
				Files.writeString(configFile().toPath(), config.toString());
				break;
			case "readAll":
				errorCode = PluginException.PLUGIN_STATUS_READ_ALL_ERROR;
				byte[] data = new NFCModbus(readCom()).readAll(key(request));
				reply.put("data", DatatypeConverter.printHexBinary(data));
				break;
			case "readPart":
				errorCode = PluginException.PLUGIN_STATUS_READ_PART_ERROR;
				new NFCModbus(readCom()).readPart(request, key(request), reply);
				break;
			case "write":
				errorCode = PluginException.PLUGIN_STATUS_WRITE_ERROR;
				new NFCModbus(readCom()).writeNfc(request, key(request));
				break;
			default:
				throw new PluginException(errorCode, "Fonction inconnue : " + fct);
			}
			// Reached only when the chosen case finished without throwing.
			reply.put("status", PluginException.PLUGIN_STATUS_OK);
		} catch (PluginException e) {
			System.err.println(e.getCode() + " : " + e.getMsg());
			reply.put("status", e.getCode());
			reply.put("msg", e.getMsg());
		} catch (Exception e) {
			e.printStackTrace();
			reply.put("status", errorCode);
			reply.put("msg", e.getMessage());
		}
		return reply;
	}

	private static File configFile() {
		// The property is read on every call, so changing user.home redirects the file.
		return new File(System.getProperty("user.home"), CONFIG_FILE);
	}

	/**
	 * The port chosen last, or null when none has been chosen yet.
	 */
	private static String readCom() throws IOException {
		File file = configFile();
		if (! file.exists()) {
			return null;
		}
		// A missing "com" gives null, and JSON that fails to parse throws into process's generic
		// handler.
		return new JSONObject(Files.readString(file.toPath())).optString("com", null);
	}

	private static byte[] key(JSONObject request) {
		// A missing "key" or text that is not valid hex throws and is reported under the running
		// function's code.
		return DatatypeConverter.parseHexBinary(request.getString("key"));
	}
}
