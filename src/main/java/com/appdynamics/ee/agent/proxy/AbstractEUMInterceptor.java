package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs.Error;
import appdynamics.pb.PHPAgentProtobufs.ExceptionRecord;
import appdynamics.pb.PHPAgentProtobufs.StackTraceElement;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.CachedErrorDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.PhpErrorRecordWrapper;

/**
 * Reports the errors that an agent of another language logged: each one is an error of its level
 * (the PHP or Python error threshold it reached), with its message and the place it was raised.
 */
public class AbstractEUMInterceptor {

    public void handle(Error error) {
        String level = error.hasPythonErrorThreshold() ? error.getPythonErrorThreshold().name()
                : error.getPhpErrorThreshold().name();
        ExceptionRecord record = ExceptionRecord.newBuilder()
                .setKlass(level)
                .setMessage(error.getErrorMessage())
                .setFrequency(1)
                .addStackTraceElements(StackTraceElement.newBuilder()
                        .setFileName(error.getFileName())
                        .setLineNumber(error.getLineNumber()))
                .build();
        TransactionMonitorAgentService.getTransactionMonitor().getErrorProcessor()
                .report(new CachedErrorDecorator(new PhpErrorRecordWrapper(record, null, 1)));
    }
}
