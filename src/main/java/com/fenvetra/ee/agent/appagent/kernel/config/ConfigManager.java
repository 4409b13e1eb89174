package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigChangeListener;
import com.fenvetra.ee.agent.commonservices.ConfigListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.scrub.ScrubRule;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds config values passed to the agent and notifies registered listeners of changes.
 */
public class ConfigManager {
	
	
	private static boolean enabled;
	private Map<String,ConfigListener> listeners = null;
	private Map<String, String> values = null;

    public static final String hostKey;
    public static final String portKey;
	
	private static final String[] strings = {xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};
	private static ConfigManager instance;
	private Logger logger = Logger.getLogger(strings[14]);
	private Set<ScrubRule> scrubRules;
	private ConfigChangeListener xmlConfig;
	private static final String key;

	static {
        hostKey = xorDecode(toXorChars(""));
        portKey = xorDecode(toXorChars(""));
        key = PropertyUtil.getProperty(xorDecode(toXorChars("")));
		enabled = StringUtils.areEqual(key, hostKey);
		instance = new ConfigManager();
	}
	
	// Private constructor as ConfigManager is singleton.
	private ConfigManager(){
		listeners = new HashMap<String,ConfigListener>(11);
		values = new HashMap<String, String>(13);
	}

	public void setXmlConfig(ConfigChangeListener xmlConfig) {
		this.xmlConfig = xmlConfig;
	}

	public static ConfigManager getInstance(){
		return instance;
	}
	
	public void applyConfig(Map<String, String> newValues){
		if(logger.isDebugEnabled()) logger.debug(strings[13]+values+strings[12]+newValues+"");
		//Hold old config locally for making comparisons during notifications.
		HashMap<String,String> oldValues = new HashMap<String,String>(values);
		//Clear out the old values before applying new ones.
		values.clear();
		//Apply new settings to config map and notify listeners.
		CollectionUtil.putAll(this.values, newValues);
		notifyChanged(oldValues, newValues);		
	}

	public String getValue(String key){
		return values.get(key);
	}

	public String getValueOrDefault(String key, String defaultValue){
		String value = getValue(key);
		return(value == null)? defaultValue: value;
	}

	public int getInt(String key, int defaultValue){
		String value = getValue(key);
		if(value == null)
			return defaultValue;
		int iValue = 0;
		try {
			iValue = Integer.parseInt(value);
		} catch(NumberFormatException nfe){
			return defaultValue;
		}
		return iValue;
	}
	
	public boolean getBoolean(String key, boolean defaultValue){
		String value = getValue(key);
		if(value == null || !((value.equals(strings[3])) || (value.equals(strings[4])))){
			return defaultValue;
		}

		return Boolean.parseBoolean(value);

	}
	public static boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Registers config listener. Note this method is not thread safe.
	 * 
	 * @param key Config Key
	 * @param c Config Listener
	 */
	public void addListener(String key, ConfigListener c){
		listeners.put(key, c);
		
		String value = values.get(key);
		if(!StringUtils.isEmpty(value)) {
			c.onConfigChanged(key, value);
			logger.info(strings[2] + key + strings[0] + ReflectionUtil.getClassName(c.getClass()) + strings[1] + value + "");
		}

		// add the key to the XML config as well
		xmlConfig.addKey(key);
	}
	/**
	 * Alert the registered listeners with updated config values.
	 * 
	 * @param oldValues Old Config Values.
	 * @param newValues New Config Values.
	 */
	private void notifyChanged(Map<String, String> oldValues, Map<String, String> newValues){
		int flag = AgentFlags.branchFlag;
		for(String key:listeners.keySet()){
			String newValue = newValues.get(key);
			try {
				if(newValue == null && flag == 0)
					continue;
				String oldValue = oldValues.get(key);
				if(oldValue != null && oldValue.equals(newValue) && flag == 0)
					continue;
				ConfigListener c = listeners.get(key);
				c.onConfigChanged(key, newValue);
				logger.info(strings[7] + key + strings[10] + strings[11] + oldValue+strings[8]+newValue+strings[6]+ ReflectionUtil.getClassName(c.getClass()) + "");
			} catch(Exception e){
				logger.error(strings[5] + key + strings[9] + newValue, e);
			}
			if (flag != 0)
				break;
		}
	}

	public Set<ScrubRule> getScrubRules() {
		return scrubRules;
	}

	public void setScrubRules(Set<ScrubRule> scrubRules) {
		this.scrubRules = scrubRules;
	}

	private static char[] toXorChars(String s) {
		// strings shorter than two chars get an extra xor on the first char
		char[]chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ (char) 95);
		}

		return  chars;
	}

	private static String xorDecode(char[] chars) {
		for (int i=0, len=chars.length; i<len; i++) {
			// xor each char by either the default or one of the individual characters
			switch (i % 5) {
				case 0:
					chars[i] = (char) (chars[i]^(char)82);
					break;
				case 1:
					chars[i] = (char) (chars[i]^(char)102);
					break;
				case 2:
					chars[i] = (char) (chars[i]^(char)61);
					break;
				case 3:
					chars[i] = (char) (chars[i]^(char)36);
					break;
				default:
					chars[i] = (char) (chars[i]^(char)95);
			}

		}

		return  new String(chars).intern();
	}
}
