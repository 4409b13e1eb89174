/*
 * One piece of a transaction name. It holds a name that selects which endpoint property to read,
 * an optional getter-chain format applied to that value, and an optional argument index. appendTo
 * compares the name against entries of decodedStrings to pick a value from the JaxRsEndpointInfo.
 * The value can be the path rebuilt by URISegmentNamer with the configured naming overrides, the
 * context, the transaction name, the method name or descriptor, the class name, or one extra
 * argument by index. appendTo then appends either the formatted value or the raw value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.URISegmentNamer;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JaxRsNamePart {
    private static final Logger logger = Logger.getLogger(decodeXorChars(toXorChars("")));

    /**
     * index is null unless the three-argument constructor set it; getIndex and the
     * indexed-argument branch of appendTo both unbox it, so they need a non-null index.
     */
    private final String name; private final String format; private final Integer index;
    /**
     * Filled by the static blocks below in index order, each at class init.
     */
    private static final String[] decodedStrings = new String[11];

    public JaxRsNamePart(String name, String format, Integer index)
    {
        this.name = name;
        this.format = format;
        this.index = index;
    }

    public JaxRsNamePart(String name, String format) {
        this(name, format, null);
    }

    public JaxRsNamePart(String name) {
        this(name, null, null);
    }

    public String getName() {
        return this.name;
    }

    public String getFormat() {
        return this.format;
    }

    public int getIndex() {
        return this.index.intValue();
    }

    public void appendTo(JaxRsEndpointInfo endpoint, StringBuilder sb)
    {
        Object value = null;

        // Read once per call; it decides whether the lookup block exits early and whether a
        // formatted value is followed by the raw value.
        int branchMode = AgentFlags.branchMode;
        lookup:
        {
            // Names are compared with case-sensitive equals; a name that matches no branch leaves
            // value null, so nothing is appended.
            if (this.name.equals(decodedStrings[2])) {
                // The raw endpoint path is rebuilt through URISegmentNamer using the live
                // overrides map, so segment-count and scheme changes take effect on the next call.
                value = URISegmentNamer.buildName(endpoint.getPath(), JaxRsNamingConfig.getNamingOverrides());
            } else if (this.name.equals(decodedStrings[1])) {
                value = endpoint.getContext();
            } else if (this.name.equals(decodedStrings[10])) {
                value = endpoint.getTransactionName();
            } else if (this.name.equals(decodedStrings[4])) {
                value = endpoint.getMethodName();
            } else if (this.name.equals(decodedStrings[7])) {
                value = endpoint.getMethodDescriptor();
            } else if (this.name.equals(decodedStrings[9])) {
                value = endpoint.getClassName();
            } else if (this.name.equals(decodedStrings[8])) {
                // An extra argument is used only when args exist and the index is below their
                // length: index 2 with three args picks args[2], while index 3 with three args
                // leaves value null.
                Object[] args = endpoint.getExtraArgs();
                if ((args != null) && (this.index.intValue() < args.length)) {
                    value = args[this.index.intValue()];
                } else if (logger.isDebugEnabled()) {
                    if (args == null) {
                        logger.debug(decodedStrings[6]);
                        if (branchMode == 0) {
                            break lookup;
                        }
                    }
                    logger.debug(decodedStrings[5] + this.index + decodedStrings[3] + StringUtils.arrayToString(args));
                }
            }
        }

        // Null values, whether from a missing property or an out-of-range index, add nothing to
        // the buffer.
        if (value == null) {
            return;
        }
        // A non-empty format appends the getter-chain result instead of the raw value; with a
        // nonzero branchMode the raw value is appended after it as well.
        if (!StringUtils.isEmpty(this.format)) {
            sb.append(formatValue(value, this.format));
            if (branchMode == 0) {
                return;
            }
        }
        sb.append(value);
    }

    /**
     * Applies the getter chain named by format to the value through ReflectionUtil. A
     * ReflectionException is logged at info and the empty string is returned, so a bad chain adds
     * nothing visible instead of failing the whole name.
     */
    private Object formatValue(Object value, String format)
    {
        try
        {
            return ReflectionUtil.invokeGetterChain(value, format);
        } catch (ReflectionException ex) {
            logger.info(decodedStrings[0], ex);
        }

        return "";
    }

    static
    {
        decodedStrings[0] = decodeXorChars(toXorChars(""));
    }

    static
    {
        decodedStrings[1] = decodeXorChars(toXorChars(""));
    }

    static
    {
        decodedStrings[2] = decodeXorChars(toXorChars(""));
    }

    static
    {
        decodedStrings[3] = decodeXorChars(toXorChars(""));
    }

    static
    {
        decodedStrings[4] = decodeXorChars(toXorChars(""));
    }

    static
    {
        decodedStrings[5] = decodeXorChars(toXorChars(""));
    }

    static
    {
        decodedStrings[6] = decodeXorChars(toXorChars(""));
    }

    static
    {
        decodedStrings[7] = decodeXorChars(toXorChars(""));
    }

    static
    {
        decodedStrings[8] = decodeXorChars(toXorChars(""));
    }

    static
    {
        decodedStrings[9] = decodeXorChars(toXorChars(""));
    }

    static
    {
        decodedStrings[10] = decodeXorChars(toXorChars(""));
    }

    /**
     * Only a one-character input is changed, XORed with 0x7C; other inputs pass through as their
     * char arrays.
     */
    private static char[] toXorChars(String str)
    {
        char[] chars = str.toCharArray();
        if (chars.length == 1)
            chars[0] = ((char)(chars[0] ^ 0x7C));
        return chars;
    }

    // XORs each character with a key that repeats every five positions
    private static String decodeXorChars(char[] chars)
    {
        int i = 0;

        for (int len = chars.length; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 124;
                    break;
            }
            chars[i] = ((char)(chars[i] ^ key));
        }

        return new String(chars).intern();
    }
}
