/*
 * Per-thread object holder whose value starts as null on every thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

final class ObjectSlot extends ThreadLocal<Object> {
	@Override
	protected Object initialValue() {
		return null;
	}
}
