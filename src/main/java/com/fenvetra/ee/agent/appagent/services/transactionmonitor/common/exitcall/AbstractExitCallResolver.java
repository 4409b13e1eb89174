package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads one kind of the controller's backend resolutions out of a configuration answer, for the
 * exit-call registry to restore its state from ({@link ExitCallRegistry#restoreState}).
 */
public abstract class AbstractExitCallResolver {

    protected final ExitCallRegistry registry;

    protected AbstractExitCallResolver(ExitCallRegistry registry) {
        this.registry = registry;
    }

    public abstract String getName();

    protected abstract Logger getLogger();

    /** Whether the answer holds something for this resolver. */
    public abstract boolean isApplicable(RestRequest2 request);

    public abstract ResolvedExitCalls resolve(RestRequest2 request);

    /** Adds what this resolver asks of the controller to a configuration request; most ask nothing. */
    public void applyTimestamp(RestRequest2 request) {
    }

    /** Takes the timestamps of an answer; most keep none. */
    public void refreshTimestamp(RestRequest2 request) {
    }

    /** A full answer replaces every backend state; the backends it deleted are no longer resolved. */
    protected void applyRequestInfo(RestRequest2 request, ExitCallResolution resolution) {
        resolution.setClearAllBackends(request.isResetAll());
        resolution.getRemovedBackendIds().addAll(getResolvedBackendIds(request));
    }

    /** The backends that the answer deleted: the exit calls resolved to them are dropped. */
    protected Set<Long> getResolvedBackendIds(RestRequest2 request) {
        Set<Long> ids = new HashSet<Long>();
        if (request.getDeletedEntityIds() != null && request.getDeletedEntityIds().get(EntityType.BACKEND.toString()) != null) {
            ids.addAll(request.getDeletedEntityIds().get(EntityType.BACKEND.toString()));
        }
        return ids;
    }

    /** Keeps the state of a resolved backend: the component (or other application) it maps to. */
    protected void mapBackend(ExitCallResolution resolution, ComponentId component, ComponentId backend, boolean crossApp) {
        resolution.getBackendStates().put(backend, new BackendState(component, crossApp));
    }
}
