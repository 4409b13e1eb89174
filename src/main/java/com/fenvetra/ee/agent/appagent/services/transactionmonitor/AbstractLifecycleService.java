/*
 * Base for transaction-monitor components that supplies empty lifecycle hooks and a shared on/off
 * switch. Subclasses override the hooks they need and supply getName, which setEnabled uses when
 * it logs a change. The switch starts on, and nothing in this class checks it, so honouring it is
 * left to callers and subclasses.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AbstractLifecycleService implements TransactionMonitorComponent {
    private static final Logger logger;
    /**
     * Volatile so a value written by setEnabled on one thread is seen by later isEnabled calls on
     * other threads without locking.
     */
    private volatile boolean enabled = true;
    private static final String[] stringTable = {xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

    static {
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }

    protected abstract String getName();

    /**
     * All four lifecycle hooks are empty here, so a subclass overrides only the steps it needs.
     */
    public void init(AgentConfigData configData, IConfigManager configManager) {
    }

    public void configure(ExitPointConfig epConfig, boolean reconfigure) {
    }

    public void start(AgentContext agentContext, SnapshotService snapshotService) {
    }

    public void stop() {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // The log line puts getName and the new value between two table entries, so getName must
        // work whenever the switch is changed.
        logger.info(stringTable[0] + this.getName() + stringTable[1] + this.enabled);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    // Decodes an obfuscated string with a repeating five-value XOR key
    private static String xorDecode(char[] chars) {
        char k;
        int c;
        int length = chars.length;
        char[] encoded = chars;
        for (int i = 0; length > i; ++i) {
            char[] buffer = encoded;
            int index = i;
            k = buffer[index];
            switch (i % 5) {
                case 0: {
                    c = 72;
                    break;
                }
                case 1: {
                    c = 78;
                    break;
                }
                case 2: {
                    c = 92;
                    break;
                }
                case 3: {
                    c = 80;
                    break;
                }
                default: {
                    c = 117;
                }
            }
            buffer[index] = (char)(k ^ c);
        }
        return new String(encoded).intern();
    }

    /**
     * Only a one-character input is changed here, XORed with 117 before xorDecode applies its own
     * key; longer inputs pass through as they are.
     */
    private static char[] toXorChars(String input) {
        char[] charArray = input.toCharArray();
        if (charArray.length == 1) {
            char[] chars = charArray;
            chars[0] = (char)((long)chars[0] ^ 117);
        }
        return charArray;
    }
}
