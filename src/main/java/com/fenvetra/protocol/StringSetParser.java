package com.fenvetra.protocol;

/** TODO */
public class StringSetParser {

    // OTHERS: [('parse', 'Element')]
}
