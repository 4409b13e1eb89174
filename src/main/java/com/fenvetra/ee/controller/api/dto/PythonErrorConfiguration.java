package com.fenvetra.ee.controller.api.dto;

/** The error-detection configuration of a Python agent. */
public class PythonErrorConfiguration extends ErrorConfiguration {
}
