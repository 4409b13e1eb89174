/*
 * Keeps the controller's asynchronous-transaction rules in a map by id, so that any thread can
 * look them up, and rebinds the interceptor each time the set of rules changes. setConfigs first
 * builds a fresh map and publishes it. Then, when it is given an engine, it opens a single reused
 * instrumentation session, adds one exit instrumentation for each qualifying rule, and commits.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.ExitInstrumentation;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfigType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The asynchronous-transaction rules in force, by id. The rules that end an asynchronous transaction at a
 * method (class-method demarcation) have {@link AsyncTransactionInterceptor} bound to that method; a new set
 * of rules replaces the bindings of the last one, and no rules remove them.
 */
class AsyncTransactionConfigStore {
    private static final Logger logger = Logger.getLogger(AsyncTransactionConfigStore.class);

    /**
     * The map is swapped whole and never changed in place, so getConfig reads it without a lock,
     * and volatile makes each new map visible to readers at once.
     */
    private volatile Map<Long, AsyncTransactionConfig> configs = Collections.emptyMap();
    /**
     * Created on the first call that passes an engine and reused afterwards, so each commit
     * replaces what the previous commit through it had bound.
     */
    private InstrumentationSession session;

    AsyncTransactionConfig getConfig(long configId) {
        return configs.get(configId);
    }

    synchronized void setConfigs(Collection<AsyncTransactionConfig> newConfigs, AgentContext engine) {
        Map<Long, AsyncTransactionConfig> byId = new HashMap<Long, AsyncTransactionConfig>();
        // A null collection counts as no rules at all.
        if (newConfigs != null) {
            for (AsyncTransactionConfig config : newConfigs) {
                // When two rules share an id, the later one in the collection wins.
                byId.put(config.getId(), config);
            }
        }
        configs = byId;
        // Without an engine only the lookup map changes, and bindings from an earlier call stay as
        // they were.
        if (engine == null) {
            return;
        }
        if (session == null) {
            session = new InstrumentationSession(logger, engine);
        }
        try {
            session.begin();
            for (AsyncTransactionConfig config : byId.values()) {
                POJOMethodDefinition method = config.getMethodDefinition();
                if (config.getConfigType() == AsyncTransactionConfigType.CLASS_METHOD_DEMARCATION && method != null) {
                    session.add(new ExitInstrumentation(method.getMatchType(), method.getClassName(),
                            method.getMethodName(), method.getMethodParameterTypes(), AsyncTransactionInterceptor.class));
                }
            }
            session.commit();
        } catch (InstrumentationException e) {
            // A failed install is logged and not rethrown; the new map is already published at
            // this point, so lookups see the new rules whether or not the bindings went in.
            e.log(logger, getClass().getSimpleName() + ": the async transaction rules were not installed");
        }
    }
}
