package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

/**
 * The settings of the MongoDB exit point: whether the text of every command is captured.
 */
public class ExitCallConfiguration {
    private volatile boolean detailCaptureEnabled;

    public boolean isDetailCaptureEnabled() {
        return detailCaptureEnabled;
    }

    public void setDetailCaptureEnabled(boolean detailCaptureEnabled) {
        this.detailCaptureEnabled = detailCaptureEnabled;
    }
}
