package org.tortador.io;

import java.util.Base64;

/**
 * Standard Base64 text, with padding, of binary data.
 */
public class BASE64 {

    /**
     * Four characters for each started group of three bytes, so 20 bytes give 28 characters.
     */
    public String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
