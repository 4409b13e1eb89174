/*
 * Reads a String from an object by reflection. It first tries a named field of the object and, if
 * that field cannot be reached, a fallback member; it then reads a named value from whatever
 * object was found. Failures are remembered per class name in two static sets. A class whose
 * primary field is missing goes straight to the fallback on later calls, and a class missing both
 * is not probed again. Reflection errors are caught and logged, and null is returned instead.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReflectiveStringResolver {

    /**
     * Holds the class names for which the primary field lookup threw. The set is shared by all
     * callers, so one failure affects every later call for that class.
     */
    private static final BoundedCounter<String> missingPrimaryClasses = new BoundedCounter<String>();

    /**
     * Holds the class names for which the fallback lookup also threw. A class in both sets gets no
     * reflection at all and a null result.
     */
    private static final BoundedCounter<String> missingFallbackClasses = new BoundedCounter<String>();
    private static final String[] decodedStrings;

    static {
        // Each of the nine entries is built the same way: every character is XORed in place with
        // one of five keys chosen by its index modulo 5, and the result is interned.
        String[] strings = new String[9];
        char[] chars0 = ("").toCharArray();
        for (int i0 = 0, length0 = chars0.length; i0 < length0; ++i0) {
            {
                char ch0 = chars0[i0];
                // As an example of the key choice, index 8 gives 8 % 5 = 3 and key 0x12.
                switch (i0 % 5) {
                    case 0:
                        ch0 = (char) (ch0 ^ 0x55);
                        break;
                    case 1:
                        ch0 = (char) (ch0 ^ 0x70);
                        break;
                    case 2:
                        ch0 = (char) (ch0 ^ 0x4b);
                        break;
                    case 3:
                        ch0 = (char) (ch0 ^ 0x12);
                        break;
                    default:
                        ch0 = (char) (ch0 ^ 0x7a);
                }
                chars0[i0] = ch0;
            }
        }
        strings[0] = new String(chars0).intern();
        char[] chars1 = ("").toCharArray();
        for (int i1 = 0, length1 = chars1.length; i1 < length1; ++i1) {
            {
                char ch1 = chars1[i1];
                switch (i1 % 5) {
            		case 0:
            			ch1 = (char) (ch1 ^ 0x55);
            			break;
            		case 1:
            			ch1 = (char) (ch1 ^ 0x70);
            			break;
            		case 2:
            			ch1 = (char) (ch1 ^ 0x4b);
            			break;
            		case 3:
            			ch1 = (char) (ch1 ^ 0x12);
            			break;
            		default:
            			ch1 = (char) (ch1 ^ 0x7a);
            	}
                chars1[i1] = ch1;
            }
        }
        strings[1] = new String(chars1).intern();
        char[] chars2 = ("").toCharArray();
        for (int i2 = 0, length2 = chars2.length; i2 < length2; ++i2) {
            {
                char ch2 = chars2[i2];
                switch (i2 % 5) {
            		case 0:
            			ch2 = (char) (ch2 ^ 0x55);
            			break;
            		case 1:
            			ch2 = (char) (ch2 ^ 0x70);
            			break;
            		case 2:
            			ch2 = (char) (ch2 ^ 0x4b);
            			break;
            		case 3:
            			ch2 = (char) (ch2 ^ 0x12);
            			break;
            		default:
            			ch2 = (char) (ch2 ^ 0x7a);
            	}
                chars2[i2] = ch2;
            }
        }
        strings[2] = new String(chars2).intern();
        char[] chars3 = ("").toCharArray();
        for (int i3 = 0, length3 = chars3.length; i3 < length3; ++i3) {
            {
                char ch3 = chars3[i3];
                switch (i3 % 5) {
            		case 0:
            			ch3 = (char) (ch3 ^ 0x55);
            			break;
            		case 1:
            			ch3 = (char) (ch3 ^ 0x70);
            			break;
            		case 2:
            			ch3 = (char) (ch3 ^ 0x4b);
            			break;
            		case 3:
            			ch3 = (char) (ch3 ^ 0x12);
            			break;
            		default:
            			ch3 = (char) (ch3 ^ 0x7a);
            	}
                chars3[i3] = ch3;
            }
        }
        strings[3] = new String(chars3).intern();
        char[] chars4 = ("").toCharArray();
        for (int i4 = 0, length4 = chars4.length; i4 < length4; ++i4) {
            {
                char ch4 = chars4[i4];
                switch (i4 % 5) {
            		case 0:
            			ch4 = (char) (ch4 ^ 0x55);
            			break;
            		case 1:
            			ch4 = (char) (ch4 ^ 0x70);
            			break;
            		case 2:
            			ch4 = (char) (ch4 ^ 0x4b);
            			break;
            		case 3:
            			ch4 = (char) (ch4 ^ 0x12);
            			break;
            		default:
            			ch4 = (char) (ch4 ^ 0x7a);
            	}
                chars4[i4] = ch4;
            }
        }
        strings[4] = new String(chars4).intern();
        char[] chars5 = ("").toCharArray();
        for (int i5 = 0, length5 = chars5.length; i5 < length5; ++i5) {
            {
                char ch5 = chars5[i5];
                switch (i5 % 5) {
            		case 0:
            			ch5 = (char) (ch5 ^ 0x55);
            			break;
            		case 1:
            			ch5 = (char) (ch5 ^ 0x70);
            			break;
            		case 2:
            			ch5 = (char) (ch5 ^ 0x4b);
            			break;
            		case 3:
            			ch5 = (char) (ch5 ^ 0x12);
            			break;
            		default:
            			ch5 = (char) (ch5 ^ 0x7a);
            	}
                chars5[i5] = ch5;
            }
        }
        strings[5] = new String(chars5).intern();
        char[] chars6 = ("").toCharArray();
        for (int i6 = 0, length6 = chars6.length; i6 < length6; ++i6) {
            {
                char ch6 = chars6[i6];
                switch (i6 % 5) {
            		case 0:
            			ch6 = (char) (ch6 ^ 0x55);
            			break;
            		case 1:
            			ch6 = (char) (ch6 ^ 0x70);
            			break;
            		case 2:
            			ch6 = (char) (ch6 ^ 0x4b);
            			break;
            		case 3:
            			ch6 = (char) (ch6 ^ 0x12);
            			break;
            		default:
            			ch6 = (char) (ch6 ^ 0x7a);
            	}
                chars6[i6] = ch6;
            }
        }
        strings[6] = new String(chars6).intern();
        char[] chars7 = ("").toCharArray();
        for (int i7 = 0, length7 = chars7.length; i7 < length7; ++i7) {
            {
                char ch7 = chars7[i7];
                switch (i7 % 5) {
            		case 0:
            			ch7 = (char) (ch7 ^ 0x55);
            			break;
            		case 1:
            			ch7 = (char) (ch7 ^ 0x70);
            			break;
            		case 2:
            			ch7 = (char) (ch7 ^ 0x4b);
            			break;
            		case 3:
            			ch7 = (char) (ch7 ^ 0x12);
            			break;
            		default:
            			ch7 = (char) (ch7 ^ 0x7a);
            	}
                chars7[i7] = ch7;
            }
        }
        strings[7] = new String(chars7).intern();
        char[] chars8 = ("").toCharArray();
        for (int i8 = 0, length8 = chars8.length; i8 < length8; ++i8) {
            {
                char ch8 = chars8[i8];
                switch (i8 % 5) {
            		case 0:
            			ch8 = (char) (ch8 ^ 0x55);
            			break;
            		case 1:
            			ch8 = (char) (ch8 ^ 0x70);
            			break;
            		case 2:
            			ch8 = (char) (ch8 ^ 0x4b);
            			break;
            		case 3:
            			ch8 = (char) (ch8 ^ 0x12);
            			break;
            		default:
            			ch8 = (char) (ch8 ^ 0x7a);
            	}
                chars8[i8] = ch8;
            }
        }
        strings[8] = new String(chars8).intern();
        // Entry 7 is the field name and entry 6 the fallback member name used by readStringValue,
        // and entry 1 is the value name used by readFieldValue. The remaining entries are log
        // texts.
        decodedStrings = strings;
    }
    public static String readStringValue(Object resource, Logger logger) {
        boolean b = AgentCounters.flag;
        boolean fallbackNeeded = false;
        String result = null;
        Object hField = null;
        // resource must not be null, because getClass() on null throws NullPointerException before
        // any lookup.
        String clazz = ReflectionUtil.getClassName(resource.getClass());
        // Skipping a class already known to lack the primary field avoids repeating a reflective
        // failure and its debug log.
        if (!missingPrimaryClasses.contains(clazz)) {
            try {
                hField = ReflectionUtil.getFieldValue(resource, decodedStrings[7]);
            } catch (ReflectionException2 e) {
                // Only a thrown lookup sets fallbackNeeded. A field that exists but holds null
                // leaves it false, so the fallback is not tried and the result is null.
                fallbackNeeded = true;
                missingPrimaryClasses.add(clazz);
                if (logger.isDebugEnabled()) {
                    logger.debug(e.toString(), e);
                }
            }
        } else {
            fallbackNeeded = true;
        }
        if (hField == null && fallbackNeeded && !missingFallbackClasses.contains(clazz)) {
            try {
                // The fallback goes through getMemberValue with the flag set to true, and its
                // failure is likewise remembered per class.
                hField = ReflectionUtil.getMemberValue(resource, decodedStrings[6], true);
            } catch (ReflectionException2 e) {
                missingFallbackClasses.add(clazz);
                if (logger.isDebugEnabled()) {
                    logger.debug(e.toString(), e);
                }
            }
        }
        if (hField != null) {
            // hField may come from either lookup. Its named value is read as a String by
            // readFieldValue, which can itself return null.
            result = readFieldValue(hField, logger);
            if (logger.isDebugEnabled()) {
                // The debug text differs for a found value and for a null one.
                logger.debug(result != null ? new StringBuilder().append(decodedStrings[8]).append(result).append(decodedStrings[3]).toString() : decodedStrings[5]);
            }
        } else if (logger.isDebugEnabled()) {
            // This branch is reached when neither lookup yielded an object.
            logger.debug(decodedStrings[4]);
        }
        if (AgentCounters.counter != 0) {
            AgentCounters.flag = !b;
        }
        return result;
    }

    /**
     * Reads one named value from hField and casts it to String. A reflection failure is logged at
     * error level together with the object's text and yields null. A value that is not a String
     * throws ClassCastException, which is not caught here.
     */
    static String readFieldValue(Object hField, Logger logger) {
        String result = null;
        try {
            result = (String) ReflectionUtil.readValue(hField, decodedStrings[1]);
        } catch (ReflectionException2 e) {
            logger.error(new StringBuilder().append(decodedStrings[2]).append(hField.toString()).append(decodedStrings[0]).append(e.toString()).toString(), e);
        }
        // A null here means the read failed, and the cause has already been logged above.
        return result;
    }
}
