/*
 * Measures the deep memory size of request segment data through the JVM Instrumentation handle and
 * logs it per business transaction. recordSize skips delayed deep dives that still have a positive
 * offset and measures the rest with references included. It keeps a SnapshotSizeStats for each
 * transaction id in businessTransactionStates and adds the size to it only for deep dives.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;

public class SnapshotRecorder {
    private static final Logger LOG = Logger.getLogger(decodeString(encodeChars("")));
    /**
     * One stats entry per business transaction id, created on the first measurement and kept for
     * the life of the recorder.
     */
    private final BoundedMap<Long, SnapshotSizeStats> businessTransactionStates = new BoundedMap();
    private final Instrumentation instrumentation;
    private static final String[] strings = new String[]{decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars(""))};

    // Single-character constants carry an extra XOR on their only char.
    private static char[] encodeChars(String s2) {
        char[] chars = s2.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 7);
        }
        return chars;
    }

    // Undoes the position-keyed XOR applied to the embedded string constants.
    private static String decodeString(char[] chars) {
        int mask = chars.length;
        int u = 0;
        do {
            char[] cArray = chars;
            int n = u;
            if (mask > n) {
                cArray = chars;
                int n2 = u = u;
                cArray[n2] = (char)(cArray[n2] ^ (u % 5 != 0 ? (u % 5 != 1 ? (u % 5 != 2 ? (u % 5 != 3 ? 7 : 24) : 60) : 101) : 51));
                ++u;
                continue;
            }
            break;
        } while (true);
        return new String(chars).intern();
    }

    public SnapshotRecorder(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    public void recordSize(RequestSegmentData data, boolean isDeepDive) {
        // Data is measured unless it is a delayed deep dive with an offset above zero. A delayed
        // deep dive with offset 5 is skipped; one with offset 0 is measured, and so is any data
        // that is not a delayed deep dive.
        if (!data.isDelayedDeepDive() || data.getDelayedDeepDiveOffSet() <= 0) {
            com.fenvetra.ee.util.memory.LimitedMemoryCalculator deepObjectSizeSnapshot = new com.fenvetra.ee.util.memory.LimitedMemoryCalculator(this.instrumentation, new Log4jAdapter(LOG));
            // Referenced objects count toward the measured size.
            deepObjectSizeSnapshot.setIncludeReferences(true);
            long objectSize = deepObjectSizeSnapshot.measure(data).getBytes();
            SnapshotSizeStats state = this.businessTransactionStates.get((Object)data.getBusinessTransactionId());
            // The entry is created even for data that is not a deep dive, so every measured
            // transaction gets stats.
            if (state == null) {
                state = new SnapshotSizeStats(null);
                this.businessTransactionStates.put(data.getBusinessTransactionId(), state);
            }
            if (isDeepDive) {
                state.add(objectSize, data.isDelayedDeepDive());
            }
            // Logged at info for every measured segment, deep dive or not, with the id, the mode
            // labels, the byte size and the stats.
            LOG.info((Object)(data.getBusinessTransactionId() + " " + (isDeepDive ? strings[0] : strings[4]) + strings[3] + (data.isDelayedDeepDive() ? strings[1] : strings[5]) + " " + objectSize + strings[2] + state.toString()));
        }
    }
}
