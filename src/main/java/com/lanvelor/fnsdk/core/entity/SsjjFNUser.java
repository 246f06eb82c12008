package com.lanvelor.fnsdk.core.entity;

/**
 * The signed-in account; ext carries the channel's login data as JSON.
 */
public class SsjjFNUser {
    public String uid;
    public String name;
    /**
     * Held as raw text; it has to be parsed as JSON wherever the channel's data is needed.
     */
    public String ext;
}
