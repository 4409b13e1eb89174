package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.ObjectPool;

/**
 * A flag for each thread, false until the thread sets it.
 */
public class BooleanObjectPool extends ObjectPool<Boolean> {

    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
