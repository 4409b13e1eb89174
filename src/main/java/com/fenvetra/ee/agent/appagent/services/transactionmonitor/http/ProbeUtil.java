/*
 * Turns an HTTP exit call's endpoint into the values backend discovery needs, through one shared
 * interceptor bound to the registry's HTTP handler. The cache key and display name are the
 * endpoint's identity string, the identifying properties are its host and port, and runtime values
 * answer host, port, URI or query by key name. Every method casts the exit call to
 * EndUserMonitoringDelegate to reach that endpoint, so only exit calls of that type may be passed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPExitCallConstants;
import com.fenvetra.ee.util.ConstantKeys;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Names the backend of an HTTP exit call from its endpoint, under the configured HTTP backend discoveries.
 */
public class ProbeUtil extends AbstractExitCallInterceptor {
    /**
     * Created when the class initializes; the private constructor keeps it the only instance, and
     * both static getters return it.
     */
    private static final ProbeUtil INSTANCE = new ProbeUtil();

    private ProbeUtil() {
        super(ExitPointRegistry.getHttpHandler());
    }

    public static ProbeUtil getInstance() {
        return INSTANCE;
    }

    public static ProbeUtil getDefaultResult() {
        return INSTANCE;
    }

    public void updateBackends(List<BackendDiscovery> discoveries, boolean force) {
        // Hands the discoveries to the inherited match-state update, passing true as its flag.
        updateMatchState(discoveries, true);
    }

    private static HttpIdentity identityOf(ExitCall exitCall) {
        // Throws ClassCastException for an exit call of any other type; the endpoint was set when
        // the delegate was built.
        return ((EndUserMonitoringDelegate) exitCall).getHttpIdentity();
    }

    @Override
    public String getOldFashionedCacheKey(ExitCall exitCall, Object invokedObject) {
        // The same identity string is also the delegate's detail and the display name, so calls to
        // one endpoint share a cache entry.
        return identityOf(exitCall).getIdentity();
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String invokedMethod, String invokedMethodName, Object[] params,
                                         Throwable exception, Object result, ExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> contextValues) {
        return identityOf(exitCall).getIdentity();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String invokedMethod, String invokedMethodName,
                                                                Object[] params, Throwable exception, Object result, ExitCall exitCall) {
        HttpIdentity identity = identityOf(exitCall);
        Map<String, String> properties = new HashMap<String, String>();
        // Keys come from the same ConstantKeys.lookup calls as getRuntimeValue, so the names
        // stored here match the ones it answers.
        properties.put(ConstantKeys.lookup(HTTPExitCallConstants.HOST, HTTPExitCallConstants.HOST), identity.getHost());
        properties.put(ConstantKeys.lookup(HTTPExitCallConstants.PORT, HTTPExitCallConstants.PORT), identity.getPort());
        return properties;
    }

    @Override
    public String getRuntimeValue(ExitCallKey key, ExitCall exitCall, Object invokedObject) {
        HttpIdentity identity = identityOf(exitCall);
        String name = key.getName();
        if (name.equals(ConstantKeys.lookup(HTTPExitCallConstants.HOST, HTTPExitCallConstants.HOST))) {
            return identity.getHost();
        }
        if (name.equals(ConstantKeys.lookup(HTTPExitCallConstants.PORT, HTTPExitCallConstants.PORT))) {
            return identity.getPort();
        }
        if (name.equals(ConstantKeys.lookup(HTTPExitCallConstants.URI, HTTPExitCallConstants.URI))) {
            return identity.getTargetString();
        }
        if (name.equals(ConstantKeys.lookup(HTTPExitCallConstants.QUERY_STRING, HTTPExitCallConstants.QUERY_STRING))) {
            return identity.getQuery();
        }
        // Any key other than host, port, URI or query string yields null.
        return null;
    }
}
