/*
 * Runs a shutdown sequence on its own thread. It hooks a MetricsLatchObserver holding a one-count
 * latch onto the metric service's send notifier, stops the metric storage service and the
 * scheduler, then waits up to 75 seconds for one metric-send notification. Status lines go to
 * standard output and failures to standard error, with messages from a table built once at class
 * load by XOR. Each stop is tried on its own, so a failure in the first does not prevent the
 * second.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class ServiceStartupThread extends Thread {
    private final LifeCycleManager agentContext;
    private static final String[] messages;

    static {
        String[] errorMessages = new String[]{
                "",
                "",
                "",
                "",
                "",
                "" };
        // XORs each char with a five-value repeating key
        for (int messageIndex = 0; messageIndex < errorMessages.length; messageIndex++) {
            char[] characters = errorMessages[messageIndex].toCharArray();
            int length = characters.length;
            for (int charIndex = 0; charIndex < length; charIndex++) {
                char charChar = characters[charIndex];
                char replacement;
                switch (charIndex % 5) {
                    case 0:
                        replacement = 0x71;
                        break;
                    case 1:
                        replacement = 0x63;
                        break;
                    case 2:
                        replacement = 0x11;
                        break;
                    case 3:
                        replacement = 0x77;
                        break;
                    default:
                        replacement = 0x2e;
                }
                characters[charIndex] = (char) (charChar ^ replacement);
            }
            errorMessages[messageIndex] = new String(characters).intern();
        }
        messages = errorMessages;
    }

    ServiceStartupThread(LifeCycleManager lifeCycleManager) {
        this.agentContext = lifeCycleManager;
    }

    @Override
    public void run() {
        try {
            // The observer is registered before services are stopped, so a notification fired
            // while stopping is not missed.
            CountDownLatch latch = createLatch();
            stopServices();
            System.out.println(messages[5]);
            // Returns after one notification or after 75 seconds, whichever comes first.
            latch.await(75L, TimeUnit.SECONDS);
            // A count still at one means no notification arrived before the timeout, so
            // messages[3] is printed.
            if (latch.getCount() == 1L) {
                System.out.println(messages[3]);
            }
            System.out.println(messages[4]);
        } catch (Throwable t) {
            t.printStackTrace(System.err);
        }
    }

    private CountDownLatch createLatch() {
        // A count of one, so a single notification releases the waiter.
        CountDownLatch latch = new CountDownLatch(1);
        agentContext
                .getMetricService()
                .getMetricSendNotifier()
                .addObserver(new MetricsLatchObserver(this, latch));
        return latch;
    }

    private void stopServices() {
        Map serviceMap = agentContext.getStartedServices();

        try {
            // If no service is stored under messages[0], the lookup gives null, stop fails, and
            // that failure is reported like any other.
            Service metricStorageService = (Service) serviceMap.get(messages[0]);
            metricStorageService.stop();
        } catch (Exception e) {
            System.out.println(messages[2]);
            e.printStackTrace(System.err);
        }

        try {
            // Attempted whether or not stopping the metric storage service succeeded.
            agentContext.getServiceContext().getScheduler().stop();
        } catch (Throwable t) {
            System.out.println(messages[1]);
            t.printStackTrace(System.err);
        }
    }
}
