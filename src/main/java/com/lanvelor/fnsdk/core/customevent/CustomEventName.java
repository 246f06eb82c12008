package com.lanvelor.fnsdk.core.customevent;

/**
 * The events that the SDK itself logs; an "_succ", "_fail" or "_cancel" after its "_start"
 * carries the time between them.
 */
public enum CustomEventName {
    SDK_INIT_START("sdk_init_start"),
    SDK_INIT_SUCC("sdk_init_succ"),
    SDK_INIT_FAIL("sdk_init_fail"),
    SDK_LOGIN_START("sdk_login_start"),
    SDK_LOGIN_SUCC("sdk_login_succ"),
    SDK_LOGIN_CANCEL("sdk_login_cancel");

    private final String label;

    CustomEventName(String label) {
        this.label = label;
    }

    /**
     * The label is the name written to the log; renaming a constant leaves it unchanged.
     */
    public String value() {
        return label;
    }
}
