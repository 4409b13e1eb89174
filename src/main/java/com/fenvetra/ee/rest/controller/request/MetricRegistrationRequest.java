package com.fenvetra.ee.rest.controller.request;

/**
 * A request that carries metric identifiers to register.
 */
public interface MetricRegistrationRequest {
}
