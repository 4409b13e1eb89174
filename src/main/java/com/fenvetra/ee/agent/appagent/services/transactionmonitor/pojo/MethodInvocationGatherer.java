/*
 * Interceptor built from an XML config element that decides, by counting calls, when an invocation
 * should be sampled, and that carries the parsed data-gatherer config. The constructor reads a
 * sampling-interval attribute, parses a child element into config and, when that config has a
 * non-blank user-defined name, adopts it as the display name. shouldSample uses an atomic counter,
 * so concurrent callers each get a distinct count.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.ConfigSource;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.protocol.ConfigParser;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.concurrent.atomic.AtomicLong;

public class  MethodInvocationGatherer
        implements Interceptor
{

  /**
   * Also the fallback passed to parseIntOrDefault when the attribute is read.
   */
  private int samplingInterval = 10000;
  private final AtomicLong invocationCounter = new AtomicLong(0);

  private MethodInvocationDataGathererConfig config;

  private String displayName;
  /**
   * Stays false, and displayName null, unless the parsed config supplies a name with text.
   */
  private boolean userNamed;

  public MethodInvocationGatherer(ConfigSource configSource)
  {
    loadConfig(configSource.getConfigElement());
  }

  private void loadConfig(Element configElement)
  {
    // Attribute and child element names come from strings[0] and strings[1].
    String sampleIntervalString = XmlUtil.getAttribute((Node) configElement, strings[0]);
    samplingInterval = StringUtils.parseIntOrDefault(sampleIntervalString, samplingInterval);
    Element configElt = XmlUtil.getChildElement(configElement, strings[1]);
    config = ConfigParser.parseConfig(configElt);
    // A null config from the parser leaves the name fields at their defaults; a non-null one must
    // return a data transformer, or the next line throws NullPointerException.
    if(config != null) {
    	String name = config.getObjectDataTransformer().getUserDefinedName();
        userNamed = StringUtils.hasText(name);
        if (userNamed) displayName = name;
    }    
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public boolean isUserNamed()
  {
    return userNamed;
  }

  public boolean shouldSample()
  {
    // True on every samplingInterval-th call: with 10000, calls 10000, 20000 and so on return
    // true; with 1, every call does.
    return (invocationCounter.incrementAndGet() % samplingInterval) == 0;
  }


  public MethodInvocationDataGathererConfig getConfig()
  {
    return config;
  }

  /**
   * Replaces the config without recomputing displayName or userNamed.
   */
  public void setConfig(MethodInvocationDataGathererConfig config) {
      this.config = config;
  }

/**
 * userNamed is not compared; it is derived from config at load time.
 */
@Override
public boolean equals(Object o) {
	if (this == o) return true;
	if (o == null || getClass() != o.getClass()) return false;

	MethodInvocationGatherer that = (MethodInvocationGatherer) o;

	if (samplingInterval != that.samplingInterval) return false;
	if (config != null ? !config.equals(that.config) : that.config != null)
	  return false; 
	if (invocationCounter != null ? !invocationCounter.equals(that.invocationCounter) : that.invocationCounter != null)
	  return false;
	if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null)
	  return false;
	return true;
  }

@Override
public int hashCode() {
    boolean agentizeInterceptors = AgentFlags.toggle;
    // Uses the same four fields as equals, so objects equal by equals hash alike.
    int result = (displayName != null ? displayName.hashCode() : 0);
    result = 31 * result + samplingInterval;
    result = 31 * result + (invocationCounter != null ? invocationCounter.hashCode() : 0);
    result = 31 * result + (config != null ? config.hashCode() : 0);
    if (AgentFlags.state != 0)
      AgentFlags.toggle = !agentizeInterceptors;
    return result;
  }

@Override
public String toString() {
	// Field labels come from strings[2] to strings[5].
	return strings[3] + displayName + '\''
	  + strings[5] + samplingInterval
	  + strings[4] + invocationCounter
	  + strings[2] + config
	  + '}';
  }
  private static final String[] strings = {
    stringSwitch("".toCharArray()), stringSwitch("".toCharArray()), stringSwitch("".toCharArray()), stringSwitch("".toCharArray()), stringSwitch("".toCharArray()), stringSwitch("".toCharArray())
  };

    /**
     * XORs each character in place with a key picked by index modulo 5, then interns the result.
     */
    private static String stringSwitch(char[] chars) {
        for (int i = 0, z = chars.length; i < z; i++) {
            switch (i % 5) {
                case 0: chars[i] ^= 32; break;
                case 1: chars[i] ^= 86; break;
                case 2: chars[i] ^= 43; break;
                case 3: chars[i] ^= 106; break;
                default: chars[i] ^= 65; break;
            }
        }
        return new String(chars).intern() ;
    }
}
