/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core): OAuth 1.0a (HMAC-SHA1) signing of a
 * request with the app's config and the user's token, given as OAuth Echo headers.
 */
package com.twitter.sdk.android.core;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds OAuth Echo headers by signing with HMAC-SHA1 under the encoded consumer and token
 * secrets. The oauth_* values, query parameters and post parameters are encoded, sorted and joined
 * into the base string, but only the oauth_* values go into the header.
 */
public class OAuthSigning {

    private final TwitterAuthConfig authConfig;
    private final TwitterAuthToken authToken;

    public OAuthSigning(TwitterAuthConfig authConfig, TwitterAuthToken authToken) {
        this.authConfig = authConfig;
        this.authToken = authToken;
    }

    /**
     * The service provider URL first, then the signed Authorization value for method and url.
     */
    public Map<String, String> getOAuthEchoHeaders(String method, String url, Map<String, String> postParams) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Auth-Service-Provider", url);
        headers.put("X-Verify-Credentials-Authorization", getAuthorizationHeader(method, url, postParams));
        return headers;
    }

    private String getAuthorizationHeader(String method, String url, Map<String, String> postParams) {
        Map<String, String> oauth = new TreeMap<>();
        oauth.put("oauth_consumer_key", authConfig.getConsumerKey());
        oauth.put("oauth_nonce", Long.toHexString(new SecureRandom().nextLong()));
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        oauth.put("oauth_token", authToken.token);
        oauth.put("oauth_version", "1.0");

        // Every parameter name and value percent-encoded, sorted by name
        Map<String, String> params = new TreeMap<>();
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            params.put(encode(e.getKey()), encode(e.getValue()));
        }
        Uri uri = Uri.parse(url);
        for (String name : uri.getQueryParameterNames()) {
            params.put(encode(name), encode(uri.getQueryParameter(name)));
        }
        if (postParams != null) {
            for (Map.Entry<String, String> e : postParams.entrySet()) {
                params.put(encode(e.getKey()), encode(e.getValue()));
            }
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (query.length() > 0) query.append('&');
            query.append(e.getKey()).append('=').append(e.getValue());
        }
        String baseUrl = url.split("[?#]")[0];
        String base = method.toUpperCase() + "&" + encode(baseUrl) + "&" + encode(query.toString());
        String key = encode(authConfig.getConsumerSecret()) + "&" + encode(authToken.secret);
        oauth.put("oauth_signature", sign(key, base));

        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (header.length() > 6) header.append(", ");
            header.append(e.getKey()).append("=\"").append(encode(e.getValue())).append('"');
        }
        return header.toString();
    }

    private static String sign(String key, String base) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            return android.util.Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), android.util.Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new TwitterException(e.getMessage());
        }
    }

    private static String encode(String value) {
        if (value == null) return "";
        try {
            // Turns URLEncoder's form encoding into RFC 3986 percent-encoding: a space becomes
            // %20, '*' is encoded and '~' is left as is.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new TwitterException(e.getMessage());
        }
    }
}
