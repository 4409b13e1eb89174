/*
 * Resolves a web service's name and URI by reflection over the context object's list of services.
 * For each service it reads an endpoints map from a field declared two superclasses above the
 * service's runtime class. It picks the first key whose local name occurs in the text of the
 * target's property, or simply the first key when there is no target or that property is null. The
 * chosen entry's endpoint then yields the name, through two property reads, and the URI, through a
 * field read. Resolution runs once, in the constructor, and the getters only return the cached
 * values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebServiceEndpointInfo implements ReflectiveNameSource
{
	private static final Logger logger = Logger.getLogger(decodeString(encodeChars("")));
	private final Object target;
	private final Object context;
	/**
	 * Set only by resolveFields; stays null when no key matched or reflection failed first.
	 */
	private String serviceName;
	private String serviceUri;
	private static final String warnPrefix = decodeString(encodeChars(""));
	private static final String qualifierSuffix = decodeString(encodeChars(""));
	private static final String serviceUriField = decodeString(encodeChars(""));
	private static final String namespaceField = decodeString(encodeChars(""));
	private static final String uriAttribute = decodeString(encodeChars(""));
	private static final String uriMethodField = decodeString(encodeChars(""));
	private static final String nameMethodField = decodeString(encodeChars(""));
	private static final String nameAttribute = decodeString(encodeChars(""));
	private static final String targetAttribute = decodeString(encodeChars(""));

	public WebServiceEndpointInfo(Object context)
	{
		// With no target, the first endpoint key found is accepted.
		this(null, context);
	}

	public WebServiceEndpointInfo(Object target, Object context)
	{
		this.target = target;
		this.context = context;
		// Resolution happens here, so a constructed instance already holds its final name and URI.
		resolveFields();
	}

	private void resolveFields()
	{
		boolean b = AgentFlags.loopFlag != 0;
		try
		{
			Object endpointField = null;
			if (target != null)
			{
				endpointField = ReflectionUtil.getProperty(target, targetAttribute);
			}

			// Only ReflectionException2 is caught below, so an exception from these casts or a
			// null list leaves the constructor.
			List _services = (List)ReflectionUtil.getField(context, serviceUriField);

			for (Iterator iter = _services.iterator(); iter.hasNext();)
			{
				Object service =  iter.next();
	            // The map is looked up in the grandparent class of the service's runtime class,
	            // not in the runtime class itself.
	            Class serviceClass = service.getClass().getSuperclass().getSuperclass();
				Object endpointsMap =  ReflectionUtil.getFieldInClass(serviceClass, service, namespaceField);
				if (((Map)endpointsMap).size() > 0)
				{
					for (Iterator iter2 = ((Map)endpointsMap).keySet().iterator(); iter2.hasNext();)
					{
						Object mapKey =  iter2.next();
						String endpoint = ObjectStringConverter.toLocalName(mapKey);						
						// This is a substring test: property text "ns:OrderPort" and local name
						// "OrderPort" give indexOf 3, so that entry is taken.
						if (endpointField == null || endpointField.toString().indexOf(endpoint) > -1)
						{
							Object server = ((Map)endpointsMap).get(mapKey);
					        Object serviceEndpoint = ReflectionUtil.getField(server, uriMethodField);
							Object name = ReflectionUtil.getProperty(serviceEndpoint, nameMethodField);
							serviceName = (String) ReflectionUtil.getProperty(name, nameAttribute);
							
							serviceUri = (String) ReflectionUtil.getField(serviceEndpoint, uriAttribute);
							
							// Returning at the first match keeps later services or keys from
							// overwriting the name and URI.
							return;
						}
						if (b)
						{
							 break;
						}
					}
				}
				if (b)
				{
					 break;
				}
			}

		}
		catch (ReflectionException2 ex)
		{
			// Silent failures are dropped. Any failure leaves the fields as they were at that
			// point, so a name can be set while the URI is still null.
			if (!ex.isSilent())
			{
				logger.warn(warnPrefix + ex.getMessage(), ex);
			}
		}
	}

    public String getServiceName()
    {
		return serviceName;
	}

    public String getEndpointName()
    {
        // String concatenation turns an unresolved null name into the text "null" before the
        // suffix.
        return getServiceName() + qualifierSuffix;
    }

	public String getOperationName()
	{
		// The resolved service URI is what callers receive as the operation name.
		return serviceUri;
	}

	public String getNamespace()
	{
		throw new UnsupportedOperationException();
	}

	public String getPortName()
	{
		throw new UnsupportedOperationException();
	}

	public String getAddress()
	{
		throw new UnsupportedOperationException();
	}
    
    private static char[] encodeChars(String string)
    {
        char[] result = string.toCharArray();
        // Only a one-char input is altered, by XOR with 0x66. Empty or longer input passes through
        // unchanged.
        if (result.length == 1)
        {
            result[0] ^= 0x66;
        }
        return result;
    }

    private static String decodeString(char[] string)
    {
        // Each char is XORed with a key chosen by its index mod 5 (12, 79, 32, 94, 102 for
        // positions 0 to 4). The array is changed in place and the interned result is returned.
        for (int i = 0, len = string.length; i < len; i++)
        {
            string[i] ^= (char)((i % 5 > 3) ? 102 : ((i % 5 > 2) ? 94 : ((i % 5 > 1) ? 32 : ((i % 5 > 0) ? 79 : 12))));
        }
        return new String(string).intern();
    }
    

}
