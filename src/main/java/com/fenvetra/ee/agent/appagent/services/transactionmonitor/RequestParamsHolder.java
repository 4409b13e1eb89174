/*
 * Keeps a map of RequestDetails keyed by class name behind one shared instance, stored, read and
 * removed through an ObjectPool, and copies its entries onto a response object by reflection. A
 * caller installs a map with initParams or setParams, then adds or resets entries with putEntry
 * and clearEntry. Later, pushToTarget reads a field from the target and calls a method on that
 * field's value once per entry, passing the entry encoded by QueryStringCodec. Reflection failures
 * are caught and logged unless the exception is marked silent.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpResponseWriter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.QueryStringCodec;
import com.fenvetra.ee.agent.util.ObjectPool;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class RequestParamsHolder implements HttpResponseWriter {

    private static final Logger logger = Logger.getLogger(decodeString(encodeChars("")));

    private static final String contextKey = decodeString(encodeChars(""));

    /**
     * Eager singleton; static fields initialize in textual order, so strings below is still unset
     * while INSTANCE is built, which does no harm because neither the constructor nor the
     * threadParams initializer reads it.
     */
    private static final RequestParamsHolder INSTANCE = new RequestParamsHolder();

    public static final RequestParamsHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Every accessor below goes through this holder; hasParams treats a null result from get as no
     * map installed.
     */
    private ObjectPool<Map<String, RequestDetails>> threadParams =
        new ObjectPool<Map<String, RequestDetails>>();

    public void setParams(Map<String, RequestDetails> params) {
        threadParams.set(params);
    }

    public Map<String, RequestDetails> getParams() {
        return threadParams.get();
    }


    public boolean hasParams() {
        return getParams() != null;
    }

    /**
     * Drops the stored map through ObjectPool.remove; initParams or setParams must run again
     * before putEntry.
     */
    public void clearParams() {
        threadParams.remove();
    }

    public void initParams() {
        setParams(new HashMap<String, RequestDetails>());
    }

    public void clearEntry(Object actualCollection, RequestDetails details) {
        // Looks up by details.getClassName(); with no map, or no entry for that class, nothing
        // happens, otherwise the stored entry (not the argument) has its index reset to 0.
        if (hasParams() && getParams().get(details.getClassName()) != null) {
            getParams().get(details.getClassName()).setIndex(0);
        }
    }

    public void putEntry(Object actualCollection, RequestDetails details) {
        // Needs a map already installed; an entry with the same class name replaces the earlier
        // one.
        getParams().put(details.getClassName(), details);
    }

    public void setField(Object target, String name, String value) {
        try {
            invokeSetField(target, name, value);
        } catch (ReflectionException2 e) {
            // Silent ReflectionException2 failures are swallowed, others are logged with the field
            // name appended.
            if (!e.isSilent()) {
                logger.error(strings[4] + name, e);
            }

        }
    }

    private void invokeSetField(Object target, String name, String value)
        throws ReflectionException2 {
        // A null target is ignored; the field name is strings[3] with name appended, so callers
        // pass only the suffix.
        if (target != null) {
            ReflectionUtil.setFieldValue(target, strings[3] + name, value, true);
        }
    }

    public void pushToTarget(Map<String, RequestDetails> details, Object target) {
        try {
            // Null target, null map or empty map skips all work; the response field is read once
            // for all entries.
            if (target != null && details != null && details.size() > 0) {
                Object httpReponse =
                    ReflectionUtil.getFieldValue(target, strings[2]);
                if (httpReponse != null) {
                    // One reflective call per entry with signature (String, Object), each passing
                    // contextKey and that entry encoded by QueryStringCodec.encodeQuery.
                    for (String key : details.keySet()) {
                        ReflectionUtil.invokeMethod(httpReponse,
                            strings[0],
                            new Class[]{String.class, Object.class},
                            new Object[]{contextKey,
                                QueryStringCodec.encodeQuery(details.get(key))});

                    }
                }
            }
        } catch (ReflectionException2 e) {
            if (!e.isSilent()) {
                logger.error(strings[1], e);
            }
        }
    }

    /**
     * Messages and member names used above, looked up by position, so reordering entries changes
     * what each call site receives.
     */
    private static final String[] strings = {
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars(""))};

    private static char[] encodeChars(String str) {
        char[] cArr = str.toCharArray();
        // Only a one-character input has its char XORed with 26 (0x1A); any other length passes
        // through unchanged to decodeString.
        if (cArr.length == 1) {
            cArr[0] ^= '\u001A';
        }
        return cArr;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decodeString(char[] cArr) {
        // Works in place on the given array: each char is XORed with a key chosen by index % 5
        // from 60, 107, 76, 37, 26, so index 7 (7 % 5 = 2) uses 76, and the resulting String is
        // interned.
        char[] cArr2 = cArr;
        int i = cArr2.length;
        int i2 = 0;
        while (i > i2) {
            int i3;
            switch (i2 % 5) {
                case 0:
                    i3 = 60;
                    break;
                case 1:
                    i3 = 107;
                    break;
                case 2:
                    i3 = 76;
                    break;
                case 3:
                    i3 = 37;
                    break;
                default:
                    i3 = 26;
                    break;
            }

            cArr2[i2] = (char) (cArr2[i2] ^ i3);
            i2++;
        }
        return (new String(cArr2)).intern();
    }
}
