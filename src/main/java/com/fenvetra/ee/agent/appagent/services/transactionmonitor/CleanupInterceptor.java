/*
 * Runs the transaction monitor's cleanup at the end of each tracked method while a shared static
 * switch is on. The static initializer builds the name and description strings, creates the logger
 * named after the name and takes the id from the Id.CleanupInterceptor ordinal.
 * onMethodBeginTracked does no work, and onMethodEndTracked passes this class's logger and the
 * WARN level to the monitor's cleanup. setEnabled is package-private and changes the flag for
 * every instance at once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CleanupInterceptor extends AbstractInterceptor {

    private static final Logger logger;
    private static final int interceptorId;
    private static final String interceptorName;
    private static final String interceptorDescription;
    /**
     * Not final and not volatile; it is true after class initialization, is changed only through
     * setEnabled, and is read on every method end.
     */
    private static boolean enabled;

    static {
        // Each character is XORed with one of five fixed characters chosen by its index modulo 5,
        // and the result is interned; the same routine then produces the description.
        char[] chArray = "".toCharArray();
        int i = 0;
        int len = chArray.length;
        while (i < len) {
            char c = chArray[i];
            switch(i % 5) {
                case 0:
                    c ^= '!';
                    break;
                case 1:
                    c ^= '5';
                    break;
                case 2:
                    c ^= 'W';
                    break;
                case 3:
                    c ^= '\b';
                    break;
                default:
                    c ^= 'z';
            }
            chArray[i] = c;
            i++;
        }
        interceptorName = new String(chArray).intern();
        chArray = "".toCharArray();
        i = 0;
        len = chArray.length;
        while (i < len) {
            char c = chArray[i];
            switch(i % 5) {
                case 0:
                    c ^= '!';
                    break;
                case 1:
                    c ^= '5';
                    break;
                case 2:
                    c ^= 'W';
                    break;
                case 3:
                    c ^= '\b';
                    break;
                default:
                    c ^= 'z';
            }
            chArray[i] = c;
            i++;
        }
        interceptorDescription = new String(chArray).intern();
        // Must come after interceptorName is assigned, because the logger is named by it.
        logger = Logger.getLogger(interceptorName);
        interceptorId = Id.CleanupInterceptor.ordinal();
        enabled = true;
    }

    /**
     * Returns null because all the work happens at method end, so nothing needs to be carried over
     * to onMethodEndTracked.
     */
    public Object onMethodBeginTracked(Object o, String s, String s1, Object[] aobj, int i) {
        return null;
    }

    public void onMethodEndTracked(Object o, Object o1, String s, String s1, Object[] aobj, Throwable throwable, Object obj, int i) {
        if (enabled) {
            // Skipped entirely while setEnabled(false) is in force; otherwise cleanup receives
            // this class's logger and WARN as its logging level.
            TransactionMonitorAgentService.getTransactionMonitor().cleanup(logger, Level.WARN);
        }
    }

    static void setEnabled(boolean shouldEnable) {
        enabled = shouldEnable;
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    /**
     * Must stay true, since onMethodEndTracked is the only hook here that does any work.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public int getPriority() {
        return Integer.MAX_VALUE;
    }
}
