package com.iflytek.cloud.im.core.entity.http;

import java.util.LinkedHashMap;

/**
 * A request as RequestBuilder builds it: a url, a body (may be null) and headers in the order they
 * were set. HttpHelper posts the ones with a full url; ConnectionManager writes the "/" ones on
 * the long connection.
 */
public class HttpRequest {

    private final String url;
    private final String body;
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();

    private HttpRequest(String url, String body) {
        this.url = url;
        this.body = body;
    }

    public static HttpRequest create(String url, String body) {
        return new HttpRequest(url, body);
    }

    /**
     * Setting a name again replaces its value and keeps its first place.
     */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public LinkedHashMap<String, String> getHeaders() {
        return headers;
    }

    /**
     * Url, header names and body; header values stay out of logs because they carry the token.
     */
    @Override
    public String toString() {
        return "POST " + url + " " + headers.keySet() + " " + body;
    }
}
