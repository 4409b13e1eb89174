/*
 * Exit-call handler whose identity is fixed at construction. The caller supplies the identifying
 * properties, a display name and an exit point type, and the constructor derives an identifier
 * string from the properties. createExitCallInfo passes that identifier to buildExitCallInfo. The
 * overridden hooks return the stored properties, display name and type as they are, ignoring their
 * arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class PropertiesExitCall extends BaseExitCall
{
    private static final Logger logger;
    private static final String some;
    /**
     * Built once in the constructor from the properties; it is never null, so the null check in
     * buildExitCallInfo does not reject it.
     */
    private String identifier;
    /**
     * The caller's map, stored as given and returned by getIdentifyingProperties.
     */
    private Map<String, String> properties;
    private String displayName;
    private TransactionExitPointType exitPointType;

    public PropertiesExitCall(
        final MethodExecutionEnvironment environment,
        final Map<String, String> properties,
        final String displayName,
        final TransactionExitPointType exitPointType)
    {
        super(environment);
        int counter = AgentFlags.tcCounter;

        this.properties    = properties;
        this.displayName   = displayName;
        this.exitPointType = exitPointType;

        final StringBuilder builder = new StringBuilder();

        // properties must not be null, because keySet is called on it. Each appended entry is key,
        // colon, value, with nothing between entries; a single entry host=db1 yields "host:db1".
        // Entry order follows the map's key iteration order.
        for (final String key : properties.keySet())
        {
            builder.append(key).append(':').append(properties.get(key));
            if (counter != 0) {
                break;
            }
        }

        identifier = builder.toString();
        if (AgentFlags.counterMode != 0) {
            counter++;
            AgentFlags.tcCounter = counter;
        }
    }

    @Override
    public ExitCallInfo createExitCallInfo()
    {
        return buildExitCallInfo(identifier);
    }

    @Override
    protected Map<String, String> getIdentifyingProperties(
        final ExitCall entrypointkey) throws Exception
    {
        // Returns the constructor's map itself, so changes the caller makes to that map later show
        // up here.
        return properties;
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return exitPointType;
    }

    @Override
    protected String buildDisplayName(Map<String, String> obj, Map<String, String> obj0)
    {
        // Both maps are ignored; the result is always the display name given at construction.
        return displayName;
    }

    @Override
    public String getRuntimeValue(ExitCallKey spec, ExitCall exiCall, Object retVal)
    {
        // No runtime value is produced; the method writes a trace message only when trace logging
        // is enabled, then returns null.
        if (logger.isTraceEnabled())
        {
            logger.trace(some);
        }

        return null;
    }

    static {
        // Creates the logger and the trace message, passing each through stringToXorChars and then
        // xorCharsToString.
        logger = Logger.getLogger(
        xorCharsToString(
            stringToXorChars(
                               "")));
        some = xorCharsToString(stringToXorChars(
        ""));
    }

    // Decodes the XOR-encoded string constants.
    private static char[] stringToXorChars(String base) {
        // Only a one-character input is changed here, by XOR with 70.
        char[] toRet = base.toCharArray();
        if (toRet.length == 1) {
            toRet[0] ^= 70;
        }

        return toRet;
    }

    private static String xorCharsToString(char[] arr) {
        char[] toRet = arr;

        // Each character is XORed in place with 33, 88, 116, 5 or 70, chosen by its index modulo
        // 5.
        for (int i = 0, l = toRet.length; i < l; i++) {
            char[] a = toRet;
            int i0 = i;
            char c = a[i0];
            int b;

            switch (i % 5) {
            case 0: b = 33;
                    break;

            case 1: b = 88;
                    break;

            case 2: b = 116;
                    break;

            case 3: b = 5;
                    break;

            default: b = 70;
            }

            a[i0] = (char) (c ^ b);
        }

        return new String(toRet).intern();
    }
}
