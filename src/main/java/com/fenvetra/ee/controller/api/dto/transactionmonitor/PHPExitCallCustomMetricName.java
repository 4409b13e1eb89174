package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** TODO */
public enum PHPExitCallCustomMetricName {
    MISC, READ, READ_WRITE, WRITE
}
