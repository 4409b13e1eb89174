/*
 * Names a backend by evaluating a configured reflection path against an exit point value. The
 * constructor scans the option's naming actions for the first pair whose name matches a fixed key
 * and keeps that pair's value as the path. If no pair matches it throws IllegalArgumentException,
 * so every constructed instance holds a path. resolve applies the path with
 * ReflectionUtil.evaluatePath and returns its string form, or null after a ReflectionException.
 * The remaining accessors pass straight through to the wrapped BackendIdentityOption.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;

public class IdentityNamingStrategy implements ExitCallKey
{
    BackendIdentityOption identityOption;
    private String identityName;
    public static final String emptyString = "";
    private static final String[] encodedStrings =
    {
            decode(""), 
            decode("")
            };

    public IdentityNamingStrategy(BackendIdentityOption bio)
    {
        this.identityOption = bio;
        NameValuePair[] namingPs = bio.getNamingActions();
        // Only the first matching pair is used, and later pairs with the same name are ignored; a
        // null naming array throws NullPointerException in the loop.
        for (NameValuePair np : namingPs) {
            if (np.getName().equals(encodedStrings[0])) {
                identityName = np.getValue();
                break;
            }
        }
        if (identityName == null)
            throw new IllegalArgumentException(encodedStrings[1]);
    }

    public String getType()
    {
        return emptyString;
    }

    public String getName()
    {
        return identityOption.getName();
    }

    public String resolve(String exitPointValue)
    {
        return resolveValue(exitPointValue);
    }

    private String resolveValue(String exitPointValue)
    {
        try {
            // String.valueOf turns a null path result into the text "null" rather than null, so
            // callers get null only from the failure branch below.
            Object exp = ReflectionUtil.evaluatePath(exitPointValue, identityName);
            return String.valueOf(exp);
        } catch (ReflectionException re) {
            // Silent reflection failures still return null, just without logging.
            if (!re.isSilent())
            {
                BackendIdentityFactory.getLog().error(re.getMessage(), re);
            }
        }
        return null;
    }

    public NameValuePair[] getNamingActions()
    {
        return identityOption.getNamingActions();
    }

    public NameValuePair[] getNamingOptions()
    {
        return identityOption.getNamingOptions();
    }

    public boolean isEnabled() {
        return identityOption.isEnabled();
    }

    // XOR-decodes an obfuscated string constant with a five-value rotating key.
    private static String decode(String encoded)
    {
        // The mask is chosen by index modulo 5; for example, index 3 uses mask 80.
        char[] chars = encoded.toCharArray();
        for (int offset = 0; chars.length > offset; offset++) {
            int mask;
            switch (offset % 5) {
                case 0:
                    mask = 17;
                    break;
                case 1:
                    mask = 126;
                    break;
                case 2:
                    mask = 32;
                    break;
                case 3:
                    mask = 80;
                    break;
                default:
                    mask = 119;
                    break;
            }
            chars[offset] = (char) (chars[offset] ^ mask);
        }
        return new String(chars).intern();
    }
}
