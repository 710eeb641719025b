/*
 * Holds a user's profile details: name, subtitle, badge, image URL, free-text info and a list of
 * links. An instance comes either from the Builder, which sets only name, subtitle, image URL and
 * badge, or from fromJson, which reads a profile object and turns its links array into Link models
 * chosen by prefix. The private constructor leaves these two as the only ways to create one.
 */
package com.valrorio.appviewer.user;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserInfo contains info about a user.
 */
public class UserInfo {
    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("UserInfo");

    private String name;
    private String subtitle;
    private String badge;
    private String imageUrl;
    private String info;
    private List<Link> links;

    private UserInfo() {
    }

    public static class Builder {
        /**
         * The builder fills a single instance and build returns that same object each time, so two
         * build calls share one UserInfo.
         */
        UserInfo userInfo = new UserInfo();

        public Builder withName(String name) {
            userInfo.name = name;
            return this;
        }

        public Builder withSubtitle(String subtitle) {
            userInfo.subtitle = subtitle;
            return this;
        }

        public Builder withImageUrl(String imageUrl) {
            userInfo.imageUrl = imageUrl;
            return this;
        }

        public Builder withBadge(String badge) {
            userInfo.badge = badge;
            return this;
        }

        public UserInfo build() {
            return userInfo;
        }
    }

    /**
     * Missing strings become "" and all strings are trimmed; the subtitle is the email. Throws if
     * a links entry is not a JSON object.
     */
    public static UserInfo fromJson(JSONObject jsonObject) throws JSONException {
        UserInfo userInfo = new UserInfo();

        String name = jsonObject.optString("name", "").trim();
        userInfo.setName(name);
        userInfo.subtitle = jsonObject.optString("email", "").trim();

        String badge = jsonObject.optString("badge", "").trim();
        userInfo.setBadge(badge);

        String image;
        // image wins whenever the key is present, even with an empty value; picture is read only
        // when image is absent.
        if (jsonObject.has("image")) {
            image = jsonObject.optString("image", "").trim();
        } else {
            image = jsonObject.optString("picture", "").trim();
        }

        userInfo.setImageUrl(image);

        String info = jsonObject.optString("info", "").trim();
        userInfo.setInfo(info);

        List<Link> links = new ArrayList<>();
        JSONArray linkList = jsonObject.optJSONArray("links");
        if (linkList != null) {
            for (int i = 0; i < linkList.length(); i++) {
                JSONObject link = linkList.getJSONObject(i);
                String linkUrl = link.optString("link");
                if (linkUrl != null) {
                    // A link starting with pages or placemark is split on slashes, and segment 1
                    // is the ID: pages/42 gives a page link for 42 with the entry's title. Every
                    // other link becomes a hosted Link whose title defaults to empty.
                    if (linkUrl.startsWith("pages")) {
                        String pageId = linkUrl.split("/")[1];
                        links.add(Link.forPage(pageId, null, link.optString("title")));
                    } else if (linkUrl.startsWith("placemark")) {
                        links.add(Link.forPlacemark(link.optString("title"), linkUrl.split("/")[1]));
                    } else {
                        links.add(Link.create(link.optString("title", ""),
                                link.optString("link", ""),
                                Link.Mode.HOSTED,
                                true));
                    }
                }
            }
        }
        // links is always set to a list, which is empty when the array is missing.
        userInfo.setLinks(links);

        return userInfo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getBadge() {
        return badge;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }

    public List<Link> getLinks() {
        return links;
    }

    @Override
    public String toString() {
        // subtitle is not printed.
        return "UserInfo{" +
                "name='" + name + '\'' +
                ", badge='" + badge + '\'' +
                ", imageURL='" + imageUrl + '\'' +
                ", info='" + info + '\'' +
                ", links=" + links +
                '}';
    }
}
