/*
 * Gates GUID tracker calls behind the enabled flag of its GuidTrackerConfig and the presence of a
 * request GUID in the transaction context. dispatchBegin and dispatchEnd both read the GUID
 * through extractGuid. When a GUID is found, they hand the shared config, the caller's object and
 * the GUID to GuidMethodInvoker's start or end entry point. The config is built once in the
 * constructor and exposed through getConfig, so loading or clearing it changes what later
 * dispatches do.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.util.org.apache.log4j.Logger;

public class GuidMonitorDispatcher {

    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));

    /**
     * Index 0 is logged when no GUID is found, and index 1 when the transaction context is null.
     */
    private static final String[] strings =
            {decodeString(decodeChars("")), decodeString(decodeChars(""))};

    // State

    private GuidTrackerConfig config;

    // Constructors

    public GuidMonitorDispatcher(AgentContext agentContext) {
        // Only the config directory is fixed here. isEnabled stays false until a loaded file
        // passes validation, so every dispatch returns early before that.
        this.config = new GuidTrackerConfig(agentContext);
    }

    // Public methods

    public GuidTrackerConfig getConfig() {
        return config;
    }

    /**
     * The Object parameter named config is not the tracker settings. It becomes invokedObject in
     * GuidMethodInvoker, whose class loader may be used to load the tracker class.
     */
    public void dispatchBegin(Object config, TransactionContext4 txContext) {
        if (!this.config.isEnabled()) {
            return;
        }

        String guid = extractGuid(txContext);
        // For a null context this path logs twice at debug level: extractGuid logs strings[1],
        // then strings[0] is logged here.
        if (guid == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[0]);
            }
            return;
        }

        invokeBegin(config, guid);
    }

    public void dispatchEnd(Object config, TransactionContext4 txContext) {
        if (!this.config.isEnabled()) {
            return;
        }

        String guid = extractGuid(txContext);
        if (guid == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[0]);
            }
            return;
        }

        invokeEnd(config, guid);
    }

    // Private implementation

    private String extractGuid(TransactionContext4 ctx) {
        // Returns null for a null context, so callers treat it the same as a missing GUID.
        if (ctx == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[1]);
            }
            return null;
        }

        String guid = ctx.getRequestGUID();
        if (guid == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[0]);
            }
            return null;
        }
        return guid;
    }

    private void invokeBegin(Object config, String guid) {
        // this.config carries the tracker settings, and the Object argument is passed through
        // unchanged as the invoked object.
        GuidMethodInvoker.invokeStartGuid(this.config, config, guid);
    }

    private void invokeEnd(Object config, String guid) {
        GuidMethodInvoker.invokeEndGuid(this.config, config, guid);
    }

    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x44;
        }
        return chars;
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
