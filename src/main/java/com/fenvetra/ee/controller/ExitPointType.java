package com.fenvetra.ee.controller;

/** TODO */
public enum ExitPointType {
    JMS, MQ
}
