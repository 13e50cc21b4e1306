package com.iflytek.cloud.im.core.util.http;

import com.iflytek.cloud.im.core.entity.http.HttpRequest;
import com.iflytek.cloud.im.core.exception.HttpException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Posts an HttpRequest and gives back the answer's body. When the system property im.server is
 * set (e.g. http://127.0.0.1:7001), it takes the place of the scheme, host and port of every url;
 * the path is kept.
 */
public class HttpHelper {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Blocking POST. A non-2xx answer throws HttpException with that status; an IO failure throws
     * it with status -1 and the IOException as cause. The cause is never null.
     */
    public static String execute(HttpRequest request) throws HttpException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(rewrite(request.getUrl())).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                // The length comes from the body itself (fixed length mode below).
                if ("content-length".equalsIgnoreCase(header.getKey())) {
                    continue;
                }
                conn.setRequestProperty(header.getKey(), header.getValue() == null ? "" : header.getValue());
            }
            byte[] body = request.getBody() == null ? new byte[0] : request.getBody().getBytes(UTF8);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                InputStream error = conn.getErrorStream();
                String text = error == null ? "" : readAll(error);
                throw new HttpException(status, new IOException("HTTP " + status + " " + text));
            }
            return readAll(conn.getInputStream());
        } catch (IOException e) {
            throw new HttpException(-1, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * https://messaging.example:444/v1/IM/register.do -> http://127.0.0.1:7001/v1/IM/register.do
     * when im.server is http://127.0.0.1:7001; unchanged when it is not set.
     */
    private static String rewrite(String url) {
        String server = System.getProperty("im.server");
        if (server == null || server.trim().length() == 0) {
            return url;
        }
        server = server.trim();
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        int scheme = url.indexOf("://");
        if (scheme < 0) {
            return server + (url.startsWith("/") ? url : "/" + url);
        }
        int path = url.indexOf('/', scheme + 3);
        return path < 0 ? server : server + url.substring(path);
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), UTF8);
        } finally {
            in.close();
        }
    }
}
