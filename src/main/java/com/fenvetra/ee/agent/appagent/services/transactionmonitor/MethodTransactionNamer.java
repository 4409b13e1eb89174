/*
 * Builds a transaction name from the invoked method. Remote-entry contexts skip the superclass and
 * get a reflection-based method name. Other contexts take the module detail from the superclass
 * resolver, append defaultLabel and the method name, log the result at debug level, and return it.
 * The call returns null when the module detail already contains defaultLabel. It also returns null
 * when nothing was built, and in that case bumps AgentFlags.counter if counter mode is on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * Extended transaction namer implementation resolving the name of a new transaction based on the invoked class and method.
 */
public class MethodTransactionNamer extends InvokedClassDetailResolver
{
    /**
     * The logger name is produced by the two helper functions below when the class is initialised.
     */
    private static final Logger logger = Logger.getLogger(unmask(toMaskedChars("")));
    private static final String emptyPrefix = "";
    /**
     * Public, and used twice: as the text whose presence in the module name rejects naming, and as
     * the joiner around the method name.
     */
    public static final String defaultLabel = "";

    private final static String logPrefix = unmask(toMaskedChars(""));

    public MethodTransactionNamer()
    {
        super();

    }

    @Override
    public String resolveDetail(TransactionContext4 c,
                                Map<String, String> agentProps)
    {
        // Read once on entry, so the counter branch at the end uses the mode as it stood when the
        // call began.
        int countMode = AgentFlags.counterMode;
        // The cast requires every context passed here to be a MethodInvocationContext; any other
        // type throws ClassCastException.
        MethodInvocationContext invocationContext = (MethodInvocationContext) c;
        MethodExecutionEnvironment eme = invocationContext.getExecutionEnvironment();
        // Tested before the superclass is consulted, so remote entries never go through the
        // module-name path.
        if (invocationContext instanceof RemoteEntryContext)
        {
            return ReflectionNameResolver.resolveMethodName(eme);
        }
        StringBuilder name = new StringBuilder();
        String moduleName = super.resolveDetail(c, agentProps);

        // Rejection returns null without touching the counter.
        if (moduleName.contains(defaultLabel))
            return null;
        name.append(moduleName);
        name.append(defaultLabel);
        name.append(eme.getMethodName());

        if (logger.isDebugEnabled())
        {
            logger.debug(logPrefix + name.toString() + defaultLabel);
        }

        // The counter is only incremented when the built name is empty and countMode is non-zero.
        if (name.length() > 0)
            return name.toString();

        else
        {
            if (countMode != 0)
            {
                AgentFlags.counter++;
            }
            return null;
        }
    }

    /**
     * Changes only a one-character input, flipping it with 0x32; empty and longer inputs come back
     * unchanged.
     */
    private static char[] toMaskedChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x32;
        }
        return chars;
    }

    // Reverses the per-position XOR mask applied to constant strings
    private static String unmask(char[] chars)
    {
        // Writes into the array it is given, which is why toMaskedChars hands over a fresh array.
        // For a one-character input the two steps combine into a single XOR with 0x32 ^ 16 = 0x22.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
