package com.fenvetra.ee.controller.api.dto;

/** A summary of a monitored object's content, reported as an event. */
public class ObjectSummaryDto {
    private String details;
    private NameValuePair[] attributes;
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public void setAttributes(NameValuePair[] attributes) {
        this.attributes = attributes;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
