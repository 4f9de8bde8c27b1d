/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.apiimpl.authentication.util;

import java.util.Base64;

public final class B64 {
    private B64() {
    }

    public static String encodeToString(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decodeToBytes(String text) {
        return Base64.getDecoder().decode(text);
    }
}
