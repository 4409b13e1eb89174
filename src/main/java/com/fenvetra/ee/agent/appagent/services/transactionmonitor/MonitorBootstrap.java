/*
 * Sets up bytecode instrumentation for two interceptor classes, ThreeArgumentInterceptor and
 * SingleArgumentInterceptor. registerFastInterceptors hands one instance of each to
 * FastInterceptorClassRegistryBoot. instrument first checks ConfigFlagListener.isEnabled(). It
 * then opens the InstrumentationSession held by this object, adds one class-and-method binding per
 * interceptor and applies the session. The strings table is filled once at class load and supplies
 * the log messages and the class, method and argument type names used by the bindings. The session
 * must see begin, then its addBinding calls, then apply, and instrument makes them in that order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MonitorBootstrap {
	/**
	 * Filled once in the static initializer. Entries 0 and 1 are log messages used by instrument,
	 * and entries 2 to 9 are the names used by the two binding methods.
	 */
	private static final String[] strings;
	private final InstrumentationSession service;


    static {
        // Each of the ten blocks below turns a literal into a char array and XORs every char with
        // one of five keys, chosen by its index mod 5. For example, char 7 uses 7 % 5 = 2, the
        // third key. The result is interned and stored in its slot.
        String[] temp = new String[10];
        char[] charArray = "".toCharArray();
        for(int i = 0, len = charArray.length; i < len; i++) {
            int length = (i % 5);
            switch(length) {
                case 0: charArray[i] ^= 0x1d;break;
                case 1: charArray[i] ^= 0x11;break;
                case 2: charArray[i] ^= 0x25;break;
                case 3: charArray[i] ^= 0x6;break;
                case 4: charArray[i] ^= 0x30;break;
            }

        }
        temp[0] = new String(charArray).intern();
        charArray = "".toCharArray();
        for(int i = 0, len = charArray.length; i < len; i++) {
            int length = (i % 5);
            switch(length) {
                case 0: charArray[i] ^= 0x1d;break;
                case 1: charArray[i] ^= 0x11;break;
                case 2: charArray[i] ^= 0x25;break;
                case 3: charArray[i] ^= 0x6;break;
                case 4: charArray[i] ^= 0x30;break;
            }

        }
        temp[1] = new String(charArray).intern();
        charArray = "".toCharArray();
        for(int i = 0, len = charArray.length; i < len; i++) {
            int length = (i % 5);
            switch(length) {
                case 0: charArray[i] ^= 0x1d;break;
                case 1: charArray[i] ^= 0x11;break;
                case 2: charArray[i] ^= 0x25;break;
                case 3: charArray[i] ^= 0x6;break;
                case 4: charArray[i] ^= 0x30;break;
            }

        }
        temp[2] = new String(charArray).intern();
        charArray = "".toCharArray();
        for(int i = 0, len = charArray.length; i < len; i++) {
            int length = (i % 5);
            switch(length) {
                case 0: charArray[i] ^= 0x1d;break;
                case 1: charArray[i] ^= 0x11;break;
                case 2: charArray[i] ^= 0x25;break;
                case 3: charArray[i] ^= 0x6;break;
                case 4: charArray[i] ^= 0x30;break;
            }

        }
        temp[3] = new String(charArray).intern();
        charArray = "".toCharArray();
        for(int i = 0, len = charArray.length; i < len; i++) {
            int length = (i % 5);
            switch(length) {
                case 0: charArray[i] ^= 0x1d;break;
                case 1: charArray[i] ^= 0x11;break;
                case 2: charArray[i] ^= 0x25;break;
                case 3: charArray[i] ^= 0x6;break;
                case 4: charArray[i] ^= 0x30;break;
            }

        }
        temp[4] = new String(charArray).intern();
        charArray = "".toCharArray();
        for(int i = 0, len = charArray.length; i < len; i++) {
            int length = (i % 5);
            switch(length) {
                case 0: charArray[i] ^= 0x1d;break;
                case 1: charArray[i] ^= 0x11;break;
                case 2: charArray[i] ^= 0x25;break;
                case 3: charArray[i] ^= 0x6;break;
                case 4: charArray[i] ^= 0x30;break;
            }

        }
        temp[5] = new String(charArray).intern();
        charArray = "".toCharArray();
        for(int i = 0, len = charArray.length; i < len; i++) {
            int length = (i % 5);
            switch(length) {
                case 0: charArray[i] ^= 0x1d;break;
                case 1: charArray[i] ^= 0x11;break;
                case 2: charArray[i] ^= 0x25;break;
                case 3: charArray[i] ^= 0x6;break;
                case 4: charArray[i] ^= 0x30;break;
            }

        }
        temp[6] = new String(charArray).intern();
        charArray = "".toCharArray();
        for(int i = 0, len = charArray.length; i < len; i++) {
            int length = (i % 5);
            switch(length) {
                case 0: charArray[i] ^= 0x1d;break;
                case 1: charArray[i] ^= 0x11;break;
                case 2: charArray[i] ^= 0x25;break;
                case 3: charArray[i] ^= 0x6;break;
                case 4: charArray[i] ^= 0x30;break;
            }

        }
        temp[7] = new String(charArray).intern();
        charArray = "".toCharArray();
        for(int i = 0, len = charArray.length; i < len; i++) {
            int length = (i % 5);
            switch(length) {
                case 0: charArray[i] ^= 0x1d;break;
                case 1: charArray[i] ^= 0x11;break;
                case 2: charArray[i] ^= 0x25;break;
                case 3: charArray[i] ^= 0x6;break;
                case 4: charArray[i] ^= 0x30;break;
            }

        }
        temp[8] = new String(charArray).intern();
        charArray = "".toCharArray();
        for(int i = 0, len = charArray.length; i < len; i++) {
            int length = (i % 5);
            switch(length) {
                case 0: charArray[i] ^= 0x1d;break;
                case 1: charArray[i] ^= 0x11;break;
                case 2: charArray[i] ^= 0x25;break;
                case 3: charArray[i] ^= 0x6;break;
                case 4: charArray[i] ^= 0x30;break;
            }

        }
        temp[9] = new String(charArray).intern();
        // The static final field is assigned only after all ten slots are filled, so it is set
        // exactly once.
        strings = temp;
    }


    /**
     * Each bootstrap owns its own session, built from the given logger and context. The
     * constructor adds no bindings, so nothing is instrumented until instrument runs.
     */
    public MonitorBootstrap(Logger logger, AgentContext binder) {
		service = new InstrumentationSession(logger, binder);
	}

	/**
	 * Registers new instances of the same two interceptor classes that the bindings below name as
	 * their targets.
	 */
	public void registerFastInterceptors() {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThreeArgumentInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SingleArgumentInterceptor());
	}

	public void instrument(Logger logger) {
        // When the flag is off, the method logs at debug level and returns before begin. The
        // session then gets no bindings and apply is never called.
        if (!ConfigFlagListener.isEnabled()) {
            logger.debug(strings[0]+"");
            return;
        }

		// begin comes before both addBinding calls and before apply, which is the order the
		// session is used in throughout this class.
		service.begin();
		addThreeArgumentBinding();
		addSingleArgumentBinding();

		// Only InstrumentationException is caught here. It logs itself with strings[1] as its
		// message, and instrument then returns normally; any other exception from apply propagates
		// to the caller.
		try {
			service.apply();
		} catch (InstrumentationException iex) {
			iex.log(logger, strings[1]+"");
		}
	}

	/**
	 * Binds ThreeArgumentInterceptor to the method named strings[6] whose argument types are
	 * strings[7], strings[5] and strings[9], in that array order. The binding applies to classes
	 * that the rule built from strings[8] matches.
	 */
	private void addThreeArgumentBinding() {
		MethodSignature signature = new MethodSignature(strings[6]+"", new String[]{strings[7]+"",strings[5]+"", strings[9]+""});
        ClassMatchRule classMatcher = new ClassMatchRule(strings[8]+"", signature);
        InterceptorBinding interceptorBinding = new InterceptorBinding(classMatcher, ThreeArgumentInterceptor.class);
        service.addBinding(interceptorBinding);
	}

	/**
	 * Binds SingleArgumentInterceptor to the method named strings[4] with the single argument type
	 * strings[2], on classes matched by the rule built from strings[3].
	 */
	private void addSingleArgumentBinding() {
		MethodSignature signature = new MethodSignature(strings[4]+"", new String[]{strings[2]+""});
        ClassMatchRule matcher = new ClassMatchRule(strings[3]+"", signature);
        InterceptorBinding binding = new InterceptorBinding(matcher, SingleArgumentInterceptor.class);
        service.addBinding(binding);
	}

}
