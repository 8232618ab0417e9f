package com.lorsalix.emerald.message;

/**
 * Error of the Emerald messaging layer: a bad value, message, specification or parameter.
 */
public class EmeraldException extends Exception {

    /**
     * @param message what went wrong
     */
    public EmeraldException(String message) {
        super(message);
    }
}
