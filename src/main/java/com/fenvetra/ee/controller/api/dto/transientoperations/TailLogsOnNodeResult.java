package com.fenvetra.ee.controller.api.dto.transientoperations;

/** The tail of a log file of the node. */
public class TailLogsOnNodeResult implements ITransientOperationResult {
    private String logData;
    private String errorMessage;
    private String logFileName;

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public void setLogData(String logData) {
        this.logData = logData;
    }

    /** @return the result as the event request to the controller carries it */
    @Override
    public String toString() {
        return "{logFileName=" + logFileName + ", logData=" + logData + ", errorMessage=" + errorMessage + "}";
    }
}
