package com.alnerio.music.utils;

/**
 * Exception thrown by the Base64 decoder.
 *
 */
public class Base64DecoderException extends Exception {
    /**
     * Both constructors only pass through to Exception; this one leaves the message null.
     */
    public Base64DecoderException() {
        super();
    }

    public Base64DecoderException(String s) {
        super(s);
    }
}
