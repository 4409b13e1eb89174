/*
 * Reports an MBean operation's outcome as an error flag plus a message, both fixed in the
 * constructor.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

/** The outcome of an MBean operation. */
public class MBeanOperationResult implements ITransientOperationResult {
    private String message;
    private boolean error;

    public MBeanOperationResult(boolean error, String message) {
        this.error = error;
        this.message = message;
    }

    @Override
    public String toString() {
        // For example, error true with "timed out" gives "error: timed out", and error false with
        // "done" gives "ok: done".
        return (error ? "error: " : "ok: ") + message;
    }
}
