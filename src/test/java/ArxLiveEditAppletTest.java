/*
 * Exercises ArxLiveEditApplet against a throwaway local HTTP server and a temporary home
 * directory. start() initialises each test's applet with attachment 7 and file notes.txt, whose
 * local copy is expected at .arxspan/7_notes.txt under that home. Network tests first call serve()
 * and put its URL into downloadUrl or uploadUrl, and stop() shuts that server down.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class ArxLiveEditAppletTest {

	@TempDir
	Path home;

	private ArxLiveEditApplet applet;
	private Path local;
	private HttpServer server;
	/**
	 * Collects the bodies of every request in one test, so a test can check what was posted while
	 * requests counts how often.
	 */
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private int requests;

	@BeforeEach
	void start() {
		// Must run before init(), which creates the .arxspan working directory under user.home, so
		// each test writes only inside its own temporary directory.
		System.setProperty("user.home", this.home.toString());
		this.applet = new ArxLiveEditApplet();
		this.applet.init();
		this.applet.attachmentId = "7";
		this.applet.fileName = "notes.txt";
		this.applet.fileLabel = "Label";
		this.applet.description = "Edited notes";
		this.local = this.home.resolve(".arxspan/7_notes.txt");
	}

	@AfterEach
	void stop() {
		if(this.server != null) {
			this.server.stop(0);
		}
	}

	/** Starts a server on 127.0.0.1 that records each request body and answers with status and body. */
	private String serve(int status, byte[] body) throws Exception {
		// Port 0 lets the system pick a free port; the returned URL uses the port actually bound,
		// and the "/" context also answers its /attachment path.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", exchange -> {
			this.requests++;
			byte[] buffer = new byte[1024];
			for(int length; (length = exchange.getRequestBody().read(buffer)) != -1; ) {
				this.received.write(buffer, 0, length);
			}
			// A length of -1 tells HttpServer there is no response body, whereas 0 would mean a
			// chunked one.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		this.server.start();
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/attachment";
	}

	@Test
	void initCreatesWorkingDirectoryAndIsReady() {
		assertTrue(Files.isDirectory(this.home.resolve(".arxspan")));
		assertTrue(ArxLiveEditApplet.isReady());
	}

	@Test
	void fileExistsOnlyForLocalCopyInsideWorkingDirectory() throws Exception {
		assertFalse(this.applet.fileExists());
		Files.write(this.local, "x".getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(this.applet.fileExists());
		this.applet.fileName = "../x.txt";
		// A directory literally named 7_.. makes the file really exist at the joined path, so the
		// expected false comes from the name, not from a missing file.
		Files.createDirectories(this.home.resolve(".arxspan/7_.."));
		Files.write(this.home.resolve(".arxspan/7_../x.txt"), "x".getBytes(StandardCharsets.ISO_8859_1));
		assertFalse(this.applet.fileExists());
	}

	@Test
	void checkOutSavesServedBytesAndOpensThem() throws Exception {
		// NUL, 0xff and CRLF check that the download is saved byte for byte, with no text
		// conversion.
		byte[] served = {'h', 'i', 0, (byte) 0xff, '\r', '\n'};
		this.applet.downloadUrl = serve(200, served);
		assertTrue(this.applet.checkOut());
		assertArrayEquals(served, Files.readAllBytes(this.local));
	}

	@Test
	void checkOutFailsWhenServerAnswersNotFound() throws Exception {
		this.applet.downloadUrl = serve(404, new byte[0]);
		assertFalse(this.applet.checkOut());
	}

	@Test
	void checkInPostsMultipartAndDeletesLocalCopyOn200() throws Exception {
		Files.write(this.local, "edited text".getBytes(StandardCharsets.ISO_8859_1));
		this.applet.uploadUrl = serve(200, new byte[0]);
		assertTrue(this.applet.checkIn());
		assertFalse(Files.exists(this.local));
		assertEquals(1, this.requests);
		String body = new String(this.received.toByteArray(), StandardCharsets.ISO_8859_1);
		String part = "Content-Type: text/plain; charset=ISO-8859-1\r\n\r\n";
		// The backreference \1 requires the same boundary at every delimiter, and the parts must
		// come in order: label, description, then the file part named file1_ plus the attachment
		// id.
		assertTrue(body.matches("--(\\w+)\r\nContent-Disposition: form-data; name=\"fileLabel\"\r\n" + part
			+ "Label\r\n--\\1\r\nContent-Disposition: form-data; name=\"description\"\r\n" + part
			+ "Edited notes\r\n--\\1\r\nContent-Disposition: form-data; name=\"file1_7\"; filename=\"notes.txt\"\r\n"
			+ "Content-Type: text/plain\r\nContent-Transfer-Encoding: binary\r\n\r\nedited text\r\n--\\1--\r\n"), body);
	}

	@Test
	void checkInKeepsLocalCopyWhenUploadFails() throws Exception {
		Files.write(this.local, "edited text".getBytes(StandardCharsets.ISO_8859_1));
		this.applet.uploadUrl = serve(500, new byte[0]);
		assertFalse(this.applet.checkIn());
		assertTrue(Files.exists(this.local));
	}

	@Test
	void checkInWithoutLocalCopyPostsNothing() throws Exception {
		this.applet.uploadUrl = serve(200, new byte[0]);
		assertFalse(this.applet.checkIn());
		// Zero requests shows checkIn gives up before connecting when there is no local copy.
		assertEquals(0, this.requests);
	}
}
