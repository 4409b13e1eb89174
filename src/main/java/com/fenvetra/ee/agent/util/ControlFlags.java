package com.fenvetra.ee.agent.util;

/**
 * Control-flow flags read by the servlet and EUM classes; every field starts at the value
 * that keeps the normal path.
 */
public class ControlFlags {
    public static boolean SHORT_CIRCUIT;
    public static boolean branchFlag;
    public static boolean breakLoops;
    public static int callCount;
    public static boolean countCalls;
    public static int counter;
    public static boolean earlyExit;
    public static boolean flag;
    public static int flowFlag;
    public static int flowMode;
    public static int mode;
    public static int modeFlag;
    public static int passCount;
    public static boolean skipLoop;
    public static int toggleMode;
}
