/*
 * Discovery handler for Struts action business transactions on top of BaseTransactionDiscovery. It
 * reports STRUTS_ACTION as both its transaction type and its entry-point type. It supplies a
 * StrutsActionMatcher for match points, never claims an entry point through matchesEntryPoint, and
 * reports itself as disabled by default.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionDiscovery;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class StrutsActionTransactionHandler extends BaseTransactionDiscovery {
    private static final Logger log = Logger.getLogger(decodeString(prepareChars("")));

    /**
     * One matcher per handler, created with it and returned by getMatchPointMatcher.
     */
    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher dataProvider =
        new StrutsActionMatcher();

    public StrutsActionTransactionHandler(TransactionMonitor transactionServices) {
        super(transactionServices);
    }

    @Override
    protected BusinessTransactionType getTransactionType() {
        return BusinessTransactionType.STRUTS_ACTION;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.STRUTS_ACTION;
    }

    @Override
    protected com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher getMatchPointMatcher() {
        return dataProvider;
    }

    @Override
    protected boolean matchesEntryPoint(TransactionContext4 transactionContext) {
        // Returns false for every context, whatever it contains.
        return false;
    }

    public boolean isEnabledByDefault() {
        // Never enabled unless something outside this class turns it on.
        return false;
    }

    /**
     * Unlike the other helpers of this kind, it returns the characters with no single-character
     * adjustment.
     */
    private static char[] prepareChars(String src) {
        char[] chars = src.toCharArray();
        return chars;
    }

    // XORs each char with a repeating five-char key
    private static String decodeString(char[] chars) {
        char keys[] = {
            'e', 'U', '0', 'r', 16
        };

        for (int i = 0, il = chars.length; i < il; ++i) {
            chars[i] ^= keys[i % keys.length];
        }

        return new String(chars).intern();
    }
}
