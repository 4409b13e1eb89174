/*
 * Lifecycle service that prepares RMI backend discoveries from an exit-point config and passes
 * them to RmiExitCall.configure. Each discovery resolves its identities against the RMI exit-point
 * constant and the registry's RMI properties before it is collected. When AgentFlags.loopFlag is
 * nonzero, only the first discovery is resolved and passed on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractLifecycleService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.ControllerConstants;

import java.util.ArrayList;
import java.util.List;

public class RmiExitCallConfigurator extends AbstractLifecycleService
{
    private static final String name;

    static
    {
    	// toCharArray returns a fresh array, so decodeText can overwrite it in place.
    	name = decodeText("".toCharArray());
    }

    @Override
    public void configure(ExitPointConfig config, boolean b)
    {
        // Read once, so every pass of the loop sees the same setting.
        boolean position = AgentFlags.loopFlag != 0;
    	// Sized to the full count even though the loopFlag case keeps at most one. The discoveries
    	// themselves are changed and added, not copies of them.
    	List refinedConfig = new ArrayList(config.getBackendDiscoveries().size());
    	
        for (BackendDiscovery discovery : config.getBackendDiscoveries())
        {
            discovery.resolveIdentities(ControllerConstants.RMI_EXIT_POINT, ExitPointRegistry.rmiProperties);
            refinedConfig.add(discovery);
            if(position)
    			break;
        }
        // The boolean argument is passed through unchanged.
        RmiExitCall.configure(refinedConfig, b);
    }

    @Override
    protected String getName()
    {
        return name;
    }

    // reverses the XOR string encoding
    private static String decodeText(char[] cs)
    {
        int size = cs.length;
        char[] xCs = cs;
        int index = 0;
        while (index < (size = xCs.length)) {
        	int wtf = xCs[index];
        	int key;
            switch (index % 5) {
            case 0:
            	key = 9;
            	break;
            case 1:
            	key = 35;
            	break;
            case 2:
            	key = 15;
            	break;
            case 3:
            	key = 7;
            	break;
            default:
            	key = 13;
            }
            xCs[index] = (char) (wtf ^ key);
            index++;
        }
        return new String(xCs).intern();
    }

}
