package com.fenvetra.ee.rest;

/**
 * A request to the controller that could not be sent or whose answer could not be read.
 */
public class ControllerRequestException extends RestException {
	public ControllerRequestException(String message) {
		super(message);
	}

	public ControllerRequestException(Throwable cause) {
		super(cause);
	}

	public ControllerRequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
