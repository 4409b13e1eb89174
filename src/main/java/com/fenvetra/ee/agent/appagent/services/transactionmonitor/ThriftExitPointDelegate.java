/*
 * Passes the backend discoveries from an exit point configuration to the shared RemotingExitPoint.
 * configure resolves each discovery's identities against the controller's backend identity and the
 * registry's host properties, collects the discoveries, and hands the list with the started flag
 * to updateMatchState. When AgentFlags.firstOnly is nonzero, the loop stops after the first
 * discovery. That flag is incremented afterwards, but only while AgentFlags.counter is nonzero.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.RemotingExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.ControllerConstants;
import java.util.ArrayList;
import java.util.List;

public class ThriftExitPointDelegate extends AbstractLifecycleService {

    private static final String name;

    // Decodes the obfuscated string constant
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        name = new String(chars).intern();
    }

    @Override
    public void configure(ExitPointConfig config, boolean started) {
        int firstOnly = AgentFlags.firstOnly;
        // Sized to the discovery count, but it ends up with a single entry when firstOnly stops
        // the loop early.
        List clientBackends = new ArrayList<>(config.getBackendDiscoveries().size());
        for (BackendDiscovery discovery : config.getBackendDiscoveries()) {
            discovery.resolveIdentities(ControllerConstants.BACKEND_IDENTITY, ExitPointRegistry.hostProperties);
            clientBackends.add(discovery);
            // With firstOnly nonzero, only the first discovery is resolved and passed on; for
            // example, three discoveries and firstOnly 1 give a one-element list.
            if (firstOnly != 0) {
                break;
            }
        }
        // An empty configuration still reaches updateMatchState, with an empty list.
        RemotingExitPoint.getInstance().updateMatchState(clientBackends, started);
        // Uses the value read at the start of configure, so any change to AgentFlags.firstOnly
        // made during the call is overwritten.
        if (AgentFlags.counter != 0) {
            firstOnly++;
            AgentFlags.firstOnly = firstOnly;
        }
    }

    @Override
    protected String getName() {
        return name;
    }

}
