/*
 * Keeps per-transaction snapshot state: the first match point and the first exit call recorded.
 * Each is held in an AtomicReference that accepts a value only while it is empty, and reset clears
 * both so the next setter wins again. The constructor loads the snapshot hook and exit call
 * classes up front and logs an error instead of failing. recordEvent ignores its arguments and
 * only makes sure SnapshotHooks is installed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SnapshotHook;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.SnapshotHooks;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicReference;

public class TransactionSnapshotHolder extends BaseTransactionMonitor implements SnapshotHook {
    private static final Logger logger;

    private final AtomicReference<ExitCall> matchPoint;
    private final AtomicReference<SnapshotExitCall> exitCall;

    private static final String errorFormat;

    static {
        errorFormat = xorToString(toXorChars(""));
        logger = Logger.getLogger(xorToString(toXorChars("")));
    }

    public TransactionSnapshotHolder(final long id, final String remoteAddress) {
        super(id, remoteAddress);
        // Both references start empty, so the first compareAndSet in each setter succeeds.
        matchPoint = new AtomicReference<>(null);
        exitCall = new AtomicReference<>(null);
        try {
            // A loading failure is only logged; the holder is still constructed.
            preloadClasses();
        } catch (final Exception e) {
            logger.error(String.format(errorFormat, e), e);
        }
    }

    public void setMatchPoint(final ExitCall mp) {
        // Write-once: setMatchPoint(a) followed by setMatchPoint(b) leaves a, and only after reset
        // does setMatchPoint(b) store b.
        matchPoint.compareAndSet(null, mp);
    }

    public ExitCall getMatchPoint() {
        return matchPoint.get();
    }

    public SnapshotExitCall getExitCall() {
        return exitCall.get();
    }

    public void setExitCall(final SnapshotExitCall exitCall) {
        this.exitCall.compareAndSet(null, exitCall);
    }

    public void reset() {
        // Clears both references so the setters accept new values.
        matchPoint.set(null);
        exitCall.set(null);
    }

    public void recordEvent(final InterceptorBinding bindingInfo, final String callerClassName, final MethodDescriptor methodDescriptor, final int snapshotId) {
        // Installs the hooks only when they are not already installed; the binding, caller, method
        // and snapshot id are not used.
        if (!SnapshotHooks.isInstalled()) {
            SnapshotHooks.install();
        }
    }

    void preloadClasses() throws ClassNotFoundException {
        // Class.forName loads and initializes each class here, so that work happens at
        // construction rather than at first use.
        Class.forName(SnapshotHooks.class.getName());
        Class.forName(ExitCall.class.getName());
        Class.forName(SnapshotExitCall.class.getName());
    }

    /**
     * Changes only a single-character string, XORing it with 0x4d; other strings pass through
     * unchanged.
     */
    private static char[] toXorChars(String aString) {
        final char[] chars = aString.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x4d);
        }
        return chars;
    }

    private static String xorToString(char[] chars) {
        int n = chars.length;
        for (int i = 0; i < n; i++) {
            chars[i] = (char) (chars[i] ^ (char) (
                    i % 5 == 0 ? 0x30 :
                            i % 5 == 1 ? 0x31 :
                                    i % 5 == 2 ? 0x7d :
                                            i % 5 == 3 ? 0x10 :
                                                    0x4d
            ));
        }
        return new String(chars).intern();
    }
}
