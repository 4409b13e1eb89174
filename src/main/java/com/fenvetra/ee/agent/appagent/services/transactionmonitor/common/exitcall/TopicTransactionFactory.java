package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.util.javaspecific.BoundedMap;

import java.util.Observable;
import java.util.Observer;

/**
 * Observes the transaction monitor's state for the exit-call signature cache of
 * {@link ExitCallRegistry2}: once the state is switched off, the cached signatures are dropped.
 */
public class TopicTransactionFactory implements Observer {

    private final BoundedMap<String, String[]> cache;

    public TopicTransactionFactory(BoundedMap<String, String[]> cache) {
        this.cache = cache;
    }

    public void update(Observable source, Object state) {
        if (Boolean.FALSE.equals(state)) {
            cache.clear();
        }
    }
}
