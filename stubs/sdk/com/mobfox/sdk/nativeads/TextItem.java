// Stand-in for the MobFox SDK, which Maven Central does not serve: a text asset.
package com.mobfox.sdk.nativeads;

public class TextItem {
    private final String type;
    private final String text;

    TextItem(String type, String text) {
        this.type = type;
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
