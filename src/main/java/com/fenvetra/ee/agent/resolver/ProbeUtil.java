package com.fenvetra.ee.agent.resolver;

/**
 * Runs one probe of a settings source; a probe that fails leaves its values unset for this round.
 */
public final class ProbeUtil {
    private ProbeUtil() {
    }

    public static void probe(EndUserMonitoringDelegate check) {
        try {
            check.probe();
        } catch (Exception e) {
            // not found yet: the waiter probes again
        }
    }
}
