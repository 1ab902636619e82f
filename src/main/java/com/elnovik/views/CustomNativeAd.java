/*
 * Plain data holder for a native ad; @Keep stops code shrinking from removing or renaming its
 * fields, and Icon is an inner class tied to an outer instance.
 */
package com.elnovik.views;

import androidx.annotation.Keep;

@Keep
public class CustomNativeAd {

    public String cta;
    public String landingURL;
    public Icon icon;
    public String title;
    public String description;
    public double rating;

    @Keep
    public class Icon {
        public String url;
        public int width;
        public int height;
        public int aspectRatio;
    }

}
