/*
 * Holds two switches read by the Scala support code, an enabled flag that starts true and a
 * secondary flag that starts false, in one eagerly built instance. After initialize registers that
 * instance with the config manager for both property keys, each change notification updates the
 * flag its key names and logs the new value only when it differs from the current one. The flags
 * are volatile, so the getters on any thread see the last value the listener wrote.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Watches configuration for properties controlling enable flag.
 */
public class ScalaSupport implements ServicePropertyListener {

  private static final String secondaryEnabledKey = toXorChars(fromXorChars(""));
  private static final String enabledKey = toXorChars(fromXorChars(""));

  private static final String[] decodedStrings = (new String[] {
      toXorChars(fromXorChars("")), toXorChars(fromXorChars("")), toXorChars(fromXorChars(""))
  });

  private static final Logger logger = Logger.getLogger(toXorChars(fromXorChars("")));

  /**
   * Created during class initialization after the key strings and logger above it, since static
   * fields initialize in text order and the instance relies on none of them being unset.
   */
  private static final ScalaSupport INSTANCE = new ScalaSupport();

  public static ScalaSupport getInstance() {
    return INSTANCE;
  }

  private ScalaSupport() {
  }

  private static final boolean defaultEnabled = true;
  private volatile boolean enabled = defaultEnabled;

  private static final boolean defaultSecondaryEnabled = false;
  private volatile boolean secondaryEnabled = defaultSecondaryEnabled;

  public void initialize(IConfigManager configMgr) {
    String[] keys = {enabledKey, secondaryEnabledKey};
    configMgr.registerConfigPropertyChangeListener(decodedStrings[0], keys, this);
  }

  @Override
  public void servicePropertyChanged(String serviceName, String keyName, String keyValue) {
    // The two key checks are separate ifs rather than else-if, so each notification is tested
    // against both keys independently.
    if (keyName.equals(enabledKey)) {
      boolean enabled = StringUtils.parseBoolean(keyValue, defaultEnabled);
      if (this.enabled != enabled) {
        logger.info(decodedStrings[1] + enabled);
        this.enabled = enabled;
      }
    }

    if (keyName.equals(secondaryEnabledKey)) {
      boolean secondaryEnabled = StringUtils.parseBoolean(keyValue, defaultSecondaryEnabled);
      if (this.secondaryEnabled != secondaryEnabled) {
        logger.info(decodedStrings[2] + secondaryEnabled);
        this.secondaryEnabled = secondaryEnabled;
      }
    }
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isSecondaryEnabled() {
    return secondaryEnabled;
  }

  // decodes an obfuscated string constant, first step
  private static char[] fromXorChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x11;
    }
    return chars;
  }

  // decodes an obfuscated string constant, second step
  private static String toXorChars(char[] chars) {
    // Each character is XORed with a key chosen by its index modulo 5, so the keys repeat every
    // five characters: index 7 gives 7 % 5 = 2 and so key 46.
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 74;
          break;
        case 1:
          key = 65;
          break;
        case 2:
          key = 46;
          break;
        case 3:
          key = 31;
          break;
        default:
          key = 17;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }
}
