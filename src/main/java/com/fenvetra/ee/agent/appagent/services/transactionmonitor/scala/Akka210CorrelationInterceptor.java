/*
 * Pulls a correlation id out of an incoming message envelope and stashes it in ExitCallNameCache,
 * but only when no transaction context is active. onMethodBeginTracked takes the second argument
 * as the envelope and hands it to recordCorrelationId. That method walks the envelope by
 * reflection in this order: the inner object, which findMatchingTarget checks by exact class name,
 * then the header list, the last header block, a type check, the request, and finally the
 * correlation field. Reflection failures are logged rather than thrown. A non-zero
 * AgentFlags.controlFlowFlag sends control through extra logging branches and past early returns.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Interceptor that captures the correlation id of incoming Akka 2.1 remote actor messages.
 */
public class Akka210CorrelationInterceptor extends AbstractInterceptor
{
    private static final String interceptorName = xorToString(xorChars(""));

    private static final String interceptorDescription = xorToString(xorChars(""));

    /**
     * Taken from the enum's ordinal, so reordering the Id constants changes the value that
     * getInterceptorId reports.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.Akka210RemoteActorIncomingCorrelationInterceptor.ordinal();

    private static Logger log = Logger.getLogger(xorToString(xorChars("")));

    private static final String expectedClassName = xorToString(xorChars(""));

    /**
     * Message table read by fixed index: entry 12 is compared against the header type, while the
     * other entries serve as log text, so the indexes must stay in step with the code below.
     */
    private static final String[] strings;

    static
    {
        String[] t = new String[15];
        t[0] = xorToString(xorChars(""));
        t[1] = xorToString(xorChars(""));
        t[2] = xorToString(xorChars(""));
        t[3] = xorToString(xorChars(""));
        t[4] = xorToString(xorChars(""));
        t[5] = xorToString(xorChars(""));
        t[6] = xorToString(xorChars(""));
        t[7] = xorToString(xorChars(""));
        t[8] = xorToString(xorChars(""));
        t[9] = xorToString(xorChars(""));
        t[10] = xorToString(xorChars(""));
        t[11] = xorToString(xorChars(""));
        t[12] = xorToString(xorChars(""));
        t[13] = xorToString(xorChars(""));
        t[14] = xorToString(xorChars(""));
        strings = t;
    }

    private static final String typeFieldName = xorToString(xorChars(""));

    private static final String requestFieldName = xorToString(xorChars(""));

    private static final String correlationFieldName = xorToString(xorChars(""));

    private static final String innerObjectFieldName = xorToString(xorChars(""));

    private static final String headerFieldName = xorToString(xorChars(""));

    private static final List<String> fieldPathNames = new ArrayList<String>();

    /**
     * Static initializers run in textual order, so this block must stay below the declarations of
     * innerObjectFieldName and headerFieldName or it would add nulls; the list is walked in this
     * order by getFieldValueByPath.
     */
    static
    {
        fieldPathNames.add(innerObjectFieldName);
        fieldPathNames.add(headerFieldName);
    }

    @Override
    public Object onMethodBeginTracked(Object obj, String className, String methodName, Object[] params, int interceptorStorage)
    {
        // A null array or one with fewer than two elements is skipped silently; otherwise
        // params[1] is treated as the envelope.
        if (params != null && params.length > 1)
        {
            log.debug(strings[14]);
            recordCorrelationId(params[1]);
        }
        // Nothing is carried to the end callback, which shouldCallOnMethodEnd turns off anyway.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object obj, Object returnVal, String className, String methodName, Object[] params, Throwable thrown, Object tracedCallStateObj, int interceptorStorage)
    {
    }

    /**
     * Reads the inner object of the envelope and returns it if it is of the expected class.
     *
     * @param envelope The envelope
     * @return Inner target object
     * @throws com.fenvetra.ee.agent.util.reflect.ReflectionException2 On reflection errors
     */
    private Object findMatchingTarget(Object envelope) throws ReflectionException2
    {
        // A null inner object or one whose runtime class name differs from expectedClassName
        // yields null; the match is exact, so a subclass is rejected.
        Object innerObject = ReflectionUtil.getFieldValue(envelope, innerObjectFieldName);

        if (innerObject != null)
        {
            // log a debug message if innerObject isn't the class we're expecting
            if (!innerObject.getClass().getName().equals(expectedClassName))
            {
                if (log.isDebugEnabled())
                {
                    log.debug(strings[1] + innerObject.getClass().getName());
                    if (AgentFlags.controlFlowFlag != 0)
                    {
                        log.debug(strings[0]);
                    }
                }
            }
            else
            {
                return innerObject;
            }
        }
        else
        {
            log.debug(strings[0]);
        }
        return null;
    }

    private void recordCorrelationId(Object envelope)
    {
        // When the flag is non-zero, the checks below keep running past points where they would
        // otherwise stop, emitting extra debug lines.
        final boolean fallThrough = AgentFlags.controlFlowFlag != 0;
        final boolean doTrace = log.isDebugEnabled();
        final Logger log1 = log;
        // The envelope is inspected only when there is no current transaction context; otherwise
        // control skips to the final debug line.
        TransactionContext2 service = TransactionMonitorAgentService.getInstance().getTransactionContext();
        if (service == null)
        {
            if (doTrace)
            {
                log1.debug(strings[3] + envelope);
            }
            try
            {
                Object innerTarget = findMatchingTarget(envelope);
                if (innerTarget != null)
                {
                    // Unchecked cast: the value found at the end of fieldPathNames must be a List,
                    // or the ClassCastException lands in the generic catch below.
                    List<Object> allHeadersBlocks = (List<Object>) ReflectionUtil.getFieldValueByPath(innerTarget, fieldPathNames);
                    if (allHeadersBlocks == null || allHeadersBlocks.size() <= 0)
                    {
                        log1.debug(strings[9]);
                    }
                    else
                    {
                        // use the last header block
                        Object lastHeaders = allHeadersBlocks.get(allHeadersBlocks.size() - 1);
                        // Only the last block is read; with three blocks, index 2 is used.
                        String type = (String) ReflectionUtil.getFieldValue(lastHeaders, typeFieldName);

                        // Calling equals on the constant keeps a null type from throwing; null
                        // simply fails the match.
                        boolean typeMatched = strings[12].equals(type);
                        if (typeMatched)
                        {
                            Object innerRequest = ReflectionUtil.getFieldValue(lastHeaders, requestFieldName);
                            if (innerRequest != null)
                            {
                                String correlationId = (String) ReflectionUtil.getFieldValue(innerRequest, correlationFieldName);
                                if (correlationId != null)
                                {
                                    if (doTrace)
                                    {
                                        log1.debug(strings[11] + correlationId);
                                    }
                                    // Stored only when a non-null id was found; a matching type
                                    // with a null request or null id stores nothing.
                                    ExitCallNameCache.stashName(correlationId);
                                    if (fallThrough)
                                    {
                                        log1.debug(strings[13]);
                                    }
                                }
                                else
                                {
                                    log1.debug(strings[13]);
                                }
                            }
                            if ((innerRequest == null || fallThrough) && doTrace)
                            {
                                log1.debug(strings[6]);
                            }
                        }
                        if ((!typeMatched || fallThrough) && doTrace)
                        {
                            log1.debug(strings[10]);
                        }
                        if (fallThrough)
                        {
                            log1.debug(strings[9]);
                        }
                    }
                    // Without the flag, processing ends here once a target was found; with it,
                    // control also reaches the debug line below.
                    if (!fallThrough)
                    {
                        return;
                    }
                }
                // Reached when findMatchingTarget returned null, or when the flag forces
                // fall-through.
                log1.debug(strings[4]);
                return;
            }
            catch (ReflectionException2 e)
            {
                // Exceptions marked ignorable are dropped with no logging at all.
                if (!e.isIgnorable())
                {
                    log1.info(strings[2]);
                    log1.debug(strings[8], e);
                }
                return;
            }
            catch (Exception e)
            {
                log1.info(strings[5]);
                log1.debug(strings[8], e);
                // With the flag set, control leaves the catch and reaches the final debug line,
                // which prints the null context.
                if (!fallThrough)
                {
                    return;
                }
            }
        }
        if (doTrace)
        {
            log1.debug(strings[7] + service);
        }
    }


    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return false;
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    public String getName()
    {
        return interceptorName;
    }

    @Override
    public String getDescription()
    {
        return interceptorDescription;
    }

    /**
     * Only one-character input is altered here, by XOR with 7; any other length is passed through
     * unchanged to xorToString.
     */
    private static char[] xorChars(String r)
    {
        char[] c = r.toCharArray();
        if (c.length == 1)
        {
            c[0] ^= 7;
        }
        return c;
    }

    /**
     * Each char is XORed in place with a key chosen by i % 5 (36, 86, 59, 113, 7), so keys repeat
     * every five positions; the result is interned.
     */
    private static String xorToString(char[] s)
    {
        char[] newChars = s;
        for (int i = 0, len = newChars.length; i < len; i++)
        {
            char keyString;
            switch(i % 5)
            {
                case 0:
                    keyString = 36;
                    break;
                case 1:
                    keyString = 86;
                    break;
                case 2:
                    keyString = 59;
                    break;
                case 3:
                    keyString = 113;
                    break;
                default:
                    keyString = 7;
                    break;
            }
            newChars[i] = (char)(newChars[i] ^ keyString);
        }
        return new String(newChars).intern();
    }

}
