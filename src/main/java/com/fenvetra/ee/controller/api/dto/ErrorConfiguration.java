/*
 * Sets how errors are detected: custom loggers, redirect pages and HTTP code ranges that mark
 * failures, ignored exception names and message patterns, ignored logger names and message
 * patterns, limits on root-cause frames and stack-trace lines, and two logger-message switches.
 * Only the custom loggers have a setter. getDefaultValue returns a fresh instance in which every
 * array is null, both limits are 0 and both switches are false. PythonErrorConfiguration extends
 * this class without adding fields.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** Error detection: HTTP codes, redirect pages, ignored exceptions and logger messages. */
public class ErrorConfiguration {
    private CustomLoggerDefinition[] customerLoggerDefinitions;
    private ErrorRedirectPage[] errorRedirectPages;
    private HttpErrorReturnCode[] httpErrorReturnCodes;
    private StringMatch[] ignoreExceptionMsgPatterns;
    private String[] ignoreExceptions;
    private StringMatch[] ignoreLoggerMsgPatterns;
    private String[] ignoreLoggerNames;
    /**
     * Both limits are plain ints, 0 unless filled; nothing here checks their range.
     */
    private int maxFramesInRootCause;
    private int stackTraceLineLimit;
    private boolean captureLoggerErrorAndFatalMessages;
    private boolean markTransactionAsErrorOnErrorMessageLog;

    public CustomLoggerDefinition[] getCustomerLoggerDefinitions() {
        return customerLoggerDefinitions;
    }

    public ErrorRedirectPage[] getErrorRedirectPages() {
        return errorRedirectPages;
    }

    public HttpErrorReturnCode[] getHttpErrorReturnCodes() {
        return httpErrorReturnCodes;
    }

    public StringMatch[] getIgnoreExceptionMsgPatterns() {
        return ignoreExceptionMsgPatterns;
    }

    public String[] getIgnoreExceptions() {
        return ignoreExceptions;
    }

    public StringMatch[] getIgnoreLoggerMsgPatterns() {
        return ignoreLoggerMsgPatterns;
    }

    public String[] getIgnoreLoggerNames() {
        return ignoreLoggerNames;
    }

    public int getMaxFramesInRootCause() {
        return maxFramesInRootCause;
    }

    public int getStackTraceLineLimit() {
        return stackTraceLineLimit;
    }

    public boolean isCaptureLoggerErrorAndFatalMessages() {
        return captureLoggerErrorAndFatalMessages;
    }

    public boolean isMarkTransactionAsErrorOnErrorMessageLog() {
        return markTransactionAsErrorOnErrorMessageLog;
    }

    /**
     * Returns a new object on every call, so changing one default, say through
     * setCustomerLoggerDefinitions, never affects another.
     */
    public static ErrorConfiguration getDefaultValue() {
        return new ErrorConfiguration();
    }

    public void setCustomerLoggerDefinitions(CustomLoggerDefinition[] customerLoggerDefinitions) {
        this.customerLoggerDefinitions = customerLoggerDefinitions;
    }
}
