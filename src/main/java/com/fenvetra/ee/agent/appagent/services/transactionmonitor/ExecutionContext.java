package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.List;

/**
 * The exit calls of one request: the call in progress, the one waiting for its end, the
 * snapshot records of completed calls, the errors they raised and the state that a framework keeps
 * for the call in progress.
 */
public interface ExecutionContext {

    public ExitCall getExitCall();

    public void setExitCall(ExitCall exitCall);

    public ExitCall getPendingExitCall();

    public void setPendingExitCall(ExitCall exitCall);

    public String nextSequence();

    public void countExitCall(boolean failed, TransactionContext4 transaction);

    public SnapshotExitCall createSnapshotExitCall(boolean pending);

    public void addSnapshotExitCall(SnapshotExitCall snapshotExitCall);

    public void setSnapshotCall(SnapshotExitCall snapshotExitCall);

    public SnapshotExitCall getCallRecord(boolean create);

    public List<SnapshotExitCall> getPendingCalls();

    public List<SnapshotExitCall> getCompletedCalls();

    public boolean isCallSaved();

    public void markExitCallRecorded();

    public boolean isExitCallsSuppressed();

    public boolean isDetailCaptureDisabled();

    public boolean isDetailLimitReached();

    public boolean addErrorDetails(ErrorDetails errorDetails);

    public void setErrorDetails(ErrorDetails errorDetails);

    public void finish();

    public void addPoints(List<MatchPoint> points);

    public List<MatchPoint> getPoints();

    public void setMatchPoints(List<MatchPoint> points);

    public List<MatchPoint> getMatchPoints();

    public ExitCallData getExitCallData();

    public void setExitCallData(ExitCallData exitCallData);

    /** The exit calls that ended in this context, in the stats reporter's form; null when there are none. */
    default Object[] getStatsData() {
        List<SnapshotExitCall> calls = getCompletedCalls();
        if (calls == null || calls.isEmpty()) {
            return null;
        }
        return new Object[] {TransactionStatsReporter.callsTag, null, calls.toArray(new SnapshotExitCall[calls.size()])};
    }
}
