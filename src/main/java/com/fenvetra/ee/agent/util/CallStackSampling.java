package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.spi.Snapshottable;

/**
 * Marks a component that takes part in sampling the call stacks of a business transaction. Each
 * step of the sampling is answered by the components that take part in it; the others do nothing
 * in that step and answer false.
 */
public interface CallStackSampling {

    default boolean isEnabled() {
        return false;
    }

    default boolean canRun() {
        return false;
    }

    default boolean isSampling() {
        return false;
    }

    default void start() {
    }

    default void end() {
    }

    default void pauseSampling() {
    }

    default void resumeSampling() {
    }

    default void reschedule() {
    }

    default void addSnapshot(CallStackRecord snapshot) {
    }

    default boolean tryCaptureExit(SnapshotExitCall exitCall, ExitCall transaction) {
        return false;
    }

    default boolean tryCaptureExitCall(SnapshotExitCall exitCall) {
        return false;
    }

    default boolean tryCaptureWithSnapshot(SnapshotExitCall exitCall, CallStackRecord snapshot) {
        return false;
    }

    default boolean tryCaptureElapsed(long elapsedTime) {
        return false;
    }

    default boolean captureExitCall(SnapshotExitCall call) {
        return false;
    }

    default boolean captureExitCallWithTime(SnapshotExitCall call, long elapsedTime) {
        return false;
    }

    default void recordStartTime(long startTime) {
    }

    default void recordProperty(String key, String value) {
    }

    default void recordBlockTime(Snapshottable callstack) {
    }

    default void recordSample(long startTime, long endTime) {
    }
}
