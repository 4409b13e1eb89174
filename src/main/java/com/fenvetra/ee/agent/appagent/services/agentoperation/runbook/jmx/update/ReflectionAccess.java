/*
 * Adds or subtracts Long attribute values within a caller's bound, in long arithmetic that wraps.
 * A failure sets the result's success to false with a message and returns null. On success the
 * result is left untouched.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * Bounded add and subtract of Long attribute values.
 */
public class ReflectionAccess implements ReflectionUtil {

	public static Long add(Long attrObj, Long stepValue, Long maxValue, OperationResult result) {
		long before = attrObj;
		// Example: Long.MAX_VALUE + 1 wraps to Long.MIN_VALUE, which is not over any maximum, so
		// the next check reports the overflow.
		long after = before + stepValue;
		if (after > maxValue) {
			result.setSuccess(false);
			result.setMessage(String.format("Value %d would exceed the maximum %d", after, maxValue));
			return null;
		} else if (after < before) {
			result.setSuccess(false);
			result.setMessage(String.format("Value %d overflows to %d", before, after));
			return null;
		}
		return after;
	}

	public static Long subtract(Long attrObj, Long deltaValue, Long minValue, OperationResult result) {
		long before = attrObj;
		// Example: Long.MIN_VALUE - 1 wraps to Long.MAX_VALUE, which passes the minimum check, so
		// the next check reports the underflow.
		long after = before - deltaValue;
		if (after < minValue) {
			result.setSuccess(false);
			result.setMessage(String.format("Value %d would fall below the minimum %d", after, minValue));
			return null;
		} else if (after > before) {
			result.setSuccess(false);
			result.setMessage(String.format("Value %d underflows to %d", before, after));
			return null;
		}
		return after;
	}
}
