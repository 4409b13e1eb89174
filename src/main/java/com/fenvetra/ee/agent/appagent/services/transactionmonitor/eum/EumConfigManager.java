/*
 * Keeps the EUM injection settings of the agent in static fields behind one shared instance, fed
 * by two paths: single property changes through servicePropertyChanged, and whole configuration
 * updates through applyConfiguration from a REST request. Both paths end by rebuilding the
 * injected script from the template, application key and URLs once an application key is known.
 * applyConfiguration also chooses between activating and refreshing the injection service,
 * forwards or clears its injection and parser rules, stores include and exclude servlet rules, and
 * refreshes the entry point flags; shouldInstrument reads those rules for each transaction.
 * register must run first, because the stored listener is called without a null check.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.AgentHelper;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMatcher;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.EUMConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.ee.util.AgentException;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.collections.ArrayFormatter;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.reflect.ClassLoaders;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.version.Version;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EumConfigManager implements ServicePropertyListener, ConfigChangeListener {
  /**
   * Property names and log labels are looked up by index from this table, which the static block
   * fills once.
   */
  private static final String[] messages;

  static {
    String[] tmp = new String[41];
    tmp[0] = decodeString(decodeChars(""));
    tmp[1] = decodeString(decodeChars(""));
    tmp[2] = decodeString(decodeChars(""));
    tmp[3] = decodeString(decodeChars(""));
    tmp[4] = decodeString(decodeChars(""));
    tmp[5] = decodeString(decodeChars(""));
    tmp[6] = decodeString(decodeChars(""));
    tmp[7] = decodeString(decodeChars(""));
    tmp[8] = decodeString(decodeChars(""));
    tmp[9] = decodeString(decodeChars(""));
    tmp[10] = decodeString(decodeChars(""));
    tmp[11] = decodeString(decodeChars(""));
    tmp[12] = decodeString(decodeChars(""));
    tmp[13] = decodeString(decodeChars(""));
    tmp[14] = decodeString(decodeChars(""));
    tmp[15] = decodeString(decodeChars(""));
    tmp[16] = decodeString(decodeChars(""));
    tmp[17] = decodeString(decodeChars(""));
    tmp[18] = decodeString(decodeChars(""));
    tmp[19] = decodeString(decodeChars(""));
    tmp[20] = decodeString(decodeChars(""));
    tmp[21] = decodeString(decodeChars(""));
    tmp[22] = decodeString(decodeChars(""));
    tmp[23] = decodeString(decodeChars(""));
    tmp[24] = decodeString(decodeChars(""));
    tmp[25] = decodeString(decodeChars(""));
    tmp[26] = decodeString(decodeChars(""));
    tmp[27] = decodeString(decodeChars(""));
    tmp[28] = decodeString(decodeChars(""));
    tmp[29] = decodeString(decodeChars(""));
    tmp[30] = decodeString(decodeChars(""));
    tmp[31] = decodeString(decodeChars(""));
    tmp[32] = decodeString(decodeChars(""));
    tmp[33] = decodeString(decodeChars(""));
    tmp[34] = decodeString(decodeChars(""));
    tmp[35] = decodeString(decodeChars(""));
    tmp[36] = decodeString(decodeChars(""));
    tmp[37] = decodeString(decodeChars(""));
    tmp[38] = decodeString(decodeChars(""));
    tmp[39] = decodeString(decodeChars(""));
    tmp[40] = decodeString(decodeChars(""));
    messages = tmp;
  }

	private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));
	private static final EumConfigManager instance = new EumConfigManager();
	
	/**
	 * True when the property lookup returns any value at all, whatever its content; a later
	 * property change can overwrite it.
	 */
	public static boolean debugMode = PropertyUtil.getProperty(decodeString(decodeChars(""))) != null;

	public static EumConfigManager getInstance() {
		return instance;
	}

	/**
	 * Wraps the kernel's version number in a Version and formats its string form into the template
	 * held at index 27.
	 */
	String getVersionString() {
        Version controllerVersion = new Version(AgentKernel.getInstance().getVersionNumber());
		return PropertyUtil.formatProperty(messages[27], controllerVersion.toString());
	}

	private static boolean configEnabled = false;
	private static final boolean defaultOn = true;
	private static boolean autoInject = true;
	/**
	 * Derived state: only updateEumActive writes it, as configEnabled && autoInject, so EUM is
	 * active only when the configuration enables it and auto-injection is on.
	 */
	private static boolean eumActive = false;
 	private static volatile boolean injectHeaders = true, injectFooters = true;
 	private static volatile boolean jsEnabled = false;

	private static final String[] defaultFrameworks = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
	/**
	 * Replaced as a whole list, never edited in place, so a volatile read always sees a complete
	 * list.
	 */
	private static volatile List<String> frameworks = CollectionUtil.toList(defaultFrameworks);
	
	private static long lastModificationTimestamp;
	private static String applicationKey;
	private static String beaconUrl;
	private static String jsUrl;
	private static String externalJsFetchUrl;
	private static String globalAccountName;
	private static String injectedJsTemplate;
	private static String injectedScriptTag = decodeString(decodeChars(""));
	private static String injectedScript;
	private static EumInjectionService listener;
	private static ServletMatchRule[] excludeRules;
	private static ServletMatchRule[] includeRules;
	
	/**
	 * Exposes a matcher that can match against servlet rules, such as include/exclude rules
	 */
	public static final ServletMatcher servletMatcher = new ServletMatcher(null);
	/**
	 * Set only from the configuration's automatic setting; it is separate from autoInject, which
	 * comes from a property change.
	 */
	private static volatile boolean autoInjectEnabled = false;
	private static EntryPointFlags entryPointFlags = new EntryPointFlags();
	
	private static TransactionTracker transactionTracker = new TransactionTracker();


	/**
	 * Subscribes the shared instance to the listed property names of one service and to data
	 * changes keyed by this class's loader key, then keeps eumListener for every later forward.
	 */
	public static void register(IConfigManager manager, EumInjectionService eumListener) {
		boolean isDebug = AgentFlags.edFlag;
		String[] propertyNames = new String[] {messages[11], messages[8], messages[1], messages[7], messages[10], messages[9], messages[0], messages[2], messages[6], messages[4], messages[5]};
		manager.registerConfigPropertyChangeListener(messages[3], propertyNames,
				instance);

		// register for data change
		manager.registerConfigDataChangeListener(ClassLoaders.keyFor(EumConfigManager.class), instance);

		listener = eumListener;
    if (AgentFlags.counter != 0) {
      AgentFlags.edFlag = !isDebug;
    }
	}
	
	/**
	 * Stays null, and each call logs an error, until updateInjectedScript has rendered once with
	 * an application key.
	 */
	public String getInjectedScript() {
		if (injectedScript == null) {
			logger.error(messages[20]);
		}
		return injectedScript;
	}

	/**
	 * getMetadata hands out this map itself, so whatever a caller puts in it is seen by every
	 * other caller.
	 */
	private static final Map<EUMMetadataKey, Object> metadata = new java.util.EnumMap<EUMMetadataKey, Object>(EUMMetadataKey.class);

	/** The EUM metadata that a page gets with its script (no setting fills it). */
	public Map<EUMMetadataKey, Object> getMetadata() {
		return metadata;
	}

	/** Whether EUM collects request data, and only from requests whose URL holds one of the URL filters (no setting turns either on). */
	public boolean isCollectionEnabled() {
		return false;
	}

	public boolean isUrlFilterEnabled() {
		return false;
	}

	public List<String> getUrlFilters() {
		return java.util.Collections.emptyList();
	}

	public boolean isEumActive() {
		return eumActive;
		
	}
	
	public boolean isInjectHeaders() {
		return injectHeaders;
	}
	
	public boolean isInjectFooters() {
		return injectFooters;
	}
	
	public List<String> getFrameworks() {
		return frameworks;
	}
	
	public boolean isJsEnabled() {
		return jsEnabled;
	}

	/**
	 * Logs only when the derived value actually flips, so repeated updates with the same settings
	 * stay quiet.
	 */
	private void updateEumActive() {
		boolean active = configEnabled && autoInject;
		if (eumActive != active) {
			eumActive = active;
			logger.info(messages[15] + isEumActive());
		}
	}
	
	private void setConfigEnabled(boolean enabled) {
		configEnabled = enabled;
		updateEumActive();
	}
	
	private void setAutoInject(boolean enabled) {
		autoInject = enabled;
		updateEumActive();
	}
	
	/**
	 * A null or empty array restores the four defaults; a non-empty one replaces the list and is
	 * logged in full.
	 */
	private void setFrameworks(String[] fw) {
		if (fw != null && fw.length > 0) {
			frameworks = CollectionUtil.toList(fw);
			logger.info(messages[21] + ArrayFormatter.format((Object) fw));
			if (!AgentFlags.edFlag) {
				return;
			}
		}
		frameworks = CollectionUtil.toList(defaultFrameworks);
		logger.info(messages[22] + ArrayFormatter.format((Object) defaultFrameworks));
	}
	
	/**
	 * This setter and the URL setters below skip equal values, null included, so only real changes
	 * are stored and logged; a null that differs is stored as is.
	 */
	private void setApplicationKey(String key) {
		if (StringUtils.equalsNullSafe(key, applicationKey)) {
			return;
		}
		applicationKey = key;
		logger.info(messages[17] + key);
	}
	
	private void setBeaconUrl(String url) {
		if (StringUtils.equalsNullSafe(url, beaconUrl)) {
			return;
		}
		beaconUrl = url;
		logger.info(messages[23] + url);
	}
	
	private void setJsUrl(String url) {
		if (StringUtils.equalsNullSafe(url, jsUrl)) {
			return;
		}
		jsUrl = url;
		logger.info(messages[32] + url);
	}
	
	private void setExternalJsFetchUrl(String url) {
		if (StringUtils.equalsNullSafe(url, externalJsFetchUrl)) {
			return;
		}
		externalJsFetchUrl = url;
		logger.info(messages[16] + url);
	}
	
	
	private void setGlobalAccountName(String name) {
		if (StringUtils.equalsNullSafe(name, globalAccountName)) {
			return;
		}
		globalAccountName = name;
		logger.info(messages[24] + name);
	}
	
	/**
	 * A changed template must be non-null, since its length is read for the log preview; a
	 * 200-character template logs only its first 80 characters.
	 */
	private void setInjectedJsTemplate(String template) {
		if (StringUtils.equalsNullSafe(template, injectedJsTemplate)) {
			return;
		}
		injectedJsTemplate = template;
		logger.info(messages[25] + template.substring(0, Math.min(template.length(), 80)) + messages[26]);
	}
	
	public boolean isAutomatic() {
		return autoInjectEnabled;
	}
	
	/**
	 * Sets whether EUM injection is automatic.
	 * @param automatic Whether EUM injection is automatic
	 */
	private void setAutomatic(boolean automatic) {
		if (autoInjectEnabled == automatic) {
			return;
		}
		autoInjectEnabled = automatic;
	}
	
	/**
	 * Decides from the configuration's own enabled flag together with autoInjectEnabled, not from
	 * eumActive, so setAutomatic has to run before this.
	 */
	private void applyEumConfiguration(EUMConfiguration c) {
		if (c.isEnabled() && autoInjectEnabled) {
			logger.info(messages[12]);
			listener.activate();
			if (!AgentFlags.edFlag) {
				return;
			}
		}
		logger.info(messages[13]);
		listener.refresh();
	}
	
	public TransactionTracker getTransactionTracker() {
		return transactionTracker;
	}
	
	public TransactionTracker getCorrelator() {
		return getTransactionTracker();
	}
	
	public long getLastModificationTimestamp() {
		return lastModificationTimestamp;
	}
	
	/* Non-javadoc - implementation for ServicePropertyListener.servicePropertyChanged()
	 * 
	 */
	public void servicePropertyChanged(String serviceName, String propName, String propVal) {
		boolean isDebug = AgentFlags.edFlag;
		logger.info(messages[19] + propName + messages[18] + propVal
				+ "");
		
		handled: {
        if (propName.equals(messages[11])) {
            setAutoInject(StringUtils.parseBoolean(propVal, defaultOn));
            if (!isDebug) {
              break handled;
            }
        }
        if (propName.equals(messages[8])) {
          debugMode = StringUtils.parseBoolean(propVal, false);
          if (!isDebug) {
            break handled;
          }
        }
        if (propName.equals(messages[1])) {
            injectHeaders = StringUtils.parseBoolean(propVal, true);
            if (!isDebug) {
              break handled;
            }
        }
		if (propName.equals(messages[7])) {
			injectFooters = StringUtils.parseBoolean(propVal, true);
			if (!isDebug) {
			  break handled;
			}
		}
		if (propName.equals(messages[10])) {
			setFrameworks(StringUtils.split(propVal));
			if (!isDebug) {
			  break handled;
			}
		}
		if (propName.equals(messages[9])) {
			setApplicationKey(propVal);
			if (!isDebug) {
			  break handled;
			}
		}
		if (propName.equals(messages[0])) {
			setBeaconUrl(propVal);
			if (!isDebug) {
			  break handled;
			}
		}
		if (propName.equals(messages[2])) {
			setJsUrl(propVal);
			if (!isDebug) {
			  break handled;
			}
		}
		
		if (propName.equals(messages[6])) {
			setExternalJsFetchUrl(propVal);
			if (!isDebug) {
			  break handled;
			}
		}
		if (propName.equals(messages[4])) {
      injectedScriptTag = propVal;
			if (!isDebug) {
			  break handled;
			}
		}
		if (propName.equals(messages[5])) {
			jsEnabled = StringUtils.parseBoolean(propVal, false);
			if (isDebug) {
				listener.servicePropertyChanged(null, propName, propVal);
			}
		} else {
			listener.servicePropertyChanged(null, propName, propVal);
		}
		}
	
		// Runs after every property change, matched or not, so the script always reflects the
		// current key, URLs and tag.
		updateInjectedScript();
	}
	
	/**
	 * Without an application key nothing is rendered and any earlier script is kept. The current
	 * static values are read here, so the setters must run before this call.
	 */
	private void updateInjectedScript() {
		if (applicationKey == null) {
			return;
		}
		try {
			injectedScript = AgentHelper.getInstance().render(AgentHelper.getInstance().buildConfig(injectedJsTemplate, applicationKey, beaconUrl,
                                               jsUrl, externalJsFetchUrl, injectedScriptTag));

		} catch (AgentException e) {
			logger.error(messages[14], e);
			// A failed render leaves an empty script rather than the one built from the earlier
			// settings.
			injectedScript = "";
		}
		
	}
	
	/**
	 * A request that already carries a timestamp gets -1; any other gets the stored timestamp,
	 * which is 0 until applyConfiguration has run.
	 */
	public void applyLastModification(RestRequest2 restRequest) {
		if (restRequest.hasTimestamp()) {
			restRequest.setLastModified(-1L);
			if (!AgentFlags.edFlag) {
				return;
			}
		}
		restRequest.setLastModified(lastModificationTimestamp);
	}
	
	/**
	 * Forwards properties from the Config Service to the {@link EumInjectionService}, so
	 * that the service may configure itself.
	 */
	public void applyConfiguration(RestRequest2 restRequest) {
		boolean isDebug = AgentFlags.edFlag;
		ApplicationConfiguration eumAppConfig = restRequest.getApplicationConfiguration();
		
		// With no application configuration nothing changes, not even the timestamp, and the
		// warning appears only when debug logging is on.
		if (eumAppConfig == null) {
			if (logger.isDebugEnabled()) {
				logger.warn(messages[31]);
			}
			return;
		}
		EUMConfiguration eumConfig = eumAppConfig.getEumConfiguration();
		
		// The setters run before updateInjectedScript so the new script uses the new template, key
		// and URLs.
		setConfigEnabled(eumConfig.isEnabled());
		setInjectedJsTemplate(eumConfig.getInjectedJSTemplate());
		setApplicationKey(eumConfig.getEumCloudApplicationKey());
		setBeaconUrl(eumConfig.getEumBeaconUrl());
		setJsUrl(eumConfig.getEumJSUrl());
		setExternalJsFetchUrl(eumConfig.getExternalJSFetchURL());
		setGlobalAccountName(eumConfig.getGlobalAccountName());
		//Update js.
		updateInjectedScript();
		setAutomatic(eumConfig.isAutomatic());
		
		applyEumConfiguration(eumConfig);
		
		// forward the rules to the injection agent
		if (isEumActive()) {
			logger.info(messages[30]);
			listener.applyInjectionRules(eumConfig.getInjectionRules());
			listener.applyParserRules(eumConfig.getParsingRules());
			if (isDebug) {
      			logger.info(messages[28]);
      			listener.applyInjectionRules(null);
      			listener.applyParserRules(null);

			}
		}
		else {
			logger.info(messages[28]);
			listener.applyInjectionRules(null);
			listener.applyParserRules(null);
		}
		
		lastModificationTimestamp = eumAppConfig.getLastModificationTimestamp();

		// Null and empty arrays are both stored as null, so a stored rule array always has at
		// least one entry and null means no filtering on that side.
		if (eumConfig.getIncludeRules() == null || eumConfig.getIncludeRules().length <= 0) {
			includeRules = null;
		} else {
			logger.info(messages[29] + CollectionUtil.arrayToString(includeRules));
			includeRules = eumConfig.getIncludeRules();
			if (isDebug) {
        includeRules = null;
			}
		}
		if (eumConfig.getExcludeRules() == null || eumConfig.getExcludeRules().length <= 0) {
			excludeRules = null;
		} else {
			logger.info(messages[29] + CollectionUtil.arrayToString(excludeRules));
			excludeRules = eumConfig.getExcludeRules();
			if (isDebug) {
        excludeRules = null;
			}
		}
		
		// Each run replaces the entry point flags, so frameworks left out of this value end up
		// disabled.
		setEntryPointFlags(StringUtils.split(eumConfig.getFrameworksToEnableAttributeInjection()));
	}
	/**
	 * Updates the {@link EntryPointFlags} from the given keys and passes them to the
	 * injection service.
	 * 
	 * @param keys An array of strings, representing keys for transaction entry point types that
	 * should be instrumented.
	 */
	private void setEntryPointFlags(String[] keys) {
		boolean isDebug = AgentFlags.edFlag;
		Set<String> keySet = new HashSet<String>();
		for (int i = 0; i < keys.length; i++) {
			// Trimming lets a value such as " X" match key X; it rewrites the caller's array in
			// place.
			keys[i] = StringUtils.trimValue(keys[i]);
			keySet.add(keys[i]);
      if (isDebug) {
        break;
      }
		}
		
		// The same shared flags object is updated and then handed to the listener, so the listener
		// and getEntryPointFlags see one state.
		entryPointFlags.update(keySet);
		listener.applyMatchingRules(entryPointFlags);
	}
	
	/**
	 * Returns a set of boolean flags representing which entry point types should be instrumented.
	 * @return a set of boolean flags representing which entry point types should be instrumented.
	 */
	public EntryPointFlags getEntryPointFlags() {
		return entryPointFlags;
	}

	/**
	 * With request data, any matching exclude rule wins and returns false; then, if include rules
	 * exist, one of them must match or the result is false, and with no include rules the result
	 * is true. For example, with exclude [A] and include [B], a request matching both is refused,
	 * since excludes are checked first, and a request matching neither is refused too.
	 */
	public boolean shouldInstrument(TransactionContext3 context) {
		boolean isDebug = AgentFlags.edFlag;
		if (context != null && context.getHttpRequestData() != null) {
			HttpRequestData data = context.getHttpRequestData();

			if (excludeRules != null) {
				for (ServletMatchRule r : excludeRules) {
					if (servletMatcher.matchesRequest(data, r, messages[39])) {
						if (logger.isDebugEnabled()) {
							logger.debug(messages[37]);
						}
						return false;
					}
          if (isDebug) {
						break;
          }
				}
				if (logger.isDebugEnabled()) {
					logger.debug(messages[35]);
				}
			}
			if (includeRules != null) {
				for (ServletMatchRule r : includeRules) {
					if (servletMatcher.matchesRequest(data, r, messages[39])) {
						if (logger.isDebugEnabled()) {
							logger.debug(messages[34]);
						}
						return true;
					}
          if (isDebug) {
						break;
          }
				}
				if (logger.isDebugEnabled()) {
					logger.debug(messages[36]);
				}
				return false;
			}
			if (logger.isDebugEnabled()) {
				logger.debug(messages[40]);
			}
			return true;
		}
		else {
			if ((includeRules != null && includeRules.length != 0) ||
				(excludeRules != null && excludeRules.length != 0)) {
				if (logger.isDebugEnabled()) {
					logger.debug(messages[33]);
				}
				return false;
			}
			if (logger.isDebugEnabled()) {
				logger.debug(messages[38]);
			}
			return true;
		}
	}

	public static String getGlobalAccountName() {
		return globalAccountName;
	}

  /**
   * Same scheme as the other decode helpers, with its own keys: a single character is first XORed
   * with one key, then each character with a key chosen by index modulo 5, e.g. index 5 gives 0
   * and so 24.
   */
  private static char[] decodeChars(String s) {
    char[] cs = s.toCharArray();
    if (cs.length == 1) cs[0] = ((char) (cs[0] ^ 0x5c));
    return cs;
  }

  private static String decodeString(char[] cs) {
    char[] res = cs;
    for (int i = 0; i < res.length; i++) {
      res[i] = ((char) (res[i] ^ getXorVal(i)));
    }

    return new String(res).intern();
  }

  private static int getXorVal(int i) {
    switch (i % 5) {
    case 0:
      return 24;
    case 1:
      return 14;
    case 2:
      return 27;
    case 3:
      return 29;
    default:
    }
    return 92;
  }
}
