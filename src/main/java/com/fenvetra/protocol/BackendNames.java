package com.fenvetra.protocol;

/** TODO */
public class BackendNames {

    // OTHERS: [('fromId', 'String')]
}
