package com.fenvetra.ee.agent.util;

/**
 * Control-flow flag read by the servlet interceptor; it starts at 0, the normal path.
 */
public class BuildFlags {
    public static int variant;
}
