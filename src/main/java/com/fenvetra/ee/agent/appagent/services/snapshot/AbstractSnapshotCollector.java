/*
 * Provides a base snapshot cache whose default query methods hold nothing: selectSnapshots returns
 * a new empty list, and hasPending and accepts return false until a subclass overrides them.
 * recordSample runs only while HotspotSettings.enabled is set. It raises the accepted or rejected
 * counter on the request owner's stats. Any exception thrown along the way is logged through the
 * logger given to the constructor rather than passed to the caller.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSettings;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;

public abstract class AbstractSnapshotCollector implements SnapshotCache {
    private final Logger logger;
    private static final String errorMessage;

    public AbstractSnapshotCollector(Logger logger) {
        this.logger = logger;
    }

    /**
     * With cond true the accepted counter rises, and the method returns while
     * AgentCounters.flowFlag is zero. When cond is false, or when flowFlag is nonzero, the
     * rejected counter rises, so a nonzero flowFlag counts one accepted sample under both
     * counters.
     */
    public void recordSample(SnapshotRequest request, boolean cond) {
        if (HotspotSettings.enabled) {
            try {
                if (cond) {
                    request.getOwner().getStats().getAcceptedCounter().add(1L);
                    if (AgentCounters.flowFlag == 0) {
                        return;
                    }
                }
                request.getOwner().getStats().getRejectedCounter().add(1L);
            } catch (Exception e) {
                logger.error(errorMessage, e);
            }
        }
    }

    public ArrayList<SnapshotRequest> selectSnapshots(int maxCount) {
        return new ArrayList<>();
    }

    public boolean hasPending() {
        return false;
    }

    public boolean accepts(SnapshotRequest request) {
        return false;
    }

    // Decodes an obfuscated literal with a repeating five-value XOR key.
    private static String xorDecode(char[] chars) {
        // Each char is XORed in place with a key chosen by its index modulo 5, so the key sequence
        // repeats every five chars. The caller's array is overwritten, and the resulting string is
        // interned.
        for (int i2 = 0; chars.length > i2; i2++) {
            int key;
            switch (i2 % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[i2] = (char) (chars[i2] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        errorMessage = xorDecode("".toCharArray());
    }
}
