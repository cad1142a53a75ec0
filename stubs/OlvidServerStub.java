/*
 * Stand-in for the server that OlvidServerApi calls, which can't be had here. It is not that
 * server: it only answers the four queries the plug-in sends to <serverUrl>/keycloakQuery, keeps
 * its API keys and push topics in memory, and prints one line per query it takes.
 *
 * Run: java stubs/OlvidServerStub.java <port> <keycloakApiKey>   (listens on 127.0.0.1 only)
 * Point a realm at it with the console's q=6: olvidServerUrl http://127.0.0.1:<port>, keycloakApiKey.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OlvidServerStub {
    private static final int ERROR_INVALID_REQUEST = 1;
    private static final int ERROR_INVALID_API_KEY = 3;
    private static final int ERROR_API_KEY_NOT_FOUND = 4;

    // one "name": value pair of the flat JSON object the plug-in sends
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))");

    private static final SecureRandom random = new SecureRandom();
    private static final Set<String> apiKeys = new HashSet<>();
    private static final Set<String> pushTopics = new HashSet<>();
    private static String keycloakApiKey;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        keycloakApiKey = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/keycloakQuery", OlvidServerStub::handle);
        server.start();
        System.out.println("Olvid server stub listening on http://127.0.0.1:" + port);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> request = new HashMap<>();
        Matcher matcher = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (matcher.find()) {
            request.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        String q = request.get("q");
        String answer;
        if (!keycloakApiKey.equals(request.get("keycloakApiKey"))) {
            answer = error(ERROR_INVALID_API_KEY);
        } else if ("1".equals(q)) {
            String apiKey = newRandomValue();
            apiKeys.add(apiKey);
            answer = "{\"apiKey\":\"" + apiKey + "\"}";
        } else if ("2".equals(q)) {
            answer = apiKeys.remove(request.get("apiKeyToRevoke")) ? "{}" : error(ERROR_API_KEY_NOT_FOUND);
        } else if ("3".equals(q)) {
            answer = pushTopics.contains(request.get("pushTopic")) ? "{}" : error(ERROR_INVALID_REQUEST);
        } else if ("4".equals(q)) {
            String pushTopic = newRandomValue();
            pushTopics.add(pushTopic);
            answer = "{\"pushTopic\":\"" + pushTopic + "\"}";
        } else {
            answer = error(ERROR_INVALID_REQUEST);
        }
        System.out.println("query q=" + q + " apiKeyToRevoke=" + request.get("apiKeyToRevoke") + " pushTopic=" + request.get("pushTopic") + " -> " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static String error(int code) {
        return "{\"error\":" + code + "}";
    }

    private static String newRandomValue() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
