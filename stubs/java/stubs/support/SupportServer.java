/*
 * Stand-in for the vendor's support upload server behind s2s.send.log.url (a remote web service
 * that can't be had): a small HTTP server on com.sun.net.httpserver that answers the two requests
 * of net.almevan.frp.support.LogSender on one path. A POST without an X-FRP header gets a fresh
 * random Blowfish key as the body and a session cookie; the multipart upload that follows must
 * carry that cookie and, in X-FRP, the Base64 of "AlmevanFRP" encrypted with the key
 * (Cipher "Blowfish"), else it is refused with 403. The uploaded file part is stored in a folder.
 * Kept under stubs/java so the build compiles it: the SendLogs test starts it in-process, and it
 * can be started from the install folder (lib/frp.jar).
 */
package stubs.support;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: java stubs.support.SupportServer [port (9400)] [folder (support-uploads)] [path (/upload)]
 */
public class SupportServer implements HttpHandler {

	private static final String COOKIE_NAME = "FRPSUPPORT";
	// What LogSender.TEXT_TO_ENCODE holds
	private static final String SIGNED_TEXT = "AlmevanFRP";
	private static final int KEY_LENGTH = 16;

	private final HttpServer server;
	private final File folder;
	private final SecureRandom random = new SecureRandom();
	// Session id (cookie value) -> key handed out, each usable for one upload
	private final Map<String, byte[]> keys = new ConcurrentHashMap<String, byte[]>();

	public SupportServer(int port, File folder, String path) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext(path, this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = readAll(exchange.getRequestBody());
			if (!"POST".equals(exchange.getRequestMethod())) {
				reply(exchange, 405, "POST only".getBytes(StandardCharsets.UTF_8));
			} else if (exchange.getRequestHeaders().getFirst("X-FRP") == null) {
				handOutKey(exchange);
			} else {
				upload(exchange, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private void handOutKey(HttpExchange exchange) throws IOException {
		byte[] key = new byte[KEY_LENGTH];
		random.nextBytes(key);
		String session = UUID.randomUUID().toString();
		keys.put(session, key);
		exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + session + "; Path=/");
		exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
		reply(exchange, 200, key);
	}

	private void upload(HttpExchange exchange, byte[] body) throws Exception {
		byte[] key = null;
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		Matcher m = Pattern.compile(COOKIE_NAME + "=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
		if (m.find()) {
			key = keys.remove(m.group(1));
		}
		if (key == null) {
			reply(exchange, 403, "Unknown session".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Cipher cipher = Cipher.getInstance("Blowfish");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "Blowfish"));
		byte[] expected = cipher.doFinal(SIGNED_TEXT.getBytes(StandardCharsets.UTF_8));
		byte[] signature = Base64.getMimeDecoder().decode(exchange.getRequestHeaders().getFirst("X-FRP"));
		if (!Arrays.equals(expected, signature)) {
			reply(exchange, 403, "Signature does not match".getBytes(StandardCharsets.UTF_8));
			return;
		}

		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
		if (!b.find()) {
			reply(exchange, 400, "Not multipart".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// ISO-8859-1 maps byte for byte, so indexes in the text are indexes in the body
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + b.group(1);
		Map<String, String> fields = new HashMap<String, String>();
		String fileName = null;
		byte[] fileData = null;
		int pos = text.indexOf(delimiter);
		while (pos >= 0 && !text.startsWith("--", pos + delimiter.length())) {
			int start = pos + delimiter.length() + 2;
			int headersEnd = text.indexOf("\r\n\r\n", start);
			int end = text.indexOf("\r\n" + delimiter, start);
			if (headersEnd < 0 || end < 0 || headersEnd > end) {
				break;
			}
			String headers = text.substring(start, headersEnd);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (file.find()) {
				fileName = file.group(1);
				fileData = Arrays.copyOfRange(body, headersEnd + 4, end);
			} else if (name.find()) {
				fields.put(name.group(1), new String(body, headersEnd + 4, end - headersEnd - 4, StandardCharsets.UTF_8));
			}
			pos = end + 2;
		}
		if (fileData == null) {
			reply(exchange, 400, "No file part".getBytes(StandardCharsets.UTF_8));
			return;
		}

		String serverName = fields.get("serverName") == null ? "unknown" : fields.get("serverName");
		File stored = new File(folder, safe(serverName) + "-" + System.currentTimeMillis() + "-" + safe(new File(fileName).getName()));
		OutputStream os = new FileOutputStream(stored);
		try {
			os.write(fileData);
		} finally {
			os.close();
		}
		System.out.println("Stored " + stored + " (" + fileData.length + " bytes) from " + fields.get("emailAddress")
				+ ": " + fields.get("comments"));
		reply(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
	}

	private static String safe(String name) {
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = is.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	private static void reply(HttpExchange exchange, int code, byte[] data) throws IOException {
		exchange.sendResponseHeaders(code, data.length);
		OutputStream os = exchange.getResponseBody();
		os.write(data);
		os.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9400;
		File folder = new File(args.length > 1 ? args[1] : "support-uploads");
		String path = args.length > 2 ? args[2] : "/upload";
		new SupportServer(port, folder, path);
		System.out.println("Support server stand-in on http://127.0.0.1:" + port + path + ", uploads stored in "
				+ folder.getAbsolutePath());
	}
}
