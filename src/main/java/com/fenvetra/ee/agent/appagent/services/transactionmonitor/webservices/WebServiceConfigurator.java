/*
 * Applies exit-point settings for web-service backends. configure resolves identification
 * properties on each backend discovery from the given ExitPointConfig. It then passes the
 * resulting list, with the enabled flag, to two WebServiceExitCall classes: one in this package
 * and one in the parent transactionmonitor package. getName returns a service name that the static
 * initializer builds once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractLifecycleService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.ExitPointTypes;

import java.util.ArrayList;
import java.util.List;

public class WebServiceConfigurator
extends AbstractLifecycleService {
    private static final String NAME;

    static {
        // The service name is stored XOR-masked.
        char[] chars = "".toCharArray();
        int length = chars.length;
        char[] buffer = chars;
        // XORs each char in place with a key chosen by index modulo 5, so the key pattern repeats
        // every five characters.
        for (int i = 0; (length = length) > i; i++) {
            char[] target = buffer;
            int index = i;
            char c = target[index];
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 18;
                    break;
            }
            target[index] = (char) (c ^ key);
        }
        String decoded = new String(buffer).intern();
        int decodedLength = length;
        NAME = decoded;
    }

    @Override
    public void configure(ExitPointConfig exitPointConfig, boolean enabled) {
        int mode = AgentFlags.flowMode;
        // The capacity matches the discovery count, so a full pass adds entries without resizing.
        List list = new ArrayList<>(exitPointConfig.getBackendDiscoveries().size());
        for (BackendDiscovery backendDiscovery : exitPointConfig.getBackendDiscoveries()) {
            // Identities are resolved against the web-service defaults and the registry's property
            // set before each discovery is added.
            backendDiscovery.resolveIdentities(BackendDiscoveryDefaults.WEB_SERVICE_IDENTIFICATION_PROPERTIES,
                    ExitPointRegistry.webServiceProperties);
            list.add(backendDiscovery);
            // With flowMode non-zero, only the first discovery is kept.
            if (mode != 0) {
                break;
            }
        }
        // This package's exit call is initialised before the parent package's exit call is
        // configured. Both receive the same list instance.
        WebServiceExitCall.initDiscovery(list, enabled);
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.WebServiceExitCall.configure(list, enabled);
    }

    @Override
    protected String getName() {
        return NAME;
    }
}
