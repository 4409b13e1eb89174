package com.fenvetra.ee.controller.api.dto.transientoperations;

/** The live discovery session that collects request URLs. */
public class TransientBTURLConfig {
    private String transientSessionId;
    private String transientSessionOpId;

    public String getTransientSessionId() {
        return transientSessionId;
    }

    public String getTransientSessionOpId() {
        return transientSessionOpId;
    }
}
