/*
 * Pushes a header value into a target object by reflectively calling a named method that takes
 * only a byte array; InjectionRule picks this writer when a rule's matchType is 1.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

class BytesFieldWriter implements EUMInvoker
{
    /**
     * Log fragments placed around the method name in the error line, filled once at class load.
     */
    private static final String[] messages;

    static
    {
        String[] tmp = new String[2];
        char[] irrNameArr = "".toCharArray();
        int len2 = irrNameArr.length;
        // Each char is XORed with a key that repeats every five positions, and the result is
        // interned.
        for (int i2 = 0; i2 < len2; i2++) {
            int key;
            switch (i2 % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 8;
                    break;
            }
            irrNameArr[i2] = (char)(irrNameArr[i2] ^ key);
        }
        tmp[0] = new String(irrNameArr).intern();
        irrNameArr = "".toCharArray();
        len2 = irrNameArr.length;
        for (int i2 = 0; i2 < len2; i2++) {
            int key;
            switch (i2 % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 8;
                    break;
            }
            irrNameArr[i2] = (char)(irrNameArr[i2] ^ key);
        }
        tmp[1] = new String(irrNameArr).intern();
        messages = tmp;
    }

    public void write(Object target, String writerName, String data)
    {
        try
        {
            // Only the encoded bytes are passed, using the platform default charset, so the target
            // never sees the String form. A null data throws NullPointerException before the
            // reflective call.
            ReflectionUtil.invokeMethod(target, writerName, InjectionRule.bytesParamTypes, new Object[] { data.getBytes() });
        } catch (ReflectionException2 e) {
            // Failures marked silent are ignored; the others are logged with the writer name and
            // the target class, and none propagate.
            if (!e.isSilent())
                InjectionRule.getLogger().error(messages[0] + writerName + messages[1] + target.getClass().getName(), e);
        }
    }
}
