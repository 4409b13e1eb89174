package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

/**
 * Flags read by boot-side and diagnostics code; each stays at the value that keeps the real path.
 */
public class BootFlags {
    public static boolean enabled = false;
}
