package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * Marks a package constructor that stands for a private one.
 */
final class AccessMarker {

    private AccessMarker() {
    }
}
