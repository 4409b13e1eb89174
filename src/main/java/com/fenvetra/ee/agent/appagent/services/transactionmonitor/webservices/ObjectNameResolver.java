/*
 * Captures four names from a client object once, at construction, and then only hands them out,
 * through plain getters and through the service, operation and transport accessors. The class name
 * is resolved first, because the simple name is cut from it. The instance and entity names are
 * then read by calling the first matching method from a name list on the object. A lookup that
 * fails with ReflectionAccessException leaves an empty string instead and logs at debug level
 * only.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionAccessException;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public final class ObjectNameResolver implements CallContext {
    private static final Logger log;
    /**
     * Method names handed to invokeFirst when reading the entity name; the first one the caller
     * answers supplies the value.
     */
    private static final String[] classFieldNames;
    /**
     * Method names handed to invokeFirst when reading the instance name.
     */
    private static final String[] methodNames;
    /**
     * Argument array passed to the reflective fallback call in resolveClassName.
     */
    private static final String[] getterNames;
    private final String className;
    private final String simpleName;
    private final String instanceName;
    private final String entityName;
    /**
     * Debug texts by index: 0 entity-name failure, 1 class-name fallback failure, 3 instance-name
     * failure, 4 simple-name failure; index 2 is not a message but the method name invoked in the
     * class-name fallback.
     */
    private static final String[] messages = {decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask(""))};

    static {
        log = Logger.getLogger(decode(unmask("")));
        classFieldNames = new String[]{decode(unmask("")), decode(unmask(""))};
        methodNames = new String[]{decode(unmask("")), decode(unmask(""))};
        getterNames = new String[]{decode(unmask(""))};
    }

    /**
     * The order of assignments matters: stripPackage reads the class name, so className must be
     * set before simpleName.
     */
    public ObjectNameResolver(Object caller) {
        boolean flag = AgentFlags.primarySwitch;
        className = resolveClassName(caller);
        simpleName = stripPackage(className);
        instanceName = readInstanceName(caller);
        entityName = readEntityName(caller);
        if (flag) {
            int count = AgentFlags.switchCount;
            count++;
            AgentFlags.switchCount = count;
        }
    }

    public String getSimpleName() {
        return simpleName;
    }

    public String getClassName() {
        return className;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The called service: the simple name of the client's class. */
    public String getServiceName() {
        return simpleName;
    }

    /** The operation: the name the client object gives of itself. */
    public String getOperationName() {
        return instanceName;
    }

    /** The endpoint: the entity the client object is bound to. */
    public String getTransportUrl() {
        return entityName;
    }

    /**
     * Returns the full class name, unlike getServiceName, which returns the simple one.
     */
    public String getPropertyValue() {
        return className;
    }

    /**
     * An empty class name short-circuits to an empty string; otherwise the text after the last
     * separator is kept, and an index error also falls back to an empty string.
     */
    private String stripPackage(String className) {
        if (StringUtils.isEmpty(className)) {
            return "";
        }
        try {
            int i = className.lastIndexOf("");
            return className.substring(i + 1, className.length());
        } catch (IndexOutOfBoundsException ex) {
            if (log.isDebugEnabled()) {
                log.debug(messages[4], ex);
            }
        }
        return "";
    }

    /**
     * The result of invokeFirst is cast to String; only ReflectionAccessException is caught and
     * mapped to an empty string.
     */
    private String readInstanceName(Object caller) {
        try {
            return (String) ReflectionUtil.invokeFirst(caller, methodNames);
        } catch (ReflectionAccessException ex) {
            if (log.isDebugEnabled()) {
                log.debug(messages[3], ex);
            }
        }
        return "";
    }

    private String readEntityName(Object caller) {
        try {
            return (String) ReflectionUtil.invokeFirst(caller, classFieldNames);
        } catch (ReflectionAccessException ex) {
            if (log.isDebugEnabled()) {
                log.debug(messages[0], ex);
            }
        }
        return "";
    }

    /**
     * Static so ReflectiveObjectAccessor.getPortName can share it. It first asks ClassNameResolver
     * about the caller; on null it invokes the method named by messages[2] on the caller with a
     * String parameter and getterNames as arguments, then resolves the returned object. If both
     * steps yield null, or the reflective call throws, the result is an empty string, never null.
     */
    public static String resolveClassName(Object caller) {
        String name = ClassNameResolver.resolve(caller);
        if (name == null) {
            try {
                Object adapter = ReflectionUtil.invoke(caller, messages[2], ReflectionFlags.STRING_PARAM, getterNames);
                name = ClassNameResolver.resolve(adapter);
            } catch (ReflectionAccessException ex) {
                if (log.isDebugEnabled()) {
                    log.debug(messages[1], ex);
                }
            }
        }
        if (name == null) {
            name = "";
        }
        return name;
    }

    // A single-character constant gets an extra mask before the main XOR pass
    private static char[] unmask(String encoded) {
        char[] chars = encoded.toCharArray();
        // Lengths other than one, including an empty input, skip the extra XOR step.
        if (chars.length == 1) {
            chars[0] ^= 0x4d;
        }
        return chars;
    }

    // Reverses the five-key XOR masking of the stored constants
    private static String decode(char[] chars) {
        // The key is picked by position modulo 5, so positions 0, 5 and 10 share one key; XOR with
        // the same key reverses itself.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }
}
