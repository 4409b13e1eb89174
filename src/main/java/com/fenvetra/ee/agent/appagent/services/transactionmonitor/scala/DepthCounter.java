/*
 * Per-thread integer counter that starts at 0 on every thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

final class DepthCounter extends ThreadLocal<Integer> {
	@Override
	protected Integer initialValue() {
		return 0;
	}
}
