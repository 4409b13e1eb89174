package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.PropertyUtil;

/**
 * Host name checks.
 */
public final class HostUtils {

    private HostUtils() {
    }

    /** Whether the host names this machine: localhost, a loopback address, or its own name. */
    public static boolean isLocalHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.trim().toLowerCase();
        return h.equals("localhost") || h.startsWith("127.") || h.equals("::1") || h.equals("[::1]")
                || h.equals("0:0:0:0:0:0:0:1") || h.equalsIgnoreCase(String.valueOf(PropertyUtil.getLocalHostName()));
    }
}
