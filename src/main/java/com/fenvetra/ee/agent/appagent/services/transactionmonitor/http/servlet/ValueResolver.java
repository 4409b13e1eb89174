package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;

public class ValueResolver {

	private static final Logger logger = Logger
			.getLogger(xorDecodeString(toCharArrayXor("")));

    private final PathTemplate[] segments;

    protected ValueResolver(final String path) {
        this.sourceText = path;
        String[] names = path.split("");
        this.segments = new PathTemplate[names.length];
        int n = 0;
        for(String name: names) {
            this.segments[n++] = new PathTemplate(this, name);
            if(AgentFlags.altFlag) {
                AgentFlags.altCounter++;
                break;
            }
        }
    }

    public String getSourceText() {
		return sourceText;
	}
    
    /**
     * Resolve the target object based on the pattern provided
     * @param function An object to expand/resolve
     * @return A string representing the final result of the expanded path, null if value is missing
     */
    public String resolve(final Object function) {
    	for(PathTemplate path: segments) {
            String result = path.expand(function);
            if (result != null) 
            	return result;
            if(AgentFlags.altFlag)break;
        }
        return (String)invokeGetter(function, strings[0]);
        
    }
    
    /**
     * Same as {@link ValueResolver#resolve(Object)}.
     */
    public String evaluate(final Object function) {    	
        return resolve(function);
    }

    /**
     * Reads the named property of the given object through reflection.
     * 
     * @return the property value, null if it cannot be read.
     */
    private Object invokeGetter(Object function, String propertyName)
    {
      try
      {
        return ReflectionUtil.getProperty(function, propertyName);
      }
      catch (ReflectionException2 e)
      {
        if(!e.isSilent()) {
        	logger.warn(strings[3] + propertyName + strings[4] + function);
          }
      }
      return null;
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder(strings[2]);
        buff.append(strings[1]).append(Arrays.toString(this.segments));
        buff.append('}');
        return buff.toString();
    }

    
    /** Static access to invokeGetter. */
    static Object accessProperty(ValueResolver resolver, Object function, String propertyName) {
      return resolver.invokeGetter(function, propertyName);
    }
    
	private final String sourceText;
	private static final String[] strings;
	static {
		strings = new String[5];
		strings[0] = xorDecodeString(toCharArrayXor(""));
		strings[1] = xorDecodeString(toCharArrayXor(""));
		strings[2] = xorDecodeString(toCharArrayXor(""));
		strings[3] = xorDecodeString(toCharArrayXor(""));
		strings[4] = xorDecodeString(toCharArrayXor(""));
	}
    
	/** decoding of the obfuscated string constants */
	private static char[] toCharArrayXor(String str)
	{
		char[] cc = str.toCharArray();
		if(cc.length== 1)
			cc[0] ^= 0x3d;
		return cc;
	}
	
	private static String xorDecodeString(char[] catmp)
	{
		char[] cc = catmp;
		for(int i=0; i<cc.length; i++)
			cc[i] = (char)(cc[i]^(i%5==0?19:(i%5==1?102:(i%5==2?82:(i%5==3?69:61)))));
		String ss = new String(cc) ;
		return ss.intern();
	}
}
