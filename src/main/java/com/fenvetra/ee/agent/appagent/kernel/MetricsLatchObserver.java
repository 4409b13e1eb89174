/*
 * Observes metric-send notifications, printing a prefix and the send result's summary to standard
 * output and releasing a CountDownLatch on each one. The prefix is built once at class load by XOR
 * over a string table. ServiceStartupThread registers this observer before stopping services and
 * waits on the same latch.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSendResult;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;

class MetricsLatchObserver implements Observer {
    final CountDownLatch latch;
    final ServiceStartupThread owner;
    private static final String logPrefix;

    static {
        String[] encodedStrings = new String[]{
                "" };
        char[] theChars = encodedStrings[0].toCharArray();
        int originalLength = theChars.length;
        // XORs each char with a five-value repeating key
        for (int i2 = 0; originalLength > i2; i2++) {
            char c1 = theChars[i2];
            char xorKey;
            switch (i2 % 5) {
                case 0:
                    xorKey = 76;
                    break;
                case 1:
                    xorKey = 107;
                    break;
                case 2:
                    xorKey = 55;
                    break;
                case 3:
                    xorKey = 119;
                    break;
                default:
                    xorKey = 80;
            }
            theChars[i2] = (char) (c1 ^ xorKey);
        }
        logPrefix = new String(theChars).intern();
    }

    MetricsLatchObserver(ServiceStartupThread parent, CountDownLatch latch) {
        this.owner = parent;
        this.latch = latch;
    }

    /**
     * A failure while reading the argument, such as a null or non-MetricSendResult value, is
     * printed and the latch still counts down. The waiting thread is therefore released by the
     * first notification of any kind.
     */
    public void update(Observable observable, Object o) {
        try {
            MetricSendResult metricSendResult = (MetricSendResult) o;
            System.out.println(logPrefix + metricSendResult.getSummary());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Counting down a latch already at zero does nothing, so later notifications have no
        // effect on the waiter.
        latch.countDown();
    }
}
