/*
 * Resolves the backends of one generic exit type, reported as the CUSTOM type with a subtype taken
 * from its delegate. initialize passes the controller's discovery definitions into the inherited
 * match state, and every later method reads them from there, so it must run first. The first
 * definition serves as the default for cache keys and identifying properties. The display name
 * instead comes from the definition already set on the exit call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;
import java.util.Map;

/**
 * Names the backends of a generic exit type from the backend-discovery definitions that the
 * controller sends for it; each type's subclass reads the identity values off its running exit
 * call ({@link #getRuntimeValue}).
 */
public abstract class AGenericExitTypeBackendResolver extends AbstractExitCallInterceptor {

    /**
     * Supplies only the generic subtype name in this class.
     */
    private final AGenericExitPointDelegate exitPointDelegate;

    protected AGenericExitTypeBackendResolver(AGenericExitPointDelegate exitPointDelegate) {
        super();
        this.exitPointDelegate = exitPointDelegate;
    }

    /**
     * Takes the discovery definitions of this exit type.
     */
    public void initialize(List<BackendDiscovery> discoveries, boolean enabled) {
        // The enabled flag goes into the inherited match state together with the definitions.
        updateMatchState(discoveries, enabled);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointSubtype() {
        return exitPointDelegate.getGenericExitPointType();
    }

    @Override
    public String[] createRuntimeValueArray() {
        // Sized to the largest resolver count over all definitions: definitions with 2 and 3
        // identity resolvers give a new array of 3 nulls, and no definitions give length 0.
        int size = 0;
        for (BackendDiscovery discovery : matchState.getDefinitions()) {
            size = Math.max(size, discovery.getIdentityResolvers().length);
        }
        return new String[size];
    }

    @Override
    public String getOldFashionedCacheKey(ExitCall exitCall, Object invokedObject) {
        // Built from the default definition and a fresh, all-null value array.
        return buildIdentifier(getDefaultDefinition(), createRuntimeValueArray(), exitCall, invokedObject);
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String invokedMethod, String invokedMethodName,
                                                                Object[] params, Throwable exception, Object result, ExitCall exitCall) {
        return collectProperties(createRuntimeValueArray(), getDefaultDefinition(), exitCall, invokedObject);
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String invokedMethod, String invokedMethodName, Object[] params,
                                         Throwable exception, Object result, ExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> contextValues) {
        // Uses the exit call's own definition, which may differ from the default used for the
        // identifying properties.
        return buildIdentifier(exitCall.getBackendDefinition(), createRuntimeValueArray(), exitCall, invokedObject);
    }

    private BackendDiscovery getDefaultDefinition() {
        List<BackendDiscovery> definitions = matchState.getDefinitions();
        // Null when the controller sent no definitions.
        return definitions.isEmpty() ? null : definitions.get(0);
    }
}
