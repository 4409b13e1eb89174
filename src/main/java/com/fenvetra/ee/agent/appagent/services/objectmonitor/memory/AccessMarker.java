package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

/**
 * Marks the package-private constructors that the object monitor's helper classes open to their owners.
 */
final class AccessMarker {

    private AccessMarker() {
    }
}
