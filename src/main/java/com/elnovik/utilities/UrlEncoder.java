/*
 * Converts between text and percent-encoded URL form: encode escapes with Uri.encode and also
 * escapes dots, and decode turns a Uri back into its decoded string.
 */
package com.elnovik.utilities;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UrlEncoder {
    /**
     * Encodes the URL with {@link Uri#encode(String)}, then replaces "+" with "%20"
     * and "." with "%2E".
     */
    public static String encode(final String url) {
        String urlEncoded = Uri.encode(url);
        urlEncoded = urlEncoded.replace("+", "%20");
        // Uri.encode leaves "." unescaped, so this replacement is what yields %2E.
        urlEncoded = urlEncoded.replace(".", "%2E");
        return urlEncoded;
    }

    public static String decode(final Uri uri) {
        String data = uri.toString();
        try {
            // If decoding fails, data still holds the raw Uri string.
            data = URLDecoder.decode(uri.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }
}
