package com.fenvetra.ee.controller.api.tags;

/** TODO */
public class TagParser {

    // OTHERS: [('parse', 'String')]
}
