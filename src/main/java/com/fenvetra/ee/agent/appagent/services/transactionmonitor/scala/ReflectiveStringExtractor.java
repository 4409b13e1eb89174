/*
 * Serves as a RequestTracker whose readResponseBody reads one field from the given object by
 * reflection. It then returns whatever RequestInfoExtractor.getRequestUri derives from that field
 * value. The static initializer builds two strings into a shared array: index 0 is the debug
 * message for a null object, and index 1 is the field name passed to ReflectionUtil.getFieldValue.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.RequestTracker;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveStringExtractor implements RequestTracker {

    private static final String[] strings;

    static {
        // The array is filled locally and only then published to the final field.
        String[] s = new String[2];

        // The same inline XOR loop is used twice with one five-key cycle, keyed by index % 5.
        // toCharArray gives a copy, so the in-place XOR never alters the literal.
        char[] chars = "".toCharArray();
        char[] encrypted = chars;
        int len = encrypted.length;
        for (int index = 0; len > index; ++index) {
            char[] tab = encrypted;
            int idx = index;
            char cypher = tab[idx];
            char secret;
            switch (index % 5) {
                case 0: {
                    secret = '[';break;
                }
                case 1: {
                    secret = '.';break;
                }
                case 2: {
                    secret = '\n';break;
                }
                case 3: {
                    secret = '\u0013';break;
                }
                default: {
                    secret = '\u007f';break;
                }
            }

            tab[idx] = (char) (cypher ^ secret);
        }
        s[0] = new String(encrypted).intern();


        // Second pass: the same loop and keys, now producing the field name stored at index 1.
        chars = "".toCharArray();
        encrypted = chars;
        len = encrypted.length;
        for (int index = 0; len > index; ++index) {
            char[] tab = encrypted;
            int idx = index;
            char cypher = tab[idx];
            char secret;
            switch (index % 5) {
                case 0: {
                    secret = '[';break;
                }
                case 1: {
                    secret = '.';break;
                }
                case 2: {
                    secret = '\n';break;
                }
                case 3: {
                    secret = '\u0013';break;
                }
                default: {
                    secret = '\u007f';break;
                }
            }

            tab[idx] = (char) (cypher ^ secret);
        }
        s[1] = new String(encrypted).intern();


        strings = s;
    }

    /**
     * Despite its name, the method returns a request URI taken from the object, not a body.
     */
    public String readResponseBody(final Logger log, final Object obj) {
        // A null object is logged at debug level and yields null without any reflective call.
        if (obj == null) {
            log.debug(strings[0]);
            return null;
        }
        // The field value is passed on unchecked, so handling a null field value is left to
        // getRequestUri.
        Object uriObj = ReflectionUtil.getFieldValue(log, obj, strings[1]);
        return RequestInfoExtractor.getRequestUri(log, uriObj);
    }
}
