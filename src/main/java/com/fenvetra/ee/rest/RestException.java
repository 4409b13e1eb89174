package com.fenvetra.ee.rest;

/**
 * A failure to build, send or read a request to the controller.
 */
public class RestException extends Exception {
	public RestException(String message) {
		super(message);
	}

	public RestException(Throwable cause) {
		super(cause);
	}

	public RestException(String message, Throwable cause) {
		super(message, cause);
	}
}
