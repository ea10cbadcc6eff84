// Stand-in for the config server that Constants.URL names, which can't be had here. It listens on
// 127.0.0.1 and answers GET /?appId=<id> with the status and url given to put() for that app, as
// {"status":...,"url":...}; an appId it was not given gets 404.
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigServer {
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public void put(String appId, String status, String url) throws JSONException {
        answers.put(appId, new JSONObject().put("status", status).put("url", url).toString());
    }

    /** The address at which this server answers for the given app, for Constants.URL. */
    public String urlFor(String appId) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/?appId=" + appId;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String answer = null;
        String query = exchange.getRequestURI().getQuery();
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("appId=")) {
                answer = answers.get(parameter.substring("appId=".length()));
            }
        }
        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
