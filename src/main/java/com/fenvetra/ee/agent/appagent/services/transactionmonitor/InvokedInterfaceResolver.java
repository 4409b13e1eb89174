/*
 * Resolves an interface name for the target of a method invocation. It takes the first interface
 * declared directly by the invoked object's runtime class that matches neither of two configured
 * prefixes and is not Serializable or Externalizable. Returns null when there is no invoked object
 * or no interface qualifies.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.Externalizable;
import java.io.Serializable;
import java.util.Map;

/**
 * Finds a suitable interface name to use as an identifier for a invocation target.
 */
public class InvokedInterfaceResolver extends BaseDetailResolver {

    private static final Logger logger = Logger.getLogger(getEncodedString(toXorChars("")));
    /**
     * Together with ignoredPackagePrefix, compared using startsWith against each interface name.
     */
    private static final String ignoredPrefix = getEncodedString(toXorChars(""));
    private static final String ignoredPackagePrefix = getEncodedString(toXorChars(""));
    private static final String debugPrefix = getEncodedString(toXorChars(""));

    public String resolveInvokedInterface(TransactionContext4 txContext4, Map<String, String> parameters) {
        // txContext4 must be a MethodInvocationContext; any other implementation causes a
        // ClassCastException here.
        MethodInvocationContext methodInvocationContext = (MethodInvocationContext)txContext4;
        MethodExecutionEnvironment eev1 = methodInvocationContext.getExecutionEnvironment();
        Object invokedObject = eev1.getInvokedObject();
        String result = null;
        if (invokedObject != null) {
            Class clz = invokedObject.getClass();
            result = findInterfaceName(clz);

        }
        return result;
    }

    /**
     * getInterfaces lists only the interfaces declared by clz itself, in declaration order, not
     * those of its superclasses. For example, a class implementing Serializable and then Foo gives
     * Foo, if Foo matches neither prefix.
     */
    private String findInterfaceName(Class clz) {
        String interfaceName = null;
        Class[] classes = clz.getInterfaces();
        for (Class interfaze : classes) {
            String name = interfaze.getName();
            // Ignore classes with certain prefixes, Serializable, or Externalizable
            if (!name.startsWith(ignoredPrefix) &&
                    !name.equals(Serializable.class.getName()) &&
                    !name.equals(Externalizable.class.getName()) &&
                    !name.startsWith(ignoredPackagePrefix)
                    ) {
                interfaceName = name;
                if (logger.isDebugEnabled()) {
                    logger.debug(debugPrefix + interfaceName + "");
                }
                // Stops at the first qualifying interface, so declaration order decides the
                // result.
                break;
            }
        }
        return interfaceName;

    }


    private static char[] toXorChars(String string) {
        char [] chars = string.toCharArray();
        if(chars.length == 1) {
            chars[0] ^= '\u0016';
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by index modulo 5 and interns the result.
     */
    private static String getEncodedString(char [] chars) {
        final int l = chars.length;
        for(int i=0; i<l; i++) {
            final int key;
            final int modIndex = i % 5;
            switch(modIndex) {
                case 0:
                    key = '%';
                    break;
                case 1:
                    key = 'A';
                    break;
                case 2:
                    key = '\u001D';
                    break;
                case 3:
                    key = '&';
                    break;
                default:
                    key = '\u0016' ;
                    break;
            }
            chars[i] ^= key;
        }
        return (new String(chars)).intern();
    }
}
