/*
 * Describes the Spring web-services interception point to the agent: it supplies an interceptor id
 * taken from an enum position in the interceptor registry, a name and a description, and a call
 * factory handed out by createCallFactory. All four values are set once when the class loads, so
 * every instance returns the same id, strings and factory object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class SpringWsExitCallDefinition extends WebServiceEntryPointHandler
{
	private static final int interceptorId;
	private static final String name;
	private static final String description;
	/**
	 * One SpringWsCallFactory shared by all instances, created as the last step of the static
	 * block.
	 */
	private static SpringWsCallFactory handler;
 
    
    public int getInterceptorId() {
		return interceptorId;
	}

    @Override
    protected InterceptorDelegate createCallFactory()
    {
    	return handler;
    }
    
    public String getName()
    {
    	return name;
    }
 
    public String getDescription()
    {
    	return description;
    }
    
	static
	{
		// Each char is XORed with a key that cycles through five values by position (i % 5), and
		// the result is interned so equal strings share one instance; the description below is
		// built the same way.
		char[] nameChars = "".toCharArray();
		for (int i = 0; i < nameChars.length; i++)
		{
			int key;
			switch (i % 5) {
			case 0: key = 43; break;
			case 1: key = 45; break;
			case 2: key = 97; break;
			case 3: key = 51; break;
			default: key = 103;
			}
			nameChars[i] = (char) (nameChars[i] ^ key);
		}
		String s = new String(nameChars);
		s = s.intern();
		name = s;
		char[] descriptionChars = "".toCharArray();
		for (int i = 0; i < descriptionChars.length; i++)
		{
			int key;
			switch (i % 5) {
			case 0: key = 43; break;
			case 1: key = 45; break;
			case 2: key = 97; break;
			case 3: key = 51; break;
			default: key = 103;
			}
			descriptionChars[i] = (char) (descriptionChars[i] ^ key);
		}
		s = new String(descriptionChars);
		s = s.intern();
		description = s;
		// The id is the ordinal of SpringWSInterceptor in the registry enum, so reordering that
		// enum changes the id this class reports.
		interceptorId = FastInterceptorClassRegistry.Id.SpringWSInterceptor.ordinal();

		handler = new SpringWsCallFactory();
	}
}
