/*
 * Listens for configuration changes on one service and applies two of its properties to a shared
 * TransactionMonitorBootstrap3. One property switches the enabled state. The other is split into
 * consecutive pairs that become exit-point definitions. Changes reach servicePropertyChanged only
 * after registerListener has subscribed this instance. Every string it uses is built at class
 * initialization through prepareChars and then decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

class ConfigPropertyListener implements ServicePropertyListener {
    private static final Logger log = Logger.getLogger(decodeString(prepareChars("")));
    
    private final TransactionMonitorBootstrap3 settings;

    /**
     * Index 0 is the service name and indexes 1 and 2 are the watched property names. Indexes 3 to
     * 5 are only pieces of the odd-count warning message.
     */
    private static final String[] configKeys = {
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars(""))
    };
    
    ConfigPropertyListener(TransactionMonitorBootstrap3 settings) {
        this.settings = settings;
    }
    
    void registerListener() {
        // Subscribes for changes to the two properties at indexes 1 and 2 of the service at index
        // 0, with this instance as the callback.
        JavaAgent.getInstance().getKernel().getConfigManager()
                .registerConfigPropertyChangeListener(configKeys[0],
                        new String[]{configKeys[1], configKeys[2]}, this);
    }
    
    public void servicePropertyChanged(String service, String propName, String propValue) {
        int listenerGuard = AgentFlags.listenerGuard;
        if (service.equals(configKeys[0])) {
            if (propName.equals(configKeys[1])) {
                // The current enabled value is passed as the fallback, so a value that toBoolean
                // does not accept keeps the existing setting.
                boolean enabled = StringUtils.toBoolean(propValue, settings.isEnabled());
                settings.setEnabled(enabled);
                // With listenerGuard at zero, handling ends after the toggle. Otherwise control
                // falls through to the configKeys[2] check.
                if (listenerGuard == 0) {
                    return;
                }
            }
            
            if (propName.equals(configKeys[2])) {
                List<String[]> pairs = new ArrayList<String[]>();
                String[] parts = propValue.split("");
                int i = 0;
                // Pairs are taken two parts at a time; with five parts this gives (0,1) and (2,3),
                // and i stops at 4. A nonzero listenerGuard ends the loop after the first pair.
                while (i < parts.length - 1) {
                    String[] pair = new String[]{parts[i], parts[i + 1]};
                    pairs.add(pair);
                    i += 2;
                    
                    if (listenerGuard != 0) {
                        break;
                    }
                }
                
                // An odd number of parts leaves the last one without a partner
                if (i == parts.length - 1) {
                    log.warn(configKeys[5] + parts[i] + configKeys[3] + configKeys[2] + configKeys[4]);
                }
                
                // Each row of the array holds exactly two strings, and all rows replace the
                // previous definitions through loadDefinitions.
                String[][] exitPoints = pairs.toArray(new String[pairs.size()][]);
                settings.loadDefinitions(exitPoints);
                return;
            }
        }
    }

    /**
     * A single-character input gets its character XORed once more with '[', on top of the XOR that
     * decodeString applies.
     */
    private static char[] prepareChars(String src) {
        char[] chars = src.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= '[';
        }

        return chars;
    }

    // XORs each char with a repeating five-char key
    private static String decodeString(char[] chars) {
        char keys[] = {
            '!', 1, '_', 'D', '['
        };

        for (int i = 0, il = chars.length; i < il; ++i) {
            chars[i] ^= keys[i % keys.length];
        }

        // The array is changed in place and the result is interned, so equal decoded strings share
        // one instance.
        return new String(chars).intern();
    }
}
