/*
 * Reads and writes a GUID string on a holder object only through reflection, with slot 0 and slot
 * 1 choosing different getter, inner-getter and setter names from parallel static tables.
 * getString calls a no-argument getter picked by the slot. setString goes from the holder to an
 * inner object and calls a one-argument setter whose parameter types come from GuidSetterTypes.
 * The try variants wrap both, log a ReflectionException2 and turn it into null or false. Every
 * table has two entries and is filled once during class initialization.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class GuidFieldAccessor {

    private static final Logger logger;
    private static final String[] innerGetterNames;
    private static final String[] extraNames;
    private static final String[] getterNames;
    private static final String[] setterNames;
    /**
     * One row of parameter types per slot, kept parallel to setterNames so that slot N always
     * pairs setterNames[N] with setterParameterTypes[N].
     */
    private static final Class[][] setterParameterTypes;
    /**
     * Messages and member names used by position below; this initializer runs before the static
     * block because static initializers run in textual order.
     */
    private static final String[] strings = {decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare(""))};

    static {
        logger = Logger.getLogger(decode(prepare("")));
        extraNames = new String[]{decode(prepare("")), decode(prepare(""))};
        getterNames = new String[]{decode(prepare("")), decode(prepare(""))};
        innerGetterNames = new String[]{decode(prepare("")), decode(prepare(""))};
        setterNames = new String[]{decode(prepare("")), decode(prepare(""))};
        setterParameterTypes = new Class[][]{GuidSetterTypes.FIRST_PARAMETER_TYPES, GuidSetterTypes.SECOND_PARAMETER_TYPES};
    }

    /**
     * Any ReflectionException2 yields null: unexpected ones are logged at error level and expected
     * ones only at debug, so callers cannot tell a failed read from a getter that returned null.
     */
    public static String tryGetString(Object guidHolder, int paramIndex) {
        try {
            String guid = getString(guidHolder, paramIndex);
            return guid;
        } catch (ReflectionException2 e) {
            if (!e.isExpected()) {
                logger.error(strings[6] + e.getStackTrace());
                // With AgentFlags.mode at 0 an unexpected failure returns right after the error
                // line and skips the debug line below.
                if (AgentFlags.mode == 0) return null;
            }
            logger.debug(strings[6] + e.getStackTrace());
            return null;
        }
    }

    /**
     * True only means setString returned without throwing, which includes a null guid, where
     * nothing is written.
     */
    public static boolean trySetString(String guid, Object guidHolder, int paramIndex) {
        try {
            setString(guid, guidHolder, paramIndex);
            return true;
        } catch (ReflectionException2 e) {
            if (!e.isExpected()) {
                logger.error(strings[0] + e.getStackTrace());
                if (AgentFlags.mode == 0) return false;
            }
            logger.debug(strings[0] + e.getStackTrace());
            return false;
        }
    }

    /**
     * A slot other than 0 or 1 throws ArrayIndexOutOfBoundsException, which tryGetString does not
     * catch, and a getter result that is not a String throws ClassCastException.
     */
    public static String getString(Object guidHolder, int paramIndex) throws ReflectionException2 {
        return (String) ReflectionUtil.invokeNoArgs(guidHolder, getterNames[paramIndex]);
    }

    public static void setString(String guid, Object guidHolder, int paramIndex) throws ReflectionException2 {
        int mode = AgentFlags.mode;
        // A null guid is a silent no-op rather than an error, so trySetString still reports
        // success.
        if (guid == null) {
            return;
        }
        if (paramIndex == 1) {
            Object entity = null;
            Object props = null;
            Object[] args = new Object[]{guid};
            setDone: {
                // A holder whose exact class name equals strings[1] gets the value through the
                // strings[4] method; with mode 0 the labelled break skips the entity path below.
                if (guidHolder.getClass().getName().equals(strings[1])) {
                    ReflectionUtil.invokeWithArgs(guidHolder, strings[4], setterParameterTypes[paramIndex], args);
                    if (mode == 0) break setDone;
                }
                // Otherwise the holder's strings[5] result is the target; if it is null, nothing
                // is written for slot 1.
                entity = ReflectionUtil.invokeNoArgs(guidHolder, strings[5]);
                if (entity != null) {
                    props = ReflectionUtil.invokeNoArgs(entity, innerGetterNames[paramIndex]);
                    ReflectionUtil.invokeWithArgs(props, setterNames[paramIndex], setterParameterTypes[paramIndex], args);
                    // Entities that have a strings[3] method also receive the value directly, and
                    // props then gets the strings[2] call only when mode is not 0; entities
                    // without it always call strings[2] on props.
                    if (ReflectionUtil.hasMethod(entity.getClass(), strings[3])) {
                        ReflectionUtil.invokeWithArgs(entity, setterNames[paramIndex], setterParameterTypes[paramIndex], args);
                        if (mode != 0) {
                            ReflectionUtil.invokeNoArgs(props, strings[2]);
                        }
                    } else {
                        ReflectionUtil.invokeNoArgs(props, strings[2]);
                    }
                    // strings[2] runs on the entity last, after props has been updated.
                    ReflectionUtil.invokeNoArgs(entity, strings[2]);
                }
            }
            // With mode 0, slot 1 ends here and never reaches the slot 0 branch.
            if (mode == 0) {
                return;
            }
        }
        if (paramIndex == 0) {
            // Slot 0 is a single chain: the inner getter's result is the object that receives the
            // setter call with the guid.
            ReflectionUtil.invokeWithArgs(ReflectionUtil.invokeNoArgs(guidHolder, innerGetterNames[paramIndex]), setterNames[paramIndex], setterParameterTypes[paramIndex], new Object[]{guid});
        }
    }

    /**
     * A one-character array has its only char XORed with a fixed value, other lengths pass through
     * unchanged, and the result always goes on to decode, so a single char is XORed twice.
     */
    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x46;
        }
        return chars;
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR key.
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int index = 0; length > index; index++) {
            char current = chars[index];
            int key;
            // The key is picked by position modulo 5 and repeats every five chars; for example
            // index 7 gives 7 % 5 = 2 and takes the third case.
            switch (index % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[index] = (char) (current ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
