package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.bciengine.GathererFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.MethodInvocationGathererFactory;

import java.util.Collections;
import java.util.List;

/**
 * The gatherer factories that the interceptor file may name besides the transaction, POJO and EUM
 * gatherers: each makes its entry's data gatherer from the entry's configuration.
 */
public class CorrelationHeader {

    private final List<Class<? extends GathererFactory>> gathererClasses =
            Collections.<Class<? extends GathererFactory>>singletonList(MethodInvocationGathererFactory.class);

    public List<Class<? extends GathererFactory>> getGathererClasses() {
        return gathererClasses;
    }
}
