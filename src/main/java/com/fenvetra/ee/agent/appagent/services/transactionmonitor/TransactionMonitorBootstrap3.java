/*
 * Keeps a set of CleanupInterceptor bindings whose presence follows an enabled flag. initialize()
 * creates the InstrumentationSession, binds a CleanupInterceptor instance and, when enabled,
 * registers fixed core, request, HTTP and SQL bindings plus any configured definitions in one
 * begin/commit. start() hands this object to a new ConfigPropertyListener. setEnabled and
 * loadDefinitions rebuild the bindings through refreshInterceptors, which removes every installed
 * binding and adds them back only while enabled. initialize() must run before either of them,
 * because it creates the session they use.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TransactionMonitorBootstrap3 {

    private static final Logger LOG;
    /**
     * Defaults to true, so bindings are registered at initialize() unless loadConfig has already
     * turned it off.
     */
    private boolean enabled = true;
    private InstrumentationSession interceptorRegistry;
    private List<InterceptorBinding> definitions;

    
	/**
	 * Table of constants used by position throughout the class; each entry is decoded once, when
	 * the class loads.
	 */
	private static final String[] strings = {
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")),
		decodeString(encodeChars("")) };

	static {
		LOG = Logger.getLogger(decodeString(encodeChars("")));
	}
    
    public TransactionMonitorBootstrap3() {
	}

	public void start() {
        ConfigPropertyListener listener = new ConfigPropertyListener(this);
        listener.registerListener();
    }

    public void loadConfig(AgentConfigData config) {
        
        // The current value is passed as the fallback argument. Only the field changes here:
        // neither the bindings nor CleanupInterceptor's switch are updated.
        enabled = StringUtils.parseBoolean(config.getProperties().get(strings[7]), enabled);
    }

     public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // Only a real change has any effect. The static CleanupInterceptor switch is flipped
        // before the bindings are rebuilt.
        if (enabled != this.enabled) {
            this.enabled = enabled;
            CleanupInterceptor.setEnabled(enabled);
            refreshInterceptors();
        }
    }

    /**
     * Synchronized, so rebuilds from setEnabled and loadDefinitions cannot interleave. It relies
     * on interceptorRegistry having been set by initialize().
     */
    private synchronized void refreshInterceptors() {
        try {
            interceptorRegistry.beginUpdate();
            try {
                // remove every installed interceptor; when enabled, register them again
                List<InterceptorBinding> interceptorBindings = new ArrayList<InterceptorBinding>(interceptorRegistry.getInterceptorBindings());
                // Iterates a copy, so the removals do not affect the collection being looped over,
                // whatever the session returns.
                for (InterceptorBinding i : interceptorBindings) {
                    interceptorRegistry.removeInterceptor(i);
                }
                if (enabled) {
                    registerInterceptors();
                }
            } finally {
                // Commit is in finally, so the update opened by beginUpdate is closed even if a
                // removal or a registration throws. Any InstrumentationException is logged and not
                // propagated.
                interceptorRegistry.commit();
            }
        } catch (InstrumentationException e) {
            e.log(LOG, getClass().getSimpleName() + strings[8]);
        }
    }

    public void initialize(AgentContext context) {
        
        interceptorRegistry = new InstrumentationSession(LOG, context);

        // bind the inline interceptor instance
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CleanupInterceptor());

        if (enabled) {
            try {
                interceptorRegistry.begin();
                try {
                    registerInterceptors();
                } finally {
                    interceptorRegistry.commit();
                }
            } catch (InstrumentationException e) {
                e.log(LOG, getClass().getSimpleName() + strings[9]);
            }
        }
        
        // after interceptors are registered, enable/disable cleanup interceptor
        CleanupInterceptor.setEnabled(enabled);
        
    }
    
    /**
     * Adds the fixed groups first and the configured definitions last; every binding targets
     * CleanupInterceptor. Callers must already have opened the session with begin or beginUpdate.
     */
    private void registerInterceptors() {

        registerCoreInterceptors();

        registerRequestInterceptors();
        
        registerHttpInterceptors();
        
        registerSqlInterceptors();

        // interceptors loaded from configured definitions
        synchronized (this) {
            if (definitions != null) {
                for (InterceptorBinding b : definitions) {
                    interceptorRegistry.addInterceptor(b);
                }
            }
        }

    }
  
    private void registerCoreInterceptors() {
        
		{
			// A class rule combined with a method signature taking two parameter types; strings[5]
			// is the second signature argument in every signature in this class.
			MethodSignature ms = new MethodSignature(strings[16], strings[5], new String[]{strings[14], strings[13]});
			ClassMatchRule cm = new ClassMatchRule(strings[15], ms);
			InterceptorBinding ib = new InterceptorBinding(cm, CleanupInterceptor.class);
			interceptorRegistry.addInterceptor(ib);
		}

    }
    
	private void registerRequestInterceptors() {
		{
			// This rule takes a one-element string array instead of a method signature.
			ClassMatchRule cm = new ClassMatchRule(strings[18], new String[]{strings[19]});
			InterceptorBinding ib = new InterceptorBinding(cm, CleanupInterceptor.class);
			interceptorRegistry.addInterceptor(ib);
		}

		{
			MethodSignature ms = new MethodSignature(strings[4], strings[5], new String[0]);
			ClassMatchRule cm = new ClassMatchRule(strings[17], ms);
			InterceptorBinding ib = new InterceptorBinding(cm, CleanupInterceptor.class);
			interceptorRegistry.addInterceptor(ib);
		}
	}
    
	private void registerHttpInterceptors() {
		{
			// Both HTTP rules use the array form with one entry each.
			ClassMatchRule cm = new ClassMatchRule(strings[10], new String[]{strings[4]});
			InterceptorBinding ib = new InterceptorBinding(cm, CleanupInterceptor.class);
			interceptorRegistry.addInterceptor(ib);
		}
		{
			ClassMatchRule cm = new ClassMatchRule(strings[12], new String[]{strings[11]});
			InterceptorBinding ib = new InterceptorBinding(cm, CleanupInterceptor.class);
			interceptorRegistry.addInterceptor(ib);
		}
	}
   
	private void registerSqlInterceptors() {
		{
			// The four SQL bindings differ only in their class and method constants; each method
			// takes no parameters.
			MethodSignature ms = new MethodSignature(strings[4], strings[5], new String[0]);
			ClassMatchRule cm = new ClassMatchRule(strings[1], ms);
			InterceptorBinding ib = new InterceptorBinding(cm, CleanupInterceptor.class);
			interceptorRegistry.addInterceptor(ib);
		}
		{
			MethodSignature ms = new MethodSignature(strings[3], strings[5], new String[0]);
			ClassMatchRule cm = new ClassMatchRule(strings[2], ms);
			InterceptorBinding ib = new InterceptorBinding(cm, CleanupInterceptor.class);
			interceptorRegistry.addInterceptor(ib);
		}
		{
			MethodSignature ms = new MethodSignature(strings[4], strings[5], new String[0]);
			ClassMatchRule cm = new ClassMatchRule(strings[6], ms);
			InterceptorBinding ib = new InterceptorBinding(cm, CleanupInterceptor.class);
			interceptorRegistry.addInterceptor(ib);
		}
		{
			MethodSignature ms = new MethodSignature(strings[4], strings[5], new String[0]);
			ClassMatchRule cm = new ClassMatchRule(strings[0], ms);
			InterceptorBinding ib = new InterceptorBinding(cm, CleanupInterceptor.class);
			interceptorRegistry.addInterceptor(ib);
		}					
	}
    
    /**
     * Each row needs at least two entries: u[0] names the class rule and u[1] is its single array
     * element, so a shorter row throws ArrayIndexOutOfBoundsException. The list is replaced rather
     * than appended, so an empty array clears the configured definitions, and a null array throws
     * only after definitions has already been emptied.
     */
    synchronized void loadDefinitions(String[][] uris) {
        definitions = new ArrayList<InterceptorBinding>();
        for (String[] u : uris) {
            ClassMatchRule callRule = new ClassMatchRule(u[0], new String[]{u[1]});
            InterceptorBinding ib = new InterceptorBinding(callRule, CleanupInterceptor.class);
            definitions.add(ib);    
            // One info line per configured row.
            LOG.info(strings[21] + u[0] + strings[20] + u[1] + strings[22]);
        }
        // Rebuilds everything, the fixed bindings included, so the new definitions take effect at
        // once when enabled.
        refreshInterceptors();
    }

	/**
	 * Only a one-character input is changed, by XOR with a fixed key; other lengths are returned
	 * unchanged.
	 */
	private static char[] encodeChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 64);
		}
		return chars;
	}

	/**
	 * XORs each char in place with a key cycling on index modulo 5, overwriting the given array,
	 * and interns the resulting String.
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0, n = chars.length; i < n; i++) {
			chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 38 : i % 5 == 1 ? 89 : i % 5 == 2 ? 18 : i % 5 == 3 ? 39 : 64));
		}
		return new String(chars).intern();
	}
}
