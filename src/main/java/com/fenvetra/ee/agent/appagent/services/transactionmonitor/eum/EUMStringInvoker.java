package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

class EUMStringInvoker implements EUMInvoker {
    static private final String[] encodedStrings = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };

    public void write(Object type, String methodName, String arg) {
        try {
            ReflectionUtil.invokeMethod(type, methodName, InjectionRule.stringParamTypes, new String [] {arg});
        } catch (ReflectionException2 ex) {
            if (!ex.isSilent()) {
                InjectionRule.getLogger().error(encodedStrings[0] + methodName + encodedStrings[1] + type.getClass().getName(), ex);
            }
        }
    }

    private static char[] toXorChars(String strval) {
        return strval.toCharArray();
    }
    private static String xorDecode(char[] val) {
        int i = 0;
        for (int l = val.length; i < l; i++) {
            switch (i % 5) {
                case 0:
                    val[i] = (char) ('5' ^ val[i]);
                    break;
                case 1:
                    val[i] = (char) ('\u0004' ^ val[i]);
                    break;
                case 2:
                    val[i] = (char) ('V' ^ val[i]);
                    break;
                case 3:
                    val[i] = (char) ('\u001F' ^ val[i]);
                    break;
                default:
                    val[i] = (char) ('v' ^ val[i]);
                    break;
            }
        }
        return new String(val).intern();
    }
}
