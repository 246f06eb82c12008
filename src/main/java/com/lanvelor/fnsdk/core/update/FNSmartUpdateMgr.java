package com.lanvelor.fnsdk.core.update;

import android.content.Context;

import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;

/**
 * Adds the device state the update server weighs before it offers an update: the network and the
 * free internal storage.
 */
public class FNSmartUpdateMgr {
    /**
     * Created eagerly; it holds no state.
     */
    private static final FNSmartUpdateMgr instance = new FNSmartUpdateMgr();

    public static FNSmartUpdateMgr getInstance() {
        return instance;
    }

    public void fillSmartUpdateParams(Context context, SsjjFNParameters params) {
        params.add("net", SsjjFNUtility.getNM(context));
        // SsjjFNParameters takes text, so the number is sent as a decimal string.
        params.add("free_space", "" + SsjjFNUtility.getAvailableInternalMemorySize(context));
    }
}
