/*
 * Closes a snapshot gate when the safety check is enabled and reopens it once the watched buffer
 * falls below FULL_RATIO of its capacity. The constructor passes the name, type, scheduler,
 * services and config manager to AbstractSafetyCheck. It keeps the label, which prefixes the
 * reopen debug message, and the gate that both hooks change.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.AbstractSafetyCheck;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.collections.bounded.BoundedBuffer;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SnapshotGateSafetyCheck extends AbstractSafetyCheck {
    private static final String SAFETY_TYPE = decodeString(encodeChars(""));
    private static final String SAFETY_NAME = decodeString(encodeChars(""));
    private static final Logger LOG;
    /**
     * Fraction of capacity the buffer must fall below before the gate reopens.
     */
    private static final double FULL_RATIO = 0.8;
    private final String label;
    private SnapshotGate gate;
    private static final String[] strings = new String[]{decodeString(encodeChars("")), decodeString(encodeChars(""))};

    static {
        LOG = Logger.getLogger(decodeString(encodeChars("")));
    }

    // Single-character constants carry an extra XOR on their only char.
    private static char[] encodeChars(String s2) {
        char[] chars = s2.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 62);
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
                cArray[n2] = (char)(cArray[n2] ^ (u % 5 != 0 ? (u % 5 != 1 ? (u % 5 != 2 ? (u % 5 != 3 ? 62 : 90) : 83) : 40) : 120));
                ++u;
                continue;
            }
            break;
        } while (true);
        return new String(chars).intern();
    }

    protected Logger getLogger() {
        return LOG;
    }

    public SnapshotGateSafetyCheck(String label, Scheduler executor, CommonServices services, IConfigManager config, SnapshotGate gate) {
        super(services, executor, config, SAFETY_NAME, SAFETY_TYPE);
        this.label = label;
        this.gate = gate;
    }

    protected void onEnabled(BoundedBuffer object) {
        // Snapshots stay blocked from here until checkRatio sees the buffer drain.
        this.gate.setClosed(true);
        if (this.getLogger().isDebugEnabled()) {
            this.getLogger().debug((Object)strings[0]);
        }
    }

    protected void checkRatio(BoundedBuffer object) {
        // With capacity 100 the limit is 80.0: a size of 79 reopens the gate, while 80 leaves it
        // as it is. At or above the limit nothing changes, so a closed gate stays closed.
        if (object.size() < object.getCapacity().getValue() * FULL_RATIO) {
            if (this.getLogger().isDebugEnabled()) {
                this.getLogger().debug((Object)(this.label + strings[1]));
            }
            this.gate.setClosed(false);
        }
    }
}
