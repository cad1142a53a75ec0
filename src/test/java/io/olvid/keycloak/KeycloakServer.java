/*
 * Starts two child processes, the Olvid server stub as a single-file Java program and Keycloak's
 * kc.sh in dev mode, each on a port from freePort. It then polls Keycloak until the master realm
 * answers 200. After that it creates clients, realms, users and realm settings through the admin
 * REST API and the provider's configuration endpoint. The HTTP helpers build their URLs from base,
 * so they work only after start has set it. saveRealms goes through master, which setUp signs in
 * before its first console call. Browser keeps one cookie jar per signed-in session, so its
 * olvid-rest calls go out as that user.
 */
package io.olvid.keycloak;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test harness: starts, once per test run, the Olvid server stub and the Keycloak server unpacked
 * by the build (with the packaged provider) on 127.0.0.1 from an empty database, and sets up the
 * realms the tests use. Both processes stop when the test JVM exits.
 */
public final class KeycloakServer {
    public static final ObjectMapper JSON = new ObjectMapper();
    public static final String STUB_API_KEY = "stub-keycloak-api-key";
    public static final String PASSWORD = "password";
    public static final String CLIENT = "olvid-client";
    /**
     * Null until start has finished and doubles as its run-once guard; a start that throws leaves
     * it null, so a later call starts over.
     */
    public static String base;
    /**
     * The stub's stdout and stderr go here, one line per query it handles.
     */
    public static Path stubLog;
    private static final HttpClient http = HttpClient.newHttpClient();
    /**
     * Signed in to master as the bootstrap admin; saveRealms posts through it, so it is set in
     * setUp before the first saveRealms call.
     */
    public static Browser master;

    public static synchronized void start() throws Exception {
        // Repeat calls return here; synchronized keeps two concurrent first calls from launching
        // two pairs of processes.
        if (base != null) {
            return;
        }
        Path home = Path.of(System.getProperty("keycloak.home"));
        // Logs go to the parent of keycloak.home.
        Path target = home.getParent();
        int kcPort = freePort();
        int stubPort = freePort();
        stubLog = target.resolve("stub.log");
        // The java launcher runs the stub from source, with a path relative to the test JVM's
        // working directory; the arguments become the stub's port and its only accepted
        // keycloakApiKey.
        Process stub = new ProcessBuilder("java", "stubs/OlvidServerStub.java", "" + stubPort, STUB_API_KEY)
                .redirectErrorStream(true).redirectOutput(stubLog.toFile()).start();
        // Wiping data before start-dev gives Keycloak an empty database, so the realm and user
        // POSTs in setUp don't meet leftovers from an earlier run.
        deleteTree(home.resolve("data"));
        ProcessBuilder pb = new ProcessBuilder(home.resolve("bin/kc.sh").toString(), "start-dev", "--http-host=127.0.0.1",
                "--http-port=" + kcPort, "--spi-theme-selector-provider=olvid-theme-selector")
                .redirectErrorStream(true).redirectOutput(target.resolve("keycloak.log").toFile());
        // These variables create the bootstrap admin on an empty database; admin() and the master
        // login rely on admin/admin.
        pb.environment().put("KEYCLOAK_ADMIN", "admin");
        pb.environment().put("KEYCLOAK_ADMIN_PASSWORD", "admin");
        Process kc = pb.start();
        // kc.sh is a shell script that launches the server as a child, so descendants are
        // destroyed first; destroying only the script could leave the server running.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (Process p : List.of(kc, stub)) {
                p.descendants().forEach(ProcessHandle::destroy);
                p.destroy();
            }
        }));
        String url = "http://127.0.0.1:" + kcPort;
        // Each attempt is one second apart; an IOException after more than 300 attempts, or after
        // Keycloak's process has exited, ends the wait with the log path in the message.
        for (int i = 0; ; i++) {
            try {
                if (http.send(HttpRequest.newBuilder(URI.create(url + "/realms/master")).build(), HttpResponse.BodyHandlers.discarding()).statusCode() == 200) {
                    break;
                }
            } catch (IOException e) {
                if (i > 300 || !kc.isAlive()) {
                    throw new IllegalStateException("Keycloak did not start, see target/keycloak.log", e);
                }
            }
            Thread.sleep(1000);
        }
        // Set only once Keycloak answers, so the helpers called by setUp can use it.
        base = url;
        // The stub's URL is stored in each Olvid realm as olvidServerUrl.
        setUp("http://127.0.0.1:" + stubPort);
    }

    /**
     * Realms: "admins" (the admin realm with users of each console role), "app", "corp" and "ec"
     * (olvid realms; "ec" signs with an EC key and holds a wrong keycloakApiKey) and "plain" (no
     * flag).
     */
    private static void setUp(String stubUrl) throws Exception {
        // Master gets the same public client because setUp signs in to master with CLIENT; direct
        // grants allow the password grant in tokenResponse, and "*" admits the /callback redirect
        // used by login.
        admin("POST", "/realms/master/clients", Map.of("clientId", CLIENT, "publicClient", true, "directAccessGrantsEnabled", true, "redirectUris", List.of("*")));
        for (String realm : List.of("admins", "app", "corp", "ec", "plain")) {
            admin("POST", "/realms", Map.of("id", realm, "realm", realm, "enabled", true, "clients", List.of(Map.of("clientId", CLIENT, "publicClient", true, "directAccessGrantsEnabled", true, "redirectUris", List.of("*")))));
        }
        // An ecdsa-generated provider at priority 200 gives ec an EC key, which olvidRealm picks
        // by keyType "EC".
        admin("POST", "/realms/ec/components", Map.of("name", "ec", "providerId", "ecdsa-generated", "providerType", "org.keycloak.keys.KeyProvider", "config", Map.of("priority", List.of("200"))));
        createUser("admins", "boss", "Boss", "One", Map.of("olvid-role", "admin"));
        createUser("admins", "ed", "Ed", "Itor", Map.of("olvid-role", "editor"));
        createUser("admins", "vi", "Vi", "Ewer", Map.of("olvid-role", "viewer"));
        createUser("admins", "nobody", "No", "Role", Map.of());
        createUser("plain", "pat", "Pat", "Plain", Map.of());
        // Signs in through the form, not a token, because Browser.post carries the session cookies
        // to olvid-rest.
        master = login("master", "admin", "admin");
        // Console query 3 returns realmList, whose keyId objects olvidRealm reads.
        JsonNode realms = master.console(Map.of("q", 3)).get("realmList");
        ObjectNode list = JSON.createObjectNode();
        list.putPOJO("admins", Map.of("admin", true));
        list.putPOJO("plain", Map.of());
        list.putPOJO("app", olvidRealm(realms, "app", "RSA", stubUrl, STUB_API_KEY));
        list.putPOJO("corp", olvidRealm(realms, "corp", "RSA", stubUrl, STUB_API_KEY));
        // A key the stub doesn't hold makes it answer {"error":3} to every query from ec.
        list.putPOJO("ec", olvidRealm(realms, "ec", "EC", stubUrl, "wrong-api-key"));
        saveRealms(list, false);
    }

    /**
     * realms[realm].keyId maps key ids to objects with a keyType. Every id whose keyType matches
     * is appended. With one RSA key "k1" on app, keyChoosen is "k1"; with two matches the ids run
     * together; with none it is empty.
     */
    private static Map<String, Object> olvidRealm(JsonNode realms, String realm, String keyType, String stubUrl, String apiKey) {
        // A StringBuilder is used because a lambda can't assign a local variable.
        StringBuilder kid = new StringBuilder();
        realms.get(realm).get("keyId").fields().forEachRemaining(key -> {
            if (key.getValue().get("keyType").asText().equals(keyType)) {
                kid.append(key.getKey());
            }
        });
        return Map.of("olvid", true, "revocationAllowed", true, "olvidClient", CLIENT, "keyChoosen", kid.toString(), "olvidServerUrl", stubUrl, "keycloakApiKey", apiKey);
    }

    /**
     * Saves realm settings with the console's q=6, as the master admin.
     */
    public static JsonNode saveRealms(Object realmList, boolean enablePrometheusMetrics) throws Exception {
        // Returns null when the endpoint answers other than 200, as Browser.post does.
        return master.console(Map.of("q", 6, "realmListSettings", Map.of("realmList", realmList, "enablePrometheusMetrics", enablePrometheusMetrics)));
    }

    /**
     * Calls the admin REST API as the bootstrap admin; path is under /admin.
     */
    public static HttpResponse<String> admin(String method, String path, Object body) throws Exception {
        // Takes a fresh admin-cli token on every call, so no token expiry needs handling.
        String token = tokenResponse("master", "admin-cli", "admin", "admin").get("access_token").asText();
        // A null body sends no body, as the GET calls do.
        return http.send(HttpRequest.newBuilder(URI.create(base + "/admin" + path)).header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body))).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Creates an enabled user with PASSWORD and returns its id.
     */
    public static String createUser(String realm, String username, String first, String last, Map<String, String> attributes) throws Exception {
        // The admin API takes each attribute as a list of values, so each single value is wrapped.
        Map<String, List<String>> attrs = new java.util.HashMap<>();
        attributes.forEach((k, v) -> attrs.put(k, List.of(v)));
        HttpResponse<String> response = admin("POST", "/realms/" + realm + "/users", Map.of("username", username, "firstName", first, "lastName", last,
                "email", username + "@" + realm + ".test", "enabled", true, "attributes", attrs,
                "credentials", List.of(Map.of("type", "password", "value", PASSWORD, "temporary", false))));
        // A created user comes back with a Location ending in its id; any answer without one, such
        // as an error, throws with the response body as the message.
        String location = response.headers().firstValue("Location").orElseThrow(() -> new IllegalStateException(response.body()));
        return location.substring(location.lastIndexOf('/') + 1);
    }

    public static JsonNode user(String realm, String id) throws Exception {
        HttpResponse<String> response = admin("GET", "/realms/" + realm + "/users/" + id, null);
        // A 404 gives null; any other status is parsed as JSON.
        return response.statusCode() == 404 ? null : JSON.readTree(response.body());
    }

    private static JsonNode tokenResponse(String realm, String client, String username, String password) throws Exception {
        // Values go in unencoded, so they must not contain &, =, + or %.
        String form = "grant_type=password&client_id=" + client + "&username=" + username + "&password=" + password;
        return JSON.readTree(http.send(HttpRequest.newBuilder(URI.create(base + "/realms/" + realm + "/protocol/openid-connect/token"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * An access token of the user, from a password grant on the realm's test client.
     */
    public static String token(String realm, String username) throws Exception {
        return tokenResponse(realm, CLIENT, username, PASSWORD).get("access_token").asText();
    }

    /**
     * POSTs a JSON body to /realms/realm/olvid-rest/endpoint, with a bearer token when one is given.
     */
    public static JsonNode app(String realm, String endpoint, String token, Object body) throws Exception {
        // Unlike Browser.post, this sends no cookies and parses the body for any status.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/realms/" + realm + "/olvid-rest/" + endpoint))
                .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return JSON.readTree(http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * The shared client keeps no cookies and, by HttpClient's default, follows no redirects, so
     * the first response's body is returned.
     */
    public static HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    public static Browser login(String realm, String username) throws Exception {
        return login(realm, username, PASSWORD);
    }

    /**
     * Signs in through the realm's login form, as a browser does, keeping its cookies; lastPage is
     * where the redirects after the form end.
     */
    public static Browser login(String realm, String username, String password) throws Exception {
        Browser browser = new Browser(realm);
        // Opening the auth endpoint fills the Browser's cookie jar and returns the login page.
        String page = browser.send(HttpRequest.newBuilder(URI.create(base + "/realms/" + realm + "/protocol/openid-connect/auth?response_type=code&scope=openid&client_id="
                + CLIENT + "&redirect_uri=" + URLEncoder.encode(base + "/callback", StandardCharsets.UTF_8)))).body();
        // Takes the first action attribute on the page as the form's target; HTML escapes & as
        // &amp;, which is undone below.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        if (!action.find()) {
            throw new IllegalStateException("no login form: " + page);
        }
        // The redirects after posting are followed, and the cookies set along the way land in the
        // jar that signedIn checks.
        browser.lastPage = browser.send(HttpRequest.newBuilder(URI.create(action.group(1).replace("&amp;", "&")))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=" + URLEncoder.encode(username, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8)))).body();
        return browser;
    }

    public static final class Browser {
        public final String realm;
        public final CookieManager cookies = new CookieManager();
        public String lastPage;
        /**
         * Field initializers run in order, so cookies exists before this client is built around
         * it.
         */
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NORMAL).build();

        Browser(String realm) {
            this.realm = realm;
        }

        public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        public boolean signedIn() {
            // True once Keycloak has set its KEYCLOAK_IDENTITY session cookie in the jar.
            return cookies.getCookieStore().getCookies().stream().anyMatch(c -> c.getName().equals("KEYCLOAK_IDENTITY"));
        }

        public JsonNode post(String endpoint, Object body) throws Exception {
            HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(base + "/realms/" + realm + "/olvid-rest/" + endpoint))
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body))));
            // Any status other than 200 yields null.
            return response.statusCode() == 200 ? JSON.readTree(response.body()) : null;
        }

        public JsonNode console(Object body) throws Exception {
            // Console calls are posts to the configuration endpoint; q selects the query (3 reads
            // realmList, 6 saves settings).
            return post("configuration", body);
        }
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the OS choose the port; the socket is closed on return so the child
        // process can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void deleteTree(Path path) throws IOException {
        if (Files.exists(path)) {
            try (var paths = Files.walk(path)) {
                // Reverse order puts children before parents, for example data/h2/x before data/h2
                // before data, so each directory is empty when it is deleted.
                paths.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
