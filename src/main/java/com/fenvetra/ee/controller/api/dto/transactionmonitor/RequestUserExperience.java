package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** How a request was experienced: normal, slow, very slow, stalled or in error. */
public enum RequestUserExperience {
    ERROR, NORMAL, SLOW, STALL, VERY_SLOW
}
