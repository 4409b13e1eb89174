/*
 * Shared numeric limits and two name constants for log monitoring, which RotationConstants
 * inherits.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

public interface LogConstants {
    int MIN_PRIORITY = -1;

    int DEFAULT_TIMEOUT = 60;
    int POLL_INTERVAL = 1000;

    String PRIMARY_NAME = "".intern();
    String SECONDARY_NAME = "".intern();
}
