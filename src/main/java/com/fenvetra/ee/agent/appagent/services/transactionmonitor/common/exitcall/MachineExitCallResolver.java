/*
 * Resolves exit calls from a machine IP-and-port configuration carried in a REST request. It also
 * keeps the shared registry's counter in step with the request's timestamps. isApplicable accepts
 * a request with that configuration or with a non-empty set of deleted backend IDs. applyTimestamp
 * sends the counter, or -1 on reset-all, as the request timestamp, and refreshTimestamp stores the
 * configuration's timestamp back into the counter. resolve flattens a map of component ID to
 * unresolved ID to node infos into resolution entries and backend mappings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResolvedIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.rest.controller.request.MachinesIPPortConfig;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.Set;

public class MachineExitCallResolver extends AbstractExitCallResolver
{
    public static final Logger logger;
    /**
     * Index 0 is the resolver name; indexes 1 and 2 prefix the debug and trace messages.
     */
    private static final String[] strings = { decode(prepare("")), decode(prepare("")), decode(prepare("")) };

    static
    {
        logger = Logger.getLogger(decode(prepare("")));
    }

    public MachineExitCallResolver(ExitCallRegistry registry) {
        super(registry);
    }

    @Override
    public String getName()
    {
        return strings[0];
    }

    @Override
    protected Logger getLogger()
    {
        return logger;
    }

    @Override
    public boolean isApplicable(RestRequest2 request) {
        // The configuration block alone is enough, even when it holds no component map.
        MachinesIPPortConfig config = request.getMachinesIPPortConfig();
        if (config != null) {
            return true;
        }
        Map entityIdsByType = request.getDeletedEntityIds();
        if (entityIdsByType == null) {
            return false;
        }
        Set backendIds = (Set)entityIdsByType.get(EntityType.BACKEND.toString());
        if ((backendIds == null) || (backendIds.isEmpty())) {
            return false;
        }
        return true;
    }

    @Override
    public void applyTimestamp(RestRequest2 request) {
        // A reset-all request sends -1 instead of the counter; with the flag at zero, the counter
        // is then never read.
        if (request.isResetAll()) {
            request.setTimestamp(-1L);
            if (AgentFlags.flagValue == 0) {
                return;
            }
        }

        // Reads the counter from the shared registry, which refreshTimestamp updates from a
        // request's configuration.
        long counter = this.registry.getCounter();

        if (logger.isTraceEnabled()) {
            logger.trace(strings[2] + counter + "");
        }
        request.setTimestamp(counter);
    }

    @Override
    public void refreshTimestamp(RestRequest2 request)
    {
        // The base refresh runs first. When a configuration is present, its timestamp is then
        // stored as the counter, and the next applyTimestamp sends that value.
        super.refreshTimestamp(request);

        MachinesIPPortConfig config = request.getMachinesIPPortConfig();
        if (config != null)

            this.registry.setCounter(config.getTimestamp());
    }

    @Override
    public ResolvedExitCalls resolve(RestRequest2 request)
    {
        int flag = AgentFlags.flagValue;
        ExitCallResolution resolution = null;
        MachinesIPPortConfig config = request.getMachinesIPPortConfig();
        if (config != null) {
            resolution = new ExitCallResolution();

            // A raw map keyed by component ID. Each value is a map from unresolved backend ID to
            // an array of NodeResolutionInfo, cast as such below.
            Map resolutionInfoByComponent = config.getComponentIdVsUnresolvedIdVsResolutionInfo();

            if (logger.isDebugEnabled()) {
                logger.debug(strings[1] + resolutionInfoByComponent);
            }

            if (resolutionInfoByComponent != null) {
                for (Long componentId : (Set<Long>)resolutionInfoByComponent.keySet()) {
                    Map resolutionInfoByUnresolvedId = (Map)resolutionInfoByComponent.get(componentId);

                    for (Long unresolvedId : (Set<Long>)resolutionInfoByUnresolvedId.keySet()) {
                        NodeResolutionInfo[] nodeInfos = (NodeResolutionInfo[])resolutionInfoByUnresolvedId.get(unresolvedId);

                        // Each node info becomes its own key, and all keys in the array share one
                        // component and backend pair. Example with the flag at zero: {5: {9: [a,
                        // b]}} gives two keys, both mapped to ResolvedIdentity(5, 9), and two
                        // mapBackend calls for 5 and 9.
                        for (NodeResolutionInfo nodeInfo : nodeInfos) {
                            Map properties = NameValuePair.convertNameValuePairsToMap(nodeInfo.getProperties());

                            ExitCallInfo exitCallInfo = new ExitCallInfo(nodeInfo.getExitPointType(), properties);

                            exitCallInfo.setExitPointSubtype(nodeInfo.getExitPointSubtype());

                            ComponentId component = new ComponentId(componentId);
                            ComponentId backend = new ComponentId(unresolvedId);
                            resolution.getResolutionMap().put(exitCallInfo, new ResolvedIdentity(component, backend));

                            // Passes false, as the component-ID path in AppAgentExitCallResolver
                            // does; only its destination-app path passes true.
                            mapBackend(resolution, component, backend, false);

                            resolution.getExitCallInfos().add(exitCallInfo);
                            // A nonzero flag stops after the first node info, and the checks that
                            // follow end the two outer loops too.
                            if (flag != 0)
                                break;
                        }
                        if (flag != 0)
                            break;
                    }
                    if (flag != 0) {
                        break;
                    }
                }
            }
        }

        ResolvedExitCalls resolved = new ResolvedExitCalls(resolution);

        // Backend IDs are added even when no configuration was present and the resolution is null.
        resolved.getBackendIds().addAll(getResolvedBackendIds(request));

        return resolved;
    }

    // Applies the first XOR step to a one-character constant.
    private static char[] prepare(String value)
    {
        char[] chars = value.toCharArray();
        // Only a single-character input is changed.
        if (chars.length == 1) {
            chars[0] ^= 0x42;
        }
        return chars;
    }

    // Reverses the XOR obfuscation of a string constant.
    private static String decode(char[] chars) {
        int key = 0;
        // XORs each character with a key chosen by its position modulo 5 and interns the result.
        for (int i = 0; chars.length > i; i++) {
            char current = chars[i];
            switch (i % 5) {
            case 0:
                key = 23; break;
            case 1:
                key = 19; break;
            case 2:
                key = 64; break;
            case 3:
                key = 58; break;
            default:
                key = 66;
            }

            chars[i] = (char)(current ^ key);
        }
        return new String(chars).intern();
    }
}
