package com.fenvetra.protocol;

/** TODO */
public class BackendIdUtil {

    // OTHERS: [('extractId', 'String')]
}
