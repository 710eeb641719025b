// Part of the server replacement that stands in for the maker's servers: the content API under
// /api/apps/ (apps near a point, apps, maps, placemarks, pages, events, search, tags, SSO settings)
// and the sample images under /api/images/.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists are paged: {"results":[...], "next": url or null}, with ?page=N (from 1) and
 * ?page_size=M (default 20).
 */
class ContentHandler implements HttpHandler {
    private static final int DEFAULT_PAGE_SIZE = 20;
    private static final int DEFAULT_SEARCH_LIMIT = 20;

    private final StubServer server;

    ContentHandler(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                server.sendError(exchange, 405, "method_not_allowed");
                return;
            }
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            String[] segments = path.split("/");
            Map<String, String> query = StubServer.parseParams(exchange.getRequestURI().getRawQuery());
            if (segments[0].equals("images")) {
                sendImage(exchange, segments.length == 2 ? segments[1] : "");
            } else if (segments.length == 2 && segments[1].equals("nearby")) {
                sendPage(exchange, path, nearby(query), query);
            } else if (segments.length == 3 && segments[1].equals("by-domain")) {
                sendOne(exchange, find(server.apps, "url_name", segments[2]));
            } else if (segments.length >= 2) {
                JSONObject app = find(server.apps, "id", segments[1]);
                if (app == null) {
                    server.sendError(exchange, 404, "not_found");
                } else if (segments.length == 2) {
                    server.sendJson(exchange, 200, app);
                } else {
                    handleAppPath(exchange, path, app, Arrays.copyOfRange(segments, 2, segments.length), query);
                }
            } else {
                server.sendError(exchange, 404, "not_found");
            }
        } catch (JSONException | NumberFormatException e) {
            server.sendError(exchange, 400, "bad_request");
        }
    }

    private void handleAppPath(HttpExchange exchange, String path, JSONObject app, String[] segments,
                               Map<String, String> query) throws IOException, JSONException {
        String appId = app.getString("id");
        String id = segments.length == 2 ? segments[1] : null;
        if (segments.length > 2) {
            server.sendError(exchange, 404, "not_found");
            return;
        }
        switch (segments[0]) {
            case "maps":
                List<JSONObject> maps = list(app.optJSONArray("maps"));
                if (id != null) {
                    sendOne(exchange, find(maps, "id", id));
                } else {
                    sendPage(exchange, path, maps, query);
                }
                break;
            case "placemarks":
                List<JSONObject> placemarks = forApp(server.placemarks, appId);
                if (id != null) {
                    sendOne(exchange, find(placemarks, "id", id));
                } else {
                    List<String> ids = query.containsKey("ids") ? Arrays.asList(query.get("ids").split(",")) : null;
                    List<JSONObject> found = new ArrayList<>();
                    for (JSONObject placemark : placemarks) {
                        if ((!query.containsKey("map") || query.get("map").equals(placemark.optString("map_id")))
                                && (!query.containsKey("category") || inCategory(app, placemark, query.get("category")))
                                && (ids == null || ids.contains(placemark.optString("id")))) {
                            found.add(placemark);
                        }
                    }
                    sendPage(exchange, path, found, query);
                }
                break;
            case "pages":
                List<JSONObject> pages = forApp(server.pages, appId);
                if (id != null) {
                    sendOne(exchange, find(pages, "id", id));
                } else {
                    List<String> ids = query.containsKey("ids") ? Arrays.asList(query.get("ids").split(",")) : null;
                    List<JSONObject> found = new ArrayList<>();
                    for (JSONObject page : pages) {
                        if (ids == null || ids.contains(page.optString("id"))) {
                            found.add(page);
                        }
                    }
                    sendPage(exchange, path, found, query);
                }
                break;
            case "events":
                List<JSONObject> events = new ArrayList<>();
                for (JSONObject event : forApp(server.events, appId)) {
                    if (!query.containsKey("placemark") || query.get("placemark").equals(event.optString("placemark_id"))) {
                        events.add(event);
                    }
                }
                sendPage(exchange, path, events, query);
                break;
            case "tags":
                List<JSONObject> tags = new ArrayList<>();
                for (JSONObject tag : forApp(server.tags, appId)) {
                    if ((!query.containsKey("map") || query.get("map").equals(tag.optString("map_id")))
                            && (!query.containsKey("mac") || query.get("mac").equalsIgnoreCase(tag.optString("mac")))) {
                        tags.add(tag);
                    }
                }
                sendPage(exchange, path, tags, query);
                break;
            case "sso":
                sendPage(exchange, path, forApp(server.sso, appId), query);
                break;
            case "search":
                server.sendJson(exchange, 200, new JSONObject().put("results", new JSONArray(search(appId, query))));
                break;
            default:
                server.sendError(exchange, 404, "not_found");
        }
    }

    /** A category names a type ("cafe"), a type name ("Cafe") or one of the app's facilities ("Cafes"). */
    private static boolean inCategory(JSONObject app, JSONObject placemark, String category) throws JSONException {
        String type = placemark.optString("type");
        if (category.equalsIgnoreCase(type) || category.equalsIgnoreCase(placemark.optString("type_name"))) {
            return true;
        }
        for (JSONObject facility : list(app.optJSONArray("facilities"))) {
            if (category.equalsIgnoreCase(facility.optString("name")) && type.equalsIgnoreCase(facility.optString("type"))) {
                return true;
            }
        }
        return false;
    }

    /** The organisation's apps, each with its "distance" in metres from lat/lng, nearest first. */
    private List<JSONObject> nearby(Map<String, String> query) throws JSONException {
        String org = query.get("org");
        double lat = Double.parseDouble(query.getOrDefault("lat", "0"));
        double lng = Double.parseDouble(query.getOrDefault("lng", "0"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject app : server.apps) {
            JSONObject organization = app.optJSONObject("organization");
            JSONObject location = app.optJSONObject("location");
            if (org == null || organization != null && org.equals(organization.optString("id"))
                    || location != null && org.equals(location.optString("id"))) {
                JSONObject copy = new JSONObject(app.toString());
                copy.put("distance", Math.round(distance(lat, lng, app.getDouble("latitude"), app.getDouble("longitude"))));
                found.add(copy);
            }
        }
        found.sort(Comparator.comparingLong(app -> app.optLong("distance")));
        return found;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // --- search ---

    private static final Pattern TOKEN = Pattern.compile("\\(|\\)|[^\\s()]+");

    /**
     * The query's plain words must all occur in an item's name or type; "kind:x" (or "kind=x")
     * terms give the kinds searched (all when none); other "field:value" terms must hold, or must
     * not hold after NOT. "type_name_suggestions:word" searches facility names.
     * With suggestions=true the hits are placemark types, one "nearest" link each; with
     * is_facility=true only the app's facility types.
     */
    private List<JSONObject> search(String appId, Map<String, String> query) throws JSONException {
        List<String> words = new ArrayList<>();
        Set<String> kinds = new HashSet<>();
        Map<String, String> required = new LinkedHashMap<>();
        Map<String, String> excluded = new LinkedHashMap<>();
        boolean negate = false;
        Matcher matcher = TOKEN.matcher(query.getOrDefault("q", ""));
        while (matcher.find()) {
            String token = matcher.group();
            if (token.equals("NOT")) {
                negate = true;
                continue;
            }
            int separator = indexOfSeparator(token);
            if (separator > 0) {
                String field = token.substring(0, separator);
                String value = token.substring(separator + 1).toLowerCase(Locale.ROOT);
                if (field.equals("type_name_suggestions")) {
                    words.add(value);
                } else if (field.equals("kind") && !negate) {
                    kinds.add(value);
                } else {
                    (negate ? excluded : required).put(field, value);
                }
            } else if (!token.equals("AND") && !token.equals("OR") && !token.equals("(") && !token.equals(")")) {
                words.add(token.toLowerCase(Locale.ROOT));
            }
            negate = false;
        }
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : DEFAULT_SEARCH_LIMIT;

        List<JSONObject> links = new ArrayList<>();
        if ("true".equals(query.get("suggestions"))) {
            Set<String> types = new HashSet<>();
            Set<String> facilities = new HashSet<>();
            JSONArray appFacilities = find(server.apps, "id", appId).optJSONArray("facilities");
            for (int i = 0; appFacilities != null && i < appFacilities.length(); i++) {
                facilities.add(appFacilities.getJSONObject(i).optString("type"));
            }
            boolean facilitiesOnly = "true".equals(query.get("is_facility"));
            for (JSONObject placemark : forApp(server.placemarks, appId)) {
                if (matches(words, placemark.optString("type_name")) && types.add(placemark.optString("type"))
                        && (!facilitiesOnly || facilities.contains(placemark.optString("type")))) {
                    links.add(new JSONObject()
                            .put("kind", "directions")
                            .put("title", placemark.optString("type_name"))
                            .put("facility_name", placemark.optString("type_name"))
                            .put("type", placemark.optString("type"))
                            .put("destination", placemark.optString("type")));
                }
            }
        } else {
            for (JSONObject item : searchItems(appId)) {
                String kind = item.getString("kind");
                if ((kinds.isEmpty() || kinds.contains(kind))
                        && matches(words, item.optString("title") + " " + item.optString("subtitle") + " " + item.optString("type"))
                        && fieldsMatch(item, required, true) && fieldsMatch(item, excluded, false)) {
                    links.add(item);
                }
            }
        }
        return links.size() > limit ? links.subList(0, limit) : links;
    }

    private static int indexOfSeparator(String token) {
        int colon = token.indexOf(':');
        int equals = token.indexOf('=');
        return colon < 0 ? equals : equals < 0 ? colon : Math.min(colon, equals);
    }

    private static boolean matches(List<String> words, String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!lower.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** Every field must equal its value (wanted) or must not (not wanted); items lacking it pass. */
    private static boolean fieldsMatch(JSONObject item, Map<String, String> fields, boolean wanted) {
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (item.has(field.getKey())
                    && item.optString(field.getKey()).toLowerCase(Locale.ROOT).equals(field.getValue()) != wanted) {
                return false;
            }
        }
        return true;
    }

    /** Every placemark, page, event and tag of the app as a search link. */
    private List<JSONObject> searchItems(String appId) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject placemark : forApp(server.placemarks, appId)) {
            items.add(new JSONObject()
                    .put("kind", "placemark")
                    .put("title", placemark.optString("name"))
                    .put("subtitle", placemark.optString("type_name"))
                    .put("id", placemark.getString("id"))
                    .put("map_id", placemark.optString("map_id"))
                    .put("url", "placemark/" + placemark.getString("id"))
                    .put("type", placemark.optString("type"))
                    .put("facility_name", placemark.optString("type_name"))
                    .put("color", placemark.optString("color")));
        }
        for (JSONObject page : forApp(server.pages, appId)) {
            items.add(new JSONObject()
                    .put("kind", "page")
                    .put("title", page.optString("title"))
                    .put("id", page.getString("id"))
                    // a web page's hit carries its address, the one the app opens
                    .put("url", page.optString("page_url").isEmpty() ? "page/" + page.getString("id") : page.optString("page_url"))
                    .put("page_type", page.optString("type")));
        }
        for (JSONObject event : forApp(server.events, appId)) {
            items.add(new JSONObject()
                    .put("kind", "event")
                    .put("title", event.optString("title"))
                    .put("subtitle", event.optString("start"))
                    .put("id", event.getString("id"))
                    .put("url", "event/" + event.getString("id")));
        }
        for (JSONObject tag : forApp(server.tags, appId)) {
            items.add(new JSONObject()
                    .put("kind", tag.optString("kind", "beacontag"))
                    .put("title", tag.optString("title", tag.optString("name")))
                    .put("subtitle", tag.optString("name"))
                    .put("id", tag.getString("mac"))
                    .put("map_id", tag.optString("map_id"))
                    .put("x", tag.optDouble("x"))
                    .put("y", tag.optDouble("y"))
                    .put("is_control_tag", tag.optBoolean("control")));
        }
        return items;
    }

    // --- helpers ---

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static List<JSONObject> forApp(List<JSONObject> items, String appId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : items) {
            if (appId.equals(item.optString("app_id"))) {
                found.add(item);
            }
        }
        return found;
    }

    static JSONObject find(List<JSONObject> items, String key, String value) {
        for (JSONObject item : items) {
            if (value.equals(item.optString(key))) {
                return item;
            }
        }
        return null;
    }

    private void sendOne(HttpExchange exchange, JSONObject item) throws IOException {
        if (item == null) {
            server.sendError(exchange, 404, "not_found");
        } else {
            server.sendJson(exchange, 200, item);
        }
    }

    /** One page of the items; "next" repeats the request with the following page number. */
    private void sendPage(HttpExchange exchange, String path, List<JSONObject> items, Map<String, String> query)
            throws IOException, JSONException {
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        int pageSize = Math.max(1, Integer.parseInt(query.getOrDefault("page_size", String.valueOf(DEFAULT_PAGE_SIZE))));
        int from = Math.min(items.size(), (page - 1) * pageSize);
        int to = Math.min(items.size(), from + pageSize);
        Object next = JSONObject.NULL;
        if (to < items.size()) {
            Map<String, String> nextQuery = new LinkedHashMap<>(query);
            nextQuery.put("page", String.valueOf(page + 1));
            nextQuery.put("page_size", String.valueOf(pageSize));
            StringBuilder url = new StringBuilder("${base}/").append(path);
            char separator = '?';
            for (Map.Entry<String, String> param : nextQuery.entrySet()) {
                url.append(separator).append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
                separator = '&';
            }
            next = url.toString();
        }
        server.sendJson(exchange, 200, new JSONObject()
                .put("results", new JSONArray(items.subList(from, to)))
                .put("next", next));
    }

    /** A file from the data folder's images/ folder. */
    private void sendImage(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(server.dataDir, "images"), name);
        if (!file.isFile()) {
            server.sendError(exchange, 404, "not_found");
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        StubServer.send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }
}
