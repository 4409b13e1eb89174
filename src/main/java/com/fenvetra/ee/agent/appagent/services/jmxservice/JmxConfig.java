package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * Settings of the JMX service, set from its properties and read by its parts.
 */
public class JmxConfig {

    /** Errors of one collector after which it stops reporting. */
    public static final int ERROR_THRESHOLD = 10;

    public static volatile boolean enabled = true;

    public static volatile boolean appServerMonitoringEnabled = true;

    public static volatile boolean verboseEnabled;

    public static volatile boolean extendedModeEnabled;

    public static volatile boolean flagSetting;

    public static volatile boolean fileOutputEnabled;

    public static volatile boolean queryDisabled;

    public static volatile int metricLimit = 80;

    public static volatile int pollIntervalSeconds = 60;

    public static volatile int monitorInterval = 15;

    public static volatile int maxRetries = 5;

    public static volatile int startupDelaySeconds = 120;

    public static volatile int countSetting = 2;

    public static volatile int collectionDelaySeconds = 600;

    public static volatile int registrationDelaySeconds;

    /** Seconds between two collections of the app-server rules. */
    public static volatile int intervalSeconds = 10;

    /** Null readings of an attribute after which it is no longer collected. */
    public static volatile int maxNullValues = 10;

    public static volatile String serviceLabel = "JMX";
}
