package com.fenvetra.ee.controller.api.dto;

/** TODO */
public class PythonErrorConfiguration extends ErrorConfiguration {
}
