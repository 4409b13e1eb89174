/*
 * Loads a class by name through the ClassLoaderRepository that MBeanServerFactory gives for an
 * MBean server. It logs at trace level when a class is found and at debug level when the server
 * has no repository. The logger name, lookup key and three log messages are set up at class load
 * through decryptChars and decrypt.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.loading.ClassLoaderRepository;

/**
 * Loads classes through the class loader repository of an MBean server.
 */

public class MBeanClassResolver extends AbstractExitInterceptor {
	
	private static final Logger logger;
	
	private static final String lookupKey;
	
	private static final String[] messages;
	
	static {
		lookupKey = decrypt(decryptChars(""));
		messages = new String[] {decrypt(decryptChars("")), decrypt(decryptChars("")),
			decrypt(decryptChars(""))};
		logger = Logger.getLogger(decrypt(decryptChars("")));
	}
	
	@Override
	public Method getMethod() {
		return null;
	}
	/**
	 * Returns null only when no repository exists; a name that no loader can find makes
	 * ClassLoaderRepository.loadClass throw ClassNotFoundException, which reaches the caller.
	 */
	private Class loadClass(MBeanServer theServer, String theFqnname) throws ClassNotFoundException {
		ClassLoaderRepository classLoaderRepository = null;
		Class loadedClazz = null;
		classLoaderRepository = MBeanServerFactory.getClassLoaderRepository(theServer);
		if (null != classLoaderRepository) {
			loadedClazz = classLoaderRepository.loadClass(theFqnname);
			if (null != loadedClazz) {
				// The level check avoids building the concatenated message when trace logging is
				// off.
				if (logger.isTraceEnabled()) {
					logger.trace(messages[2] + theFqnname + messages[1] + classLoaderRepository + "");
				}
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(messages[0] + theServer + "");
			}
		}
		return loadedClazz;
	}
	
	private static char[] decryptChars(String s) {
		char[] data = s.toCharArray();
		// A one-char input gets 0x37 here and 0x33 from decrypt at index 0, a net key of 0x04.
		if (data.length == 1) {
			data[0] ^= 0x37;
		}
		return data;
	}
	
	private static String decrypt(char[] data) {
		for (int i = 0, d = data.length; i < d; ++i)
			data[i] ^= (char)(
				(i % 5) == 0        ? 0x33 :
				(i % 5) == 1        ? 0x5d :
				(i % 5) == 2        ? 0x43 :
				(i % 5) == 3        ? 0x48 :
				0x37);
		return new String(data).intern();
	}
}
