// Stand-in for the MobFox SDK, which Maven Central does not serve: an image asset.
package com.mobfox.sdk.nativeads;

public class ImageItem {
    private final String type;
    private final String url;

    ImageItem(String type, String url) {
        this.type = type;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
