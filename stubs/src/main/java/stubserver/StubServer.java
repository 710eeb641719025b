// Stand-in for the maker's servers (content API, accounts, sign-in): a small HTTP server on
// 127.0.0.1 that serves the sample data in a data folder (stubs/data) and keeps tokens in memory.
// The OpenID sign-in answers on an HTTPS listener too, with the self-signed keystore in stubs/.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Usage: {@code new StubServer(dataDir).start(0)}, then point the app at {@link #getBaseUrl()}.
 * Paths under /api/ are answered by {@link ContentHandler} (apps and their content) and
 * {@link AccountHandler} (login, account, logout, OpenID sign-in); /api/ls/ by
 * LocationSharingHandler. Strings in the data may hold "${base}", served as the base URL without
 * its trailing slash, and "${tls}", the same for the HTTPS listener, which serves /api/oauth/.
 */
public class StubServer {
    static final int TOKEN_LIFETIME_SECONDS = 3600;
    /** The certificate for 127.0.0.1 and its key; the host trusts it (surefire's trustStore). */
    static final File KEYSTORE = new File("stubs/localhost.p12");
    static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    final File dataDir;
    final List<JSONObject> apps;
    final List<JSONObject> placemarks;
    final List<JSONObject> pages;
    final List<JSONObject> events;
    final List<JSONObject> tags;
    final List<JSONObject> users;
    final List<JSONObject> sso;

    private final Map<String, HttpHandler> handlers = new LinkedHashMap<>();
    private HttpServer httpServer;
    private HttpsServer httpsServer;

    /** A signed-in account: its access token, when that expires, and the refresh token. */
    static class Session {
        final String email;
        final String accessToken = UUID.randomUUID().toString();
        final String refreshToken;
        final long expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000L;

        Session(String email, String refreshToken) {
            this.email = email;
            this.refreshToken = refreshToken != null ? refreshToken : UUID.randomUUID().toString();
        }
    }

    final Map<String, Session> sessionsByAccessToken = new ConcurrentHashMap<>();
    /** Refresh token -> account email. */
    final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    /** Reads the sample data; fails with an unchecked exception when it can't be read. */
    public StubServer(File dataDir) {
        this.dataDir = dataDir;
        try {
            apps = load("apps.json");
            placemarks = load("placemarks.json");
            pages = load("pages.json");
            events = load("events.json");
            tags = load("tags.json");
            users = load("users.json");
            sso = load("sso.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad sample data in " + dataDir, e);
        }
        HttpHandler content = new ContentHandler(this);
        HttpHandler account = new AccountHandler(this);
        register("/api/apps/", content);
        register("/api/images/", content);
        register("/api/login", account);
        register("/api/account", account);
        register("/api/logout", account);
        register("/api/oauth/", account);
        register("/api/ls/", new LocationSharingHandler(this));
    }

    private List<JSONObject> load(String name) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        JSONArray array = new JSONArray(text);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /** Binds 127.0.0.1 on the port, 0 for any free one; the HTTPS listener on any free one. */
    public StubServer start(int port) {
        try {
            httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                keys.load(in, KEYSTORE_PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, KEYSTORE_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        for (Map.Entry<String, HttpHandler> handler : handlers.entrySet()) {
            httpServer.createContext(handler.getKey(), handler.getValue());
        }
        httpsServer.createContext("/api/oauth/", handlers.get("/api/oauth/"));
        httpServer.start();
        httpsServer.start();
        return this;
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/api/" */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    /** "https://127.0.0.1:<port>/api/" */
    public String getTlsBaseUrl() {
        return "https://127.0.0.1:" + httpsServer.getAddress().getPort() + "/api/";
    }

    public void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpsServer.stop(0);
            httpServer = null;
        }
    }

    /** Adds a handler for the paths starting with the prefix; the longest matching prefix wins. */
    public void register(String pathPrefix, HttpHandler handler) {
        handlers.put(pathPrefix, handler);
        if (httpServer != null) {
            httpServer.createContext(pathPrefix, handler);
        }
    }

    /** The account email of a valid (not expired, not logged out) access token, else null. */
    public String userForToken(String bearerToken) {
        Session session = bearerToken != null ? sessionsByAccessToken.get(bearerToken) : null;
        if (session == null) {
            return null;
        }
        if (session.expiresAt < System.currentTimeMillis()) {
            sessionsByAccessToken.remove(bearerToken);
            return null;
        }
        return session.email;
    }

    /** Starts a session for the account, keeping the given refresh token (null for a new one). */
    Session openSession(String email, String refreshToken) {
        Session session = new Session(email, refreshToken);
        sessionsByAccessToken.put(session.accessToken, session);
        refreshTokens.put(session.refreshToken, email);
        return session;
    }

    /** The user entry (email, password, account) for an email, or null. */
    JSONObject user(String email) {
        for (JSONObject user : users) {
            if (user.optString("email").equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    // --- HTTP helpers shared by the handlers ---

    static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return authorization.substring("Bearer ".length()).trim();
    }

    /** The query (or a form body) as decoded name -> value pairs. */
    static Map<String, String> parseParams(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** Sends JSON, with every "${base}" and "${tls}" replaced by their base URL without its trailing slash. */
    void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
        String base = getBaseUrl().substring(0, getBaseUrl().length() - 1);
        String tls = getTlsBaseUrl().substring(0, getTlsBaseUrl().length() - 1);
        send(exchange, status, "application/json; charset=utf-8",
                json.toString().replace("${base}", base).replace("${tls}", tls).getBytes(StandardCharsets.UTF_8));
    }

    void sendError(HttpExchange exchange, int status, String error) throws IOException {
        try {
            sendJson(exchange, status, new JSONObject().put("error", error));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: port (0 = any free one) and the data folder. Runs until the process ends. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
        StubServer server = new StubServer(dataDir).start(port);
        System.out.println("Serving " + dataDir + " at " + server.getBaseUrl() + " and " + server.getTlsBaseUrl());
    }
}
