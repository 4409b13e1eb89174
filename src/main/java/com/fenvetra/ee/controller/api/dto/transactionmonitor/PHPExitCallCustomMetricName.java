package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** The categories of PHP exit-call metrics. */
public enum PHPExitCallCustomMetricName {
    MISC, READ, READ_WRITE, WRITE
}
