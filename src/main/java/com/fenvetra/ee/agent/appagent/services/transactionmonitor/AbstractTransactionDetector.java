/*
 * Provides a base transaction-monitor service whose processing step only writes info-level log
 * lines, and whose match-point changes store the new configuration and then publish it. process
 * decides which of its two messages to write from isEnabled, the logger's info level and the
 * detailed-logging flag. configure and stop are left empty here, and the service name comes from
 * the subclass through getServiceName.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AbstractTransactionDetector extends AbstractTransactionMonitorService {
    private static final Logger logger;
    /**
     * Message suffixes appended to the service name: index 0 is written only on the enabled path
     * and index 1 on every path that reaches the end of process.
     */
    private static final String[] strings = {decodeString(encodeToChars("")), decodeString(encodeToChars(""))};

    static {
        logger = Logger.getLogger(decodeString(encodeToChars("")));
    }

    @Override
    protected void process(AgentContext context, SnapshotService snapshotService) {
        // The flag is read once on entry, so a change made while process runs does not alter this
        // call.
        final boolean detailedLoggingEnabled = AgentFlags.detailedLogging;
        if (isEnabled()) {
            // Enabled with info logging off returns at once, so the shared counter is not bumped
            // and the second message is not written.
            if (!logger.isInfoEnabled()) {
                return;
            }
            logger.info(getServiceName() + strings[0]);
            // Enabled without detailed logging writes only the first message. Enabled with
            // detailed logging bumps AgentFlags.counter and falls through, so both messages are
            // written. Disabled writes only the second.
            if (!detailedLoggingEnabled) {
                return;
            }
            final int counter = AgentFlags.counter;
            AgentFlags.counter = counter + 1;
        }
        if (logger.isInfoEnabled()) {
            logger.info(getServiceName() + strings[1]);
        }
    }

    @Override
    public void configure(AgentConfigData agentConfigData, IConfigManager configManager) {

    }

    @Override
    public void stop() {

    }

    @Override
    public void applyMatchPoint(TransactionMatchPointConfig matchPointConfig) {
        // The config is stored before publishConfig runs, so the publication sees the new match
        // point.
        setMatchPointConfig(matchPointConfig);
        publishConfig();
    }

    @Override
    public void clearMatchPoint() {
        // A null config stands for no match point, and it is published the same way a real one is.
        setMatchPointConfig(null);
        publishConfig();
    }


    // First step of decoding an obfuscated string literal.
    private static char[] encodeToChars(String value) {
        final char[] string = value.toCharArray();
        if (string.length == 1) {
            // A one-character input is XORed with 42, the same value as the default key below,
            // before decodeString applies its own key for index 0, which is 22.
            string[0] ^= 42;
        }
        return string;
    }

    // Decodes an obfuscated string literal with a rotating XOR key.
    private static String decodeString(char[] words) {
        int n = words.length;
        char[] string = words;
        for (int i = 0; i < n; ++i) {
            int key = 0;
            // The key cycles with the position modulo 5: index 0 uses 22, index 6 gives 6 % 5 = 1
            // and uses 23, and index 9 gives 4 and falls to the default of 42. An empty array
            // skips the loop.
            switch (i % 5) {
                case 0: {
                    key = 22;
                    break;
                }
                case 1: {
                    key = 23;
                    break;
                }
                case 2: {
                    key = 88;
                    break;
                }
                case 3: {
                    key = 31;
                    break;
                }
                default: {
                    key = 42;
                    break;
                }
            }
            // The XOR is written back into the passed array, so the caller's array is changed in
            // place.
            string[i] = (char) (string[i] ^ key);
        }
        // The result is interned, so equal results share one String instance.
        return new String(string).intern();
    }
}
