package com.fenvetra.ee.controller.api.constants;

/** The instrumentation level of the application. */
public enum InstrumentationLevel {
    DEVELOPMENT
}
