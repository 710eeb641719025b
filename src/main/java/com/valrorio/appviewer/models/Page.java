package com.valrorio.appviewer.models;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A content page of an app: text (HTML), an image, contact details, links and slides.
 */
public class Page {

    /**
     * How the page is shown; JSON "type" names it in lower case.
     */
    public enum Type {
        DEFAULT, SLIDESHOW, WEBPAGE
    }

    private String id;
    private String name;
    private Type type;
    private Link.Mode linkMode;
    private String websiteUrl;
    private String thumbnail;
    private String imageUrl;
    private String layout;
    private String content;
    private String phone;
    private String email;
    private EditorKey appKey;
    private final List<Link> links = new ArrayList<>();
    private final List<Slide> slides = new ArrayList<>();

    public static Page fromJson(JSONObject json) throws JSONException {
        Page page = new Page();
        page.id = json.getString("id");
        page.name = json.optString("title");
        page.type = typeOf(json.optString("type"));
        String mode = json.optString("mode");
        page.linkMode = mode.isEmpty() ? null : Link.Mode.valueOf(mode.toUpperCase(Locale.US));
        page.websiteUrl = json.optString("website", null);
        page.thumbnail = json.optString("thumbnail", null);
        page.imageUrl = json.optString("image_url", null);
        page.layout = json.optString("image_layout");
        page.content = json.optString("html", null);
        page.phone = json.optString("phone", null);
        page.email = json.optString("email", null);
        String appId = json.optString("app_id");
        page.appKey = appId.isEmpty() ? MeridianApplication.getEditorKey() : EditorKey.forApp(appId);
        JSONArray links = json.optJSONArray("links");
        if (links != null) {
            for (int i = 0; i < links.length(); i++) {
                Link link = Link.fromJson(links.getJSONObject(i));
                link.setIndex(i);
                page.links.add(link);
            }
        }
        JSONArray slides = json.optJSONArray("slides");
        if (slides != null) {
            for (int i = 0; i < slides.length(); i++) {
                page.slides.add(Slide.fromJson(slides.getJSONObject(i)));
            }
        }
        return page;
    }

    /**
     * The type a JSON type value names, DEFAULT for any other.
     */
    static Type typeOf(String value) {
        for (Type type : Type.values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return Type.DEFAULT;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /**
     * How the page's web address opens; null when the page does not say.
     */
    public Link.Mode getLinkMode() {
        return linkMode;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The image layout: "full_page", "page_layout_1" (card) or "page_layout_2" (wide); "" for none.
     */
    public String getLayout() {
        return layout;
    }

    /**
     * The page text, as HTML.
     */
    public String getContent() {
        return content;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public EditorKey getAppKey() {
        return appKey;
    }

    /**
     * All links, in page order; lookups change them in place.
     */
    public List<Link> getLinks() {
        return links;
    }

    /**
     * The links whose placemark has been looked up (SHOW_ON_MAP), which get a directions row.
     */
    public List<Link> getDirectionLinks() {
        List<Link> result = new ArrayList<>();
        for (Link link : links) {
            if (link.getKind() == Link.Kind.SHOW_ON_MAP) {
                result.add(link);
            }
        }
        return result;
    }

    /**
     * The links other than the direction links.
     */
    public List<Link> getExtraLinks() {
        List<Link> result = new ArrayList<>();
        for (Link link : links) {
            if (link.getKind() != Link.Kind.SHOW_ON_MAP) {
                result.add(link);
            }
        }
        return result;
    }

    public List<Slide> getSlides() {
        return slides;
    }
}
