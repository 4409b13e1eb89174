package com.fenvetra.ee.controller;

/** Exit-point types that name a messaging backend discovery. */
public enum ExitPointType {
    JMS, MQ
}
