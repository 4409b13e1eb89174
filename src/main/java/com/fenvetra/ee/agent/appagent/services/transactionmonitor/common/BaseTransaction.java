/*
 * Keeps one request's transaction state by forwarding every exit-call, snapshot, error and
 * match-point operation to a single private ExitCallState, so subclasses and callers all share one
 * mutable record per instance. A snapshot record is made when an exit call starts, through
 * createSnapshotExitCall or getCallRecord with create set. It waits in the pending list and moves
 * to the completed list through addSnapshotExitCall or markExitCallRecorded. After finish, exit
 * calls report as suppressed and detail capture as disabled. None of the lists or counters use
 * locking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of a request's transaction state: the thread it runs on and the execution context
 * that keeps its exit calls, their snapshot records, its errors and its match points.
 */
public abstract class BaseTransaction {

    /**
     * Created once per instance and final, so every delegate below acts on the same state for the
     * transaction's whole life; subclasses may also reach it directly.
     */
    protected final ExecutionContext executionContext = new ExitCallState();
    /**
     * Fixed at construction; the no-argument constructor takes the thread that creates the object,
     * so that constructor must run on the request's own thread.
     */
    private final Thread thread;

    protected BaseTransaction() {
        this(Thread.currentThread());
    }

    protected BaseTransaction(Thread thread) {
        this.thread = thread;
    }

    public ExitCall getExitCall() {
        return executionContext.getExitCall();
    }

    public void setExitCall(ExitCall exitCall) {
        executionContext.setExitCall(exitCall);
    }

    public ExitCall getPendingExitCall() {
        return executionContext.getPendingExitCall();
    }

    public void setPendingExitCall(ExitCall exitCall) {
        executionContext.setPendingExitCall(exitCall);
    }

    /**
     * Returns "1" on the first call, "2" on the next, and so on; the counter belongs to this
     * transaction and is not reset, not even by finish.
     */
    public String nextSequence() {
        return executionContext.nextSequence();
    }

    /**
     * This context ignores the transaction argument; only its own totals change.
     */
    public void countExitCall(boolean failed, TransactionContext4 transaction) {
        executionContext.countExitCall(failed, transaction);
    }

    /**
     * With pending true the new record also joins the pending list; either way it becomes the
     * current record that isCallSaved and markExitCallRecorded check.
     */
    public SnapshotExitCall createSnapshotExitCall(boolean pending) {
        return executionContext.createSnapshotExitCall(pending);
    }

    public void addSnapshotExitCall(SnapshotExitCall snapshotExitCall) {
        executionContext.addSnapshotExitCall(snapshotExitCall);
    }

    public void setSnapshotCall(SnapshotExitCall snapshotExitCall) {
        executionContext.setSnapshotCall(snapshotExitCall);
    }

    /**
     * With create true and no current record, a new pending record is made and returned; otherwise
     * the current record comes back, which may be null.
     */
    public SnapshotExitCall getCallRecord(boolean create) {
        return executionContext.getCallRecord(create);
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes this transaction's
     * state.
     */
    public List<SnapshotExitCall> getPendingCalls() {
        return executionContext.getPendingCalls();
    }

    public List<SnapshotExitCall> getCompletedCalls() {
        return executionContext.getCompletedCalls();
    }

    public boolean isCallSaved() {
        return executionContext.isCallSaved();
    }

    public void markExitCallRecorded() {
        executionContext.markExitCallRecorded();
    }

    public boolean isExitCallsSuppressed() {
        return executionContext.isExitCallsSuppressed();
    }

    public boolean isDetailCaptureDisabled() {
        return executionContext.isDetailCaptureDisabled();
    }

    public boolean isDetailLimitReached() {
        return executionContext.isDetailLimitReached();
    }

    /**
     * Appends, so several errors can accumulate; setErrorDetails below replaces them all with
     * exactly one.
     */
    public boolean addErrorDetails(ErrorDetails errorDetails) {
        return executionContext.addErrorDetails(errorDetails);
    }

    public void setErrorDetails(ErrorDetails errorDetails) {
        executionContext.setErrorDetails(errorDetails);
    }

    public void finish() {
        executionContext.finish();
    }

    /**
     * Appends to whatever list setMatchPoints last installed; getPoints and getMatchPoints both
     * return that same list.
     */
    public void addPoints(List<MatchPoint> points) {
        executionContext.addPoints(points);
    }

    public List<MatchPoint> getPoints() {
        return executionContext.getPoints();
    }

    public void setMatchPoints(List<MatchPoint> points) {
        executionContext.setMatchPoints(points);
    }

    public List<MatchPoint> getMatchPoints() {
        return executionContext.getMatchPoints();
    }

    public ExitCallData getExitCallData() {
        return executionContext.getExitCallData();
    }

    public void setExitCallData(ExitCallData exitCallData) {
        executionContext.setExitCallData(exitCallData);
    }

    /**
     * The exit calls of one request. The call in progress gets a snapshot record when it starts;
     * the record moves to the completed calls once the call is recorded.
     */
    private static final class ExitCallState implements ExecutionContext {

        private final List<SnapshotExitCall> pendingCalls = new ArrayList<SnapshotExitCall>();
        private final List<SnapshotExitCall> completedCalls = new ArrayList<SnapshotExitCall>();
        private final List<ErrorDetails> errors = new ArrayList<ErrorDetails>();
        private List<MatchPoint> points = new ArrayList<MatchPoint>();
        private ExitCall exitCall;
        private ExitCall pendingExitCall;
        private SnapshotExitCall snapshotCall;
        /**
         * Incremented before use, so the first sequence is 1 and none is 0.
         */
        private int sequence;
        private int exitCallCount;
        private int failedExitCallCount;
        private boolean finished;
        private ExitCallData exitCallData;

        public ExitCall getExitCall() {
            return exitCall;
        }

        public void setExitCall(ExitCall exitCall) {
            this.exitCall = exitCall;
        }

        public ExitCall getPendingExitCall() {
            return pendingExitCall;
        }

        public void setPendingExitCall(ExitCall exitCall) {
            this.pendingExitCall = exitCall;
        }

        public String nextSequence() {
            return String.valueOf(++sequence);
        }

        public void countExitCall(boolean failed, TransactionContext4 transaction) {
            exitCallCount++;
            if (failed) {
                failedExitCallCount++;
            }
        }

        /**
         * The record starts empty and is not yet completed, so isCallSaved is false for it until
         * it is recorded.
         */
        public SnapshotExitCall createSnapshotExitCall(boolean pending) {
            SnapshotExitCall call = new SnapshotExitCall();
            if (pending) {
                pendingCalls.add(call);
            }
            snapshotCall = call;
            return call;
        }

        /**
         * Removing is a no-op when the record was not pending, so a record created with pending
         * false can still be completed here; nothing stops a record being added to the completed
         * list twice through this method.
         */
        public void addSnapshotExitCall(SnapshotExitCall snapshotExitCall) {
            pendingCalls.remove(snapshotExitCall);
            completedCalls.add(snapshotExitCall);
        }

        public void setSnapshotCall(SnapshotExitCall snapshotExitCall) {
            this.snapshotCall = snapshotExitCall;
        }

        /**
         * After finish has cleared the current record, a call with create true starts a fresh
         * pending record.
         */
        public SnapshotExitCall getCallRecord(boolean create) {
            if (snapshotCall == null && create) {
                return createSnapshotExitCall(true);
            }
            return snapshotCall;
        }

        public List<SnapshotExitCall> getPendingCalls() {
            return pendingCalls;
        }

        public List<SnapshotExitCall> getCompletedCalls() {
            return completedCalls;
        }

        public boolean isCallSaved() {
            // True only once the current record has moved to the completed list; false when there
            // is no current record.
            return snapshotCall != null && completedCalls.contains(snapshotCall);
        }

        public void markExitCallRecorded() {
            // The contains check makes repeated calls harmless: the current record is completed at
            // most once through this path.
            if (snapshotCall != null && !completedCalls.contains(snapshotCall)) {
                addSnapshotExitCall(snapshotCall);
            }
        }

        public boolean isExitCallsSuppressed() {
            return finished;
        }

        public boolean isDetailCaptureDisabled() {
            return finished;
        }

        public boolean isDetailLimitReached() {
            // Only completed records count toward the limit. For example, with maxExitCalls 100,
            // the hundredth completed record makes this true, however many are pending.
            return completedCalls.size() >= SnapshotConfig.maxExitCalls;
        }

        public boolean addErrorDetails(ErrorDetails errorDetails) {
            return errors.add(errorDetails);
        }

        public void setErrorDetails(ErrorDetails errorDetails) {
            // Clearing first leaves exactly one error, the one given.
            errors.clear();
            errors.add(errorDetails);
        }

        /**
         * Clears only the current references; the pending and completed lists, errors, counters
         * and points stay readable after the end.
         */
        public void finish() {
            finished = true;
            exitCall = null;
            pendingExitCall = null;
            snapshotCall = null;
        }

        public void addPoints(List<MatchPoint> points) {
            // The points are appended to the current list; a null argument makes addAll throw
            // NullPointerException.
            this.points.addAll(points);
        }

        public List<MatchPoint> getPoints() {
            return points;
        }

        public void setMatchPoints(List<MatchPoint> points) {
            // Installs the caller's list itself, not a copy, so later addPoints calls write into
            // it; a null here makes the next addPoints fail.
            this.points = points;
        }

        public List<MatchPoint> getMatchPoints() {
            return points;
        }

        public ExitCallData getExitCallData() {
            return exitCallData;
        }

        public void setExitCallData(ExitCallData exitCallData) {
            this.exitCallData = exitCallData;
        }
    }
}
