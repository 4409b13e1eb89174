package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.IAgentErrorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.util.org.apache.log4j.Level;

/**
 * This class is for safely handling errors in the agent.
 *
 */
public class AgentErrorHandler implements IAgentErrorHandler, DoNotObfuscate
{
    /** Used in the error message when handling an error fails */
    private static String CLASS_NAME = decodeString(stringToChars(""));
    /** Count of all safeHandleError calls */
    private static volatile long debugErrorCount = 0;

    private static final ThreadLocal<Boolean> ruleSuppressionReachedTracker = new RuleSuppressionThreadLocal();

    // Tracks whether the current thread is inside safeHandleError
    private static final ThreadLocal<Boolean> reentrantCheck = new ReentrantCheckThreadLocal();

    /** A private constructor to prevent default construction */
    private AgentErrorHandler()
    {
    }

    /** Logger reference for the class */
    private AgentLogger logger;

    public AgentErrorHandler(AgentLogger logger){
        this.logger = logger;
    }

    /**
     * This method should never throw.
     *
     * @param message A short description of the issue, pertaining to the
     * particular class being used.
     * @param t The exception.
     * @param level The requested Log4J logging level.
     */
    public void safeHandleError(Object message, Throwable t, Level level)
    {
        try
        {
            reentrantCheck.set(true);
            debugErrorCount++;

            if (logger.isDebugEnabled())
            {
                StringBuilder result = new StringBuilder();
                result.append(strings[3]).append(!SuppressionPolicy.isActive()).append("\n");
                result.append(strings[2]).append(!this.isLogErrorSuppressionEnabled()).append("\n");
                result.append(strings[4]).append(!this.isRuleErrorSuppressionEnabled()).append("\n");
                result.append(strings[7]).append(this.isLoggerOmittedFromTracking()).append("\n");
                result.append(strings[1]).append((t == null));
            }

            if (!SuppressionPolicy.isActive()
                    || (!this.isLogErrorSuppressionEnabled() && !this.isRuleErrorSuppressionEnabled())// or the error suppression is not explicitly enabled.
                    || this.isLoggerOmittedFromTracking()
                    || t == null)
            {
                // Log the message right away without tracking it
                logger.log(message, t, level);
                if (AgentCounters.secondaryFlag == 0)
                {
                    return;
                }
            }

            SafetyManager.setArmed(true);
            // now collect the error statistics
            ErrorInfo info = new ErrorInfo(logger.getName(), t.getClass().getCanonicalName());
            int callDepth = CallDepth.current();

            short failCount = reportError(info, callDepth, level);

            if (!this.isLogErrorSuppressionEnabled() || (this.isLogErrorSuppressionEnabled() && SuppressionPolicy.shouldLog(failCount)))
            {
                // Log the message if log error suppression is off, or the policy still allows it.
                logger.log(message, t, level);
            }

            if (logger.isDebugEnabled())
            {
                StringBuilder result1 = new StringBuilder();
                result1.append(strings[6]).append(this.isRuleErrorSuppressionEnabled());
                result1.append(strings[8]).append(!SuppressionPolicy.isWithinRuleThreshold(failCount));
                logger.debug(result1.toString());
            }

            // only trigger if rule suppression is enabled
            if (this.isRuleErrorSuppressionEnabled() && !SuppressionPolicy.isWithinRuleThreshold(failCount))
            {
                ruleSuppressionReachedTracker.set(true);
            }
        }
        catch (Throwable ignored)
        {
            if (logger != null)
            {
                try
                {
                    logger.log(strings[5] + CLASS_NAME + strings[0], ignored, Level.ERROR);

                    // Try to log the original error too; this may throw as well
                    logger.log(message, t, level);
                }
                catch (Throwable tThrow)
                {
                    return;
                }

                return;
            }
            // nothing to be done
            return;
        }
        finally
        {
            if (reentrantCheck != null)
            {
                reentrantCheck.set(false);
            }
        }
    }

    protected boolean isLoggerOmittedFromTracking()
    {
        return logger.getName().contains(strings[9]);
    }

    /**
     * This method should never throw.
     *
     * Returns the state of the thread local reentrant check for the current thread.
     *
     * @return if we are currently in a safeHandleError call
     */
    public boolean safeIsHandleErrorAlreadyCalled()
    {
        boolean thisStackTrace = false;
        try
        {
            thisStackTrace = getThreadlocalReentrantCheck().booleanValue();
        }
        catch (Throwable ignored)
        {
            if (logger != null)
            {
                try
                {
                    logger.log(strings[10], ignored, Level.ERROR);
                }
                catch (Throwable t){
                    // ignored
                }

            }
        }
        return thisStackTrace;
    }

    private static Boolean getThreadlocalReentrantCheck()
    {
        if (reentrantCheck.get() == null)
        {
            reentrantCheck.set(false);
        }

        return reentrantCheck.get();
    }

    /**
     * Reports the error information to the transaction monitor.
     */
    protected short reportError(ErrorInfo info, int callDepth, Level level)
    {
        return TransactionMonitorAgentService.getInstance().getErrorReporter().reportError(info, callDepth, level);
    }

    protected boolean isLogErrorSuppressionEnabled()
    {
        return SafetyConfig.getInstance().isLogErrorSuppressionEnabled();
    }

    protected boolean isRuleErrorSuppressionEnabled()
    {
        return SafetyConfig.getInstance().isRuleErrorSuppressionEnabled();
    }

    /**
     * This method should never throw.
     *
     * @return true if the rule suppression threshold has been reached on this thread
     */
    public static boolean safeIsErrorFlagRaised()
    {
        boolean returnVal = false;

        try
        {
            returnVal = ruleSuppressionReachedTracker.get().booleanValue();
        }
        catch (Throwable t)
        {
        }

        return returnVal;
    }

      /**
       * This method should never throw.
       *
       * Resets the rule suppression threshold flag to false.
       */
    public static void safeResetRuleSuppressionThresholdFlag()
    {
        try
        {
            ruleSuppressionReachedTracker.set(false);
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * This is a count of all the safeHandleError calls
     *
     * @return the errorCount
     */
    public static long getDebugErrorCount()
    {
        return AgentErrorHandler.debugErrorCount;
    }

    private static final String[] strings = {decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
            decodeString(stringToChars("")),
    };

    private static char[] stringToChars(String s1)
    {
        char[] chars = s1.toCharArray();

        if (chars.length == 1)
        {
            chars[0] ^= 0x7f;
        }

        return chars;
    }

    private static String decodeString(char[] array)
    {
        char[] chars = array;
        int xorVal;

        int len = chars.length;

        for (int i = 0; i < len; i++)
        {
            char[] outerArray = chars;
            int outerIter = i;
            char ch = outerArray[outerIter];
            switch (i % 5)
            {
                case 0:
                    xorVal = '}';
                    break;
                case 1:
                    xorVal = 4;
                    break;
                case 2:
                    xorVal = 20;
                    break;
                case 3:
                    xorVal = '\u0015';
                    break;
                default:
                    xorVal = '\u007f';
                    break;
            }
            outerArray[outerIter] = (char) ((int) ch ^ xorVal);
        }

        return new String(chars).intern();
    }
}
