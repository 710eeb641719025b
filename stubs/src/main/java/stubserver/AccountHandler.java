// Part of the server replacement that stands in for the maker's servers and the sign-in provider:
// login with email/password or refresh token, account info, logout, and a minimal OpenID sign-in
// (authorize, token, userinfo) over the sample users.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The authorize step has no login form: it signs in the user named by login_hint, or the first
 * sample user.
 */
class AccountHandler implements HttpHandler {
    private final StubServer server;
    /** Authorization code -> account email; each code is used once. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /**
     * An OpenID Connect provider keys HS256 id tokens with the client's secret, so the client can
     * check them. Here they are keyed with this random value, made anew for each handler and given
     * to no client.
     */
    private final byte[] signingKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

    AccountHandler(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        String route = exchange.getRequestMethod() + " " + path;
        try {
            switch (route) {
                case "POST login":
                    login(exchange, new JSONObject(StubServer.readBody(exchange)));
                    break;
                case "GET account":
                case "GET oauth/userinfo": {
                    String email = server.userForToken(StubServer.bearer(exchange));
                    if (email == null) {
                        server.sendError(exchange, 401, "unauthorized");
                    } else {
                        server.sendJson(exchange, 200, userInfo(email));
                    }
                    break;
                }
                case "POST logout": {
                    StubServer.Session session = sessionOf(exchange);
                    if (session == null) {
                        server.sendError(exchange, 401, "unauthorized");
                    } else {
                        server.sessionsByAccessToken.remove(session.accessToken);
                        server.refreshTokens.remove(session.refreshToken);
                        StubServer.send(exchange, 204, null, new byte[0]);
                    }
                    break;
                }
                case "GET oauth/authorize":
                    authorize(exchange, StubServer.parseParams(exchange.getRequestURI().getRawQuery()));
                    break;
                case "POST oauth/token":
                    token(exchange, StubServer.parseParams(StubServer.readBody(exchange)));
                    break;
                default:
                    server.sendError(exchange, 404, "not_found");
            }
        } catch (JSONException e) {
            server.sendError(exchange, 400, "bad_request");
        }
    }

    /** {"email","password"} or {"refresh_token"} -> tokens; 401 when refused. */
    private void login(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        StubServer.Session session = null;
        if (body.has("refresh_token")) {
            String email = server.refreshTokens.get(body.getString("refresh_token"));
            if (email != null) {
                session = server.openSession(email, body.getString("refresh_token"));
            }
        } else {
            JSONObject user = server.user(body.optString("email"));
            if (user != null && user.getString("password").equals(body.optString("password"))) {
                session = server.openSession(user.getString("email"), null);
            }
        }
        if (session == null) {
            server.sendError(exchange, 401, "invalid_credentials");
            return;
        }
        server.sendJson(exchange, 200, new JSONObject()
                .put("access_token", session.accessToken)
                .put("refresh_token", session.refreshToken)
                .put("expires_in", StubServer.TOKEN_LIFETIME_SECONDS));
    }

    private StubServer.Session sessionOf(HttpExchange exchange) {
        String token = StubServer.bearer(exchange);
        return token != null && server.userForToken(token) != null ? server.sessionsByAccessToken.get(token) : null;
    }

    /** The user's account info with its email as "email" and "sub". */
    private JSONObject userInfo(String email) throws JSONException {
        JSONObject info = new JSONObject(server.user(email).getJSONObject("account").toString());
        info.put("email", email);
        info.put("sub", email);
        return info;
    }

    /** Redirects to redirect_uri with a new code and the given state. */
    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
        // Only redirect_uri is required here. The handler ignores client_id, response_type and
        // scope, and does not match the address to a registered one. An OpenID Connect provider
        // requires all of these and refuses a redirect address not registered for the client.
        String redirectUri = params.get("redirect_uri");
        if (redirectUri == null || redirectUri.isEmpty()) {
            server.sendError(exchange, 400, "invalid_request");
            return;
        }
        JSONObject user = params.containsKey("login_hint") ? server.user(params.get("login_hint")) : null;
        if (user == null) {
            user = server.users.get(0);
        }
        // Any nonce in the request is dropped, so the id token later made from this code has no
        // nonce claim. An OpenID Connect provider must copy a request's nonce into the id token.
        String code = UUID.randomUUID().toString();
        codes.put(code, user.getString("email"));
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + encode(code)
                + (params.containsKey("state") ? "&state=" + encode(params.get("state")) : "");
        exchange.getResponseHeaders().set("Location", location);
        StubServer.send(exchange, 302, null, new byte[0]);
    }

    /** grant_type authorization_code (code) or refresh_token (refresh_token) -> tokens. */
    private void token(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
        String email = null;
        String refreshToken = null;
        if ("authorization_code".equals(params.get("grant_type"))) {
            // The code is redeemed without checking client_id or that redirect_uri equals the one
            // sent to authorize, and a code never expires until it is used. An OAuth 2.0 server
            // makes both checks for this grant and lets a code expire shortly after issue.
            email = params.containsKey("code") ? codes.remove(params.get("code")) : null;
        } else if ("refresh_token".equals(params.get("grant_type")) && params.containsKey("refresh_token")) {
            refreshToken = params.get("refresh_token");
            email = server.refreshTokens.get(refreshToken);
        }
        if (email == null) {
            server.sendError(exchange, 400, "invalid_grant");
            return;
        }
        StubServer.Session session = server.openSession(email, refreshToken);
        server.sendJson(exchange, 200, new JSONObject()
                .put("access_token", session.accessToken)
                .put("id_token", idToken(email, params.get("client_id"), session.expiresAt))
                .put("refresh_token", session.refreshToken)
                .put("expires_in", StubServer.TOKEN_LIFETIME_SECONDS)
                .put("token_type", "Bearer"));
    }

    /** A JWT signed with HS256 whose claims are the user's info. */
    private String idToken(String email, String clientId, long expiresAt) throws JSONException {
        JSONObject claims = userInfo(email)
                .put("iss", server.getTlsBaseUrl() + "oauth")
                .put("iat", System.currentTimeMillis() / 1000)
                .put("exp", expiresAt / 1000);
        if (clientId != null) {
            claims.put("aud", clientId);
        }
        String base = server.getBaseUrl().substring(0, server.getBaseUrl().length() - 1);
        String unsigned = base64(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString())
                + "." + base64(claims.toString().replace("${base}", base));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return unsigned + "." + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
