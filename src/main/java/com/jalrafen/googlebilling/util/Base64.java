package com.jalrafen.googlebilling.util;

/**
 * Standard Base64 (RFC 4648, with padding and no line breaks) for purchase receipts.
 */
public class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
