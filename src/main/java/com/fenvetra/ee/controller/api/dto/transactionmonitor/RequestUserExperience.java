package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** TODO */
public enum RequestUserExperience {
    ERROR, NORMAL, SLOW, STALL, VERY_SLOW
}
