/*
 * Describes one outbound RMI call to the transaction monitor, supplying the exit-point type,
 * identifying properties, display name and runtime values that the inherited exit-call logic
 * consumes. Configuration arrives through configure, which replaces a shared volatile
 * ExitCallManager that every instance reads at call time. In simple mode the request's full key
 * stands in for all identity data. Otherwise createExitCallInfo selects a BackendDiscovery and
 * stores it in exitPoint, which getIdentifyingProperties and buildDisplayName need, so it must run
 * before them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallManager;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RmiExitCall extends BaseExitCall {
    /**
     * Source of the full key used as exit-call target, URL property, simple-mode display name and
     * runtime value.
     */
    RmiServiceKey request = null;
    /**
     * Set only by createExitCallInfo once it gets past the simple-mode early return. While it is
     * null outside simple mode, getIdentifyingProperties throws and buildDisplayName yields null.
     */
    private BackendDiscovery exitPoint = null;
    
    /**
     * Identifier handed to buildExitCallInfo: the raw full key in simple mode, otherwise the value
     * built from the selected definition.
     */
    private String resolvedUrl = null;


    /**
     * Sets the request's full key as target on the transaction monitor's current exit call, so
     * that call must already exist. toggle is read before setTarget; when mode is nonzero its
     * inverse is written back, and with mode zero the flag is left untouched.
     */
    public RmiExitCall(MethodExecutionEnvironment env, RmiServiceKey request) {
        super(env);
        boolean toggle = AgentFlags.toggle;
        this.request = request;
        TransactionMonitorAgentService.getTransactionMonitor().getCurrentExitCall().setTarget(this.request.getFullKey());
        if (AgentFlags.mode != 0) {
            AgentFlags.toggle = !toggle;
        }
    }


    /**
     * Stores only the request and sets no target on the current exit call.
     */
    public RmiExitCall(RmiServiceKey request) {
        this.request = request;
    }


    /**
     * Passed to formatDisplayName together with placeholders; the second entry is the URL constant
     * name, the same key simple mode puts in its property map.
     */
    private final static String[] identifyingKeys = {
            decode(prepare("")),
            RMIExitCallConstants.URL.name()
    };
    /**
     * Parallel to identifyingKeys, holding one null for each key.
     */
    private final static String[] placeholders = new String[]{
            null,
            null
    };
    private static final Logger logger = Logger.getLogger(decode(prepare("")));

    private final static String[] strings = {
            decode(prepare("")) // 0
            , decode(prepare("")) //1
            , decode(prepare("")) //2
            , decode(prepare("")) // 3
            , decode(prepare("")) // 4
            , decode(prepare("")) // 5
            , decode(prepare("")) //6
    };


    /**
     * Shared by all instances and replaced as a whole by configure; volatile so other threads see
     * the new manager without locking.
     */
    private static volatile ExitCallManager exitCallState = AbstractExitCallInterceptor.defaultState;

    /**
     * Combines the flag b, the definitions, and the result of matching them against the RMI
     * handler's definitions.
     */
    public static void configure(List<BackendDiscovery> exitPoints, boolean b) {
        exitCallState = new ExitCallManager(b, exitPoints,
                matchesDefinitions(exitPoints, ExitPointRegistry.getRmiHandler()));
    }

    @Override
    public boolean isEnabled() {
        return exitCallState.isEnabled();
    }

    @Override
    protected Map<String, String> getIdentifyingProperties(ExitCall exitCall) throws Exception {
        // Simple mode returns a single URL entry, with the full key limited to 100 characters by
        // truncate.
        if (exitCallState.isSimpleMode()) {
            final Map<String, String> propMap = new HashMap<String, String>();
            propMap.put(RMIExitCallConstants.URL.name(), StringUtils.truncate(request.getFullKey(), 100));
            return propMap;
        }
        if (exitPoint != null) {
            // Sized to the RMI handler's key-name count.
            final String[] keys = new String[ExitPointRegistry.getRmiHandler().getKeyNames().length];
            return collectProperties(keys, exitPoint, exitCall, environment.getInvokedObject());
        }
        // Reached outside simple mode when createExitCallInfo has not yet selected a definition.
        throw new IllegalStateException(strings[0]);
    }

    @Override
    protected String buildDisplayName(Map<String, String> identifyingProperties, Map<String, String> tags) {
        String displayName = null;
        if ( exitCallState.isSimpleMode() ) {
            displayName = request.getFullKey();
        } else {
            if ( exitPoint != null ) {
                // Without properties, the definition's own name is used as the display name.
                if (identifyingProperties == null || identifyingProperties.isEmpty()) {
                    displayName = exitPoint.getName();
                } else {
                    displayName = formatDisplayName(identifyingKeys, placeholders, identifyingProperties, exitPoint);
                }
            }
        }
        return displayName;
    }


    @Override
    public ExitCallInfo createExitCallInfo() {
        final ExitCall exitCall = TransactionMonitorAgentService.getTransactionMonitor().getCurrentExitCall();
        // With no configured definitions, a warning naming the exit call type is logged and null
        // is returned, so no info is built.
        if (exitCallState.getExitPoints() == null || exitCallState.getExitPoints().isEmpty()) {
            logger.warn(strings[6] + exitCall.getType().name());
            return null;
        }


        // Simple mode records the first definition as the backend. When toggle is false it returns
        // at once with the raw key; otherwise it falls through, and the selected definition
        // overwrites both resolvedUrl and the backend.
        if (exitCallState.isSimpleMode()) {
            resolvedUrl = request.getFullKey();
            exitCall.setBackendDiscovery(exitCallState.getExitPoints().get(0));
            if ( ! AgentFlags.toggle ) {
                return buildExitCallInfo(resolvedUrl);
            }
        }

        // The same keys array goes to selectDefinition and buildIdentifier, so anything the first
        // writes into it is seen by the second.
        final String[] keys = new String[ExitPointRegistry.getRmiHandler().getKeyNames().length];
        exitPoint = selectDefinition(exitCallState.getExitPoints(), keys, exitCall, environment.getInvokedObject());
        resolvedUrl = buildIdentifier(exitPoint, keys, exitCall, environment.getInvokedObject());
        exitCall.setBackendDiscovery(exitPoint);
        return buildExitCallInfo(resolvedUrl);
    }


    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }

    @Override
    public String getRuntimeValue(ExitCallKey exitCallInfo, ExitCall exitCall, Object runtimeInfo) {
        // Serves only the name held in strings[4], returning the full key or the strings[5]
        // fallback when that key is empty. Any other name is logged at debug level and raises
        // IllegalStateException.
        if (exitCallInfo.getName().equals(strings[4])) {
            final String fullKey = request.getFullKey();
            return (!StringUtils.isEmpty(fullKey) ? fullKey : strings[5]);
        }
        logger.debug(strings[3] + exitCallInfo.getName());
        throw new IllegalStateException(strings[1] + exitCallInfo.getName() + strings[2]);
    }

    /**
     * Flips the character with 0x6c only for one-character input; empty or longer input passes
     * through unchanged before decode applies its own mask.
     */
    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6c;
        }
        return chars;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(char[] chars) {
        // The key cycles with i % 5; for example, index 7 gives 7 % 5 = 2 and key 82. The array is
        // changed in place and the resulting string is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
