package com.valrorio.appviewer.activities;

/**
 * One page of the mobile priming pager: an image, a title and a description.
 */
public class PrimingPage {
    private int imageResId;
    private String title;
    private String description;

    public int getImageResId() {
        return imageResId;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
