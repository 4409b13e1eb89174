/*
 * Logs the execution of instrumented methods. On entry it records a start time and logs the
 * thread, the call with its arguments, any transaction context and a stack dump. On exit it logs
 * the elapsed time and the return value or exception. The three should* methods return true,
 * asking for parameters, the end callback and the return value. A separate static helper logs
 * reflective dumps of loaded classes whose names match a given list.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Set;

public class ExecutionTraceInterceptor extends AbstractInterceptor
{
    private static final String name = "";
    private static final String description = "";

    private static final String[] strings = new String[] {
    	"",
    	"",
	"",
	"",
	"",
	"",
	"",
	"",
    	"",
	"",
	"",
    	"",
	""
    };

    private static Logger logger = Logger.getLogger("");

    /**
     * Reset on every begin, and the end hook subtracts it from the current time, so the logged
     * duration runs from the latest begin on this instance.
     */
    long startTime = Clock.now();

    public int getInterceptorId()
    {
        return FastInterceptorClassRegistry.getExecutionTraceInterceptorId();
    }


    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object thisObj, String className, String methodName, Object[] params, int frameId)
    {
        // cxt may be null, in which case the context line is skipped.
        TransactionContext2 cxt = TransactionMonitorAgentService.getInstance().getTransactionContext();

        startTime = Clock.now();
        logger.info(strings[10]);
        logger.info(strings[8] +  Thread.currentThread() + strings[6]);

        logger.info(strings[8] + MethodExecutionEnvironment.toString(thisObj, className, methodName, params) + strings[6]);
        if (cxt != null)
        {
            logger.info(strings[11] + cxt + strings[9]);
        }
        logger.info("\t" + ThreadUtils.getStackDump(Thread.currentThread()));
        logger.info(strings[12]);
        return true;
    }

    public void onMethodEndTracked(Object thisObject, Object returnValue, String className, String methodName, Object[] params, Throwable exception, Object state, int frameId)
    {
        logger.info(strings[7]);
        // Example: a begin at 1000 and an end at 1250 log 250, in whatever unit Clock.now uses.
        logger.info(strings[5] + (Clock.now() - startTime));
        logger.info(strings[8] + MethodExecutionEnvironment.toString(returnValue, className, methodName, params, exception, state) + strings[6]);
        logger.info(strings[4]);
    }


    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }
    /**
     * For each name, logs how many loaded classes match and a reflective dump of each one. If a
     * dump fails, the error is logged and the partial contents are still printed. With
     * AgentFlags.dumpFirstOnly set, only the first class of the first name is dumped, and the loop
     * stops after that name.
     */
    public static void dumpMatchingClasses(AgentContext context, List<String> classNames) {
        // Read once, so the whole pass uses one value even if the flag changes meanwhile.
        boolean bdumpFirstOnly = AgentFlags.dumpFirstOnly;
        for (String className : classNames)
        {
            String cn = className.trim().replace("", "");
            Set<Class<?>> classes = context.getMatchingClasses(cn);
            // A null set means no match. An empty set logs a count of zero and, without the flag,
            // no not-found line.
            if (classes != null)
            {
                logger.info(strings[3] + classes.size() + strings[1] + cn + "");
                for (Class<?> clazz : classes)
                {
                    StringBuilder contents = new StringBuilder();
                    try {
                        ReflectionUtil.dumpClass(clazz, contents);
                    } catch (Throwable e) {
                        logger.error(strings[0] + cn + "", e);
                    }
                    logger.info(contents.toString());
                    if (bdumpFirstOnly)
                    {
                        break;
                    }
                }
            }
            // With the flag set, the "no match" line is written even after a match
            if (classes == null || bdumpFirstOnly)
            {
                logger.info(strings[2] + cn + "");
            }
            if (bdumpFirstOnly)
            {
                break;
            }
        }
    }
}
