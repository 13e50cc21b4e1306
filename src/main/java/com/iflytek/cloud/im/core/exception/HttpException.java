package com.iflytek.cloud.im.core.exception;

import java.io.IOException;

/**
 * A failed HTTP call: statusCode is the HTTP status of a non-2xx answer, or -1 when the request
 * failed on the way (the cause then tells why).
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;
    private final int statusCode;

    /**
     * A null cause is replaced by an IOException naming the status, so getCause() is never null
     * (callers log getCause().toString()).
     */
    public HttpException(int statusCode, Throwable cause) {
        super("HTTP status " + statusCode,
                cause != null ? cause : new IOException("HTTP status " + statusCode));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
