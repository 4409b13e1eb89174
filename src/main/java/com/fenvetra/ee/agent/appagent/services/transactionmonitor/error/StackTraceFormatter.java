package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Formats a stack trace into a <code>StringBuilder</code>.  The end result
 * is similar to the output of <code>Throwable.printStackTrace()</code>
 * except a depth limit is enforced based on the maximum stack trace depth.
 * <p>
 * This is a singleton to track maximum stack trace depth limit.
 *
 */
public class StackTraceFormatter
{
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));

    public static final char NEWLINE = '\n';

    private static final int DEFAULT_DEPTH = 200;
    private static final int MAX_DEPTH_LIMIT = DEFAULT_DEPTH;

    private volatile int maxLines = MAX_DEPTH_LIMIT;

    private static final StackTraceFormatter INSTANCE = new StackTraceFormatter();
    private static final String[] messages;

    static {
        String[] value = new String[]{
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))
        };
        messages = value;
    }

    public static StackTraceFormatter getInstance()
    {
        return INSTANCE;
    }

    private StackTraceFormatter()
    {
    }

    /**
     * Change the maximum stack trace depth to the given number of lines.
     * The limit will never be less than 200.
     *
     * @param maxLines - the new desired limit of stack trace depth
     */
    public void setMaxLines(final int maxLines)
    {
        this.maxLines = maxLines >= MAX_DEPTH_LIMIT ? maxLines :
            MAX_DEPTH_LIMIT;

        StringBuilder builder = new StringBuilder();
        builder.append(messages[12]).append(this.maxLines);

        if(maxLines < MAX_DEPTH_LIMIT)
        {
            builder.append(messages[15]).append(messages[16])
                    .append(messages[14])
                    .append(maxLines).append(messages[13])
                    .append(MAX_DEPTH_LIMIT).append(messages[11]);
        }
        logger.info(builder.toString());
    }

    /**
     * Retrieve the current stack trace depth limit.
     *
     * @return - the current stack trace depth limit.
     */
    public int getMaxLines()
    {
        return this.maxLines;
    }

    /**
     * Write a Throwable and its chain of causes into a new StringBuilder.
     *
     * @param t - Throwable to format to the StringBuilder.
     * @return - the StringBuilder that received the formatted text.
     */
    public StringBuilder format(final Throwable t)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(t);

        appendCauses(t.getCause(), builder);

       return builder;
    }

    private void appendCauses(final Throwable t, final StringBuilder builder)
    {
        if(t != null)
        {
            builder.append(messages[2]).append(t);
            appendCauses(t.getCause(), builder);
        }
    }

    /**
     * Writes the exception's class name, message and stack frames, limited by the maximum
     * stack trace depth, followed by its causes.  Frames that a cause shares with the
     * enclosing stack at the bottom are not repeated.
     */
    public void appendThrowable(
        final StringBuilder builder,
        final ExceptionInfo exceptionInfo,
        final StackTraceElement[] topMostStack,
        final boolean printMessage)
    {
        int frames = printMessage ? 2 : topMostStack.length;
        builder.append(exceptionInfo.getClassName()).append(NEWLINE);
        try
        {
            builder.append(exceptionInfo.getMessage()).append(NEWLINE);
        }
        catch (Throwable t) {
            builder.append(messages[1]);}

        if(topMostStack.length < frames)
        {
            frames = topMostStack.length;
        }
        int total = 0;
        for(int i = 0; i < frames; i++)
        {
            builder.append("\t").append(messages[0]);
            appendElement(topMostStack[i], builder);
            if(total++ >= maxLines)
            {
                appendOmittedNote(builder, frames - 1);
                break;
            }
        }

        ExceptionInfo causeException =
            exceptionInfo.getCause();

        if(causeException != null)
        {
            appendEnclosed(builder, topMostStack, causeException, frames, printMessage);
        }
    }

    private void appendEnclosed(
        final StringBuilder builder,
        final StackTraceElement[] currentStack, 
        final ExceptionInfo exceptionInfo,
        final int minFrames,
        final boolean printMessage)
    {
        int countDuplicateFrames = 0;
        StackTraceElement[] causeStack = exceptionInfo.getStackTrace();
        for(int i = causeStack.length - 1, x = currentStack.length - 1 
            ;i >= 0 && x >= 0
            ;i--, x--)
        {
            StackTraceElement causeElement = causeStack[i];
            // If both are the same, they're the same line, move up.
            if(causeElement.equals(currentStack[x]) == true)
            {
                countDuplicateFrames++;
            }
            else
            {
                break;
            }
        }

        /**
         * countDuplicateFrames holds the number of frames that the two stacks share
         * on the bottom; takeFrames is the index of the last frame not shared.
         */
        int takeFrames = causeStack.length - 1 - countDuplicateFrames;

        builder.append(messages[7]).append(exceptionInfo).append(NEWLINE);

        int finalStackLinePrint = takeFrames;
        if(printMessage && finalStackLinePrint > minFrames)
        {
            finalStackLinePrint = minFrames - 1;
        }

        int total = 0;
        for (int i = 0; i <= finalStackLinePrint; i++)
        {
            builder.append("\t").append(messages[0]);
            appendElement(causeStack[i], builder);
            if(total++ >= maxLines)
            {
                appendOmittedNote(builder, finalStackLinePrint - 1);
                break;
            }
        }
        if(countDuplicateFrames != 0)
        {
            builder.append(messages[5]).append(countDuplicateFrames).append(messages[6]).append(NEWLINE);
        }

        // Walk the rest of the new stack if needed.
        ExceptionInfo causeException =
            exceptionInfo.getCause();

        if(causeException != null)
        {
            appendEnclosed(builder, causeStack, causeException, minFrames, printMessage);
        }
    }

    /**
     * This gets called when the number of frames surpasses the maximum number of lines allowed.
     *
     * @param builder - The StringBuilder that the text will get written to.
     * @param finalStackLinePrint - The stack line number written into the note.
     */
    private void appendOmittedNote(final StringBuilder builder, final int finalStackLinePrint)
    {
        builder.append(finalStackLinePrint)
                .append(messages[10]).append(messages[9]).append(maxLines)
                .append(messages[8]).append(NEWLINE);
    }

    private StringBuilder appendElement(
        StackTraceElement ste, StringBuilder builder)
    {
        String fname = ste.getFileName();
	    int lineNumber = ste.getLineNumber();
	    builder.append(ste.getClassName()).append('.').append(ste.getMethodName())
		    .append(ste.isNativeMethod() ? messages[4] :
	                 (((fname != null) && (lineNumber >= 0)) ? "" + fname +
	                      "" + lineNumber + "" : ((fname != null) ? "" + fname + "" : messages[3]))).append('\n');
        return builder;
    }
    private static String decodeString(char[] str) {
	    for (int i = 0, j = str.length; i < j; i++) {
	    	char ch = str[i];
		    switch (i % 5) {
			    case 0: ch ^= 'G'; break;
			    case 1: ch ^= 'u'; break;
			    case 2: ch ^= 'A'; break;
			    case 3: ch ^= '\n'; break;
			    default: ch ^= 'f'; break;
		    }
		    str[i] = ch;
	    }
        return new String(str).intern();
    }
    private static char[] decodeChars(String str) {
    	char[] charArr = str.toCharArray();
    	if (charArr.length == 1) charArr[0] ^= 102;
    	return charArr;
    }
}
