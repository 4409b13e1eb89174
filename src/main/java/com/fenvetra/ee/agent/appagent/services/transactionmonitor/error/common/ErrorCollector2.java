package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpResponseErrorDetector;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * The error pipeline of the transaction monitor: the errors that business transactions end with are
 * queued, unless the error configuration ignores them, and the {@link ErrorCollector} drains the
 * queue on the scheduler to register and report them.
 */
public class ErrorCollector2 {

    private static final long COLLECT_INTERVAL_SECONDS = 60L;

    private final BlockingQueue<ErrorDetails> queue = new ArrayBlockingQueue<ErrorDetails>(ErrorCollector.DEFAULT_CAPACITY);
    private final ErrorCollector collector;
    private final Scheduler scheduler;
    private final HttpResponseErrorDetector responseErrorDetector;
    private volatile String[] ignoredExceptions = new String[0];
    private volatile StringMatch[] ignoredMessagePatterns = new StringMatch[0];
    private volatile StringMatch[] ignoredLoggerMsgPatterns = new StringMatch[0];

    ErrorCollector2(IConfigManager configManager, CommonServices commonServices, Scheduler scheduler,
                    TransactionMonitor transactionMonitor, HttpResponseErrorDetector responseErrorDetector) {
        this.scheduler = scheduler;
        this.responseErrorDetector = responseErrorDetector;
        this.collector = new ErrorCollector(queue, configManager.getIConfigChannel(), commonServices, transactionMonitor,
                scheduler, responseErrorDetector);
    }

    void start() {
        scheduler.schedule(collector, COLLECT_INTERVAL_SECONDS, COLLECT_INTERVAL_SECONDS, AgentTimeUnit.SECONDS);
    }

    /** An error of a transaction that runs: it is live until the transaction ends. */
    void onTransactionStart(ErrorDetails error) {
        error.setActive(true);
    }

    /** An error that a transaction ended with: queued for the collector unless it is ignored. */
    void onTransactionEnd(ErrorDetails error) {
        if (error == null) {
            return;
        }
        error.setActive(false);
        if (!isIgnored(error)) {
            queue.offer(error);
        }
    }

    void setIgnoredExceptions(String[] exceptionNames, StringMatch[] messagePatterns) {
        ignoredExceptions = exceptionNames == null ? new String[0] : exceptionNames;
        ignoredMessagePatterns = messagePatterns == null ? new StringMatch[0] : messagePatterns;
    }

    void setIgnoredLoggerMsgPatterns(StringMatch[] patterns) {
        ignoredLoggerMsgPatterns = patterns == null ? new StringMatch[0] : patterns;
    }

    /** The HTTP error recorded for the status code, or null. */
    HttpErrorDetails lookupError(int statusCode) {
        return responseErrorDetector.getErrorCache().get(new HttpErrorDetails(statusCode));
    }

    ErrorCollector getCollector() {
        return collector;
    }

    private boolean isIgnored(ErrorDetails error) {
        for (String name : ignoredExceptions) {
            if (error.matchesName(name)) {
                return true;
            }
        }
        String message = error.getMessage();
        if (message == null) {
            return false;
        }
        for (StringMatch pattern : ignoredMessagePatterns) {
            if (pattern.matchString(message)) {
                return true;
            }
        }
        for (StringMatch pattern : ignoredLoggerMsgPatterns) {
            if (pattern.matchString(message)) {
                return true;
            }
        }
        return false;
    }
}
