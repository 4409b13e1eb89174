package com.fenvetra.ee.controller.api.dto;

/** How an object monitored by an activity trace is accessed. */
public enum ActivityTraceTargetType {
    CACHE_ACCESSOR, COLLECTION_ADD_ACCESSOR, CONSTRUCTOR_ACCESSOR, MAP_PUT_ACCESSOR
}
