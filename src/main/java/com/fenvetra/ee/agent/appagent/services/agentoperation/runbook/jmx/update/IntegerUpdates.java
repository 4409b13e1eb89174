package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * <code>Integer</code> arithmetic for updating MBean attributes within a bound.
 */
public class IntegerUpdates implements ReflectionUtil {
	
	private static final String[] messages;
	static {
		char[] a = "".toCharArray();
		for (int i = 0, d = a.length; i < d; ++i)
			a[i] ^= (char)(
				(i % 5) == 0        ? 0x7e :
				(i % 5) == 1        ? 0x70 :
				(i % 5) == 2        ? 0x18 :
				(i % 5) == 3        ? 0x45 :
				0x19);
		String s = new String(a).intern();
		a = "".toCharArray();
		for (int i = 0, d = a.length; i < d; ++i)
			a[i] ^= (char)(
				(i % 5) == 0        ? 0x7e :
				(i % 5) == 1        ? 0x70 :
				(i % 5) == 2        ? 0x18 :
				(i % 5) == 3        ? 0x45 :
				0x19);
		String s2 = new String(a).intern();
		a = "".toCharArray();
		for (int i = 0, d = a.length; i < d; ++i)
			a[i] ^= (char)(
				(i % 5) == 0        ? 0x7e :
				(i % 5) == 1        ? 0x70 :
				(i % 5) == 2        ? 0x18 :
				(i % 5) == 3        ? 0x45 :
				0x19);
		String s3 = new String(a).intern();
		a = "".toCharArray();
		for (int i = 0, d = a.length; i < d; ++i)
			a[i] ^= (char)(
				(i % 5) == 0        ? 0x7e :
				(i % 5) == 1        ? 0x70 :
				(i % 5) == 2        ? 0x18 :
				(i % 5) == 3        ? 0x45 :
				0x19);
		String s4 = new String(a).intern();
		messages = new String[] {s, s2, s3, s4};
	}
	/**
	 * Add to the value, within the max bounds, return the calculated result.
	 * @param attrObj
	 *            Current value
	 * @param stepValue
	 *            Value to increment by
	 * @param maxValue
	 *            Max bound for the value
	 * @param result
	 *            Input container, for recording the result of the operation
	 * @return The new Integer value, or null if input is invalid
	 */
	public static Integer add(Integer attrObj, Integer stepValue,
	                          Integer maxValue, OperationResult result) {
		String errmsg;
		int before = (int)attrObj;
		int after = before + (int)stepValue;
		if (after > (int)maxValue) {
			result.setSuccess(false);
			errmsg = String.format(messages[0], after, maxValue);
			result.setMessage(errmsg);
			return null;
		} else if (after < before) {
			result.setSuccess(false);
			errmsg = String.format(messages[1], before, after);
			result.setMessage(errmsg);
			return null;
		}
		return after;
	}
	/**
	 * Subtract from the value, and return the calculated result.
	 * @param attrObj
	 *            Current value
	 * @param deltaValue
	 *            Value to subtract
	 * @param minValue
	 *            Min allowable value
	 * @param result
	 *            Input container, for recording the result of the operation
	 * @return The new Integer value, or null if input is invalid
	 */
	public static Integer subtract(Integer attrObj, Integer deltaValue,
	                               Integer minValue, OperationResult result) {
		String errmsg;
		int before = (int)attrObj;
		int after = before - (int)deltaValue;
		if (after < (int)minValue) {
			result.setSuccess(false);
			errmsg = String.format(messages[3], after, minValue);
			result.setMessage(errmsg);
			return null;
		} else if (after > before) {
			result.setSuccess(false);
			errmsg = String.format(messages[2], before, after);
			result.setMessage(errmsg);
			return null;
		}
		return after;
	}
}
