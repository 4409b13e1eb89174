/*
 * Keeps a process-wide set of JDBC Connection implementation classes, stored as keys of an
 * identity-compared map whose values are one shared placeholder object. Registering a class that
 * is not yet present logs it and asks InstrumentationRefresher to refresh. isRegistered and
 * containsClass answer membership, and clear empties the set. All state is static and is reached
 * through the single instance that getInstance returns.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.agent.util.reflect.ClassRegistryListener;
import com.fenvetra.ee.util.collections.ReferenceCache;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.util.concurrent.ConcurrentMap;

public class ConnectionClassRegistry implements ClassRegistryListener
{
	private static AgentLogger log;

	private static ConnectionClassRegistry instance;

	private static Object marker;

	private static ConcurrentMap<Class<? extends Connection>, Object> registry;

	private static final String[] z;
	static {
		String[] sa = new String[2];
		char[] charArray = "".toCharArray();int i = 0, len = charArray.length;
		for(;len > i;++i){
			charArray[i] ^= (char) (i%5 == 0 ? 17 : i%5 == 1?29:i%5 == 2?2:i%5 == 3?120:36);
		}
		sa[0] = new String(charArray).intern();

		charArray = "".toCharArray();len = charArray.length;i = 0;
		for(;len > i;++i){
			charArray[i] ^= (char) (i%5 == 0 ? 17 : i%5 == 1?29:i%5 == 2?2:i%5 == 3?120:36);
		}
		sa[1] = new String(charArray).intern();
		z = sa;
	}

	/**
	 * Replaces the Log4j-backed default logger that the later static block installs; register logs
	 * through whichever logger was set last.
	 */
	public static void setLogger(AgentLogger log) {
		ConnectionClassRegistry.log = log;
	}


	public static ConnectionClassRegistry getInstance() {
		return instance;
	}

	/**
	 * After clearing, register treats every class as new again, so it logs and triggers a refresh
	 * on its next call for each class.
	 */
	public void clear() {
		registry.clear();
	}

	public void register(Class<? extends  Connection> klass) {
		// The membership test limits logging and refresh to a class's first registration, so
		// repeat calls for the same class cost only one lookup.
		if (!registry.containsKey(klass)) {
			registry.putIfAbsent(klass, marker);
			log.info(z[0]+klass+"");
			InstrumentationRefresher.getInstance().refresh();
		}
	}

	public boolean isRegistered(Class<? extends  Connection> klass) {
		return containsClass(klass);
	}

	public boolean containsClass(Class klass) {
		return registry.containsKey(klass);
	}

	static {
		// Static initializers run in textual order, so z from the earlier block is already filled
		// when z[1] is read here.
		log = new Log4jAdapter(Logger.getLogger(z[1]));
		instance = new ConnectionClassRegistry();
		marker = new Object();
		// Identity comparisons mean keys match by ==, so same-named Connection classes from two
		// class loaders are kept as separate entries.
		registry = new ReferenceCache<Class<? extends  Connection>, Object>(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS);
	}

}
