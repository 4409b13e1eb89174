package com.fenvetra.protocol;

/** TODO */
public class StringMatchFactory {

    // OTHERS: [('fromElement', 'Element')]
}
