package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMInjectedFilter;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class EUMProxyBootstrap implements InvocationHandler {
    final static private String [] encodedStrings = {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };
    private final static Logger logger = Logger.getLogger(xorDecode(toXorChars("")));
    static public void installFilter(Object applicationContext, Object availabilityZoneProvider) {
        try {
            ReflectiveInvoker container = new ReflectiveInvoker(applicationContext);
            ClassLoader cl = (ClassLoader)container.invoke(encodedStrings[8], null);
            ReflectiveClassWrapper proxyGen = new ReflectiveClassWrapper(encodedStrings[2], cl);
            ReflectiveInvoker filterProxy;
            try {
                filterProxy = proxyGen.construct(null, encodedStrings[5]);
            } catch (NoSuchMethodException nsme) {
                // fall back to the constructor that also takes the filter instance
                logger.warn(encodedStrings[7]);
                Class filterType = Class.forName(encodedStrings[3], true, cl);
                filterProxy = proxyGen.construct(new Class[]{String.class, filterType}, encodedStrings[5], availabilityZoneProvider);
                logger.info(encodedStrings[11]);
            }
            filterProxy.invoke(encodedStrings[12], (Class[])null, EUMInjectedFilter.class.getName());
            filterProxy.invoke(encodedStrings[10], (Class[])null, (Object)new int[]{0});
            filterProxy.invoke(encodedStrings[1], (Class[])null,
                    encodedStrings[5]);
            container.invoke(encodedStrings[9], new Class[]{String.class, Class.forName(encodedStrings[6], true, cl)},
                    encodedStrings[4], ReflectiveInvoker.unwrap(filterProxy));
            EUMFilterInjector.loadFilterClasses(cl);
        }
        catch (Exception ex) {
            logger.error(encodedStrings[0], ex);
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return null;
    }

    private static char[] toXorChars(String strval) {
        char[] val = strval.toCharArray();

        if (val.length == 1) {
            val[0] = (char)('`' ^ val[0]);
        }
        return val;
    }
    private static String xorDecode(char[] val) {
        int i = 0;
        for (int l = val.length; i < l; i++) {
            switch (i % 5) {
                case 0:
                    val[i] = (char) ('g' ^ val[i]);
                    break;
                case 1:
                    val[i] = (char) ('2' ^ val[i]);
                    break;
                case 2:
                    val[i] = (char) ('\u000E' ^ val[i]);
                    break;
                case 3:
                    val[i] = (char) ('I' ^ val[i]);
                    break;
                default:
                    val[i] = (char) ('`' ^ val[i]);
                    break;
            }
        }
        return new String(val).intern();
    }
}
