package com.fenvetra.ee.rest.controller.request;

/**
 * A request logged by its text when the configuration it carries changes.
 */
public interface RequestSnapshot {
}
