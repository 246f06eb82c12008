/*
 * Stand-in for the vivo union SDK's data-load error.
 */
package com.vivo.unionsdk.q;

public class a_2 {
    private final String msg;

    public a_2(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "load error: " + msg;
    }
}
