/*
 * Creates AManagedObject implementations lazily by reflection and caches them, keyed by domain and
 * protocol. The cache is a static ConcurrentHashMap, so all registry instances share one map, and
 * getCache exposes it directly.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics.AManagedObject;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ManagedObjectRegistry {

	private static final String PREFIX = decode(toXorChars(""));

	private static final Logger LOGGER = Logger.getLogger(decode(toXorChars("")));

	private static Map<ManagedObjectKey, AManagedObject> CACHE = new ConcurrentHashMap<ManagedObjectKey, AManagedObject>();

	public AManagedObject getOrLoad(String managedObjectName, String domain, String protocol) {
		try {
			// The key holds only domain and protocol. A later call with the same pair but a
			// different managedObjectName returns the object cached first.
			ManagedObjectKey key = new ManagedObjectKey(domain, protocol);
			AManagedObject managedObject = CACHE.get(key);
			if (managedObject == null) {
				String className = PREFIX + managedObjectName;
				// The class name is PREFIX plus the given name, and the class needs an accessible
				// no-argument constructor. A missing class, a failed construction or a
				// ClassCastException is caught below, and the method returns null.
				managedObject = (AManagedObject) Class.forName(className).newInstance();
				CACHE.put(key, managedObject);
				LOGGER.info(decode(toXorChars("")) + managedObjectName + 
						decode(toXorChars("")) + domain + decode(toXorChars("")) + protocol);
			}
			return managedObject;
		} catch (Throwable e) {
			LOGGER.error(decode(toXorChars("")), e);
		}
		return null;
	}

	public static Map<ManagedObjectKey, AManagedObject> getCache() {
		return CACHE;
	}

	private static char[] toXorChars(String s) {
		char[] c = s.toCharArray();
		// For a one-character input, the char is XORed here and again by decode's position-0 key.
		if (c.length == 1)
			c[0] ^= 39; 
		return c;
	}

	// Reverses the XOR masking of an encoded literal.
	private static String decode(char[] c) {
		for (int i = 0, len = c.length; i < len; i++) {
			switch (i % 5) {
				case 0 : c[i] ^= 17; break;
				case 1 : c[i] ^= 70; break;
				case 2 : c[i] ^= 83; break;
				case 3 : c[i] ^= 123; break;
				default : c[i] ^= 39; break;
			}
		}
		return new String(c).intern();
	}
}
