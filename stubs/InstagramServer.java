// Stand-in for Instagram's web server, for the tests and the README's start: HTTPS on 127.0.0.1:443 with
// the key of the trust store that the JVM is given, serving the posts of a folder. A post is <id>.jpg (its
// image), <id>.txt (its author) and, for a video, <id>.mp4. /p/<id>/ is the post's page with its og: tags.
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class InstagramServer {

	static final Pattern PAGE = Pattern.compile("/p/([\\w-]+)/?");
	static final Pattern MEDIA = Pattern.compile("/media/([\\w-]+\\.(jpg|mp4))");

	public static HttpsServer start(File posts) throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String media = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/media/";
			Matcher page = PAGE.matcher(path), file = MEDIA.matcher(path);
			byte[] body = null;
			if (page.matches() && new File(posts, page.group(1) + ".txt").isFile()) {
				String id = page.group(1);
				String author = new String(Files.readAllBytes(new File(posts, id + ".txt").toPath()),
						StandardCharsets.UTF_8).trim();
				boolean video = new File(posts, id + ".mp4").isFile();
				String html = "<html><head>"
						+ meta("og:title", author + " on Instagram: post " + id)
						+ meta("og:type", video ? "video" : "instapp:photo")
						+ meta("og:image", media + id + ".jpg")
						+ (video ? meta("og:video", media + id + ".mp4") : "")
						+ "</head><body></body></html>";
				body = html.getBytes(StandardCharsets.UTF_8);
			} else if (file.matches() && new File(posts, file.group(1)).isFile()) {
				body = Files.readAllBytes(new File(posts, file.group(1)).toPath());
			}
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null)
					out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String meta(String property, String content) {
		return "<meta property=\"" + property + "\" content=\"" + content.replace("\"", "&quot;") + "\">";
	}
}
