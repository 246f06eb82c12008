package com.lanvelor.fnsdk.core;

/**
 * A failed SDK request; the status code is the HTTP status, or -1 when none was received.
 */
public class SsjjFNException extends Exception {
    private final int statusCode;

    /**
     * statusCode is kept as given; pass -1 when no HTTP answer arrived.
     */
    public SsjjFNException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatuCode() {
        return statusCode;
    }
}
