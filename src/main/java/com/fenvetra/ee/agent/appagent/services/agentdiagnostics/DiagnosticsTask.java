/*
 * Logs a fixed message as an error when run as a cleanup hook. While BootFlags.enabled is set, it
 * also logs the collector's message, then executes the collector unless primaryFlag is zero.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.BootFlags;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A cleanup task that logs the collected diagnostics messages.
 */
public class DiagnosticsTask implements CleanupHook
{
    private static final String strings = decodeString(stringToChars(""));
    private static final Logger logger = Logger.getLogger(decodeString(stringToChars("")));

    private OperationCall provider;
    private TextMessageImpl collector;


    /**
     * @param provider the OperationCall that provides the operation
     * @see OperationCall
     */
    public DiagnosticsTask(OperationCall provider)
    {
        this.provider = provider;
        // Each task creates its own collector, so run works only on this instance's collector.
        this.collector = new TextMessageImpl();
    }

    public void run()
    {
        logger.error(DiagnosticsTask.strings);

		if (BootFlags.enabled)
		{
			String message = collector.getMessage();
			logger.error(message);
			// With boot flags on and primaryFlag zero, run returns after logging. The collector is
			// executed only when the flags are off or primaryFlag is nonzero.
			if (AgentCounters.primaryFlag == 0)
			{
				return;
			}
		}
        collector.execute();
    }

    private static char[] stringToChars(String s)
    {
        char[] chars = s.toCharArray();

        // Only a one-character input gets this extra XOR; longer inputs reach decodeString
        // unchanged.
        if (chars.length == 1)
        {
            chars[0] ^= 0x47;
        }

        return chars;
    }

    private static String decodeString(char[] array)
    {
        // The caller's array is modified in place, not copied.
        char[] chars = array;

        int len = chars.length;

        for (int i = 0; i < len; i++)
        {
            char[] outerArray = chars;
            int outerIter = i;
            char ch = outerArray[outerIter];
            int xorVal;
            // The XOR value cycles with period five over the index, so index 7 uses the case-2
            // value.
            switch(i % 5)
            {
                case 0:
                    xorVal = 'r';
                    break;
                case 1:
                    xorVal = (int)'\u0011';
                    break;
                case 2:
                    xorVal = 'a';
                    break;
                case 3:
                    xorVal = ';';
                    break;
                default:
                    xorVal = 'G';
                    break;
            }
            outerArray[outerIter] = (char)(ch ^ xorVal);
        }

        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
