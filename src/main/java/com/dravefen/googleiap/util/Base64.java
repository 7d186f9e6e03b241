/*
 * Wraps the platform Base64 decoder, with its default flags, in one static method.
 */
package com.dravefen.googleiap.util;

/**
 * Decodes the Base64 of public keys and purchase signatures through android.util.Base64.
 */
public class Base64 {
    public static byte[] decode(String in_text) {
        return android.util.Base64.decode(in_text, android.util.Base64.DEFAULT);
    }
}
