/*
 * Builds random strings from 26 lowercase letters and 10 digits; for example, length 4 might give
 * "k3z0", and a length of 0 or less gives "".
 */
package com.lanvelor.fnsdk.core.util;

import java.util.Random;

public class StringUtil {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random random = new Random();

    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
