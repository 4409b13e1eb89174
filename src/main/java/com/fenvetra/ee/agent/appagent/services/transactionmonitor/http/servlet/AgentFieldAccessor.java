/*
 * Reads a boolean property from an object and calls a two-argument method on an object through
 * ReflectionUtil. The property and method names come from a static string table that is built when
 * the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ServiceValue;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

public class AgentFieldAccessor 
{
	/**
	 * Entry 0 is the property name read by readFlag, and entry 1 is the method name called by
	 * writeEntry.
	 */
	private static final String[] strings = {
	    		xorDecodeString(toCharArrayXor("")),
	    		xorDecodeString(toCharArrayXor("")),
	    };
	
	public static boolean readFlag(Object target) throws ReflectionException2
	{
		// The cast and unboxing mean a null or non-Boolean result fails with NullPointerException
		// or ClassCastException, not with ReflectionException2.
		return ((Boolean)ReflectionUtil.getProperty(target, strings[0])).booleanValue();
	}
	
	public static void writeEntry(String name, Object target, ServiceValue data) throws ReflectionException2
	{
		Class clazz = target.getClass();
		// Looks the method up on the target's runtime class and passes the entry name, then the
		// unwrapped ServiceValue, as its arguments.
		ReflectionUtil.invokeMethod(clazz, target, strings[1], ReflectionFlags.DEFAULT_FLAGS, new Object[]{name, data.getValue()});
	}
	
	/* decoding of the obfuscated string constants */
	private static char[] toCharArrayXor(String str)
	{
		char[] cc = str.toCharArray();
		return cc;
	}
	
	private static String xorDecodeString(char[] catmp)
	{
		char[] cc = catmp;
		for(int i=0; i<cc.length; i++)
			cc[i] = (char)(cc[i]^(i%5==0?38:(i%5==1?36:(i%5==2?99:(i%5==3?7:40)))));
		String ss = new String(cc) ;
		return ss.intern();
	}
}
