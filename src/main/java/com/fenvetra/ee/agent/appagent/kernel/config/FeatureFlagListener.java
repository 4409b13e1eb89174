/*
 * Turns one config value that lists feature names into six boolean switches, and then uses those
 * switches to strip parts out of RestRequest2 objects. onConfigChanged parses the value only until
 * loaded becomes true, and every later call just logs at debug. filterRequest does nothing until
 * loaded is true. The shared INSTANCE is built in the static block after the strings table and the
 * logger. onConfigChanged applies bulk resets through INSTANCE.setAll but sets single switches on
 * the receiving object, so the two affect the same fields when the receiver is INSTANCE.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.commonservices.ConfigListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.CallGraphConfiguration;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;
import com.fenvetra.ee.rest.controller.request.DataGathererConfigs;
import com.fenvetra.ee.rest.controller.request.InfoPointGathererConfigs;
import com.fenvetra.ee.rest.controller.request.NodeProperties;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FeatureFlagListener implements ConfigListener {
    public static final String TAG;
    /**
     * Fragments decoded at class load. They supply log text, the feature names that
     * onConfigChanged compares against, and the property keys and the value that filterRequest
     * writes.
     */
    private static final String[] strings = {xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};
    private static Logger logger;
    private static final FeatureFlagListener INSTANCE;

	public static final FeatureFlagListener getInstance(){
		return INSTANCE;
	}
	/**
	 * All six switches start false. They change only through setAll and the feature loop in
	 * onConfigChanged, and the is* getters read them.
	 */
	boolean sqlCapture = false;
    boolean callGraphEnabled = false;
    boolean customExitPoints = false;
    boolean pojoGatherers = false;
    boolean httpGatherers = false;
    boolean infoPoints = false;
    /**
     * Set on every completing path through onConfigChanged. From then on, calls return early, so
     * the first value handled stays in effect for this object.
     */
    private boolean loaded;

    public FeatureFlagListener()
    {
    	loaded = false;
    }

    /**
     * Lets onConfigChanged reset all six switches before switching individual ones on.
     */
    private void setAll(boolean result) {
        sqlCapture = result;
        callGraphEnabled = result;
        customExitPoints = result;
        pojoGatherers = result;
        httpGatherers = result;
        infoPoints = result;
    }

    public boolean isSqlCapture() {
    	return sqlCapture;
    }

    public boolean isCallGraphEnabled() {
    	return callGraphEnabled;
    }

    public boolean isCustomExitPoints() {
    	return customExitPoints;
    }

    public boolean isPojoGatherers() {
    	return pojoGatherers;
    }

    public boolean isHttpGatherers() {
    	return httpGatherers;
    }

    public boolean isInfoPoints() {
    	return infoPoints;
    }

    /**
     * Synchronized, so the loaded check and the switch updates happen under this object's lock and
     * two notifications cannot both parse.
     */
    @Override
    public synchronized void onConfigChanged(String key, String value)
    {
    	if (loaded) 
    	{
    		logger.debug(FeatureFlagListener.strings[23]+key+FeatureFlagListener.strings[30]);
    		return;
    	}
        logger.info(strings[19]+key+strings[29]+value+"");
    	boolean result;
        // The value is normalized and split into a set, so duplicate names collapse and order is
        // not kept.
        Set<String> features = StringUtils.splitToSet(StringUtils.normalize(value));
        // An empty list or one containing strings[27] turns every switch off. While branchFlag is
        // zero this logs and returns, so this test takes priority over strings[28] when both are
        // listed.
        if (features.isEmpty() || features.contains(strings[27])) {
            result = false;
            INSTANCE.setAll(result);
            if(AgentFlags.branchFlag == 0) { logger.info(INSTANCE.toString()); loaded = true; return; }
        }
        // strings[28] turns every switch on. While branchFlag is zero it returns before the
        // individual names are examined.
        if (features.contains(strings[28])) {
            result = true;
            INSTANCE.setAll(result);
            if(AgentFlags.branchFlag == 0) { logger.info(INSTANCE.toString()); loaded = true; return; }
        }
        // Starts from all-false so that only named features end up on. For example, one known name
        // plus one unknown name yields one true switch and one warning.
        result = false;
        INSTANCE.setAll(result);
        Iterator<String> iterator = features.iterator();
        // The loop is left by the break once the iterator is exhausted. The while condition keeps
        // it running only while branchFlag is zero.
        do
        {
            if (!iterator.hasNext())
            {
                break;
            }
            String feature = iterator.next();
            String name;
            // Each match sets its switch and, while branchFlag is zero, leaves this labelled block
            // so the warning below is skipped. A name matching none of the six reaches the
            // warning.
            checkFeature:
            {
                // Trimming makes a name with surrounding spaces match the same feature as the bare
                // name.
                name = feature.trim();
                if (name.equals(strings[31]))
                {
                    sqlCapture = true;
                    if (AgentFlags.branchFlag == 0)
                    {
                        break checkFeature;
                    }
                }
                if (name.equals(strings[33]))
                {
                    callGraphEnabled = true;
                    if (AgentFlags.branchFlag == 0)
                    {
                        break checkFeature;
                    }
                }
                if (name.equals(strings[32]))
                {
                    customExitPoints = true;
                    if (AgentFlags.branchFlag == 0)
                    {
                        break checkFeature;
                    }
                }
                if (name.equals(strings[24]))
                {
                    pojoGatherers = true;
                    if (AgentFlags.branchFlag == 0)
                    {
                        break checkFeature;
                    }
                }
                if (name.equals(strings[25]))
                {
                    httpGatherers = true;
                    if (AgentFlags.branchFlag == 0)
                    {
                        break checkFeature;
                    }
                }
                if (name.equals(strings[20]))
                {
                    infoPoints = true;
                    if (AgentFlags.branchFlag == 0)
                    {
                        break checkFeature;
                    }
                }
                logger.warn(strings[22]+name+strings[21]+key+strings[26]);
            }
        } while (AgentFlags.branchFlag == 0);
        logger.info(INSTANCE.toString());
        loaded = true;
        return;
    }

    @Override
    public String toString()
    {
        // Besides formatting the six switches, this increments AgentFlags.branchFlag whenever
        // branchCounter is nonzero. Because onConfigChanged logs toString(), that logging can
        // change branchFlag, and the other methods in both files branch on branchFlag.
        String s = strings[14]+sqlCapture+strings[16]+callGraphEnabled+strings[13]+customExitPoints+strings[12]+pojoGatherers+strings[18]+httpGatherers+strings[15]+infoPoints+strings[17];
        if(AgentFlags.branchCounter != 0) AgentFlags.branchFlag ++;
        return s;
    }

    public boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * Each section runs only when its switch is on and the matching part of the request is
	 * non-null. An exception in any section is logged as a warning, and the sections after it are
	 * skipped.
	 */
	public void filterRequest(RestRequest2 request) {
		int flag = AgentFlags.branchFlag;
		try {
            if (!isLoaded()) {
                logger.debug(strings[5]);
                return;
            }

			if( isCallGraphEnabled() || isSqlCapture() ){
				NodeProperties np = request.getNodeProperties();
				if (np != null) {
					// The pairs are copied into a map keyed by name, so a repeated name keeps its
					// last value. The rebuilt array follows the HashMap's order, not the request's
					// order.
					Map<String, String> existing = new HashMap<String, String>();
					
					if( np.getNameValuePairs() != null ){
						for(NameValuePair nvp : np.getNameValuePairs()){
							existing.put(nvp.getName(), nvp.getValue());
							if (flag != 0) {
								break;
							}
						}
					}
					
					final String sqlCaptureKey = strings[6];
					String currentValue = existing.get(sqlCaptureKey);
					// The value is overwritten with strings[3] only when the key is already
					// present with a different value. A missing key is not added.
					if(isSqlCapture() &&
							(currentValue != null && !currentValue.equals(strings[3]))) {
						logger.info(strings[2]);
						existing.put(sqlCaptureKey, strings[3]);
					}
					
					final String callGraphKey = strings[11];
					currentValue = existing.get(callGraphKey);
					// Same rule as the SQL key: an existing call-graph entry is forced to
					// strings[3], and a missing entry stays missing.
					if( isCallGraphEnabled() &&
							(currentValue != null && !currentValue.equals(strings[3]))) {
						logger.info(strings[4]);
						existing.put(callGraphKey,  strings[3]);
					}
					
					// The node properties get a fresh array holding the updated pairs, sized from
					// the map.
					NameValuePair[] newNvps = new NameValuePair[existing.size()];
					int index = 0;
					for(String k : existing.keySet()) {
						newNvps[index++] = new NameValuePair(k, existing.get(k));
						if (flag != 0) {
							break;
						}
					}
					np.setNameValuePairs(newNvps);
	            
				}
			}

            // When the call-graph switch is on, raw SQL is disabled on the call-graph
            // configuration, whatever the node properties held.
            if (isCallGraphEnabled()) {
            	ApplicationConfiguration appConf = request.getApplicationConfiguration();
            	if (appConf != null) {
            		CallGraphConfiguration cGraph = appConf.getCallGraphConfiguration();
            		if (cGraph != null) {
            			logger.info(FeatureFlagListener.strings[1]);
            			cGraph.setRawSQL(false);
            		}
            	}
            }
 
            // Remove HTTP and POJO data gatherer configs
            if( isHttpGatherers() || isPojoGatherers() ) {
				// The data gatherer list is rebuilt, not edited in place.
				DataGathererConfigs dgc = request.getDataGathererConfigs();

				if( dgc != null ){
					Collection<ADataGathererConfig> configs = dgc.getDataGathererConfigs();
					ArrayList<ADataGathererConfig> newDgcs = new ArrayList<ADataGathererConfig>();					
					if( configs != null ){
						// While flag is zero, HTTP gatherers are dropped when httpGatherers is on,
						// POJO gatherers are dropped when pojoGatherers is on, and everything else
						// is kept in order. For example, [HTTP, POJO, other] with only
						// httpGatherers on becomes [POJO, other].
						for( ADataGathererConfig config : configs ){
							if( (config instanceof HTTPRequestDataGathererConfig) && isHttpGatherers() ){
								logger.info(strings[7]+config.getName());
								if (flag == 0) {
									continue;
								}
							}
							if( (config instanceof POJODataGathererConfig) && isPojoGatherers() ){
								logger.info(strings[9]+config.getName());
								if (flag != 0) {
									newDgcs.add(config);
								}
							} else {
								newDgcs.add(config);
							}
							if (flag != 0) {
								break;
							}
						}
						// The list is replaced only when the original collection was non-null.
						dgc.setDataGathererConfigs(newDgcs);
					}
				}
			}

			// Custom exit points are kept, but each one's instrumentation point gets an empty
			// array of method invocation data gatherers.
			if (isCustomExitPoints() && request.getCustomExitPoints() != null) {
				logger.info(strings[8]);
				Collection<CustomExitPointDefinition> cepd = request.getCustomExitPoints().getDefinitions();
				if(cepd != null) {
					for (CustomExitPointDefinition customExitPoint : cepd) {
						customExitPoint.getInstrumentationPoint()
								.setDataGathererConfigurations(new MethodInvocationDataGathererConfig[0]);
						if (flag != 0) {
							break;
						}
					}
				}
			}

			// A present info point gatherer holder has its list replaced with an empty list.
			if (isInfoPoints()) {
				InfoPointGathererConfigs ipgc = request.getInfoPointGathererConfigs();
				if (ipgc != null) {
					logger.info(strings[10]);
					ipgc.setInfoPointGathererConfigs(new ArrayList<>());
				}
			}

        } catch (Exception e) {
        	logger.warn(FeatureFlagListener.strings[0], e);
        }
	}

    /**
     * A one-character input is XORed with 49 here before the positional pass.
     */
    private static char[] toXorChars(String s) {
        // strings shorter than two chars get an extra xor on the first char
        char[]chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ (char) 49);
        }

        return  chars;
    }

    /**
     * The positional keys cycle through 73, 86, 21, 2 and 49 by index modulo 5. The array is
     * modified in place and the result is interned.
     */
    private static String xorDecode(char[] chars) {
        for (int i=0, len=chars.length; i<len; i++) {
            // xor each char by either the default or one of the individual characters
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i]^(char)73);
                    break;
                case 1:
                    chars[i] = (char) (chars[i]^(char)86);
                    break;
                case 2:
                    chars[i] = (char) (chars[i]^(char)21);
                    break;
                case 3:
                    chars[i] = (char) (chars[i]^(char)2);
                    break;
                default:
                    chars[i] = (char) (chars[i]^(char)49);
            }

        }

        return  new String(chars).intern();
    }
	/**
	 * This block runs after the strings table initializer because it comes later in the class.
	 * Logger and INSTANCE are assigned here, and the constructor leaves INSTANCE unloaded.
	 */
	static
	{
        TAG = xorDecode(toXorChars(""));
		logger = Logger.getLogger(xorDecode(toXorChars("")));
		INSTANCE = new FeatureFlagListener();
	}
}
