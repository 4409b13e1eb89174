/*
 * Resolves JAX-RS endpoint details for targets whose helper type must be looked up through the
 * target's own class loader. Context and method come from direct field reads instead of the base
 * class's property reads. invokeSuperclassMethod loads a named class through the target's loader
 * and uses it as the one parameter type of a reflective call on the target's superclass. Each
 * loader's lookup result is cached in a static, shared map. Other lazy caching, reset and toString
 * behaviour comes from JaxRsEndpointInfo.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap.ReferenceType;
import com.fenvetra.ee.util.collections.ReferenceCache;

public class ClassLoaderAwareEndpointInfo extends JaxRsEndpointInfo {
    /**
     * Name of the class loaded through each target's loader; its Class object becomes the single
     * parameter type of the reflective call at the end of invokeSuperclassMethod.
     */
    public static final String loaderClassName;
    /**
     * Sentinel cached per loader; compared by identity, so it is told apart from a real Class and
     * from a cache miss, which is null.
     */
    private static final Object NOT_FOUND;
    /**
     * Both keys and values are weak, so a cached entry holds neither a loader nor a class loaded
     * by it.
     */
    private static final ReferenceCache<ClassLoader, Object> loaderCache;
    private static final String[] strings;

    static {
        final String[] string = new String[6];
        loaderClassName = decode("");
        string[0] = decode("");
        string[1] = decode("");
        string[2] = decode("");
        string[3] = decode("");
        string[4] = decode("");
        string[5] = decode("");
        strings = string;
        NOT_FOUND = new Object();
        loaderCache = new ReferenceCache<ClassLoader, Object>(ReferenceType.WEAK, ReferenceType.WEAK);
    }

    /**
     * XORs each char with one of five fixed chars picked by index mod 5, then interns the result;
     * applying it twice gives back the input.
     */
    private static String decode(final String encoded) {
        final char[] array = encoded.toCharArray();
        for (int index = 0; index < array.length; index++) {
            char value;
            switch (index % 5) {
                case 0: {
                    value = '\u0050';
                    break;
                }
                case 1: {
                    value = '\u005f';
                    break;
                }
                case 2: {
                    value = '\u001f';
                    break;
                }
                case 3: {
                    value = '\u0020';
                    break;
                }
                default: {
                    value = '\u0049';
                    break;
                }
            }
            array[index] = (char)(array[index] ^ value);
        }
        return new String(array).intern();
    }

    @Override
    public String getContext() {
        // Reads a field of arguments[1] rather than the base class's property; a failure is logged
        // only at debug, and context stays null so the next call tries again.
        if (this.context == null) {
            Object o = null;
            try {
                o = ReflectionUtil.getFieldValue(this.arguments[1], ClassLoaderAwareEndpointInfo.strings[1]);
            }
            catch (ReflectionException2 re) {
                if (JaxRsEndpointInfo.logger.isDebugEnabled()) {
                    JaxRsEndpointInfo.logger.debug(ClassLoaderAwareEndpointInfo.strings[0], (Throwable)re);
                }
            }
            if (o != null) {
                this.context = o.toString();
            }
        }
        return this.context;
    }

    @Override
    protected Object resolveMethod() {
        try {
            // Unlike the base class, a non-ignorable failure is logged at error level; null is
            // returned either way, so the descriptor and method name are left unset.
            return ReflectionUtil.getFieldValue(this.target, ClassLoaderAwareEndpointInfo.strings[3]);
        }
        catch (ReflectionException2 re) {
            if (!re.isIgnorable()) {
                JaxRsEndpointInfo.logger.error(ClassLoaderAwareEndpointInfo.strings[2], (Throwable)re);
            }
            return null;
        }
    }

    @Override
    protected Object invokeSuperclassMethod() throws ReflectionException2 {
        // Without a second argument nothing is invoked and null is returned, so getExtraArgs
        // leaves extraArgs null.
        if (this.arguments[1] != null) {
            final ClassLoader loader = this.target.getClass().getClassLoader();
            Object obj = ClassLoaderAwareEndpointInfo.loaderCache.get(loader);
            if (obj == null) {
                try {
                    // Initializes the class in that loader. A ClassNotFoundException is rethrown
                    // and not cached, so later calls for the same loader repeat the lookup.
                    obj = Class.forName(ClassLoaderAwareEndpointInfo.loaderClassName, true, loader);
                    // Loaders without the class are remembered with the NOT_FOUND marker
                    if (obj != null) {
                        ClassLoaderAwareEndpointInfo.loaderCache.put(loader, obj);
                        if (AgentFlags.flowState != 0) {
                            ClassLoaderAwareEndpointInfo.loaderCache.put(loader, ClassLoaderAwareEndpointInfo.NOT_FOUND);
                        }
                    }
                    else {
                        ClassLoaderAwareEndpointInfo.loaderCache.put(loader, ClassLoaderAwareEndpointInfo.NOT_FOUND);
                    }
                }
                catch (ClassNotFoundException e) {
                    throw new ReflectionException2(ClassLoaderAwareEndpointInfo.strings[4], (Throwable)e, false);
                }
            }
            // A cached NOT_FOUND gives null, with no reflective call.
            if (obj != null && obj != ClassLoaderAwareEndpointInfo.NOT_FOUND) {
                // Calls the named method declared on the target's superclass, with the loaded
                // class as its parameter type and arguments[1] as its argument.
                return ReflectionUtil.invokeMethod(this.target.getClass().getSuperclass(), this.target, ClassLoaderAwareEndpointInfo.strings[5], new Class[] { (Class)obj }, new Object[] { this.arguments[1] });
            }
        }
        return null;
    }
}
