package com.lanvelor.fnsdk.core;

/**
 * A failed SDK request; the status code is the HTTP status, or -1 when none was received.
 */
public class SsjjFNException extends Exception {
    private final int statuCode;

    public SsjjFNException(String message, int statuCode) {
        super(message);
        this.statuCode = statuCode;
    }

    public int getStatuCode() {
        return statuCode;
    }
}
