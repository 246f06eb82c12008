package com.lanvelor.fnsdk.core;

import java.lang.reflect.Method;

/**
 * Calls a method by name; answers null when it is missing or throws.
 */
public class RefUtil {
    public static Object invoke(Object target, String method, Class[] types, Object[] args) {
        try {
            // Public methods only, inherited ones included; types must match the declared
            // parameter types exactly.
            Method m = target.getClass().getMethod(method, types);
            // A void method or a null result also gives null.
            return m.invoke(target, args);
        } catch (Exception e) {
            LogUtil.e("invoke " + method + " failed: " + e);
            return null;
        }
    }
}
