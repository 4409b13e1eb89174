package com.fenvetra.ee.controller.api.constants;

/** TODO */
public enum InstrumentationLevel {
    DEVELOPMENT
}
