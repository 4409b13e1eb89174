package com.fenvetra.ee.controller.api.dto;

/** Diagnostic data of the application sent to the controller. */
public class ApplicationDiagnosticData {
}
