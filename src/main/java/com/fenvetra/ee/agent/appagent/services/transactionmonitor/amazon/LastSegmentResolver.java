/*
 * Exit call that invokes a no-arg method, named by a constant, on the first constructor argument
 * and keeps the string result. The full string serves as the identifier. The last piece after
 * splitting it is kept as the last segment, with a constant default when no usable piece is found.
 * Reflection errors are logged unless marked silent and do not leave the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class LastSegmentResolver extends ExitCall {
    private static final Logger logger;
    private String lastSegment;
    private String fullValue;
    private static final String[] strings = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    @Override // com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall
    public String getIdentifier() {
        return this.fullValue;
    }

    public LastSegmentResolver(Object[] objArr, NameResolver nameResolver) {
        super(nameResolver);
        try {
            // objArr must hold at least one element; an empty array throws an index exception that
            // this catch does not cover. String.valueOf turns a null return into the text "null",
            // so fullValue is non-null after this line.
            this.fullValue = String.valueOf(ReflectionUtil.invokeNoArgMethod(objArr[0], strings[1]));
            if (this.fullValue != null) {
                String[] split = this.fullValue.split("");
                // String.split drops trailing empty strings, so the array can be empty, and this
                // check guards the last-index read.
                if (split.length != 0) {
                    this.lastSegment = split[split.length - 1];
                }
            }
        } catch (ReflectionException2 e) {
            if (!e.isSilent()) {
                logger.error(strings[2], e);
            }
        }
        // Covers both a reflection failure, where lastSegment is still null, and an empty last
        // piece.
        if (StringUtils.isEmpty(this.lastSegment)) {
            this.lastSegment = strings[0];
        }
    }

    public String getLastSegment() {
        return this.lastSegment;
    }

    /**
     * Only one-char inputs get the extra XOR with 14, applied before decode's own XOR.
     */
    private static char[] toChars(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ 14);
        }
        return charArray;
    }

    // Decodes an XOR-obfuscated string constant.
    private static String decode(char[] cArr) {
        // XORs each char in place with a key chosen by index mod 5; index 4 uses 14.
        int length = cArr.length;
        int i = 0;
        char[] cArr2 = cArr;
        while (length > i) {
            char c = cArr2[i];
            int i2 = i % 5;
            char c2 = 14;
            switch (i2) {
                case 0:
                    c2 = 'o';
                    break;
                case 1:
                    c2 = '&';
                    break;
                case 2:
                    c2 = 'I';
                    break;
                case 3:
                    c2 = 20;
                    break;
            }
            cArr2[i] = (char) (c ^ c2);
            i++;
        }
        return new String(cArr2).intern();
    }
}
