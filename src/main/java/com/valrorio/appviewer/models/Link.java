package com.valrorio.appviewer.models;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.directions.DirectionsDestination;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A target the host can open: a page or web page, a placemark, an event, a tag, directions, a
 * facility type, a friend or one of the app's sections. Its Kind picks the screen. Links from
 * JSON carry their own title and url ("page/&lt;id&gt;", "placemark/&lt;id&gt;" or a web URL), which
 * gives a page or placemark link its kind and id; a lookup of their target fills in the rest.
 */
public class Link implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public enum Kind {
        PAGE, FEATUREDPAGE, PLACEMARK, EVENT, ASSETBEACON, BEACONTAG, MAP, DIRECTIONS, SHOW_ON_MAP,
        /** the app's default (map) screen */
        HOME,
        /** the friends screen */
        FRIENDS,
        /** one friend, on the map */
        FRIEND,
        /** the list of tags */
        TAGS,
        /** the list of placemarks of one facility type */
        FACILITY
    }

    /**
     * How a web page opens: inside the app, or in the browser.
     */
    public enum Mode {
        HOSTED, BROWSER
    }

    private Kind kind;
    private Mode mode;
    private Page.Type pageType;
    private String id;
    private EditorKey parentKey;
    private String name;
    private String title;
    private String subtitle;
    private String url;
    private String websiteUrl;
    private String thumbnail;
    private int index;
    private Facility.Type facilityType;
    private String facilityName;
    private String destination;
    private int color = -1;
    private boolean tokenRequired;
    private transient WhitelabelPlacemark placemark;
    private transient DirectionsDestination directionsDestination;

    private Link(Kind kind) {
        this.kind = kind;
    }

    /**
     * A search hit, or an entry of a "links" array: {"title","subtitle","url"} plus, for search
     * hits, "kind", "id", "map_id", "type", "page_type", "facility_name", "destination", "color".
     */
    public static Link fromJson(JSONObject json) {
        Link link = new Link(kindOf(json.optString("kind")));
        link.title = json.optString("title", null);
        link.subtitle = json.optString("subtitle", null);
        link.url = json.optString("url", "");
        link.id = json.optString("id", null);
        if (link.kind == null && link.id == null && link.url.matches("(page|placemark)/.+")) {
            // an entry of a "links" array names its target only in its url
            link.kind = link.url.startsWith("page/") ? Kind.PAGE : Kind.PLACEMARK;
            link.id = link.url.substring(link.url.indexOf('/') + 1);
        }
        String mapId = json.optString("map_id", "");
        if (!mapId.isEmpty()) {
            link.parentKey = EditorKey.forMap(mapId, MeridianApplication.getAppId());
        }
        if (json.has("type")) {
            link.facilityType = Facility.Type.fromValue(json.optString("type"));
        }
        if (json.has("page_type")) {
            link.pageType = Page.typeOf(json.optString("page_type"));
        }
        link.facilityName = json.optString("facility_name", null);
        link.destination = json.optString("destination", null);
        link.color = Facility.parseColor(json.optString("color"), -1);
        return link;
    }

    private static Kind kindOf(String kind) {
        for (Kind k : Kind.values()) {
            if (k.name().equalsIgnoreCase(kind)) {
                return k;
            }
        }
        return null;
    }

    /**
     * A web page, opened as the mode says.
     */
    public static Link create(String title, String url, Mode mode) {
        return create(title, url, mode, false);
    }

    /**
     * A web page that, with tokenRequired, is loaded with the user's access token.
     */
    public static Link create(String title, String url, Mode mode, boolean tokenRequired) {
        Link link = new Link(Kind.PAGE);
        link.pageType = Page.Type.WEBPAGE;
        link.title = title;
        link.url = url;
        link.mode = mode;
        link.tokenRequired = tokenRequired;
        return link;
    }

    public static Link forPage(String pageId, Page.Type type, String title) {
        Link link = new Link(Kind.PAGE);
        link.id = pageId;
        link.pageType = type;
        link.title = title;
        link.url = "page/" + pageId;
        return link;
    }

    public static Link forPlacemark(String title, String placemarkId) {
        Link link = new Link(Kind.PLACEMARK);
        link.id = placemarkId;
        link.title = title;
        link.url = "placemark/" + placemarkId;
        return link;
    }

    /**
     * Directions to a placemark; parentKey is the placemark's map key.
     */
    public static Link createFromPlacemark(String title, String placemarkId, EditorKey parentKey) {
        Link link = new Link(Kind.DIRECTIONS);
        link.id = placemarkId;
        link.title = title;
        link.parentKey = parentKey;
        link.url = "placemark/" + placemarkId;
        return link;
    }

    public static Link createForEvent(String eventId, String title) {
        Link link = new Link(Kind.EVENT);
        link.id = eventId;
        link.title = title;
        return link;
    }

    public static Link forTag(String title, String mac) {
        Link link = new Link(Kind.BEACONTAG);
        link.id = mac;
        link.title = title;
        return link;
    }

    public static Link forTags() {
        return new Link(Kind.TAGS);
    }

    /**
     * Directions to the nearest placemark of a placemark type (typeName is its display name).
     */
    public static Link forCategory(String typeName, String type) {
        Link link = forFacilityType(Facility.Type.fromValue(type));
        link.title = typeName;
        link.facilityName = typeName;
        return link;
    }

    /**
     * Directions to the nearest placemark of a facility type.
     */
    public static Link forFacilityType(Facility.Type type) {
        Link link = new Link(Kind.DIRECTIONS);
        link.facilityType = type;
        return link;
    }

    /**
     * The placemarks of a facility type; facility, when given, lends its colour.
     */
    public static Link forFacility(Facility facility, Facility.Type type, String name) {
        Link link = new Link(Kind.FACILITY);
        link.facilityType = type;
        link.facilityName = name;
        link.title = name;
        if (facility != null) {
            link.color = facility.getColor();
        }
        return link;
    }

    public static Link defaultLink() {
        return new Link(Kind.HOME);
    }

    /**
     * The friends screen, for a user who goes on without an account.
     */
    public static Link guestLink() {
        return new Link(Kind.FRIENDS);
    }

    /**
     * A friend whose map is unknown, by name.
     */
    public static Link forName(String fullName) {
        Link link = new Link(Kind.FRIEND);
        link.title = fullName;
        return link;
    }

    /**
     * A friend (by user key) on the map they are on.
     */
    public static Link forMapKey(String friendKey, EditorKey mapKey) {
        Link link = new Link(Kind.FRIEND);
        link.id = friendKey;
        link.parentKey = mapKey;
        return link;
    }

    public static Link forDirections(String name, EditorKey mapKey, DirectionsDestination destination) {
        Link link = new Link(Kind.DIRECTIONS);
        link.title = name;
        link.parentKey = mapKey;
        link.directionsDestination = destination;
        return link;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public boolean isDirections() {
        return kind == Kind.DIRECTIONS;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Page.Type getPageType() {
        return pageType;
    }

    public void setPageType(Page.Type pageType) {
        this.pageType = pageType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The key of the app (pages) or map (placemarks, friends) the target belongs to.
     */
    public EditorKey getParentKey() {
        return parentKey;
    }

    public void setParentKey(EditorKey parentKey) {
        this.parentKey = parentKey;
    }

    /**
     * The name of the looked-up target; null until a lookup sets it.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The web address of a looked-up page.
     */
    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * The position of the link in its page's links.
     */
    public int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    public Facility.Type getFacilityType() {
        return facilityType;
    }

    public String getFacilityName() {
        return facilityName;
    }

    /**
     * What directions lead to, such as the placemark type whose nearest placemark is wanted.
     */
    public String getDestination() {
        return destination;
    }

    /**
     * The link's own colour, -1 for none.
     */
    public int getColor() {
        return color;
    }

    public boolean isTokenRequired() {
        return tokenRequired;
    }

    public WhitelabelPlacemark getPlacemark() {
        return placemark;
    }

    public void setPlacemark(WhitelabelPlacemark placemark) {
        this.placemark = placemark;
    }

    public DirectionsDestination getDirectionsDestination() {
        return directionsDestination;
    }

    @Override
    public String toString() {
        return "Link{kind=" + kind + ", title='" + title + "', url='" + url + "', id='" + id + "'}";
    }
}
