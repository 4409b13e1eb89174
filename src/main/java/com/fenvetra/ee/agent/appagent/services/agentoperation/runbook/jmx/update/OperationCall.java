/*
 * Adds or subtracts Short attribute values within a caller's bound, in short arithmetic that
 * wraps. A failure sets the result's success to false with a message and returns null. On success
 * the result is left untouched.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * Bounded add and subtract of Short attribute values.
 */
public class OperationCall implements ReflectionUtil {

	public static Short add(Short attrObj, Short stepValue, Short maxValue, OperationResult result) {
		short before = attrObj;
		// Example: 32767 + 1 wraps to -32768, which is not over a maximum of 32767, so the check
		// after it reports the overflow.
		short after = (short) (before + stepValue);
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

	public static Short subtract(Short attrObj, Short deltaValue, Short minValue, OperationResult result) {
		short before = attrObj;
		// Example: -32768 - 1 wraps to 32767, which passes the minimum check, so the check after
		// it reports the underflow.
		short after = (short) (before - deltaValue);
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
