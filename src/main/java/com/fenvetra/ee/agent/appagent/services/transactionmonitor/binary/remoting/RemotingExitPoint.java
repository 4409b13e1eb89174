/*
 * Intercepts remoting exit calls and describes their backend by host, port and class name, all
 * read from the exit call cast to HostResolver. A single shared instance comes from getInstance.
 * generateDisplayName picks between the resolver's own key and a display name built from parallel
 * key and default arrays. generateIdentifyingProperties and getIdentifyingPairs expose the same
 * three values under the same keys: the first takes the exit call as a parameter, the second reads
 * the transaction monitor's current exit call. getRuntimeValue resolves the endpoint the first
 * time it is needed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.HostResolver;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class RemotingExitPoint extends AbstractExitCallInterceptor {

    /**
     * Restored once during class initialization; indexes 4, 3 and 1 are the property keys paired
     * with host, port and class name in every method below, and indexes 0, 2, 5 and 6 supply log
     * and exception text.
     */
    private static final String[] STRINGS = new String[]{
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))
    };

    private static final Logger logger = Logger.getLogger(decode(prepare("")));
    private static final String EMPTY = "";

    private static final RemotingExitPoint INSTANCE = new RemotingExitPoint();

    /**
     * Parallel to displayNameDefaults by position and handed together to formatDisplayName: the
     * first key has a null default, the second a restored constant, and the port and class-name
     * keys default to EMPTY.
     */
    private static final String[] displayNameKeys = new String[]{
            decode(prepare("")),
            STRINGS[4],
            STRINGS[3],
            STRINGS[1]
    };

    private static final String[] displayNameDefaults = new String[]{
            null,
            decode(prepare("")),
            EMPTY,
            EMPTY
    };

    public static RemotingExitPoint getInstance() {
        return INSTANCE;
    }

    /**
     * Takes its backend discovery from ExitPointRegistry.getHostHandler(); the protected overload
     * lets a subclass supply its own.
     */
    protected RemotingExitPoint() {
        this(ExitPointRegistry.getHostHandler());
    }

    protected RemotingExitPoint(BackendDiscovery backendDiscovery) {
        super(backendDiscovery);
    }

    @Override
    protected String generateDisplayName(Object invokeTarget,
                                         String declaringKlass,
                                         String methodName,
                                         Object[] args,
                                         Throwable thrownException,
                                         Object returnValue,
                                         ExitCall exitCall,
                                         Map<String, String> displayNameMap,
                                         Map<String, String> displayNameDefaultTokens) {

        // The cast throws ClassCastException for any exit call that is not a HostResolver.
        HostResolver hostResolver = (HostResolver) exitCall;
        BackendDiscovery disc = hostResolver.getBackendDiscovery();
        // With no discovery, or with the inherited matchState enabled, the name is the resolver's
        // buildKey for the target, the same string getOldFashionedCacheKey returns for that
        // target.
        if (disc == null || matchState.isEnabled()) {
            String ret = hostResolver.buildKey(invokeTarget);
            if (logger.isDebugEnabled()) {
                logger.debug(STRINGS[6] + ret);
            }
            return ret;
        } else {
            return formatDisplayName(displayNameKeys, displayNameDefaults, displayNameMap, disc);
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokeTarget,
                                                                String declaringKlass,
                                                                String methodName,
                                                                Object[] args,
                                                                Throwable thrownException,
                                                                Object returnValue,
                                                                ExitCall exitCall) throws Exception {

        // Values go in unchanged, so a null host, port or class name is stored as null, unlike
        // getIdentifyingPairs, which substitutes EMPTY.
        HostResolver hostResolver = (HostResolver) exitCall;
        Map<String, String> match = new HashMap<String, String>();
        match.put(STRINGS[4], hostResolver.getHost());
        match.put(STRINGS[3], hostResolver.getPort());
        match.put(STRINGS[1], hostResolver.getClassName());
        return match;
    }

    public NameValuePair[] getIdentifyingPairs() {
        // The flag is read once on entry, so the counter step below follows the value seen at that
        // moment.
        boolean countingEnabled = AgentFlags.countingEnabled;
        // Uses the transaction monitor's current exit call rather than an argument, so it must run
        // while a HostResolver exit call is current.
        HostResolver hostResolver = (HostResolver)TransactionMonitorAgentService.getTransactionMonitor().getCurrentExitCall();
        NameValuePair[] identifyingPairs = new NameValuePair[3];
        // Each null value becomes EMPTY; for example, host null and port "9042" give pairs (host
        // key, EMPTY) and (port key, "9042").
        identifyingPairs[0] = new NameValuePair(STRINGS[4], ( (hostResolver.getHost() != null) ? hostResolver.getHost() : EMPTY) );
        identifyingPairs[1] = new NameValuePair(STRINGS[3], ((hostResolver.getPort() != null) ? hostResolver.getPort() : EMPTY));
        identifyingPairs[2] = new NameValuePair(STRINGS[1], ((hostResolver.getClassName() != null) ? hostResolver.getClassName() : EMPTY));

        if (countingEnabled) {
            AgentFlags.counter++;
        }
        return identifyingPairs;
    }

    @Override
    public String getRuntimeValue(ExitCallKey exitCallKey, ExitCall exitCall, Object target) {
        HostResolver hostResolver = (HostResolver) exitCall;
        // Resolution runs at most once per resolver, on the first lookup, before any of the three
        // values is read.
        if (!hostResolver.isResolved()) {
            hostResolver.resolveEndpoint(target);
        }

        if (exitCallKey.getKey().equals(STRINGS[4])) {
            return hostResolver.getHost();
        } else if (exitCallKey.getKey().equals(STRINGS[3])) {
            return hostResolver.getPort();
        } else if (exitCallKey.getKey().equals(STRINGS[1])) {
            return hostResolver.getClassName();
        } else {
            // An unrecognised key is logged at debug level and then rejected with
            // IllegalStateException; no fallback value is returned.
            logger.debug(STRINGS[0] + exitCallKey.getKey());
            throw new IllegalStateException(STRINGS[2] + exitCallKey.getKey() + STRINGS[5]);
        }
    }

    @Override
    public String getOldFashionedCacheKey(ExitCall exitCall, Object target) {
        return ((HostResolver) exitCall).buildKey(target);
    }

    // First step of restoring an encoded string constant
    private static char[] prepare(String s) {
        // Only a one-character input gets this extra XOR with 0xc before decode; longer and empty
        // inputs pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xc;
        }
        return chars;
    }

    // Second step: XORs each character with a repeating five-value key
    private static String decode(char[] chars) {
        // The key cycles with i % 5, so positions 0, 5, 10 and so on share a key.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the canonical instance, so equal constants share one String object.
        return new String(chars).intern();
    }
}
