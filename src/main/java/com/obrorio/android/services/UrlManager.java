package com.obrorio.android.services;

import com.obrorio.android.configuration.UrlConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

/** Builds the URLs that configs describe. */
public class UrlManager {

    /**
     * The config's URL with its params appended as an encoded query; "" when there is no config or
     * no URL in it.
     */
    public String buildUrl(UrlConfig config) {
        String url = (config == null) ? null : config.getUrl();
        if (url == null || url.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(url);
        JSONObject params = config.getParams().toJSONObject();
        // A URL that already has a query gets its params after '&': "a?x=1" with {y: 2} gives
        // "a?x=1&y=2".
        char sep = url.contains("?") ? '&' : '?';
        // Params come in the JSONObject's key order, which is not defined.
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String key = it.next();
            // Keys and values are form-encoded, so a space becomes '+'; a JSON null value is
            // written as the text "null".
            sb.append(sep).append(encode(key)).append('=').append(encode(String.valueOf(params.opt(key))));
            sep = '&';
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not reached.
            throw new IllegalStateException(e);
        }
    }
}
