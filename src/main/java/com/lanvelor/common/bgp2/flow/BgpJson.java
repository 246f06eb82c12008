/*
 * A read-only view of a parsed reply, with key, long and list lookups.
 */
package com.lanvelor.common.bgp2.flow;

import java.util.List;

interface BgpJson {
    boolean hasKey(String key);

    long getLong(String key);

    List getList(String key);
}
