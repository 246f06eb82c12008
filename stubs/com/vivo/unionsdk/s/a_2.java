/*
 * Stand-in for the vivo union SDK's shortcut entry, ordered by rank.
 */
package com.vivo.unionsdk.s;

import android.content.Intent;

public class a_2 implements Comparable<a_2> {
    public final String id;
    public final String label;
    final int rank;
    private final String link;
    public Intent intent;

    public a_2(String id, String label, int rank, String link) {
        this.id = id;
        this.label = label;
        this.rank = rank;
        this.link = link;
    }

    public String OooOO0() {
        return link;
    }

    public void OooO00o(Intent intent) {
        this.intent = intent;
    }

    @Override
    public int compareTo(a_2 other) {
        return rank - other.rank;
    }
}
