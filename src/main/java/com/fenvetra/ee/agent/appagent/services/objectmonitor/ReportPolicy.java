package com.fenvetra.ee.agent.appagent.services.objectmonitor;

/**
 * Tells, for a monitored object by its id, whether its memory readings are reported as an alert
 * or as high usage.
 */
public interface ReportPolicy {

    boolean isAlertable(long id);

    boolean isHighUsage(long id);
}
