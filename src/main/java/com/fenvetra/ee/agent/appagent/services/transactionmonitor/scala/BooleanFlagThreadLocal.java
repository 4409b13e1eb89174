/*
 * Per-thread boolean flag that reads false on each thread until set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

final class BooleanFlagThreadLocal extends ThreadLocal<Boolean>{

	@Override
	protected Boolean initialValue() {		
		return Boolean.FALSE;
	}
}
