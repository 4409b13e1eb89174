package com.fenvetra.ee.util;

/**
 * An XML configuration document is not what the agent expects.
 */
public class XmlException extends Exception {

    public XmlException(String message) {
        super(message);
    }

    public XmlException(String message, Throwable cause) {
        super(message, cause);
    }
}
