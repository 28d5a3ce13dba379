// Stand-in for the API server behind apiRoot (not available here). It takes the app's form posts
// to apiRoot/apiVersion/apiString/ENDPOINT, keeps and prints each (endpoint, query, fields) and
// answers with what it kept, as JSON.
package apistandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    /** One form post as the server kept it. */
    public static final class Post {
        public final String endpoint;
        public final String query;
        public final Map<String, String> fields;

        Post(String endpoint, String query, Map<String, String> fields) {
            this.endpoint = endpoint;
            this.query = query;
            this.fields = fields;
        }

        @Override
        public String toString() {
            return endpoint + (query == null ? "" : "?" + query) + " " + fields;
        }
    }

    private final HttpServer server;
    private final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Listens on 127.0.0.1 at the port of apiRoot. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    /** The posts received so far, oldest first. */
    public List<Post> posts() {
        synchronized (posts) {
            return new ArrayList<>(posts);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The path is /apiVersion/apiString/ENDPOINT: the endpoint is all after the second part.
        String[] parts = exchange.getRequestURI().getPath().split("/", 4);
        String endpoint = parts.length == 4 ? parts[3] : exchange.getRequestURI().getPath();
        Map<String, String> fields = new LinkedHashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(readAll(in), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    fields.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
            }
        }
        Post post = new Post(endpoint, exchange.getRequestURI().getRawQuery(), fields);
        posts.add(post);
        System.out.println("API stand-in received " + exchange.getRequestMethod() + " " + post);

        byte[] answer;
        try {
            answer = new JSONObject().put("endpoint", endpoint).put("query", post.query)
                    .put("fields", new JSONObject(fields)).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }
}
