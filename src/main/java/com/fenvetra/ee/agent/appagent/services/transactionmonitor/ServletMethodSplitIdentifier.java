/*
 * Entry-point interceptor that splits servlet transactions by request method. It asks for
 * parameters and tracks only the end of the call. When the entry point is a servlet, the request
 * method in the first data element equals the rule's configured split method, and a parameter is
 * present, it returns a split name built from the descriptor and the parameter's text. Every other
 * case, including any exception, yields null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionEntryPointInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Name: ServletMethodSplitIdentifier
 * Description: Splits servlet entry points by the configured request method.
 */
public class ServletMethodSplitIdentifier extends TransactionEntryPointInterceptor
{
    private static final String placeholder = xorDecode(toCharArrayXor(""));
    private static final String description = xorDecode(toCharArrayXor(""));
    private static final String name = xorDecode(toCharArrayXor(""));
    /**
     * The id is the ordinal of the JSONBindingInterceptor constant in the registry enum, so it
     * changes if that enum is reordered.
     */
    private static final int interceptorId = Id.JSONBindingInterceptor.ordinal();

    static Logger logger = Logger.getLogger(xorDecode(toCharArrayXor("")));

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public int getInterceptorId()
        {
        return interceptorId;
    }

    @Override
    protected boolean isBeginTrackingEnabled()
    {
        return false;
    }

    @Override
    protected boolean isEndTrackingEnabled()
    {
        return true;
    }

    @Override
    protected boolean wantsParameters()
    {
        return true;
    }

    @Override
    protected String matchEntryPoint(Object object, String method, String params, Object[] data, Object param, int paramCount, TransactionEntryPointType type, IMatchPointRule config, String descriptor, boolean abstractMethod, TransactionContext4 context)
    {
        // Only SERVLET entry points are split; all other types fall through to the final null.
        if (type.equals(TransactionEntryPointType.SERVLET)) {

            if (param == null) {
                return null;
            }

            try {
                // The cast assumes servlet entry points carry a ServletMatchRule; any other rule
                // type throws here, and the catch below turns that into null.
                ServletMatchRule servletMatchRule = (ServletMatchRule) config;
                MethodTransactionSplitConfig methodSplitConfig = servletMatchRule.getMethodSplitConfig();
                if (methodSplitConfig == null) {
                    return null;
                }

                // The first data element is taken as the request method. A null or empty array, a
                // non-String element, or a null method throws, and the catch returns null.
                String myMethod = (String) data[0];

                // compare request methods
                if (!myMethod.equals(methodSplitConfig.getMethodName())) {
                    return null;
                }

                String toMatch = param.toString();
                // The split name is the descriptor, then the middle literal, then the parameter's
                // toString().
                return descriptor + "" + toMatch;
            } catch (Exception e) {
                // Failures are logged and reported as no match, so a bad rule or bad data never
                // propagates into the instrumented call.
                logger.error(placeholder, e);
                return null;
            }
        }
        return null;
    }

    /**
     * Only a one-char input is pre-XORed with 66 before the five-key pass; longer inputs pass
     * through unchanged.
     */
    private static char[] toCharArrayXor(String str)
    {
        char[] chars = str.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 66;
        }
        return chars;
    }

    private static String xorDecode(char[] chars)
    {
        int[] keys = { 12, 120, 51, 90, 66 };
        char[] decoded = chars;
        // The XOR is applied in place, so the caller's array is modified as well as decoded.
        for (int i = 0, length = decoded.length; i < length; i++) {
            decoded[i] ^= keys[i % 5];
        }
        return new String(decoded).intern();
    }
}
