/*
 * Holds a process-wide switch that turns transaction monitoring on or off and keeps it in step
 * with one configuration property. registerConfigListener subscribes this object for that
 * property. servicePropertyChanged then updates the static flag, logs each change and clears
 * TransactionPathRecorder on disable. isEnabled reads the flag from any thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionMonitorConfig implements ServicePropertyListener
{
    private static Logger LOG;

    public static final String ENABLED_PROPERTY;

    public static final boolean DEFAULT_ENABLED = true;

    /**
     * Volatile so a change made on the configuration thread is seen by every caller of isEnabled;
     * it starts as true.
     */
    private static volatile boolean enabled;

    private static final String STATE_CHANGE_MESSAGE = decodeXor(
            toXorChars(""));

    static
    {
        ENABLED_PROPERTY = decodeXor(toXorChars(""));

        LOG = Logger
                .getLogger(decodeXor(
                        toXorChars("")));

        enabled = true;
    }

    /**
     * Registers under this class's simple name, watching only ENABLED_PROPERTY.
     */
    public void registerConfigListener(IConfigManager configSvc)
    {
        String p_names[];
        p_names = (new String[]{ENABLED_PROPERTY});
        configSvc.registerConfigPropertyChangeListener(TransactionMonitorConfig.class
                .getSimpleName(), p_names, this);
    }

    /**
     * Properties other than ENABLED_PROPERTY are ignored, and the value is parsed with a default
     * of true. Acting only on a real change means a repeated value neither logs nor clears
     * recorded paths again.
     */
    public void servicePropertyChanged(String serviceName, String name,
                                       String newValue)
    {
        if (name.equals(ENABLED_PROPERTY))
        {
            boolean isEnabled = StringUtils.parseBoolean(newValue,
                    true);
            if (enabled != isEnabled)
            {
                LOG.info(STATE_CHANGE_MESSAGE + isEnabled);
                enabled = isEnabled;
                if (enabled == false)
                {
                    TransactionPathRecorder.clear();
                }
            }
        }
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Only a one-character input has its character XORed with 0x27 first; other strings pass
     * through unchanged.
     */
    private static char[] toXorChars(String s) // XOR the character of one-character strings
    {
        char[] chars = s.toCharArray();

        if (chars.length == 1) chars[0] ^= 0x27;

        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by its position modulo 5, and
     * interns the result.
     */
    private static String decodeXor(char[] chars) // XOR decode strings
    {
        for (int i = 0, ln2 = chars.length; i < ln2; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] ^= 0x17;
                    break;
                case 1:
                    chars[i] ^= 0x32;
                    break;
                case 2:
                    chars[i] ^= 0x61;
                    break;
                case 3:
                    chars[i] ^= 0x5d;
                    break;
                default:
                    chars[i] ^= 0x27;
            }
        }

        return new String(chars).intern();
    }
}
