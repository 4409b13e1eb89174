/*
 * Exit call whose key is built from fields of a remote object. getKey concatenates a static
 * prefix, the identity and the location, in that order. The identity and location each come from
 * ReflectionFieldReader reading the target and are cached after the first non-null result. The key
 * is built once and then reused.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * RMI exit call whose key is built from the remote object.
 */

public class RmiExitCallIdentity extends ExitCall
{
	/**
	 * The remote object whose fields supply the identity and location.
	 */
	private final Object target;

    private String identity;
    private String location;
    private String key;
    
    private static final String keyPrefix;
    private static final String tag;
    
    static
    {
    	keyPrefix = decodeText("".toCharArray());
    	tag = decodeText("".toCharArray());
    }

    public RmiExitCallIdentity(ExitCallInterceptor interceptor, Object remoteObject)
    {
        super(interceptor);
        this.target = remoteObject;
    }

    public String getKey(Logger paramLogger)
    {
        if (null == key)
        {
            // A null identity or location would appear as the text "null" through string
            // concatenation, and the key would still be cached permanently.
            this.key = this.keyPrefix + getIdentity(paramLogger) + "" + getLocation(paramLogger);
        }

        return this.key;
    }

    public String getIdentity(Logger paramLogger)
    {
        if(identity == null)
        {
            // Only a non-null result is kept, so a null read is retried on every call.
            identity = ReflectionFieldReader.readString(this.target, paramLogger);
        }
        return identity;
    }

    public String getLocation(Logger paramLogger)
    {
        if(location == null)
        {
            // Stores the integer field read from the target as text.
            location = ReflectionFieldReader.readIntAsString(this.target, paramLogger);
        }
        return location;
    }
    
    // reverses the XOR string encoding
    private static String decodeText(char[] cs)
    {
        int size = cs.length;
        char[] xCs = cs;
        int index = 0;
        while (index < (size = xCs.length)) {
        	int wtf = xCs[index];
        	int key;
            switch (index % 5) {
            case 0:
            	key = 72;
            	break;
            case 1:
            	key = 91;
            	break;
            case 2:
            	key = 91;
            	break;
            case 3:
            	key = 19;
            	break;
            default:
            	key = 66;
            }
            xCs[index] = (char) (wtf ^ key);
            index++;
        }
        return new String(xCs).intern();
    }
}
