/*
 * Stand-in for the web application that serves and receives the applet's attachments,
 * which is not part of this project. It listens on 127.0.0.1 only:
 *   GET /files/NAME  answers the bytes of DIR/NAME, or 404;
 *   POST /upload     stores the file parts of a multipart/form-data body under DIR, as
 *                    ArxLiveEditApplet.checkIn() sends it, and answers 200 (400 with no file part).
 * Start it from the project's root: java stubs/AttachmentServer.java PORT DIR
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AttachmentServer {

	private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");
	private static final Pattern HEADER_END = Pattern.compile("\n\r?\n");

	private final Path dir;

	public AttachmentServer(Path dir) {
		this.dir = dir;
	}

	public static void main(String[] args) throws IOException {
		AttachmentServer files = new AttachmentServer(Paths.get(args[1]).toAbsolutePath().normalize());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/files/", files::download);
		server.createContext("/upload", files::upload);
		server.start();
		System.out.println("[main]: Serving " + files.dir + " on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** The file NAME directly under DIR, or null for a name that leaves it. */
	private Path fileIn(String name) {
		Path file = this.dir.resolve(name).normalize();
		return this.dir.equals(file.getParent()) ? file : null;
	}

	private void download(HttpExchange exchange) throws IOException {
		Path file = fileIn(exchange.getRequestURI().getPath().substring("/files/".length()));
		if(file == null || !Files.isRegularFile(file)) {
			System.out.println("[download]: Not found: " + exchange.getRequestURI().getPath());
			answer(exchange, 404, new byte[0]);
			return;
		}
		System.out.println("[download]: Sending " + file);
		answer(exchange, 200, Files.readAllBytes(file));
	}

	private void upload(HttpExchange exchange) throws IOException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		String delimiter = "--" + type.replaceFirst(".*boundary=", "");
		// ISO-8859-1 maps each byte to one char and back, so binary content survives
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String[] parts = body.split(Pattern.quote(delimiter));
		int stored = 0;
		// parts[0] is the preamble; the part after the closing delimiter starts with "--"
		for(int i = 1; i < parts.length && !parts[i].startsWith("--"); i++) {
			Matcher headerEnd = HEADER_END.matcher(parts[i]);
			if(!headerEnd.find()) {
				continue;
			}
			String headers = parts[i].substring(0, headerEnd.start());
			String content = parts[i].substring(headerEnd.end());
			// the line end before the next delimiter is not content: "\n" or "\r\n"
			content = content.substring(0, content.length() - (content.endsWith("\r\n") ? 2 : content.endsWith("\n") ? 1 : 0));
			Matcher name = NAME.matcher(headers);
			String partName = name.find() ? name.group(1) : "";
			Matcher fileName = FILENAME.matcher(headers);
			if(!fileName.find()) {
				System.out.println("[upload]: " + partName + "=" + content);
				continue;
			}
			String clientName = fileName.group(1);
			Path file = fileIn(clientName.substring(Math.max(clientName.lastIndexOf('/'), clientName.lastIndexOf('\\')) + 1));
			if(file != null) {
				Files.write(file, content.getBytes(StandardCharsets.ISO_8859_1));
				System.out.println("[upload]: " + partName + ": stored " + file + " (" + content.length() + " bytes)");
				stored++;
			}
		}
		answer(exchange, stored > 0 ? 200 : 400, new byte[0]);
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
