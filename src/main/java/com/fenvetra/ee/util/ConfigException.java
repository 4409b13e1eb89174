package com.fenvetra.ee.util;

/**
 * A configuration could not be read, applied or written.
 */
public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
