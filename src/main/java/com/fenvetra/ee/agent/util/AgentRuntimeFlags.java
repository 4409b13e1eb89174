package com.fenvetra.ee.agent.util;

/**
 * Control-flow flags and counters read by the POJO, info-point and match-point interceptors;
 * every field starts at the value that keeps the normal path.
 */
public class AgentRuntimeFlags {
    public static int firstResolverCounter;
    public static int secondResolverCounter;
    public static boolean infoPointFlag;
    public static boolean matchPointFlag;
}
