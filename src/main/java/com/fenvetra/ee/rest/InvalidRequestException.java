package com.fenvetra.ee.rest;

/**
 * A request received by the server side that cannot be read.
 */
public class InvalidRequestException extends RestException {
	public InvalidRequestException(String message) {
		super(message);
	}

	public InvalidRequestException(Throwable cause) {
		super(cause);
	}
}
