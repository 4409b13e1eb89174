package com.fenvetra.ee.rest.controller.request;

/**
 * A request that carries key/value attributes.
 */
public interface AttributeRequest {
}
