/*
 * Watches a method whose first argument is a Spring bean object and whose second can supply a
 * display name. It reads the bean's name from a field, registers tracked names as Spring bean
 * calls with the snapshot service, and adds each new tracked name once to the manager of the
 * Spring bean entry point handler. resolvedNames keeps the display name chosen at that
 * registration, so the static resolveName can map bean names to it. The tracked prefix list is
 * read from the transaction monitor's configuration when the class loads, so that service must be
 * reachable then.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Discovers Spring beans, records calls to them and registers the tracked beans with the Spring bean entry point
 * handler.
 */
public class SpringBeanInterceptor extends AbstractInterceptor {

    private static final int interceptorId;

    private static final Logger log;

    private static final String name;
    private static final String description;
    public static final String beanPrefixKey;
    public static final String beanCallPrefix;

    public static final String[] ignoredPrefixes;
    public static final String configKey;
    public static final String primaryNameField;
    public static final String fallbackNameField;

    public static final ExcludedClassFilter helper;

    /**
     * Prefixes from configuration; an empty array means every bean name counts as tracked.
     */
    private static String[] trackedPrefixes;

    /**
     * Maps bean name to display name, written once per registered bean and read by resolveName
     * from any thread.
     */
    private static Map<String, String> resolvedNames;

    /**
     * Stays null when no Spring bean entry point handler exists at construction; registerBean then
     * throws, the outer catch logs it at debug level and the name is not stored, so it is tried
     * again on the next call.
     */
    private TransactionMonitorManager registry;

    private static final String strings[];

    static {
        name = decodeString(toXorChars(""));
        beanCallPrefix = decodeString(toXorChars(""));
        configKey = decodeString(toXorChars(""));
        description = decodeString(toXorChars(""));
        primaryNameField = decodeString(toXorChars(""));
        fallbackNameField = decodeString(toXorChars(""));
        beanPrefixKey = decodeString(toXorChars(""));

        // Filled before ignoredPrefixes below, which copies strings[6] and strings[7] and would
        // hold nulls if built first.
        strings = (new String[10]);

        strings[0] = decodeString(toXorChars(""));
        strings[1] = decodeString(toXorChars(""));
        strings[2] = decodeString(toXorChars(""));
        strings[3] = decodeString(toXorChars(""));
        strings[4] = decodeString(toXorChars(""));
        strings[5] = decodeString(toXorChars(""));
        strings[6] = decodeString(toXorChars(""));
        strings[7] = decodeString(toXorChars(""));
        strings[8] = decodeString(toXorChars(""));
        strings[9] = decodeString(toXorChars(""));

        interceptorId = Id.BeanResolveInterceptor.ordinal();
        log = Logger.getLogger(name);
        ignoredPrefixes = new String[] { decodeString(toXorChars("")), strings[6], strings[7] };
        helper = new ExcludedClassFilter();

        trackedPrefixes = null;
        trackedPrefixes = TransactionMonitorAgentService.getTransactionMonitor().getStringArrayProperty(configKey);

        if (trackedPrefixes.length > 0) {
            log.info(decodeString(toXorChars("")) + Arrays.toString(trackedPrefixes));
        }

        resolvedNames = new ConcurrentHashMap<String, String>();
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * Returns the display name stored when the bean was registered, otherwise the input unchanged;
     * a name never registered comes back as is.
     */
    public static String resolveName(String invokingObjBeanName) {
        String displayName = resolvedNames.get(invokingObjBeanName);
        if (displayName != null) {
            return displayName;
        }
        return invokingObjBeanName;
    }

    public SpringBeanInterceptor() {
        SpringBeanEntryPointDelegate delegate = (SpringBeanEntryPointDelegate)TransactionMonitorAgentService
                .getEntryPointHandler(TransactionEntryPointType.SPRING_BEAN);
        if (delegate != null) {
            registry = delegate.getManager();
        }
    }

    public Object onMethodBeginTracked(Object invokingObject, String methodName, String methodSignature, Object[] methodParameters, int agentExecutionId) {
        try {
            Object bean = methodParameters[0];
            String beanName = null;

            // read the bean name by reflection
            try {
                if (bean != null) {
                    // Only fallbackNameField is read. A null name ends the call, with a warning
                    // only for classes outside the known prefixes; a null bean instead leaves
                    // beanName null, and the prefix checks below then throw NullPointerException
                    // into the outer catch.
                    beanName = (String)ReflectionUtil.getFieldValue(bean, fallbackNameField);
                    if (beanName == null) {
                        String className = bean.getClass().getName();
                        if (!startsWithKnownPrefix(className)) {
                            log.warn(strings[0] + className);
                        }
                        return null;
                    }
                }
            }
            catch (Throwable ex2) {
                // Catches Throwable, so even errors from the reflective read are logged and the
                // call returns without recording anything.
                log.warn(strings[3], ex2);
                return null;
            }

            String displayName = beanName;
            // With exit calls enabled, the second argument, cast to String, replaces the bean name
            // as the display name.
            if (SnapshotManager2.isExitCallEnabled()) {
                displayName = (String)methodParameters[1];
            }

            // Call type registration happens on every call for tracked names, unlike the one-time
            // manager registration below, and skips names starting with strings[6] or strings[7].
            if (isTracked(beanName)) {
                if (!isIgnoredPrefix(beanName)) {
                    SnapshotService recorder = TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService();
                    recorder.registerCallType(beanName, CallType.SPRING_BEAN, beanCallPrefix + displayName);
                }
            }

            // register each tracked bean once, unless its name starts with an ignored prefix
            if (!startsWithKnownPrefix(beanName) && isTracked(beanName)) {
                // registerBean runs before the put, so if it throws, the name stays absent and
                // registration is retried; two threads passing this check together may both
                // register the name.
                if (!resolvedNames.containsKey(beanName)) {

                    registerBean(beanName, displayName);
                    if (log.isDebugEnabled()) {
                        log.debug(strings[1] + beanName + strings[5] + displayName + "");
                    }
                    resolvedNames.put(beanName, displayName);
                }
                return null;
            }

            if (log.isTraceEnabled()) {
                log.trace(strings[4] + beanName + "");
            }
        }
        catch (Exception ex) {
            // Failures are reported only when debug logging is on; every path of this method
            // returns null.
            if (log.isDebugEnabled()) {
                log.debug(strings[2] + ex.getMessage() + "", ex);
            }
        }

        return null;
    }
    private boolean isIgnoredPrefix(String fullyQualifiedName) {
        return fullyQualifiedName.startsWith(strings[6]) || fullyQualifiedName.startsWith(strings[7]);

    }

    private boolean startsWithKnownPrefix(String beanName) {
        for (int i = 0; i < ignoredPrefixes.length; i++) {
            if (beanName.startsWith(ignoredPrefixes[i])) {
                return true;
            }
        }
        return false;
    }

    public void onMethodEndTracked(Object invokingObject, Object returnValue, String methodName, String methodSignature, Object[] methodParameters,
            Throwable throwable, Object arg, int agentExecutionId) {

    }

    private void registerBean(String beanName, String displayName) {
        // register the bean with the entry point manager
        registry.addIncludedName(beanName);

        if (log.isDebugEnabled()) {
            log.debug(strings[9] + beanName + strings[8] + displayName + "");
        }
    }

    private boolean isTracked(String beanName) {
        // With prefixes {"com.a."}, for example, "com.a.Foo" is tracked and "org.b.Bar" is not;
        // with no prefixes both are tracked.
        if (trackedPrefixes.length == 0) {
            return true;
        }
        for (int i = 0; i < trackedPrefixes.length; i++) {
            if (beanName.startsWith(trackedPrefixes[i])) {
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
    
    
	private static char[] toXorChars(String str) {
		char ac[] = str.toCharArray();
	    if(ac.length == 1)
	         ac[0] ^= 45;
	  return ac;
	}

	/**
	 * XORs each character in place with the key value at i % 5 and interns the result; toXorChars
	 * XORs a lone character with 45 beforehand.
	 */
	private static String decodeString(char ac[]) {
		for(int i = 0; i < ac.length; i++)
            ac[i] ^= ((char)(new int[] {
                5, 109, 71, 104, 45
            }[i % 5]));

	  return (new String(ac)).intern();
	}
}
