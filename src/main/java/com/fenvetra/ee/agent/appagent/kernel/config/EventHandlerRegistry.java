/*
 * Collects config listeners from annotated methods and dispatches property values to them by event
 * name. register scans an object's methods for EventHandler or ConfigProperty, requires exactly
 * one parameter, picks a ValueConverter, derives or reads an event name and queues a
 * ConfigEventListener under that name. handleProperty later looks up the queue for an event,
 * passes the raw string to each live listener, removes dead ones and reports whether any listener
 * handled it. Listener queues and custom converters sit in concurrent maps, so registration and
 * dispatch can overlap across threads.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.DefaultAgentKernel2;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

public class EventHandlerRegistry {

	/**
	 * Reading Strings.TEXT here runs the holder's static initializer before METHOD_PREFIX below is
	 * assigned.
	 */
	private final static Logger logger = Logger.getLogger(Strings.TEXT[29]);
	
	/**
	 * Method names must start with this prefix when the event name has to be derived from them.
	 */
	public final static String METHOD_PREFIX = Strings.TEXT[28];

	/**
	 * Event name to queue of listeners; a name gains a queue on first registration and keeps it
	 * even after every listener in it is removed.
	 */
	private final ConcurrentHashMap<String, ConcurrentLinkedQueue<ConfigEventListener>> listenersByName;
	// for classes that need to reuse converters
	//
	private final Map<Class, ValueConverter> converterByType;
	/**
	 * Holds one shared instance per custom converter class, created on first request.
	 */
	private final ConcurrentMap<Class<? extends ValueConverter>, ValueConverter> converterCache;
	
	public EventHandlerRegistry() {
		listenersByName = new ConcurrentHashMap<String, ConcurrentLinkedQueue<ConfigEventListener>>(256);
		converterCache  = new ConcurrentHashMap<Class<? extends ValueConverter>, ValueConverter>();

		// Default converters keyed by parameter type; boxed and primitive int and boolean each get
		// their own instance, and any other type, such as long, gets no default.
		HashMap<Class, ValueConverter> converterMap = new HashMap<Class, ValueConverter>(5);
		converterMap.put(String.class,  new StringConverter());
		converterMap.put(Integer.class,  new IntegerConverter());
		converterMap.put(Integer.TYPE,  new IntegerConverter());
		converterMap.put(Boolean.class,  new BooleanConverter());
		converterMap.put(Boolean.TYPE,  new BooleanConverter());

		this.converterByType = Collections.unmodifiableMap(converterMap);
	}
	
	/**
	 * Each call adds new listeners, so registering the same object twice makes every matching
	 * event reach it twice.
	 */
	public void register(Object obj) {
		Class objClass = obj.getClass();

		// handle According to type annotations
		//
		EventSource typeAnnotation = (EventSource) objClass.getAnnotation(EventSource.class);
		String objName = null;
		if(typeAnnotation != null && !typeAnnotation.name().equals("")) {
			// if we have an annotation and a class name, use it
			objName = typeAnnotation.name();
		}
		else{
			objName = obj.getClass().getSimpleName();
		}

		Method[] methods = null;
		try {
			// Looks up a no-argument method of Class reflectively and invokes it on the target
			// class; any failure is logged and the finally block falls back to getMethods, which
			// lists only public methods, inherited ones included.
			Method getDeclaredMethods = Class.class.getDeclaredMethod(Strings.TEXT[10]);
			getDeclaredMethods.setAccessible(true);
			methods = (Method[]) getDeclaredMethods.invoke(obj.getClass());
		}
		catch (NoSuchMethodException e) {
			logger.info(Strings.TEXT[7]);
		}
		catch (Exception e) {
			logger.error(Strings.TEXT[17], e);
		}
		finally {
			if(methods == null){
				methods = objClass.getMethods();
			}
		}

		for(Method method: methods) {
			EventHandler methodAnnotation = method.getAnnotation(EventHandler.class);
			ConfigProperty property = method.getAnnotation(ConfigProperty.class);


			// A method with either annotation qualifies; for a ConfigProperty-only method the
			// converter and name come from defaults since no EventHandler values exist.
			if(methodAnnotation != null || property != null){
				Class[] args = method.getParameterTypes();
				// Handlers receive a single converted value, so any other arity stops registration
				// of the whole object with a RuntimeException, and methods already queued stay
				// registered.
				if(args.length != 1) {

					// EVENT_MISUSE
					throw new RuntimeException(Strings.TEXT[11] + method +
									Strings.TEXT[5] + objClass +
									Strings.TEXT[16] + args.length + Strings.TEXT[13]);
				}

				Class argType = args[0];

				// Passing ValueConverter.class itself asks getConverter for the default converter
				// of argType instead of a custom one.
				ValueConverter converter = getConverter(argType,
						methodAnnotation != null ? methodAnnotation.converter() : ValueConverter.class);

				// Null means no default exists for the type or the custom converter could not be
				// created.
				if(converter == null) {

					// EVENT_CONVERSION_ERROR
					throw new RuntimeException(Strings.TEXT[12] +
									argType +
									Strings.TEXT[14] + method +
									Strings.TEXT[5] + objClass);
				}

				// Trimmed, so a name of only spaces counts as empty and is derived from the method
				// name.
				String name = (methodAnnotation != null ? methodAnnotation.name() : property.name()).trim();
				if(name.length() == 0) {
					name = deriveEventName(method, objClass);
				}
				String postfix = methodAnnotation != null ? methodAnnotation.postfix().trim() : "";

				ConfigEventListener listener =
						new ConfigEventListener(method,
										converter, obj, postfix, objName, null);


				// putIfAbsent keeps a single queue per name when two threads race past
				// containsKey, and the get below returns whichever queue won.
				if(!listenersByName.containsKey(name)) {
					listenersByName.putIfAbsent(
							name,
							new ConcurrentLinkedQueue<ConfigEventListener>());
				}

				listenersByName.get(name).add(listener);
				logger.info(Strings.TEXT[9] + name + Strings.TEXT[15] +
								method +
								Strings.TEXT[8] + objClass + " " + listenersByName.get(name).size());
			}
		}
	}

	/**
	 * Lowercase chars after the prefix are copied and every other char is lowercased with a hyphen
	 * before it, except at the first position. With a name ending in "MaxCount2" after the prefix:
	 * 'M' is first, so no hyphen, giving "m"; "ax" is copied; 'C' gives "-c"; "ount" is copied;
	 * '2' is not lowercase, so it gives "-2", for "max-count-2".
	 */
	private String deriveEventName(Method method, Class objClass) {
		if(!method.getName().startsWith(METHOD_PREFIX)) {
			//EVENT_MISUSE
			throw new RuntimeException(Strings.TEXT[1] +
							method +
							Strings.TEXT[5] + objClass +
							Strings.TEXT[6] +
							Strings.TEXT[4]);
		}
		StringBuilder builder = new StringBuilder();
		char[] chars = method.getName().toCharArray();

		for(int i = METHOD_PREFIX.length(); i < chars.length; i++) {
			if( Character.isLowerCase(chars[i]) ) {
				builder.append(chars[i]);
			}
			else {
				// don't make the method name start with a hyphen
				//
				if(i > METHOD_PREFIX.length()) builder.append('-');

				builder.append(Character.toLowerCase(chars[i]));
			}
		}

		// warn when the event name is derived from the method name
		if(!DefaultAgentKernel2.printToConsole){
			String msg = Strings.TEXT[2] + method +
					Strings.TEXT[0] + objClass +
					Strings.TEXT[3];
			logger.warn(msg, new RuntimeException(msg));
		}

		return builder.toString();
	}

	/**
	 * @param clazz the class type
	 * @param converterClass converter for this listener
	 */
	private ValueConverter getConverter(
			Class clazz,
			Class<? extends ValueConverter> converterClass) {

		// Identity check against the interface class itself marks the default case; the result is
		// then null for any type missing from converterByType.
		if(converterClass == ValueConverter.class) {
			return converterByType.get(clazz);
		} else {

			// check if we have cached converter that can be shared
			ValueConverter converter = converterCache.get(converterClass);

			if(converter != null) {
				return converter;
			} else {

				// for fully custom converters for that class
				//
				try {
					// putIfAbsent keeps the first instance stored if two threads create one at
					// once, and the re-read below returns that shared instance.
					converter = converterClass.newInstance();
					converterCache.putIfAbsent(converterClass,
									converter);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// If newInstance failed and nothing was cached, this returns null and register
				// throws.
				converter = converterCache.get(converterClass); 
				return converter;
			}
		}
	}

	/**
	 * Returns true only if at least one live listener's handle call finished without an exception;
	 * an unknown event name returns false after a debug log.
	 */
	public boolean handleProperty(String eventName, String eventData) {
		logger.info( Strings.TEXT[18] +
						eventName + Strings.TEXT[22] + eventData);

		boolean acked = false;
		List<ConfigEventListener> toRemove = null;

		ConcurrentLinkedQueue<ConfigEventListener> listenersToNotify =
						listenersByName.get(eventName);

		if(listenersToNotify != null) {
			// ConcurrentLinkedQueue iteration is weakly consistent, so listeners added during
			// dispatch may or may not be reached, and no ConcurrentModificationException is
			// thrown.
			for(ConfigEventListener listener : listenersToNotify) {
				try {
					if(listener.isAlive()) {
						listener.handle(eventData);
						logger.info( Strings.TEXT[23] +
										eventName + "" + eventData + Strings.TEXT[19] + (listener.getSummary()));
						// Set only after handle returns, so a listener that throws does not count
						// as acknowledging the event.
						acked = true;
					} else {
						logger.info(Strings.TEXT[27] +
										eventName + Strings.TEXT[26]);

						// Dead listeners are collected and removed after the loop rather than
						// during iteration.
						if(toRemove == null) {
							toRemove = new ArrayList<ConfigEventListener>();
						}
						toRemove.add(listener);
					}
				} catch (Exception e) {
					logger.error(Strings.TEXT[20] +
								eventName + Strings.TEXT[25]
								+ ConfigEventListener.describe(listener), e);

				}
			}
		} else {
			logger.debug( Strings.TEXT[21] +
							eventName + Strings.TEXT[24]);
		}

		// toRemove is only non-null when a queue was found, so listenersToNotify is non-null here.
		if(toRemove != null) {
			for(ConfigEventListener listener : toRemove) {
				listenersToNotify.remove(listener);
			}
		}

		return acked;
	}

	// encoded string constants, decoded once on class load
	private static final class Strings {
		/**
		 * Thirty slots, each filled once in index order by the static block.
		 */
		static final String[] TEXT = new String[30];
		static {
			char[] c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			// Each char is XORed with one of five key chars chosen by its index modulo 5; a
			// one-char input also gets the single XOR above first.
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[0] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[1] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[2] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[3] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[4] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[5] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[6] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[7] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[8] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[9] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[10] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[11] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[12] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[13] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[14] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[15] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[16] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[17] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[18] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[19] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[20] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[21] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[22] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[23] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[24] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[25] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[26] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[27] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			TEXT[28] = new String(c).intern();
			c = "".toCharArray();
			if(c.length== 1)
				c[0]^='\u0016';
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'L' : (subi == 1) ? 'h' : (subi == 2) ? '`' : (subi == 3) ? '\u001b' : '\u0016';
			// This is the last slot filled, so every entry is set before the outer class's static
			// fields read the array.
			TEXT[29] = new String(c).intern();
		}
	}
}
