package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * Switches of the JMX monitor that can change at run time.
 */
public class JmxMonitorSettings {

    public static final boolean defaultMonitorEnabled = true;

    public static final boolean defaultAlarmEnabled = true;

    public static volatile boolean monitorEnabled = defaultMonitorEnabled;

    public static volatile boolean alarmEnabled = defaultAlarmEnabled;
}
