package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

/**
 * The boxed primitive types that an MBean attribute value can have.
 */
public enum BoxedPrimitiveType {
	BOOLEAN(Boolean.class), BYTE(Byte.class), CHARACTER(Character.class), SHORT(Short.class),
	INTEGER(Integer.class), LONG(Long.class), FLOAT(Float.class), DOUBLE(Double.class);

	private final Class<?> type;

	BoxedPrimitiveType(Class<?> type) {
		this.type = type;
	}

	/**
	 * @return the type whose class has the canonical name, or null if it is not a boxed primitive
	 */
	public static BoxedPrimitiveType lookup(String canonicalName) {
		for (BoxedPrimitiveType t : values()) {
			if (t.type.getCanonicalName().equals(canonicalName)) {
				return t;
			}
		}
		return null;
	}
}
