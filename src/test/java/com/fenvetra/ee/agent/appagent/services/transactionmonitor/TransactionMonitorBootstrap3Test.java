package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineImpl;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The cleanup interceptors: definitions loaded while they are enabled replace the earlier definitions, and the
 * built-in bindings stay bound once.
 */
public class TransactionMonitorBootstrap3Test {

    @Test
    public void reloadedDefinitionsReplaceTheEarlierBindings() {
        BciEngineImpl engine = new BciEngineImpl();
        TransactionMonitorBootstrap3 cleanup = new TransactionMonitorBootstrap3();
        cleanup.initialize(engine);
        int builtIn = engine.getBindingRegistry().getAll().size();

        cleanup.loadDefinitions(new String[][]{{"com.shop.Orders", "close"}, {"com.shop.Stock", "close"}});
        cleanup.loadDefinitions(new String[][]{{"com.shop.Orders", "close"}});

        assertEquals(builtIn + 1, engine.getBindingRegistry().getAll().size());
    }
}
