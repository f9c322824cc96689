/*
 * Links two pseudo-terminals with socat, serves one with NFCReaderStub, and saves the other as the
 * host's port, then sends card requests through PluginTest.exchange. The reader starts once per
 * class, so card contents carry over between tests. The tests that succeed write distinct blocks
 * (4, 9 and 13), and the failing writes are expected to leave the card unchanged.
 */
package fr.dorlalix.nativenfcreader;

import static fr.dorlalix.nativenfcreader.PluginTest.exchange;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.xml.bind.DatatypeConverter;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.NFCReaderStub;

/** The card functions through the host, against the reader stand-in on a socat pseudo-terminal pair. */
public class ReaderTest {
	/**
	 * The same key is given to NFCReaderStub, so any other key makes the reader refuse.
	 */
	private static final String KEY = "A0A1A2A3A4A5";
	/**
	 * 32 hex characters, one 16-byte block.
	 */
	private static final String BLOCK_4 = "00112233445566778899AABBCCDDEEFF";
	private static final String BLOCK_9 = "0102030405060708090A0B0C0D0E0F10";
	private static File sFolder;
	private static Process sSocat;
	private static NFCReaderStub sReader;
	private static String sUserHome;

	@BeforeClass
	public static void startReader() throws Exception {
		sFolder = Files.createTempDirectory("nfc").toFile();
		File host = new File(sFolder, "ttyNFC0");
		File reader = new File(sFolder, "ttyNFC1");
		// raw,echo=0 passes bytes unchanged, and link= gives fixed paths that the reader and the
		// config can name.
		sSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host, "pty,raw,echo=0,link=" + reader).inheritIO().start();
		// Waits up to 100 × 50 ms = 5 s for both links, then goes on even if they are not there.
		for (int i = 0; i < 100 && ! (host.exists() && reader.exists()); i++) {
			Thread.sleep(50);
		}
		sReader = new NFCReaderStub(reader.getPath(), DatatypeConverter.parseHexBinary(KEY));
		sUserHome = System.getProperty("user.home");
		// Sends the config file into sFolder, where stopReader deletes it.
		System.setProperty("user.home", sFolder.getPath());
		// Saved once, so each card call's NFCModbus opens the host end.
		exchange("{\"fct\":\"writeConfig\",\"com\":\"" + host + "\"}");
	}

	@AfterClass
	public static void stopReader() throws Exception {
		System.setProperty("user.home", sUserHome);
		// sReader is null when the reader's constructor threw.
		if (sReader != null) {
			sReader.close();
		}
		sSocat.destroy();
		// Waiting for socat to exit removes its links, which lets the folder delete succeed, since
		// File.delete only removes an empty directory.
		sSocat.waitFor();
		new File(sFolder, Plugin.CONFIG_FILE).delete();
		sFolder.delete();
	}

	private static String write(String key, int sector, int block, String data) {
		// Builds a write request for a single block in a single sector.
		return "{\"fct\":\"write\",\"key\":\"" + key + "\",\"sectors\":[{\"num\":" + sector + ",\"blocks\":[{\"num\":" + block + ",\"data\":\"" + data + "\"}]}]}";
	}

	@Test
	public void writeTwoBlocksThenReadPartGroupsThemBySector() throws Exception {
		JSONObject written = exchange("{\"fct\":\"write\",\"key\":\"" + KEY + "\",\"sectors\":[{\"num\":1,\"blocks\":[{\"num\":4,\"data\":\"" + BLOCK_4
				+ "\"}]},{\"num\":2,\"blocks\":[{\"num\":9,\"data\":\"" + BLOCK_9 + "\"}]}]}");
		assertEquals("OK", written.getString("status"));
		JSONObject read = exchange("{\"fct\":\"readPart\",\"key\":\"" + KEY + "\",\"sectors\":[{\"num\":1,\"blocks\":[{\"num\":4}]},{\"num\":2,\"blocks\":[{\"num\":9}]}]}");
		assertEquals("OK", read.getString("status"));
		JSONObject expected = new JSONObject("{\"sectors\":[{\"num\":1,\"blocks\":[{\"num\":4,\"data\":\"" + BLOCK_4
				+ "\"}]},{\"num\":2,\"blocks\":[{\"num\":9,\"data\":\"" + BLOCK_9 + "\"}]}]}");
		// similar compares values, ignoring key order within objects.
		assertTrue(read.getJSONArray("sectors").similar(expected.getJSONArray("sectors")));
	}

	@Test
	public void readAllGivesTheWrittenBlockInItsPlace() throws Exception {
		assertEquals("OK", exchange(write(KEY, 3, 13, BLOCK_9)).getString("status"));
		JSONObject reply = exchange("{\"fct\":\"readAll\",\"key\":\"" + KEY + "\"}");
		assertEquals("OK", reply.getString("status"));
		String data = reply.getString("data");
		// 64 blocks × 16 bytes = 1024 bytes, which is 2048 hex characters.
		assertEquals(2048, data.length());
		// Block 13 occupies hex characters 13 × 32 = 416 up to 448 of the dump.
		assertEquals(BLOCK_9, data.substring(13 * 32, 14 * 32));
	}

	@Test
	public void wrongKeyAnswersReaderStatusOrWriteError() throws Exception {
		String other = "FFFFFFFFFFFF";
		// The test expects a wrong key to give readPart the status "2" but write the status
		// WRITE_ERROR.
		assertEquals("2", exchange("{\"fct\":\"readPart\",\"key\":\"" + other + "\",\"sectors\":[{\"num\":1,\"blocks\":[{\"num\":4}]}]}").getString("status"));
		assertEquals("WRITE_ERROR", exchange(write(other, 1, 4, BLOCK_4)).getString("status"));
	}

	@Test
	public void writeOfShortDataAnswersWriteError() throws Exception {
		// "0011" is 2 bytes, short of a 16-byte block.
		assertEquals("WRITE_ERROR", exchange(write(KEY, 1, 4, "0011")).getString("status"));
	}
}
