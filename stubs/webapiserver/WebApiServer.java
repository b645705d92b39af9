/*
 * Stand-in for the Spotify Web API server, which can't be reached here: a small working
 * replacement on the JDK's HttpServer, bound to this machine's loopback address. It answers
 * GET /v1/me, /v1/me/playlists (limit, offset) and /v1/tracks/{id} from a JSON data file
 * ({"token": ..., "me": {...}, "playlists": [...], "tracks": {id: {...}}}), with 401 for a
 * request without the data's token and 404 for an unknown track. Any other path is a file beside
 * the data file (cover images). Where the data says {base}, it writes its own base URL.
 */
package webapiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WebApiServer {

    private final HttpServer server;
    private final File folder;
    private final JsonObject data;

    /** Port 0 takes any free port. */
    public WebApiServer(File dataFile, int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        folder = dataFile.getAbsoluteFile().getParentFile();
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        data = new JsonParser().parse(text.replace("{base}", getBaseUrl())).getAsJsonObject();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public String getBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** What SpotifyApi's endpoint setting (spotify.stub.endpoint) is to point at. */
    public String getEndpoint() {
        return getBaseUrl() + "/v1";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith("/v1/")) {
            File file = new File(folder, path).getCanonicalFile();
            if (file.isFile() && file.getParentFile().equals(folder.getCanonicalFile())) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                sendError(exchange, 404, "no such file");
            }
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!("Bearer " + data.get("token").getAsString()).equals(authorization)) {
            sendError(exchange, 401, "Invalid access token");
            return;
        }
        if (path.equals("/v1/me")) {
            sendJson(exchange, data.get("me"));
        } else if (path.equals("/v1/me/playlists")) {
            sendJson(exchange, page(data.getAsJsonArray("playlists"), exchange.getRequestURI().getRawQuery()));
        } else if (path.startsWith("/v1/tracks/") && data.getAsJsonObject("tracks").has(path.substring(11))) {
            sendJson(exchange, data.getAsJsonObject("tracks").get(path.substring(11)));
        } else {
            sendError(exchange, 404, "Not found");
        }
    }

    private static JsonObject page(JsonArray all, String query) {
        // The default limit of 20 matches the Web API. Here, though, any limit and offset are
        // taken, whereas the Web API allows a limit only from 1 to 50.
        int limit = 20;
        int offset = 0;
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                if (kv[0].equals("limit")) {
                    limit = Integer.parseInt(value);
                } else if (kv[0].equals("offset")) {
                    offset = Integer.parseInt(value);
                }
            }
        }
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
            items.add(all.get(i));
        }
        // The page carries only items, limit, offset and total. The Web API's paging object also
        // has href, next and previous.
        JsonObject page = new JsonObject();
        page.add("items", items);
        page.addProperty("limit", limit);
        page.addProperty("offset", offset);
        page.addProperty("total", all.size());
        return page;
    }

    private static void sendJson(HttpExchange exchange, JsonElement body) throws IOException {
        send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
