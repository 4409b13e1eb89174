/*
 * Keeps a process-wide on/off flag that follows one configuration property. registerListener
 * subscribes this instance with the config manager for that single property. Each change callback
 * parses the new value and updates the shared static flag, which other code reads through
 * isEnabled. Until a change arrives, the flag holds the default of true.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ConfigFlagListener implements ServicePropertyListener {

    private static Logger logger = Logger.getLogger(decodeString(toXorChars("")));
    public static final String CONFIG_PROPERTY = decodeString(toXorChars(""));
    public static final boolean defaultEnabled = true;
    private static final String[] strings = new String[]{
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
    };
    /**
     * Volatile, so a value written by the config callback is seen by threads calling isEnabled
     * without any locking.
     */
    private static volatile boolean enabled = defaultEnabled;

    public void registerListener(IConfigManager configManager) {
        String[] properties = new String[]{CONFIG_PROPERTY};

        configManager.registerConfigPropertyChangeListener(strings[0], properties, this);
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {

        // Callbacks for any other property name are ignored.
        if (propertyName.equals(CONFIG_PROPERTY)) {
            boolean enabledValue;

            // get value from config flag and set it if it has changed
            boolean parsed = StringUtils.parseBoolean(propertyValue, true);

            enabledValue = parsed;

            // The flag is logged and written only when the parsed value differs from the current
            // one, so repeated identical updates produce no log line.
            if (enabled != enabledValue) {
                logger.info(strings[1] + enabledValue);
                enabled = enabledValue;
            }
        }
    }

    public static boolean isEnabled() {

        return enabled;
    }

    /**
     * Returns the characters unchanged unless the text has exactly one character, which is then
     * XORed with 19.
     */
    private static char[] toXorChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length != 1)
            return chars;
        chars[0] = (char) ((int) chars[0] ^ 19);
        return chars;
    }

    /**
     * Rewrites the array in place, XORing each character with a key picked by its position modulo
     * 5. For example, index 7 gives 7 % 5 = 2 and key 82. The result is interned.
     */
    private static String decodeString(char[] chars) {
        char[] buffer = chars;
        for (int index = 0, length = chars.length; index < length; ++index) {
            buffer[index] = ((char) ((int) chars[index] ^ (switch (index % 5) {case 0: yield 111; case 1: yield 60; case 2: yield 82; case 3: yield 66; default: yield 19;}
            )));
        }
        return new String(buffer).intern();
    }

}
