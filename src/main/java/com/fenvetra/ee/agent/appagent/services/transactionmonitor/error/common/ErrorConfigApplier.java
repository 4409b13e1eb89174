package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Log4j2LoggerMessageInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.Log4jLoggerMessageInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LogbackFormattedMessageInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.SLF4JLoggerMessageInterceptor;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;

/**
 * Turns the logger message interceptors on or off as the controller's error configuration asks for
 * the error and fatal messages of the application's loggers to be captured or not.
 */
final class ErrorConfigApplier {

    private ErrorConfigApplier() {
    }

    static void apply(ErrorConfiguration configuration) {
        boolean disabled = !configuration.isCaptureLoggerErrorAndFatalMessages();
        Log4jLoggerMessageInterceptor.setDisabled(disabled);
        Log4j2LoggerMessageInterceptor.setDisabled(disabled);
        SLF4JLoggerMessageInterceptor.setDisabled(disabled);
        LogbackFormattedMessageInterceptor.setDisabled(disabled);
    }
}
