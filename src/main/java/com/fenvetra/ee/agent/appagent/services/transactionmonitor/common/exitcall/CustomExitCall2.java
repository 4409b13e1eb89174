/*
 * Builds CUSTOM exit-call info for an invocation that matches a parameter capture rule.
 * createExitCallInfo asks ExitCallRuleMatcher for a rule based on the environment, stores it in
 * cachedInfo and passes the rule's identifier to buildExitCallInfo. The identifying properties are
 * a single CUSTOM_KEY entry holding that same identifier, and the display name is a fixed prefix
 * followed by it. Both steps use cachedInfo, so getIdentifyingProperties relies on
 * createExitCallInfo having stored a rule first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class CustomExitCall2 extends BaseExitCall
{
    private static final String[] strings;
    private static final Logger logger;
    public static final String CUSTOM_KEY;

    /**
     * The last rule matched by createExitCallInfo; it is replaced on each successful match and
     * read by getIdentifyingProperties.
     */
    private ParamCaptureRule cachedInfo;

    @Override
    public String getRuntimeValue(ExitCallKey spec, ExitCall exiCall, Object retVal)
    {
        // Custom calls produce no runtime value: the method logs at trace level when that level is
        // enabled and returns null.
        if (logger.isTraceEnabled())
        {
            logger.trace(strings[0]);
        }

        return null;
    }

    public CustomExitCall2(MethodExecutionEnvironment environment)
    {
        super(environment);
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    public ExitCallInfo createExitCallInfo()
    {
        try {
            ParamCaptureRule matchedRule = null;

            ParamCaptureRule toRet = null;
            matchedRule = ExitCallRuleMatcher.findRule(environment);

            // With no matching rule the invocation is not treated as a custom exit call, so null
            // is returned and cachedInfo stays as it was.
            if (matchedRule == null) {
                return null;
            }

            // Stored before buildExitCallInfo runs, so any later call to getIdentifyingProperties
            // reads this rule's identifier.
            cachedInfo = matchedRule;
            toRet = matchedRule;

            return buildExitCallInfo(toRet.getIdentifier());

        }
        catch (Exception e) {
            // Any exception from matching or building is logged at warn level, and the method then
            // falls through to return null.
            logger.warn(strings[2], e);
        }

        return null;
    }

    @Override
    protected Map<String,String> getIdentifyingProperties(ExitCall exicall) throws Exception
    {
        // Creates a fresh map on each call with one entry; for example, identifier "orders" gives
        // a map from CUSTOM_KEY to "orders".
        final Map<String,String> result = new HashMap<String, String>();
        result.put(CUSTOM_KEY, cachedInfo.getIdentifier());
        return result;
    }

    @Override
    protected String buildDisplayName(Map<String, String> obj, Map<String, String> obj0)
    {
        // Joins the fixed prefix in strings[1] with the CUSTOM_KEY value; a map without that key
        // yields the prefix followed by "null".
        return strings[1] + obj.get(CUSTOM_KEY);
    }

    static {
        // Fills the message array, the logger and CUSTOM_KEY, passing each through
        // stringToXorChars and then xorCharsToString.
        strings = new String[3];
        strings[0] = xorCharsToString(stringToXorChars(
                                      ""
                                        ));
        logger = Logger.getLogger(
                xorCharsToString(
                        stringToXorChars(
                                        ""
                                      )));
        CUSTOM_KEY = xorCharsToString(
                stringToXorChars(
        ""
                  ));
        strings[1] = xorCharsToString(stringToXorChars(
                    ""
                ));
        strings[2] = xorCharsToString(stringToXorChars(
                    ""
                ));
    }

    // Decodes the XOR-encoded string constants.
    private static char[] stringToXorChars(String base) {
        // Only a one-character input is changed here, by XOR with 114.
        char[] toRet = base.toCharArray();
        if (toRet.length == 1) {
            toRet[0] ^= 114;
        }

        return toRet;
    }

    private static String xorCharsToString(char[] arr) {
        char[] toRet = arr;

        // Each character is XORed in place with 92, 40, 3, 11 or 114, chosen by its index modulo
        // 5; for example, index 5 gives 0 and so uses 92.
        for (int i = 0, l = toRet.length; i < l; i++) {
            char[] a = toRet;
            int i0 = i;
            char c = a[i0];
            int b;

            switch (i % 5) {
            case 0: b = 92;
                    break;

            case 1: b = 40;
                    break;

            case 2: b = 3;
                    break;

            case 3: b = 11;
                    break;

            default: b = 114;
            }

            a[i0] = (char) (c ^ b);
        }

        return new String(toRet).intern();
    }
}
