/*
 * Collects property-name to class-name pairs into a StringCache when an intercepted method begins.
 * The intercepted method name picks the source: a Map of names to descriptors, an object whose
 * descriptors are reached through an iterator member or a list member, or a (name, descriptor)
 * argument pair. Every pair goes through cacheEntry, which filters it, reads the class name from
 * the descriptor and stores it. Nothing happens on method end, and errors are logged rather than
 * thrown into the intercepted code.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PropertyNameInterceptor extends AbstractInterceptor {
    private static final Logger logger;
    /**
     * Shared with other users of ClassNameCache when the no-argument constructor is used; the
     * second constructor lets a different StringCache be supplied.
     */
    private final StringCache cache;
    private static final String[] strings;

    static {
        String[] decoded = new String[]{decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars("")), decodeString(toChars(""))};
        strings = decoded;
        logger = Logger.getLogger(decodeString(toChars("")));
    }

    public PropertyNameInterceptor() {
        this(ClassNameCache.getInstance());
    }

    public PropertyNameInterceptor(StringCache stringCache) {
        cache = stringCache;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int stateToken) {
        // When AgentFlags.breakFlag is false each branch below leaves the labelled block once
        // handled; when true, loops stop after one element and control falls through to the later
        // name checks.
        boolean isJBoss = AgentFlags.breakFlag;
        try {
            handled:
            {
                if (methodName.equals(strings[5])) {
                    // A null params array or null first parameter ends handling with no caching; a
                    // non-Map first parameter throws ClassCastException, caught below.
                    if (params == null || params[0] == null) {
                        break handled;
                    }

                    Map map = (Map) params[0];
                    Set entries = map.entrySet();
                    Iterator itr = entries.iterator();

                    while (itr.hasNext()) {
                        Map.Entry entry = (Map.Entry) itr.next();
                        this.cacheEntry((String) entry.getKey(), entry.getValue());
                        if (isJBoss) {
                            break;
                        }
                    }

                    if (!isJBoss) {
                        break handled;
                    }
                }

                if (methodName.equals(strings[7])) {
                    if (params == null || params[0] == null) {
                        break handled;
                    }

                    // The presence of one member selects the iterator path; otherwise descriptors
                    // are read from the list member.
                    if (ReflectionUtil.findMember(params[0], strings[6]) != null) {
                        this.collectFromIterator(params[0]);
                        if (isJBoss) {
                            this.collectFromList(params[0]);
                        }
                    } else {
                        this.collectFromList(params[0]);
                    }

                    if (!isJBoss) {
                        break handled;
                    }
                }

                if (methodName.equals(strings[3])) {
                    this.collectFromArgs(params);
                }
            }
        } catch (Throwable e) {
            // A silent ReflectionException2 returns without logging; with breakFlag false a
            // non-silent one is logged once; any other Throwable is logged by the final call.
            if (e instanceof ReflectionException2) {
                if (((ReflectionException2) e).isSilent()) {
                    return null;
                }

                logger.error(strings[4], e);
                if (!isJBoss) {
                    return null;
                }
            }

            logger.error(strings[4], e);
        }

        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] params, Throwable error, Object methodExecutionToken, int stateToken) {
    }

    private void collectFromIterator(Object object) throws ReflectionException2 {
        boolean isJBoss = AgentFlags.breakFlag;
        // The member is cast to Iterator, and each element is treated as a descriptor carrying
        // both its property name and class name.
        Iterator iterator = (Iterator) ReflectionUtil.getMember(object, strings[10]);

        while (iterator.hasNext()) {
            Object descriptor = iterator.next();
            String[] args = new String[]{strings[11], strings[9]};
            // The property name is read from the descriptor using two candidate member names.
            String propertyName = (String) ReflectionUtil.getFirstMember(descriptor, args);
            this.cacheEntry(propertyName, descriptor);
            if (isJBoss) {
                break;
            }
        }

    }

    private void collectFromList(Object object) throws ReflectionException2 {
        boolean isJBoss = AgentFlags.breakFlag;
        // Same as collectFromIterator, but the descriptors come from a List member.
        List l = (List) ReflectionUtil.getMember(object, strings[12]);
        Iterator listIterator = l.iterator();

        while (listIterator.hasNext()) {
            Object o = listIterator.next();
            String[] args = new String[]{strings[11], strings[9]};
            String propertyName = (String) ReflectionUtil.getFirstMember(o, args);
            this.cacheEntry(propertyName, o);
            if (isJBoss) {
                break;
            }
        }

    }

    private void collectFromArgs(Object[] args) throws ReflectionException2 {
        // Needs at least two arguments with non-null first and second; args[0] must be a String or
        // this throws ClassCastException.
        if (args != null && args.length >= 2 && args[0] != null && args[1] != null) {
            String propertyName = (String) args[0];
            Object descriptor = args[1];
            this.cacheEntry(propertyName, descriptor);
        }
    }

    private boolean cacheEntry(String propertyName, Object descriptor) throws ReflectionException2 {
        // propertyName must be non-null; names with the filtered prefix and names already in the
        // cache are skipped, and false is returned.
        if (!propertyName.startsWith(strings[2]) && this.cache.lookup(propertyName) == null) {
            String classname = (String) ReflectionUtil.getMember(descriptor, strings[1]);
            if (classname != null) {
                // keep only the part after the first ':'
                int idx = classname.indexOf(58);
                if (idx != -1) {
                    classname = classname.substring(idx + 1);
                }

                // Returns whatever the cache reports for the store; a null class name returns
                // false without storing.
                return this.cache.store(propertyName, classname);
            }
        }

        return false;
    }

    public int getInterceptorId() {
        // The id is the enum constant's ordinal, so reordering that enum changes the value
        // returned here.
        return FastInterceptorClassRegistry.Id.CastorClassDescriptorResolverInterceptor.ordinal();
    }

    public String getName() {
        return strings[0];
    }

    public String getDescription() {
        return strings[8];
    }

    /**
     * Parameters are needed because every collection path reads params.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    private static char[] toChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 59);
        }

        return chars;
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decodeString(char[] chars) {
        int length = chars.length;

        for (int i = 0; length > i; ++i) {
            char[] target = chars;
            int index = i;
            char current = chars[i];
            byte key;
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 59;
            }

            target[index] = (char) (current ^ key);
        }

        return (new String(chars)).intern();
    }
}
