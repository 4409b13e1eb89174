/*
 * Derives slow and very slow limits from the starting-node slow threshold of a business
 * transaction's request thresholds. Then it either stores them (register) or stores them and
 * classifies one response time (evaluate). Both paths rebuild the limits through toThresholds, and
 * the map keeps the latest result for each transaction, which getThresholds returns.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.StallThresholdProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.Threshold;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Compares a request's response time with the slow and very slow thresholds that the controller
 * sets for its business transaction (the warning and critical values of its starting node's slow
 * threshold); the thresholds of each transaction registered or evaluated are also those that its slow and
 * stall detection read.
 */
public class ThresholdEvaluator implements StallThresholdProvider {

    /**
     * A concurrent map, so registering, evaluating and reading can happen on different threads; a
     * null transaction is never stored, because toThresholds returns null for it.
     */
    private final Map<TransactionContext, BTCurrentMinuteThresholds> current =
            new ConcurrentHashMap<TransactionContext, BTCurrentMinuteThresholds>();

    /**
     * When no slow threshold is configured, nothing changes, so any entry stored earlier for this
     * transaction remains.
     */
    public void register(TransactionContext businessTransaction) {
        BTCurrentMinuteThresholds thresholds = toThresholds(businessTransaction);
        if (thresholds != null) {
            current.put(businessTransaction, thresholds);
        }
    }

    public BTCurrentMinuteThresholds getThresholds(TransactionContext businessTransaction) {
        return current.get(businessTransaction);
    }

    /**
     * The very slow check comes first. With a warning of 500 and a critical of 1000, a duration of
     * 1200 gives EXTREMELY_SLOW, 700 gives SLOW and 300 gives BELOW_THRESHOLD. A duration equal to
     * a limit counts as reaching it, and a limit of zero or less skips its check.
     */
    public ThresholdEvaluation evaluate(TransactionContext businessTransaction, int duration) {
        BTCurrentMinuteThresholds thresholds = toThresholds(businessTransaction);
        if (thresholds == null) {
            // The shared constant is returned here, and the map is left unchanged.
            return ThresholdEvaluation.belowThreshold;
        }
        current.put(businessTransaction, thresholds);
        if (thresholds.getVerySlowThreshold() > 0 && duration >= thresholds.getVerySlowThreshold()) {
            return new ThresholdEvaluation(ThresholdCompareResult.Result.EXTREMELY_SLOW, thresholds.getVerySlowMessage(), thresholds);
        }
        if (thresholds.getSlowThreshold() > 0 && duration >= thresholds.getSlowThreshold()) {
            return new ThresholdEvaluation(ThresholdCompareResult.Result.SLOW, thresholds.getSlowMessage(), thresholds);
        }
        // Unlike the case with no threshold, this result still carries the limits that were
        // derived.
        return new ThresholdEvaluation(ThresholdCompareResult.Result.BELOW_THRESHOLD, null, thresholds);
    }

    private static BTCurrentMinuteThresholds toThresholds(TransactionContext businessTransaction) {
        // A null transaction, missing request thresholds or a missing starting-node slow threshold
        // all give null.
        BTRequestThresholds requestThresholds = businessTransaction == null ? null
                : businessTransaction.getThresholdSettings().getRequestThresholds();
        Threshold slow = requestThresholds == null ? null : requestThresholds.getStartingNodeSlowThreshold();
        if (slow == null) {
            return null;
        }
        BTCurrentMinuteThresholds thresholds = new BTCurrentMinuteThresholds();
        // The limit is narrowed to int for the comparisons; the display string is built from the
        // value as returned, and the message reuses that string.
        thresholds.setSlowThreshold((int) slow.getWarningThreshold());
        thresholds.setSlowThresholdForDisplay(String.valueOf(slow.getWarningThreshold()));
        thresholds.setSlowMessage(thresholds.getSlowThresholdForDisplay());
        thresholds.setVerySlowThreshold((int) slow.getCriticalThreshold());
        thresholds.setVerySlowThresholdForDisplay(String.valueOf(slow.getCriticalThreshold()));
        thresholds.setVerySlowMessage(thresholds.getVerySlowThresholdForDisplay());
        return thresholds;
    }
}
