/*
 * Keeps a process-wide, thread-shared map from objects to names in a static field. putNameOf
 * records or overwrites a name, and getNameOf reads it back, falling back to EMPTY.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra;

import com.fenvetra.ee.agent.util.CacheBuilder;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;

import java.util.EnumSet;
import java.util.Map;

/**
 * A registry to map objects to their names
 */
public class ObjectNameRegistry
{
	/**
	 * Built through CacheBuilder with the IDENTITY_COMPARISONS option. The cache name and label
	 * strings pass through decode first.
	 */
	private static final Map<Object, String> names =
    	new CacheBuilder().options(EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS))
    		.withName(decode("")).withLabel(decode("")).build();
	public static final String EMPTY = "";

	public static void putNameOf(Object object, String name)
	{
		names.put(object, name);
	}
	
	/**
	 * A null argument returns before the map is touched, and an unregistered object also yields
	 * EMPTY. Callers therefore never receive null and cannot tell these two cases apart.
	 */
	public static String getNameOf(Object object)
	{
	  if(object==null)
	    return ObjectNameRegistry.EMPTY;
	  String name = names.get(object);
	  if (name==null)
	    return ObjectNameRegistry.EMPTY;
	  else
		  return name;
	}

	/**
	 * XORs each char with a key chosen by index modulo 5 and interns the result. Unlike the
	 * interceptors, it takes a String directly, with no toChars step.
	 */
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 87;
					break;
				case 1:
					key = 56;
					break;
				case 2:
					key = 46;
					break;
				case 3:
					key = 20;
					break;
				default:
					key = 60;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
