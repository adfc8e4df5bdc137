// Stand-in for the servers the app reaches and that can't be had here: the content feed of
// www.videoportal.example with its media on video1.videoportal.example (see Feed), and the Apex ad
// server of apex-ad.com (see ApexAds). One HTTP server on 127.0.0.1:80 answers for all three
// hosts; stubs/hosts points their names at this machine. Run alone:
//   mvn -q test-compile && java -cp target/test-classes stubs.server.StubServer
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StubServer {

    /** Every request served, as "host/path?query" (method POST prefixed), in order. */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<String>();

    private static HttpServer server;
    private static Feed feed;

    /** An answer: status, content type and body. */
    static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer xml(String xml) {
            return new Answer(200, "text/xml; charset=utf-8",
                    ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
        }

        static Answer notFound() {
            return new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Starts the server once per process; a server already listening on the port (started by an
     * earlier run of this class in another class loader) is used as it is.
     */
    public static synchronized void ensureStarted() throws IOException {
        if (server != null) {
            return;
        }
        feed = Feed.load();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 50);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] requestBody = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        REQUESTS.add(("POST".equals(method) ? "POST " : "") + host + path + (query == null ? "" : "?" + query));

        Map<String, String> params = parseParams(query);
        if ("POST".equals(method)) {
            params.putAll(parseParams(new String(requestBody, StandardCharsets.UTF_8)));
        }
        Answer answer;
        if (host.equals("apex-ad.com")) {
            answer = ApexAds.answer(path, params);
        } else if (path.startsWith("/dnet/media/")) {
            answer = feed.media(path.substring("/dnet/media/".length()));
        } else if (host.equals("www.videoportal.example")) {
            answer = feed.answer(path, params);
        } else {
            answer = Answer.notFound();
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    /** Parameter names in lower case, values URL-decoded. */
    static Map<String, String> parseParams(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq).toLowerCase(Locale.US),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        ensureStarted();
        if (server == null) {
            System.err.println("port 80 of 127.0.0.1 is in use");
            System.exit(1);
        }
        System.out.println("Stub servers listening on 127.0.0.1:80");
    }
}
