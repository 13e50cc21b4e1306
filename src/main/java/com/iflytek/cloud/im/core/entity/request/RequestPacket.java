package com.iflytek.cloud.im.core.entity.request;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One frame the server sent on the long connection: "HTTP/1.1 200 OK", headers, an empty line and
 * Content-Length bytes of UTF-8 body. X-Sub names the kind (device_login, device_logout,
 * device_upload, push) and X-Msg-Id the seq of a pushed message.
 */
public class RequestPacket {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final String body;

    public RequestPacket(Map<String, String> headers, String body) {
        // Names are kept in lower case, so getHeader ignores case.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            this.headers.put(entry.getKey().toLowerCase(Locale.US), entry.getValue());
        }
        this.body = body == null ? "" : body;
    }

    /**
     * Reads the next frame; null when the stream ends before a frame starts. A frame cut off in the
     * middle throws EOFException.
     */
    public static RequestPacket read(InputStream in) throws IOException {
        String statusLine = readLine(in);
        if (statusLine == null) {
            return null;
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        if (line == null) {
            throw new EOFException("frame cut off in its headers");
        }
        RequestPacket head = new RequestPacket(headers, null);
        int length = 0;
        String value = head.getHeader("Content-Length");
        if (value != null) {
            try {
                length = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new IOException("bad Content-Length: " + value);
            }
        }
        byte[] bytes = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(bytes, read, length - read);
            if (n < 0) {
                throw new EOFException("frame cut off in its body");
            }
            read += n;
        }
        return new RequestPacket(headers, new String(bytes, UTF8));
    }

    /**
     * One line without its CRLF; null at the end of the stream before any byte.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                break;
            }
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String text = new String(line.toByteArray(), UTF8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    public String getSub() {
        return getHeader("X-Sub");
    }

    public String getHeader(String name) {
        return headers.get(name.toLowerCase(Locale.US));
    }

    public String getBody() {
        return body;
    }

    /**
     * X-Msg-Id as a number, -1 when absent or not a number.
     */
    public long getMsgId() {
        String value = getHeader("X-Msg-Id");
        if (value == null) {
            return -1;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public String toString() {
        return "RequestPacket " + headers + " " + body;
    }
}
