/*
 * Drives Plugin.run end to end through in-memory streams, with user.home pointed at a fresh
 * temporary folder for each test. Each test therefore starts with no config file and cleans up
 * after itself. The tests cover the config round trip, malformed config, port listing, unknown
 * functions, and card calls that fail before any serial exchange.
 */
package fr.dorlalix.nativenfcreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginTest {
	/**
	 * The rule creates the folder before setHome runs and deletes it after each test.
	 */
	@Rule
	public TemporaryFolder mHome = new TemporaryFolder();
	private String mUserHome;

	@Before
	public void setHome() {
		mUserHome = System.getProperty("user.home");
		// Plugin resolves its config file from this property, so the file lands in the temporary
		// folder.
		System.setProperty("user.home", mHome.getRoot().getPath());
	}

	@After
	public void restoreHome() {
		System.setProperty("user.home", mUserHome);
	}

	/** Frames the requests as the browser does, runs them through the host's loop and decodes the replies. */
	static List<JSONObject> exchange(String... requests) throws IOException {
		// All requests share one input stream, so a single run call handles them in order and
		// returns at end of input.
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		for (String request : requests) {
			byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
			in.write(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(bytes.length).array());
			in.write(bytes);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Plugin.run(new ByteArrayInputStream(in.toByteArray()), out);
		// Replies are decoded with the same native-order length prefix, one JSON object per frame.
		ByteBuffer replies = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.nativeOrder());
		List<JSONObject> result = new ArrayList<>();
		while (replies.hasRemaining()) {
			byte[] reply = new byte[replies.getInt()];
			replies.get(reply);
			result.add(new JSONObject(new String(reply, StandardCharsets.UTF_8)));
		}
		return result;
	}

	static JSONObject exchange(String request) throws IOException {
		return exchange(new String[] {request}).get(0);
	}

	@Test
	public void writeConfigThenReadConfigInOneStream() throws Exception {
		// The first readConfig shows the state before anything is written. The "é" checks that the
		// byte-length prefix holds when bytes and characters differ.
		List<JSONObject> replies = exchange("{\"fct\":\"readConfig\"}", "{\"fct\":\"writeConfig\",\"com\":\"/dev/ttyé0\"}", "{\"fct\":\"readConfig\"}");
		assertEquals(3, replies.size());
		assertEquals("OK", replies.get(0).getString("status"));
		// readCom returns null here, and org.json's put with a null value leaves the key out.
		assertFalse(replies.get(0).has("com"));
		assertEquals("OK", replies.get(1).getString("status"));
		assertEquals("OK", replies.get(2).getString("status"));
		assertEquals("/dev/ttyé0", replies.get(2).getString("com"));
	}

	@Test
	public void unreadableConfigAnswersConfigReadError() throws Exception {
		// Malformed JSON makes readCom throw, which process maps to the readConfig code.
		Files.writeString(new File(mHome.getRoot(), Plugin.CONFIG_FILE).toPath(), "{not json");
		assertEquals("CONFIG_READ_ERROR", exchange("{\"fct\":\"readConfig\"}").getString("status"));
	}

	@Test
	public void listComAnswersAnArray() throws Exception {
		JSONObject reply = exchange("{\"fct\":\"listCom\"}");
		assertEquals("OK", reply.getString("status"));
		// getJSONArray throws unless "coms" is an array, which may be empty on a machine without
		// ports.
		reply.getJSONArray("coms");
	}

	@Test
	public void unknownFctAnswersUnknownFctError() throws Exception {
		assertEquals("UKNOWN_FCT_ERROR", exchange("{\"fct\":\"nope\"}").getString("status"));
	}

	@Test
	public void readAllWithoutChosenPortAnswersNoComSelected() throws Exception {
		// The fresh folder has no config file, so no port is chosen.
		assertEquals("NO_COM_SELECTED_ERROR", exchange("{\"fct\":\"readAll\",\"key\":\"FFFFFFFFFFFF\"}").getString("status"));
	}

	@Test
	public void readAllOnMissingPortAnswersPortNotFound() throws Exception {
		// A path inside the temporary folder that is never created.
		String missing = new File(mHome.getRoot(), "ttyMissing").getPath();
		exchange("{\"fct\":\"writeConfig\",\"com\":\"" + missing + "\"}");
		JSONObject reply = exchange("{\"fct\":\"readAll\",\"key\":\"FFFFFFFFFFFF\"}");
		assertEquals("PORT_NOT_FOUND_ERROR", reply.getString("status"));
		assertEquals("Ce port com n'existe pas : " + missing, reply.getString("msg"));
	}
}
