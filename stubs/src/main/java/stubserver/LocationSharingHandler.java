// Part of the server replacement that stands in for the maker's servers: the location-sharing
// API under /api/ls/ (users, invites, friends, posted locations, photos), kept in memory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Identity is "Authorization: Bearer <ls user key>", except POST ls/users, which takes an account
 * access token and creates (or returns) that account's user. Errors answer {"error_code":"..."}.
 */
public class LocationSharingHandler implements HttpHandler {

    static final long INVITE_LIFETIME_MS = 7L * 24 * 60 * 60 * 1000;

    private static class LsUser {
        String key;
        String firstName;
        String lastName;
        byte[] photo;
        int photoVersion;
        final Set<String> friendKeys = new LinkedHashSet<>();
        // {app_id,map_id,x,y,timestamp} while sharing, else null
        JSONObject location;
    }

    private static class LsInvite {
        String key;
        String ownerKey;
        long created;
        // the app's deep link that accepts it, in the location it was made in
        String shareUrl;
    }

    private static class LsError extends Exception {
        final int status;

        LsError(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    private final StubServer server;
    private final Map<String, LsUser> usersByKey = new LinkedHashMap<>();
    private final Map<String, LsUser> usersByEmail = new LinkedHashMap<>();
    private final Map<String, LsInvite> invites = new LinkedHashMap<>();

    public LocationSharingHandler(StubServer server) {
        this.server = server;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.substring(path.indexOf("/ls/") + 4).split("/");
            String method = exchange.getRequestMethod();

            if (parts.length == 2 && parts[0].equals("photos") && method.equals("GET")) {
                LsUser user = usersByKey.get(parts[1].replaceFirst("\\.jpg$", ""));
                if (user == null || user.photo == null) throw new LsError(404, "not_found");
                StubServer.send(exchange, 200, "image/jpeg", user.photo);
                return;
            }
            if (parts.length == 1 && parts[0].equals("users") && method.equals("POST")) {
                server.sendJson(exchange, 200, userJson(userForAccount(StubServer.bearer(exchange))));
                return;
            }

            LsUser me = usersByKey.get(StubServer.bearer(exchange));
            if (me == null) throw new LsError(401, "unauthorized");
            String route = method + " " + parts[0] + (parts.length > 1 ? "/" + (parts.length > 2 ? "*/" + parts[2] : "*") : "");
            switch (route) {
                case "GET friends": {
                    JSONArray results = new JSONArray();
                    for (String key : me.friendKeys) {
                        results.put(friendJson(usersByKey.get(key)));
                    }
                    server.sendJson(exchange, 200, page(results));
                    return;
                }
                case "DELETE friends/*": {
                    LsUser friend = usersByKey.get(parts[1]);
                    if (friend == null || !me.friendKeys.contains(friend.key)) throw new LsError(404, "not_found");
                    me.friendKeys.remove(friend.key);
                    friend.friendKeys.remove(me.key);
                    server.sendJson(exchange, 200, new JSONObject());
                    return;
                }
                case "GET invites": {
                    JSONArray results = new JSONArray();
                    for (LsInvite invite : invites.values()) {
                        if (invite.ownerKey.equals(me.key) && !expired(invite)) results.put(inviteJson(invite));
                    }
                    server.sendJson(exchange, 200, page(results));
                    return;
                }
                case "POST invites": {
                    JSONObject app = ContentHandler.find(server.apps, "id", new JSONObject(StubServer.readBody(exchange)).optString("app_id"));
                    if (app == null) throw new LsError(400, "unknown");
                    LsInvite invite = new LsInvite();
                    invite.key = UUID.randomUUID().toString();
                    invite.ownerKey = me.key;
                    invite.created = System.currentTimeMillis();
                    invite.shareUrl = app.getJSONObject("organization").getString("url_scheme")
                        + "://meridian/sharing/locations/" + app.getString("id") + "/invites/" + invite.key;
                    invites.put(invite.key, invite);
                    server.sendJson(exchange, 200, inviteJson(invite));
                    return;
                }
                case "DELETE invites": {
                    for (Iterator<LsInvite> it = invites.values().iterator(); it.hasNext(); ) {
                        if (it.next().ownerKey.equals(me.key)) it.remove();
                    }
                    server.sendJson(exchange, 200, new JSONObject());
                    return;
                }
                case "POST invites/*/accept": {
                    LsInvite invite = invites.get(parts[1]);
                    if (invite == null || invite.ownerKey.equals(me.key)) throw new LsError(400, "invalid_invite");
                    if (expired(invite)) {
                        invites.remove(invite.key);
                        throw new LsError(410, "invite_expired");
                    }
                    LsUser owner = usersByKey.get(invite.ownerKey);
                    if (me.friendKeys.contains(owner.key)) throw new LsError(409, "already_friends");
                    invites.remove(invite.key);
                    me.friendKeys.add(owner.key);
                    owner.friendKeys.add(me.key);
                    server.sendJson(exchange, 200, friendJson(owner));
                    return;
                }
                case "POST location": {
                    JSONObject body = new JSONObject(StubServer.readBody(exchange));
                    JSONObject location = new JSONObject();
                    for (String name : new String[]{"app_id", "map_id", "x", "y"}) {
                        if (!body.isNull(name)) location.put(name, body.get(name));
                    }
                    location.put("timestamp", System.currentTimeMillis());
                    me.location = location;
                    server.sendJson(exchange, 200, new JSONObject());
                    return;
                }
                case "DELETE location":
                    me.location = null;
                    server.sendJson(exchange, 200, new JSONObject());
                    return;
                case "POST photo":
                    me.photo = Base64.getDecoder().decode(new JSONObject(StubServer.readBody(exchange)).getString("image"));
                    me.photoVersion++;
                    server.sendJson(exchange, 200, userJson(me));
                    return;
                case "DELETE photo":
                    me.photo = null;
                    server.sendJson(exchange, 200, userJson(me));
                    return;
                default:
                    throw new LsError(404, "not_found");
            }
        } catch (LsError e) {
            sendError(exchange, e.status, e.getMessage());
        } catch (JSONException | IllegalArgumentException e) {
            sendError(exchange, 400, "unknown");
        }
    }

    /** The same account email always gives the same user, named after the account. */
    private LsUser userForAccount(String accessToken) throws LsError {
        String email = accessToken != null ? server.userForToken(accessToken) : null;
        if (email == null) throw new LsError(401, "unauthorized");
        LsUser user = usersByEmail.get(email);
        if (user == null) {
            user = new LsUser();
            user.key = UUID.randomUUID().toString();
            JSONObject entry = server.user(email);
            JSONObject account = entry != null ? entry.optJSONObject("account") : null;
            String name = account != null ? account.optString("name", "").trim() : "";
            String[] names = (name.isEmpty() ? email.split("@")[0] : name).split("\\s+", 2);
            user.firstName = names[0];
            user.lastName = names.length > 1 ? names[1] : "";
            usersByEmail.put(email, user);
            usersByKey.put(user.key, user);
        }
        return user;
    }

    private static boolean expired(LsInvite invite) {
        return System.currentTimeMillis() - invite.created > INVITE_LIFETIME_MS;
    }

    private JSONObject userJson(LsUser user) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("key", user.key);
        json.put("first_name", user.firstName);
        json.put("last_name", user.lastName);
        json.put("full_name", (user.firstName + " " + user.lastName).trim());
        json.put("photo_url", user.photo == null ? JSONObject.NULL
            : server.getBaseUrl() + "ls/photos/" + user.key + ".jpg?v=" + user.photoVersion);
        return json;
    }

    private JSONObject friendJson(LsUser user) throws JSONException {
        JSONObject json = userJson(user);
        json.put("sharing", user.location != null);
        if (user.location != null) json.put("location", user.location);
        return json;
    }

    private JSONObject inviteJson(LsInvite invite) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("key", invite.key);
        json.put("share_url", invite.shareUrl);
        json.put("created", invite.created);
        return json;
    }

    private static JSONObject page(JSONArray results) throws JSONException {
        return new JSONObject().put("results", results).put("next", JSONObject.NULL);
    }

    private static void sendError(HttpExchange exchange, int status, String code) throws IOException {
        StubServer.send(exchange, status, "application/json; charset=utf-8",
            ("{\"error_code\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8));
    }
}
