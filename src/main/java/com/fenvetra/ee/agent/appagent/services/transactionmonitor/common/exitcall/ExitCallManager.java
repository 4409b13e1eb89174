package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;

import java.util.Collections;
import java.util.List;

/**
 * The backend-discovery state of one exit type, replaced as a whole when the configuration
 * changes: whether the type is tracked, its discovery definitions, and whether those are only
 * the type's default definition (then the backend is named the default way, without matching).
 */
public class ExitCallManager {

    private final boolean enabled;
    private final List<BackendDiscovery> definitions;
    private final boolean defaultDefinition;

    public ExitCallManager() {
        this(true, Collections.<BackendDiscovery>emptyList(), false);
    }

    @SuppressWarnings("unchecked")
    public ExitCallManager(boolean enabled, List<? extends BackendDiscovery> definitions, boolean defaultDefinition) {
        this.enabled = enabled;
        this.definitions = definitions == null ? Collections.<BackendDiscovery>emptyList() : (List<BackendDiscovery>) definitions;
        this.defaultDefinition = defaultDefinition;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<BackendDiscovery> getDefinitions() {
        return definitions;
    }

    public List<BackendDiscovery> getExitPoints() {
        return definitions;
    }

    public boolean isDefaultDefinition() {
        return defaultDefinition;
    }

    public boolean isDefaultOnly() {
        return defaultDefinition;
    }

    public boolean isDirectMode() {
        return defaultDefinition;
    }

    public boolean isSimpleMode() {
        return defaultDefinition;
    }
}
