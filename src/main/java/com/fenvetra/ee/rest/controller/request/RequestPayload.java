package com.fenvetra.ee.rest.controller.request;

/**
 * A request or answer whose content can be logged when the configuration it carries changes.
 */
public interface RequestPayload {
    String getContent();
}
