/*
 * Resolves an ObjectName, which may be a pattern, to the set of MBean names to use against a given
 * MBeanServer. Names in one configured domain are looked up through a fixed query name that is
 * built lazily and kept in the instance. Patterns and null go to queryNames unless
 * JmxConfig.queryDisabled is set. Any other concrete name is returned as a one-element set without
 * a server call.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collections;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class MBeanQueryHelper {
    private static final Logger LOG;
    public static final String JMX_DOMAIN;
    public static final String QUERY_NAME;

    /**
     * Built on first use from QUERY_NAME and reused by later calls on the same helper.
     */
    private ObjectName objectName;

    private static final String[] DECODED_STRINGS = new String[]{decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars(""))};

    static {
        JMX_DOMAIN = decode(toXorChars(""));
        QUERY_NAME = decode(toXorChars(""));
        LOG = Logger.getLogger(decode(toXorChars("")));
    }

    public MBeanQueryHelper() {
    }

    public Set<ObjectName> queryMBeans(ObjectName composite, QueryExp expression, MBeanServer connection) {
        boolean b = AgentFlags.toggle;
        // Stays empty when queries are disabled for a pattern or when the first server call
        // throws.
        Set<ObjectName> result = Collections.emptySet();

        long time = 0;
        boolean debug = LOG.isDebugEnabled();

        if (debug) time = System.currentTimeMillis();

        try {
            // The labelled block lets the domain branch skip the general handling with break when
            // the captured flag is false; when the flag is true, the general handling runs and
            // overwrites the result.
            query: {
                if (composite != null && composite.getDomain().equals(JMX_DOMAIN)) {
                    // names in this domain are queried through a fixed ObjectName
                    if (objectName == null) {
                        objectName = new ObjectName(QUERY_NAME);
                    }
                    result = connection.queryNames(objectName, null);
                    if (!b) break query;
                }
                if (composite == null || composite.isPattern()) {
                    if (!JmxConfig.queryDisabled) {
                        result = connection.queryNames(composite, expression);
                        if (b) {
                            result = Collections.singleton(composite);
                        }
                    }
                } else {
                    result = Collections.singleton(composite);
                }
            }
        }  catch (Throwable e) {
            LOG.error(DECODED_STRINGS[0] + composite + DECODED_STRINGS[2], e);
        }

        // Elapsed milliseconds are measured only when debug logging was enabled at entry; the
        // format receives composite, expression, connection and the delta in that order.
        if (debug) {
            long delta = System.currentTimeMillis() - time;
            LOG.debug(String.format(DECODED_STRINGS[1], composite, expression, connection, delta));
        }

        return result;
    }

    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] = (char) (chars[0] ^0x4e);
        return chars;
    }

    private static String decode(char[] chars) {
        int len = chars.length;
        for (int i=0; i<len; i++) {
            int mask;
            switch(i%5) {
                case 0:  mask = 0x04; break;
                case 1:  mask = 0x42; break;
                case 2:  mask = 0x10; break;
                case 3:  mask = 0x37; break;
                default: mask = 0x4e; break;
            };
            chars[i] = (char)(chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
