/*
 * Holds a promoted app's display name, package name and download link from the constructor;
 * iconURL is assigned separately.
 */
package com.elnovik.model;

public class CrossPromoApp {
    public CrossPromoApp(String displayName, String packageName, String downloadLink) {
        this.displayName = displayName;
        this.packageName = packageName;
        this.downloadLink = downloadLink;
    }

    public String displayName;
    public String packageName;
    public String downloadLink;
    public String iconURL;
}
