package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.CorrelationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings that one thread's transactions run with: whether completed exit calls are recorded,
 * whether transaction items are collected. The shared defaults record nothing; pinned settings stay
 * with the thread context when its request state is reset, and keep what the transactions hand them.
 */
public class AgentSettings {

    private final boolean pinned;
    private final boolean exitCallRecordingEnabled;
    private final boolean transactionItemsEnabled;
    private final List<ExitCall> exitCalls = new ArrayList<ExitCall>();
    private volatile CorrelationContext eumData;

    public AgentSettings(boolean pinned, boolean exitCallRecordingEnabled, boolean transactionItemsEnabled) {
        this.pinned = pinned;
        this.exitCallRecordingEnabled = exitCallRecordingEnabled;
        this.transactionItemsEnabled = transactionItemsEnabled;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isExitCallRecordingEnabled() {
        return exitCallRecordingEnabled;
    }

    public boolean isEnabled() {
        return isExitCallRecordingEnabled();
    }

    public boolean isTransactionItemsEnabled() {
        return transactionItemsEnabled;
    }

    public void storeExitCall(ExitCall exitCall) {
        if (exitCallRecordingEnabled) {
            synchronized (exitCalls) {
                exitCalls.add(exitCall);
            }
        }
    }

    public void onExitCallComplete(ExitCall exitCall) {
        storeExitCall(exitCall);
    }

    public List<ExitCall> getExitCalls() {
        synchronized (exitCalls) {
            return new ArrayList<ExitCall>(exitCalls);
        }
    }

    public void setEumData(CorrelationContext eumData) {
        this.eumData = eumData;
    }

    public CorrelationContext getEumData() {
        return eumData;
    }
}
