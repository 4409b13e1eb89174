/*
 * Discovers EJB business transactions. It hands the EJB transaction type, the EJB entry-point type
 * and one shared matcher to its base discovery class. Whether an entry point matches depends only
 * on the correlation id held for the current call. The static initializer builds the logger, the
 * matcher and the log messages once at class load, so every instance shares them. Each message
 * text comes from a string literal passed through toXorChars and then decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.CorrelationContextHolder;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class EjbTransactionDetector2 extends BaseTransactionDiscovery
{
    static Logger log;
    private static final String[] lookupStrings;

    /**
     * A single matcher, created in the static block, is shared by every detector instance and
     * returned by getMatchPointMatcher.
     */
    private static MatchPointMatcher handler;

    public EjbTransactionDetector2(TransactionMonitor agentServiceContext)
    {
        super(agentServiceContext);
    }

    @Override
    protected BusinessTransactionType getTransactionType()
    {
        return BusinessTransactionType.EJB;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType()
    {
        return TransactionEntryPointType.EJB;
    }

    @Override
    protected MatchPointMatcher getMatchPointMatcher()
    {
        return handler;
    }
 
    /**
     * The passed context is not consulted. A non-null correlation id from CorrelationContextHolder
     * is handed to the inherited matchesCorrelationId, and a null id always yields false.
     */
    @Override
    protected boolean matchesEntryPoint(TransactionContext4 newContext)
    {
        if (log.isTraceEnabled()){
            log.trace(lookupStrings[2]);
        }
        // now check the correlation id
        String correId = CorrelationContextHolder.getInstance().getCorrelationId();
        if (correId != null)
        {
            if (log.isDebugEnabled())
                log.debug(lookupStrings[1] + correId + "");

            return matchesCorrelationId(correId);
        }
        else
        {
            if (log.isDebugEnabled())
                log.debug(lookupStrings[0]);

            return false;
        }
    }
    
    /**
     * Only single-char input is pre-masked. Longer arrays are returned unchanged so that
     * decodeString does all the work on them.
     */
    private static char[] toXorChars(String encrypted) {
        char[] chars = encrypted.toCharArray();
        // a string shorter than two chars gets its first char masked with 'W' up front
        if (chars.length == 1) {
            chars[0] ^= 'W';
        }
        return chars;
    }
    
    /**
     * Each char is XORed in place with a key chosen by its index mod 5 (18, 120, 123, 127, then
     * 'W'). For example, index 7 gives 7 % 5 = 2, so it uses 123. The result is interned, so equal
     * texts share one String instance.
     */
    private static String decodeString(char chars[]) {
        for (int i = 0 , l=chars.length; i < l; i++) {
            char c = chars[i];
            switch(i%5){
                case 0:
                c^=18;
                break;
                case 1:
                c^=120;
                break;
                case 2:
                c^=123;
                break;
                case 3:
                c^='\177';
                break;
                default:
                c^='W';
                break;
            }
            chars[i] = c;
        }
        return new String(chars).intern();
    }
    /**
     * Runs once at class load, before any instance or trace call can read log, handler or
     * lookupStrings. matchesEntryPoint relies on entries 0 to 2 keeping their positions.
     */
    static 
    {
        log = Logger.getLogger(decodeString(toXorChars(""))); //$NON-NLS-1$
        handler = new EjbTransactionMatcher();
        lookupStrings = new String[] {
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")) 
        }; //$NON-NLS-1$ //$NON-NLS-2$
    }
    
}
