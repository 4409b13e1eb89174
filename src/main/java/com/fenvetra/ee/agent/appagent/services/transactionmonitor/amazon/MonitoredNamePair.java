/*
 * Exit call that reads two named fields of the first constructor argument by reflection and keeps
 * them as primary and secondary names, using the primary name as its identifier. Each name falls
 * back to its own constant when empty. A reflection error is logged unless marked silent, and the
 * defaults then fill in both names.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MonitoredNamePair extends ExitCall {
    private static final Logger logger;
    private String primaryName;
    private String secondaryName;
    private static final String[] strings = {decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    public MonitoredNamePair(Object[] objArr, ExitCallInterceptor exitCallInterceptor) {
        super(exitCallInterceptor);
        // objArr must be non-null and non-empty; otherwise this line throws before the try block.
        Object obj = objArr[0];
        try {
            // String.valueOf gives "null" for a null field value. That text is not empty, so it
            // skips the default below. If this read throws, the second read is skipped and both
            // names take defaults.
            this.primaryName = String.valueOf(ReflectionUtil.getFieldValue(obj, strings[2]));
            this.secondaryName = String.valueOf(ReflectionUtil.getFieldValue(obj, strings[4]));
        } catch (ReflectionException2 e) {
            if (!e.isSilent()) {
                logger.error(strings[0], e);
            }
        }
        if (StringUtils.isEmpty(this.primaryName)) {
            this.primaryName = strings[3];
        }
        if (StringUtils.isEmpty(this.secondaryName)) {
            this.secondaryName = strings[1];
        }
    }

    @Override // com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall
    public String getIdentifier() {
        return this.primaryName;
    }

    public String getPrimaryName() {
        return this.primaryName;
    }

    public String getSecondaryName() {
        return this.secondaryName;
    }

    // Decodes an XOR-obfuscated string constant.
    private static String decode(char[] cArr) {
        // XORs each char in place with a key picked by index mod 5; index 4 uses ';'. It then
        // interns the result.
        int length = cArr.length;
        int i = 0;
        char[] cArr2 = cArr;
        while (length > i) {
            char c = cArr2[i];
            int i2 = i % 5;
            char c2 = ';';
            switch (i2) {
                case 0:
                    c2 = 1;
                    break;
                case 1:
                    c2 = ' ';
                    break;
                case 2:
                    c2 = 23;
                    break;
                case 3:
                    c2 = 28;
                    break;
            }
            cArr2[i] = (char) (c ^ c2);
            i++;
        }
        return new String(cArr2).intern();
    }

    private static char[] toChars(String str) {
        // Only one-char inputs are XORed with ';' before decode runs.
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ ';');
        }
        return charArray;
    }
}
