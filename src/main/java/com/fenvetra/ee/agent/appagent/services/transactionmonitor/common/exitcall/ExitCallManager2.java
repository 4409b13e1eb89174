package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.Flusher;
import com.fenvetra.ee.agent.appagent.kernel.KernelServiceLocator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionSnapshot;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Manages ExitCalls.
 */
public class ExitCallManager2 implements ExitCallListener, ExitCallConfigReader
{
    private static final Logger logger;
    private static final String[] strings;
    private final ExitCallRegistry store;

    // Object which triggers a flush action.

    private final Flusher flusher;

    // Backend ids sent as pending in the last request
    private Long[] pendingIds;

    // Readers of the controller's backend resolutions
    private final AbstractExitCallResolver[] resolvers;

    /**
     * Creates ExitCallManager initializing internal value.
     *
     * @param store Store with remote calls information.
     */
    public ExitCallManager2(final ExitCallRegistry store)
    {
        this(store, KernelServiceLocator.getInstance());
    }

    /**
     * Creates ExitCallManager initializing internal values.
     *
     * @param store   Store with remote calls information,
     * @param flusher Object that triggers a flush action.
     */
    public ExitCallManager2(final ExitCallRegistry store,
            final Flusher flusher)
    {
        this.store = store;
        this.flusher = flusher;
        this.resolvers = new AbstractExitCallResolver[] {new AppAgentExitCallResolver(store), new MachineExitCallResolver(store)};
    }

    /**
     * Tells us which is the registry for exit calls.
     *
     * @return The store with remotecall information
     */
    public ExitCallRegistry getStore()
    {
        return store;
    }

    /**
     * The exit-call configuration that the controller sends is taken in by this manager.
     */
    public ExitCallConfigReader getConfigReader()
    {
        return this;
    }

    /**
     * Tells the controller which machine resolutions the agent has.
     */
    public void onRequestData(RestRequest2 configRequest)
    {
        for (AbstractExitCallResolver resolver : resolvers) {
            resolver.applyTimestamp(configRequest);
        }
    }

    /**
     * Restores the exit-call registry from the backend resolutions of the controller's answer.
     */
    public void applyConfiguration(RestRequest2 configResponse)
    {
        for (AbstractExitCallResolver resolver : resolvers) {
            resolver.refreshTimestamp(configResponse);
            if (resolver.isApplicable(configResponse)) {
                store.restoreState(resolver.resolve(configResponse));
            }
        }
    }

    public void saveNodeResolutions(Map<Long, NodeResolutionInfo> map)
    {
        store.registerResolutions(map);
    }

    /**
     * Writes the unresolved remote call infos and the pending backend ids
     * to the given controller request.
     *
     * @param request Controller request to write to.
     */
    public void writeToRequest(final ControllerRequest request)
    {
        final List unresolved = store
                .toUnresolvedBackendCallInfos(true);

        if (unresolved.size() > 0)
        {
            request.setUnresolvedBackendCalls(unresolved);
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[4] + CollectionUtil.toLogString(unresolved));
            }
        }

        if (store.getPendingBackendIds().size() != 0)
        {
            final Collection pendingIdsColl = store.getPendingBackendIds();
            pendingIds = CollectionUtil
                    .toArray(store.getPendingBackendIds(), new Long[0]);

            if (logger.isDebugEnabled())
            {
                logger.debug(strings[3] + CollectionUtil.toLogString(pendingIdsColl));
            }

            request.setPendingBackendIds(pendingIdsColl);
        }
    }

    /**
     * Updates remote call infos from a tx snapshot.
     * <p/>
     * It also moves the backend ids sent as pending in the last request
     * to resolved.
     *
     * @param txSnapshot The transaction snapshot.
     */
    public void processExitCallUpdate(final TransactionSnapshot txSnapshot)
    {
        int counter = AgentFlags.rcCounter;

        final Collection newCallInfos = txSnapshot
                .getUnresolvedCalls();

        if (newCallInfos != null && newCallInfos.size() > 0)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[2] + newCallInfos);
            }

            store.registerUnresolvedCalls(newCallInfos);
            flusher.flush();
        }

        if (pendingIds != null && pendingIds.length > 0)
        {
            for (final Long bid : pendingIds)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(strings[1] + bid + strings[0]);
                }
                store.moveToResolved(bid);
                if (counter != 0 ) {
                    break;
                }
            }
        }
    }

    static {
        strings = new String[5];
        strings[0] = xorCharsToString(stringToXorChars(
                    ""
                ));
        strings[1] = xorCharsToString(stringToXorChars(
                                ""
                            ));
        strings[2] = xorCharsToString(stringToXorChars(
                                ""
                            ));
        logger = Logger.getLogger(
                xorCharsToString(
                        stringToXorChars(
                                         "")));
        strings[3] = xorCharsToString(stringToXorChars(
                    ""
                ));
        strings[4] = xorCharsToString(stringToXorChars(
                    ""
                ));
    }

    // Decodes the XOR-encoded string constants.
    private static char[] stringToXorChars(String base) {
        char[] toRet = base.toCharArray();
        if (toRet.length == 1) {
            toRet[0] ^= 91;
        }

        return toRet;
    }

    private static String xorCharsToString(char[] arr) {
        char[] toRet = arr;

        for (int i = 0, l = toRet.length; i < l; i++) {
            char[] a = toRet;
            int i0 = i;
            char c = a[i0];
            int b;

            switch (i % 5) {
            case 0: b = 83;
                    break;

            case 1: b = 70;
                    break;

            case 2: b = 43;
                    break;

            case 3: b = 29;
                    break;

            default: b = 91;
            }

            a[i0] = (char) (c ^ b);
        }

        return new String(toRet).intern();
    }
}
