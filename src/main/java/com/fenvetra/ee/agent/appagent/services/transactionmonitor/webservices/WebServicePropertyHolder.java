/*
 * Keeps the latest values of two configuration properties for one service. It registers itself
 * with the config manager in its constructor and rebuilds its map on each change callback. The
 * property names and map keys are built in the static initializer. Each callback starts from the
 * current map, applies the changed value, and swaps in a new map only if at least one value is
 * set, so getProperties returns null until the first change that yields a value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashMap;
import java.util.Map;

public class WebServicePropertyHolder implements ServicePropertyListener
{
	private static final String primaryPropertyName;
	private static final String secondaryPropertyName;

	/**
	 * Replaced as a whole and never changed in place; readers keep whichever map they fetched.
	 */
	private Map<String, String> properties;

    public WebServicePropertyHolder(AgentConfigData agentConfig, IConfigManager configManager)
    {
		String[] properties = null;

		properties = new String[] {primaryPropertyName, secondaryPropertyName};
		// Registers for both names under the service key in strings[0]; every change then arrives
		// through servicePropertyChanged.
		configManager.registerConfigPropertyChangeListener(strings[0], properties, this);
    }
    
    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue)
    {
        String primaryProperty = null;
        String secondaryProperty = null;

        // Both values are carried over from the current map, so a change to one property keeps the
        // other.
        if ((this.properties != null)) {
            primaryProperty = this.properties.get(strings[2]);
            secondaryProperty = this.properties.get(strings[1]);
        }

        // A match on the primary name skips the secondary check unless the branch flag is set
        update: {
            if (propertyName.equals(primaryPropertyName)){
                primaryProperty = propertyValue;
                if (AgentFlags.branchMode == 0) {
                    break update;
                }
            }
            if (propertyName.equals(secondaryPropertyName)){
                secondaryProperty = propertyValue;
            }
        }
        // A null propertyValue drops that key from the new map. If both values end up null, the
        // old map is kept. A callback for an unrelated name rebuilds the same contents.
        Map newProps = new HashMap();

        if (primaryProperty != null){
            newProps.put(strings[2], primaryProperty);
        }

        if(secondaryProperty != null) {
            newProps.put(strings[1], secondaryProperty);
        }

        if (newProps.size() > 0){
            this.properties = newProps;
        }

    }

    public Map<String, String> getProperties(){
        return properties;
    }

	/**
	 * Created before the static block below runs, so that block can fill these slots.
	 */
	private static final String[] strings = new String[] { "" , "" , "" };
	static
	{
		{
			// Every block XORs its chars with the same five-key cycle by position and interns the
			// result.
			char[] chars = "".toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				switch (i % 5) {
				case 0: key = 91; break;
				case 1: key = 35; break;
				case 2: key = 42; break;
				case 3: key = 85; break;
				default: key = 28;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			primaryPropertyName = new String(chars).intern();
		}
		{
			char[] chars = "".toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				switch (i % 5) {
				case 0: key = 91; break;
				case 1: key = 35; break;
				case 2: key = 42; break;
				case 3: key = 85; break;
				default: key = 28;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			secondaryPropertyName = new String(chars).intern();
		}
		{
			char[] chars = "".toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				switch (i % 5) {
				case 0: key = 91; break;
				case 1: key = 35; break;
				case 2: key = 42; break;
				case 3: key = 85; break;
				default: key = 28;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			strings[0] = new String(chars).intern();
		}
		{
			char[] chars = "".toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				switch (i % 5) {
				case 0: key = 91; break;
				case 1: key = 35; break;
				case 2: key = 42; break;
				case 3: key = 85; break;
				default: key = 28;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			strings[1] = new String(chars).intern();
		}
		{
			char[] chars = "".toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				switch (i % 5) {
				case 0: key = 91; break;
				case 1: key = 35; break;
				case 2: key = 42; break;
				case 3: key = 85; break;
				default: key = 28;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			strings[2] = new String(chars).intern();
		}
	}
}
