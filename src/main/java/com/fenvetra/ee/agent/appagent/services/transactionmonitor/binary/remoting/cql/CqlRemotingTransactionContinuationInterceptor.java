/*
 * Records a message-type transaction continuation on the remoting side. Each recorded message is
 * first registered with the snapshot service under its calling path and then passed on to
 * BaseInterceptor's own recording. The interceptor reports itself as disabled by default, and its
 * fixed strings come from the same per-position character decoding used in this package.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MessageFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CqlRemotingTransactionContinuationInterceptor extends BaseInterceptor {

    /**
     * Registry ordinal, returned by getInterceptorId.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingTransactionContinuationInterceptor.ordinal();
    private static final String name = decodeChars(prepareChars(""));
    private static final String description = decodeChars(prepareChars(""));
    private static final Logger log = Logger.getLogger(decodeChars(prepareChars("")));

    /**
     * Prefix placed before the calling path to form the registered message name.
     */
    private static final String messagePrefix = decodeChars(prepareChars(""));

    /**
     * Reports the interceptor as disabled by default.
     */
    @Override
    protected boolean isEnabledByDefault() {
        return false;
    }

    @Override
    protected void recordMessage(TransactionContext2 tc, String uniqueRequestResponseCallingPath, MessageFrame frame) {
        // Registers the calling path with the snapshot service as a MESSAGE call type, named
        // messagePrefix plus the path, before the base class records the frame.
        TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().register(uniqueRequestResponseCallingPath, CallType.MESSAGE, messagePrefix + uniqueRequestResponseCallingPath);
        super.recordMessage(tc, uniqueRequestResponseCallingPath, frame);
        // With flowMode nonzero, each recorded message also increments the shared
        // AgentFlags.flowCounter.
        if (AgentFlags.flowMode != 0)
        {
            AgentFlags.flowCounter += 1;
        }
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A single-character input gets one extra XOR with 0x52; longer inputs pass through unchanged.
     */
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x52;
        }
        return chars;
    }

    // Reverses the build-time string obfuscation
    private static String decodeChars(char[] chars) {
        // XORs each character in place with one of five fixed keys chosen by its position modulo 5
        // and returns the interned result.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
