/*
 * Turns the exit-call resolution data in an agent's REST request into an ExitCallResolution plus a
 * set of backend IDs. isApplicable accepts a request that has an exit-call info block or a
 * non-empty set of deleted backend IDs. resolve passes the plain and cross-application resolution
 * arrays through addResolutionInfos. That method builds one exit-call key per entry and maps it to
 * a resolved identity. The inherited helpers then apply request data and collect backend IDs. The
 * constant strings and the logger name are built once, at class load, by prepare and decode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResolvedIdentity;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.rest.controller.request.AppAgentExitCallInfo;
import com.fenvetra.ee.rest.controller.request.ExitCallInfo;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.Set;

public class AppAgentExitCallResolver extends AbstractExitCallResolver
{
    private static final Logger logger;
    /**
     * Index 0 is the resolver name returned by getName, and indexes 1 to 5 are log-message pieces
     * used by addResolutionInfos.
     */
    private static final String[] strings = { decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")) };

    static
    {
        logger = Logger.getLogger(decode(prepare("")));
    }

    public AppAgentExitCallResolver(ExitCallRegistry registry) {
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

    /**
     * Returns true for any exit-call info block, even one whose arrays are empty. Otherwise it
     * returns true only when the deleted-entity map holds a non-empty set under the BACKEND key,
     * so a request with neither gives false.
     */
    @Override
    public boolean isApplicable(RestRequest2 request) {
        AppAgentExitCallInfo agentInfo = request.getAppAgentExitCallInfo();
        if (agentInfo != null) {
            ExitCallInfo exitCallInfo = agentInfo.getExitCallInfo();
            if (exitCallInfo != null)
                return true;
        }

        Map entityIdsByType = request.getDeletedEntityIds();
        if (entityIdsByType == null) {
            return false;
        }
        // The map is raw and keyed by entity-type name, so the BACKEND entry is looked up by
        // EntityType.toString() and cast to a Set.
        Set backendIds = (Set)entityIdsByType.get(EntityType.BACKEND.toString());
        if ((backendIds == null) || (backendIds.isEmpty())) {
            return false;
        }
        return true;
    }

    @Override
    public ResolvedExitCalls resolve(RestRequest2 request) {
        // Stays null when the request has no exit-call info, in which case ResolvedExitCalls wraps
        // null but still receives backend IDs.
        ExitCallResolution resolution = null;
        AppAgentExitCallInfo agentInfo = request.getAppAgentExitCallInfo();
        if (agentInfo != null) {
            ExitCallInfo exitCallInfo = agentInfo.getExitCallInfo();
            if (exitCallInfo != null) {
                resolution = new ExitCallResolution();
                UnresolvedBackendCallInfo[] callInfos = exitCallInfo.getResolutionInfo();
                if (callInfos != null) {
                    addResolutionInfos(callInfos, resolution);
                }
                // Cross-application entries go through the same path and into the same resolution,
                // after the plain entries.
                callInfos = exitCallInfo.getCrossAppResolutionInfo();
                if (callInfos != null) {
                    addResolutionInfos(callInfos, resolution);
                }

                // Runs only after both arrays have been added, and only when an exit-call block
                // exists.
                applyRequestInfo(request, resolution);
            }
        }

        ResolvedExitCalls resolved = new ResolvedExitCalls(resolution);

        // Backend IDs from the inherited getResolvedBackendIds are added whether or not a
        // resolution was built.
        resolved.getBackendIds().addAll(getResolvedBackendIds(request));
        return resolved;
    }

    /**
     * With the flag at zero, an entry is skipped when it is null, when its backend ID is not
     * positive, or when neither its component ID nor its destination-app ID is positive. Each
     * remaining entry becomes one key built from its node info and is mapped to an identity.
     * Example: componentId 12 and backendId 7 give ResolvedIdentity(12, 7) and a mapBackend call
     * with false.
     */
    private void addResolutionInfos(UnresolvedBackendCallInfo[] callInfos, ExitCallResolution resolution)
    {
        int flag = AgentFlags.flagValue;
        for (int index = 0; index < callInfos.length; index++) {
            UnresolvedBackendCallInfo callInfo = callInfos[index];
            // The labelled block lets each check leave the current entry without ending the loop
            // over the array.
            entry: {
                if (callInfo == null) {
                    logger.warn(strings[3]);
                    if (flag == 0) break entry;
                }
                long backendId = callInfo.getId();
                if (backendId <= 0L) {
                    logger.warn(strings[1]);
                    if (flag == 0) break entry;
                }
                long componentId = callInfo.getApplicationComponentId();
                long destinationAppId = callInfo.getDestinationApplicationId();
                if ((componentId <= 0L) && (destinationAppId <= 0L)) {
                    // When debug logging is off, the entry is skipped without building the
                    // message.
                    if (!logger.isDebugEnabled()) break entry;
                    logger.debug(strings[2] + callInfo + strings[5] + strings[4]);
                    if (flag == 0) break entry;
                }

                NodeResolutionInfo nodeInfo = callInfo.getResolutionInfo();

                // The key is the agent-side ExitCallInfo, not the imported request type. Its
                // properties are converted from name-value pairs into a map.
                com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo agentExitCallInfo = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo(nodeInfo.getExitPointType(), NameValuePair.convertNameValuePairsToMap(nodeInfo.getProperties()));

                agentExitCallInfo.setExitPointSubtype(nodeInfo.getExitPointSubtype());

                ComponentId backend = new ComponentId(backendId);
                if (componentId > 0L) {
                    ComponentId component = new ComponentId(componentId);
                    resolution.getResolutionMap().put(agentExitCallInfo, new ResolvedIdentity(component, backend));

                    mapBackend(resolution, component, backend, false);
                }
                // With the flag at zero, this branch runs only when the component ID is not
                // positive. The destination-app ID is then positive, because the earlier check
                // skipped entries where both IDs were non-positive. Example: componentId 0,
                // destinationAppId 30 and backendId 7 give ResolvedIdentity(30, 7) and a
                // mapBackend call with true.
                if ((componentId <= 0L) || (flag != 0)) {
                    ComponentId destinationApp = new ComponentId(destinationAppId);
                    resolution.getResolutionMap().put(agentExitCallInfo, new ResolvedIdentity(destinationApp, backend));

                    mapBackend(resolution, destinationApp, backend, true);
                }

                // The key is listed once per entry, whichever branch mapped it.
                resolution.getExitCallInfos().add(agentExitCallInfo);
            }
            // A nonzero flag ends the loop after the first entry.
            if (flag != 0) {
                break;
            }
        }
    }

    // Applies the first XOR step to a one-character constant.
    private static char[] prepare(String value)
    {
        char[] chars = value.toCharArray();
        // Only a single-character input is changed; longer input comes back as its characters
        // unaltered.
        if (chars.length == 1) {
            chars[0] ^= 0x4a;
        }
        return chars;
    }

    // Reverses the XOR obfuscation of a string constant.
    private static String decode(char[] chars)
    {
        // Each character is XORed with a key chosen by its position modulo 5. The result is
        // interned, so equal texts share one instance.
        for (int i = 0; chars.length > i; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 41; break;
            case 1:
                key = 67; break;
            case 2:
                key = 111; break;
            case 3:
                key = 10; break;
            default:
                key = 74;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
