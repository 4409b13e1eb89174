package com.fenvetra.protocol;

/** A processor of agent XML configuration. */
public interface ConfigProcessor {
}
