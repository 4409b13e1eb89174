package com.fenvetra.ee.controller.api.dto;

/** How an asynchronous transaction ends. */
public enum AsyncTransactionConfigType {
    CLASS_METHOD_DEMARCATION, LAST_THREAD_ON_TIER
}
