/*
 * Checks how ThresholdEvaluation maps each ThresholdCompareResult to a RequestUserExperience,
 * including the cases whose names differ and the one that maps to null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;

import org.junit.Test;

public class ThresholdEvaluationTest {

    @Test
    public void aRequestsThresholdResultIsShownAsItsUserExperience() {
        assertEquals(RequestUserExperience.NORMAL, ThresholdEvaluation.toRequestUserExperience(ThresholdCompareResult.Result.NORMAL));
        assertEquals(RequestUserExperience.SLOW, ThresholdEvaluation.toRequestUserExperience(ThresholdCompareResult.Result.SLOW));
        // EXTREMELY_SLOW is shown as VERY_SLOW.
        assertEquals(RequestUserExperience.VERY_SLOW, ThresholdEvaluation.toRequestUserExperience(ThresholdCompareResult.Result.EXTREMELY_SLOW));
        assertEquals(RequestUserExperience.STALL, ThresholdEvaluation.toRequestUserExperience(ThresholdCompareResult.Result.STALL));
        // ERROR is shown as STALL, the same as STALL itself.
        assertEquals(RequestUserExperience.STALL, ThresholdEvaluation.toRequestUserExperience(ThresholdCompareResult.Result.ERROR));
        // BELOW_THRESHOLD has no user experience, so the mapping returns null.
        assertNull(ThresholdEvaluation.toRequestUserExperience(ThresholdCompareResult.Result.BELOW_THRESHOLD));
    }
}
