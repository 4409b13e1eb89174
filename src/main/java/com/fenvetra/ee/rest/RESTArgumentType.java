package com.fenvetra.ee.rest;

/**
 * The kind of a request argument: plain name/value parameters or an embedded XML element.
 */
public enum RESTArgumentType {
	STRING, XML
}
