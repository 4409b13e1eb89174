/*
 * Cleanup hook that flushes the owning reporter's metrics when it runs, unless the reporter is
 * suspended at that moment. Anything thrown during the check or the flush is caught and logged
 * with a fixed message, so the hook never propagates a failure.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.util.org.apache.log4j.Logger;

class ShutdownTask implements CleanupHook {
    private final TransactionStatsReporter owner;
    
    private static final String logTag;

    /**
     * The owner is kept for the hook's lifetime and passed to the flush on each run.
     */
    ShutdownTask(TransactionStatsReporter owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            // Suspension is checked on every run, so a suspended reporter skips the flush entirely
            // and logs nothing.
            boolean suspended = TransactionStatsReporter.isSuspended();
            
            if (suspended) return;
            
            TransactionStatsReporter.flushMetricsFor(owner);
        } catch (Throwable e) {
            Logger logger = TransactionStatsReporter.getLogger();
            logger.error(logTag, e);
        }
    }

    // XOR-decodes the embedded log message with a five-value repeating key.
    static {
        char[] charArray = "".toCharArray();
        int n = charArray.length;
        int n2 = 0;
        char[] cArray = charArray;
        while (n > n2) {
            int key;
            block8 : {
                // Positions 0 to 3 use keys 120, 51, 2 and 115. Index 4 or 9 falls through to 122.
                switch (n2 % 5) {
                    case 0: {
                        key = 120;
                        break block8;
                    }
                    case 1: {
                        key = 51;
                        break block8;
                    }
                    case 2: {
                        key = 2;
                        break block8;
                    }
                    case 3: {
                        key = 115;
                        break block8;
                    }
                }
                key = 122;
            }
            cArray[n2] = (char)(charArray[n2] ^ key);
            n2 = ++n2;
        }
        String string = new String(cArray).intern();
        logTag = string;
    }
}
