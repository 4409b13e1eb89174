/*
 * Iterates over the tokens of a string by delegating to StringTokenizer; hasMoreTokens and
 * nextToken are aliases of the iterator methods.
 */
package com.fenvetra.ee.util.spi;

import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * The tokens of a string between any of the given separator characters.
 */
public class Tokenizer implements Iterator<String> {

    private final StringTokenizer tokens;

    public Tokenizer(String value, String separators) {
        // A null value is read as empty, so hasNext is false at once instead of the constructor
        // failing.
        tokens = new StringTokenizer(value == null ? "" : value, separators);
    }

    public boolean hasNext() {
        return tokens.hasMoreTokens();
    }

    public String next() {
        return tokens.nextToken();
    }

    public boolean hasMoreTokens() {
        return hasNext();
    }

    public String nextToken() {
        return next();
    }
}
