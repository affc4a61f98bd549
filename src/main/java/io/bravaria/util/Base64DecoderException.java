/*
 * Checked exception that carries the message of a failed Base64 decode.
 */
package io.bravaria.util;

public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
