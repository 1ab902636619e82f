/*
 * Mutable holder for one thumbnail URL string, which is set at construction and can be replaced
 * through setURL.
 */
package com.elnovik.model;

public class VideoThumbnail {
    String URL;

    public VideoThumbnail(String URL) {
        this.URL = URL;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }
}
