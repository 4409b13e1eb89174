package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.EnumSet;
import java.util.Set;

/**
 * The per-exit-type switches that the exit-call interceptors consult: which types are off, which
 * collect no details, which are only recorded in snapshots, and which propagate no correlation.
 * Every type starts fully on.
 */
public class ExitPointSettings {

    private final Set<TransactionExitPointType> disabled = EnumSet.noneOf(TransactionExitPointType.class);
    private final Set<TransactionExitPointType> suspended = EnumSet.noneOf(TransactionExitPointType.class);
    private final Set<TransactionExitPointType> snapshotOnly = EnumSet.noneOf(TransactionExitPointType.class);
    private final Set<TransactionExitPointType> excludedFromSnapshots = EnumSet.noneOf(TransactionExitPointType.class);
    private final Set<TransactionExitPointType> snapshotLimitReached = EnumSet.noneOf(TransactionExitPointType.class);
    private final Set<TransactionExitPointType> propagationBlocked = EnumSet.noneOf(TransactionExitPointType.class);
    private final Set<TransactionExitPointType> instrumentationServices = EnumSet.noneOf(TransactionExitPointType.class);

    public boolean isDisabled(TransactionExitPointType type) {
        return disabled.contains(type);
    }

    public boolean isSuspended(TransactionExitPointType type) {
        return suspended.contains(type);
    }

    public boolean isSnapshotOnly(TransactionExitPointType type) {
        return snapshotOnly.contains(type);
    }

    public boolean isExcludedFromSnapshots(TransactionExitPointType type) {
        return excludedFromSnapshots.contains(type);
    }

    public boolean isSnapshotLimitReached(TransactionExitPointType type) {
        return snapshotLimitReached.contains(type);
    }

    public boolean isPropagationBlocked(TransactionExitPointType type, ExitCall exitCall) {
        return propagationBlocked.contains(type);
    }

    /** Whether calls of this type go to an instrumentation service, for which no business transaction is created. */
    public boolean isInstrumentationService(TransactionExitPointType type) {
        return instrumentationServices.contains(type);
    }

    /**
     * Whether the call is left out of its transaction: its type is off or the call itself is disabled.
     */
    public boolean isExcluded(TransactionExitPointType type, ExitCall exitCall) {
        return isDisabled(type) || exitCall.isDisabled();
    }
}
