package com.fenvetra.ee.controller;

/** TODO */
public class ExitPointTypes {

    // OTHERS: [('count', '')]
}
