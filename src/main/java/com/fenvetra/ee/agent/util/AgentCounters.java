package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Control-flow flags and counters read by the snapshot and exit-call classes; every field
 * starts at the value that keeps the normal path.
 */
public class AgentCounters {
    public static int callCount;
    public static int checkCount;
    public static int controlCount;
    public static int controlCounter;
    public static int controlFlag;
    public static int count;
    public static int counter;
    public static int enabled;
    public static int errorFlag;
    public static int fallbackFlag;
    public static boolean flag;
    public static int flagCounter;
    public static int flags;
    public static int flowCounter;
    public static int flowFlag;
    public static int flowMode;
    public static boolean instrumentationEnabled;
    public static int mode;
    public static int nullCheckFlag;
    public static int primaryFlag;
    public static int registrationCount;
    public static int secondaryFlag;
    public static int state;
    public static int stepCount;
    public static boolean toggle;
    public static boolean trackingEnabled;

    /** Whether snapshot exit calls of this type are counted against the per-snapshot limit. */
    public static boolean isSupportedExitPoint(TransactionExitPointType type) {
        return AgentFlags.isHighVolumeType(type);
    }

    /** Whether exit calls of this type are captured only above the typed exit-call threshold. */
    public static boolean isThresholdedExitType(TransactionExitPointType type) {
        return AgentFlags.isHighVolumeType(type);
    }
}
