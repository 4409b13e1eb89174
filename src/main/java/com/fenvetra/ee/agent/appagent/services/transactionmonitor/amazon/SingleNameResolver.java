/*
 * Exit call that reads one named field from the first constructor argument and uses its text as
 * both the identifier and the resolved name. A missing argument array is tolerated. A reflection
 * error is logged unless marked silent. An empty or absent value is replaced by a constant
 * default.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Objects;

public class SingleNameResolver extends ExitCall {
    private static final Logger logger;
    private String resolvedName;
    private static final String[] strings = {decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    @Override // com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall
    public String getIdentifier() {
        return this.resolvedName;
    }

    public String getResolvedName() {
        return this.resolvedName;
    }

    private static char[] toChars(String str) {
        // A one-char input is XORed with '.' here and again with '_' by decode at index 0.
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ '.');
        }
        return charArray;
    }

    public SingleNameResolver(Object[] objArr, MonitorContext monitorContext) {
        super(monitorContext);
        Object obj = null;
        // A null or empty array leaves obj null, and the field read below still runs with that
        // null target.
        if (objArr != null && objArr.length > 0) {
            obj = objArr[0];
        }
        try {
            // Objects.toString with a null default keeps a null field value as null rather than
            // the text "null", so the empty check below can apply the default.
            this.resolvedName = Objects.toString(ReflectionUtil.getFieldValue(obj, strings[1]), null);
        } catch (ReflectionException2 e) {
            if (!e.isSilent()) {
                logger.error(strings[2], e);
            }
        }
        // Also reached when reflection threw, since resolvedName is then still null.
        if (StringUtils.isEmpty(this.resolvedName)) {
            this.resolvedName = strings[0];
        }
    }

    // Decodes an XOR-obfuscated string constant.
    private static String decode(char[] cArr) {
        // XORs each char in place with a key picked by index mod 5; index 4 uses '.'. The result
        // is interned.
        int length = cArr.length;
        int i = 0;
        char[] cArr2 = cArr;
        while (length > i) {
            char c = cArr2[i];
            int i2 = i % 5;
            char c2 = '.';
            switch (i2) {
                case 0:
                    c2 = '_';
                    break;
                case 1:
                    c2 = '?';
                    break;
                case 2:
                    c2 = 'G';
                    break;
                case 3:
                    c2 = '@';
                    break;
            }
            cArr2[i] = (char) (c ^ c2);
            i++;
        }
        return new String(cArr2).intern();
    }
}
