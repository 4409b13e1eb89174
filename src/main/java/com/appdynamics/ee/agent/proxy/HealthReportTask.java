/*
 * Periodically logs proxy timing statistics gathered by ProxyHealthCollector. Each run takes a
 * fresh snapshot and logs it as a cumulative report framed by banner lines. It then logs a second
 * report holding only the change since the previous run. The delta depends on diffSnapshot keeping
 * the last snapshot as shared state, so runs must not overlap.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

import java.util.Map;

class HealthReportTask implements CleanupHook {
    /**
     * Banner lines for the log: indices 1 and 3 frame the cumulative report, and indices 2 and 0
     * frame the delta report.
     */
    private static final String[] messages = new String[]{
      decode(""), decode(""), decode(""), decode("")
    };

    @Override
    public void run() {
        Map map = ProxyHealthCollector.collectSnapshot();
        StringBuilder b = ProxyHealthCollector.buildReport(map);

        ProxyHealthCollector.LOGGER.info(messages[1]);
        ProxyHealthCollector.LOGGER.info(messages[3]);
        ProxyHealthCollector.LOGGER.info(messages[1]);

        ProxyHealthCollector.LOGGER.info(b);
        // The delta must be computed from the same map as the cumulative report, because
        // diffSnapshot stores that map as the baseline for the next run.
        b = ProxyHealthCollector.buildReport(ProxyHealthCollector.diffSnapshot(map));

        ProxyHealthCollector.LOGGER.info(messages[2]);
        ProxyHealthCollector.LOGGER.info(messages[0]);
        ProxyHealthCollector.LOGGER.info(messages[2]);

        ProxyHealthCollector.LOGGER.info(b);
    }

    // Removes the XOR mask from an encoded string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        char[] decoded = xor(chars);
        return new String(decoded).intern();
    }

    /**
     * Mutates the given array in place, choosing one of five masks by position modulo 5, so
     * running it twice restores the input.
     */
    private static char[] xor(char[] a) {
        int length = a.length;

        for (int i = 0; i < length; i++) {
            switch(i % 5) {
                case 0:
                    a[i] ^= '\033';
                    break;
                case 1:
                    a[i] ^= 'V';
                    break;
                case 2:
                    a[i] ^= 'O';
                    break;
                case 3:
                    a[i] ^= '{';
                    break;
                default:
                    a[i] ^= 'I';
                    break;
            }
        }

        return a;
    }
}
