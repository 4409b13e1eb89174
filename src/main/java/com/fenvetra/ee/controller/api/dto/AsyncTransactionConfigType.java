package com.fenvetra.ee.controller.api.dto;

/** TODO */
public enum AsyncTransactionConfigType {
    CLASS_METHOD_DEMARCATION, LAST_THREAD_ON_TIER
}
