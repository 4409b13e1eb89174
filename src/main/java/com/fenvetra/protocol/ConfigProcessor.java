package com.fenvetra.protocol;

/** TODO */
public interface ConfigProcessor {
}
