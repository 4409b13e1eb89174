package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.RootCauseConfig;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.reflect.ClassLoaders;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Stores information about an exception: its class names, cause,
 * stack trace, description and message.  The class names are kept
 * as <code>String</code> values rather than <code>Class</code> objects.
 */
public class ExceptionInfo
{
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));

    private final String className;

    private final String simpleName;

    private final ExceptionInfo cause;

    private final StackTraceElement[] stackTrace;

    private final String description;

    private final String message;
    private static final String errorPrefix = decodeString(decodeChars(""));

    public ExceptionInfo(Throwable t)
    {
        this(t, StackTraceFormatter.getInstance().getMaxLines());
    }

    private ExceptionInfo(Throwable t, final int maxCount)
    {
        this.className = ClassLoaders.getClassName(t.getClass());
        this.simpleName = ClassLoaders.getSimpleName(t.getClass());
        Throwable cause = t.getCause();
        this.cause = (cause == null) ? null :
            new ExceptionInfo(cause, cause.getCause() == null ? RootCauseConfig.framesFor(maxCount) : maxCount);
        this.stackTrace = captureStackTrace(t, maxCount);
        this.description = t.toString();
        this.message = t.getMessage();
    }

    public String getClassName()
    {
        return className;
    }

    public ExceptionInfo getCause()
    {
        return cause;
    }

    public StackTraceElement[] getStackTrace()
    {
        return stackTrace;
    }

    public String getMessage()
    {
        return message;
    }

    public String getSimpleName()
    {
        return simpleName;
    }

    public String toString()
    {
        return this.description;
    }
    /**
     * Captures the stack trace of the given throwable through ThreadUtils.captureStackTrace; if that
     * fails, an error is logged and an empty array is returned.
     *
     * @param t - The exception whose stack trace is captured.
     * @param maxFrames - A maximum number of lines that should be captured.
     * @return - A StackTraceElement array, empty if capturing failed.
     */
    private StackTraceElement[] captureStackTrace(Throwable t, int maxFrames)
    {
        try
        {
            return ThreadUtils.captureStackTrace(t, maxFrames, new Log4jAdapter(logger));
        }
        catch (final Exception e)
        {
            //log a handy little warning for debugging purposes.
            logger.error(errorPrefix + className);
        }

        return new StackTraceElement[0];
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        ExceptionInfo that = (ExceptionInfo) obj;

        if (cause != null ? !cause.equals(that.cause) : that.cause != null) return false;
        if (!className.equals(that.className)) return false;
        if (!description.equals(that.description)) return false;
        if (!CollectionUtil.arrayEquals(stackTrace, that.stackTrace)) return false;

        return true;
    }

    public int hashCode() {
        int result;
        result = className.hashCode();
        result = 31 * result + (cause != null ? cause.hashCode() : 0);
        result = 31 * result + CollectionUtil.arrayHashCode(stackTrace);
        result = 31 * result + description.hashCode();
        return result;
    }
    private static String decodeString(char[] str) {
	    for (int i = 0, j = str.length; i < j; i++) {
	    	char ch = str[i];
		    switch (i % 5) {
			    case 0: ch ^= 'H'; break;
			    case 1: ch ^= 'K'; break;
			    case 2: ch ^= '\u0007'; break;
			    case 3: ch ^= ' '; break;
			    default: ch ^= '@'; break;
		    }
		    str[i] = ch;
	    }
        return new String(str).intern();
    }
    private static char[] decodeChars(String str) {
    	char[] charArr = str.toCharArray();
    	if (charArr.length == 1) charArr[0] ^= 64;
    	return charArr;
    }
}
