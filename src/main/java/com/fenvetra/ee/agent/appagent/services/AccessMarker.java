package com.fenvetra.ee.agent.appagent.services;

/**
 * Marks the package-private constructors that the services' helper classes open to their owners.
 */
final class AccessMarker {

    private AccessMarker() {
    }
}
