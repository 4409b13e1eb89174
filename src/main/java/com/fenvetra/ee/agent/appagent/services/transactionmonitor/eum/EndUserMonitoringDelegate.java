/*
 * Tells a servlet filter whether to inject the script header and footer into the current response,
 * and supplies their text. Each method reads or drives the thread's EUMContext from the
 * transaction monitor. Both injection checks need monitoring active, automatic mode and the agent
 * enabled. The context must then be injectable and hold a valid transaction. The footer is offered
 * only after the header has been injected and before the footer itself has been. filterStart and
 * filterEnd bracket the context's lifetime around a request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Delegate for javascript header and footer injection, backed by the current EUMContext.
 */
public class EndUserMonitoringDelegate implements IEndUserMonitoringDelegate {

    private static final String[] strings =
            new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")),
                         decodeString(decodeChars("")), decodeString(decodeChars("")),
                         decodeString(decodeChars("")), decodeString(decodeChars("")),
                         decodeString(decodeChars("")), decodeString(decodeChars("")),
                         decodeString(decodeChars("")), decodeString(decodeChars("")),
                         decodeString(decodeChars("")),
                         decodeString(decodeChars("")),
                         decodeString(decodeChars("")),};

    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));


    public boolean doInjectHeader() {
        if (!(EumConfigManager.getInstance().isEumActive() && EumConfigManager.getInstance().isAutomatic() &&
                TransactionMonitorAgentService.getTransactionMonitor().getAgentContext().isAgentEnabled())
                ) return false;
        final EUMContext ctx = TransactionMonitorAgentService.getTransactionMonitor().getEumContext();
        // The header is offered once per transaction, only while it has not yet been injected.
        if (ctx.isInjectable() && !ctx.isHeaderInjected() && ctx.isValidTransaction()) {
            if (logger.isDebugEnabled()) logger.debug(strings[3]);
            return true;
        } else {
            // When the header is not offered, the context is asked to prepare it instead, and the
            // debug line logs each condition.
            ctx.prepareHeader();
            if (logger.isDebugEnabled()) logger.debug(
                    strings[5] + ctx.isInjectable() + strings[2] + !ctx.isHeaderInjected() +
                            strings[4] + ctx.isValidTransaction());
            return false;
        }
    }

    public void filterStart() {
        // The null is cast to pick the init overload taking a ContextInitType, leaving the type
        // unset here, unlike the servlet interceptor.
        TransactionMonitorAgentService.getTransactionMonitor().getEumContext().init
                ((EUMConstants.ContextInitType) null);
    }

    public void filterEnd() {
        TransactionMonitorAgentService.getTransactionMonitor().getEumContext().end();
    }

    public boolean doInjectFooter() {
        if (!(EumConfigManager.getInstance().isEumActive() && EumConfigManager.getInstance().isAutomatic() &&
                TransactionMonitorAgentService.getTransactionMonitor().getAgentContext().isAgentEnabled())
                ) return false;
        final EUMContext ctx = TransactionMonitorAgentService.getTransactionMonitor().getEumContext();
        // Order matters: the footer is offered only after the header has been injected, and only
        // once.
        if (ctx.isInjectable() && ctx.isHeaderInjected() && !ctx.isFooterInjected() && ctx.isValidTransaction()) {
            if (logger.isDebugEnabled()) logger.debug(strings[10]);
            return true;
        } else {
            if (logger.isDebugEnabled()) logger.debug(
                    strings[12] + ctx.isInjectable() + strings[9] + ctx.isHeaderInjected() + strings[8] + !ctx.isFooterInjected() + strings[11] + ctx.isValidTransaction());
            return false;
        }
    }

    public boolean isValidTransaction() {
        return TransactionMonitorAgentService.getTransactionMonitor().getEumContext().isValidTransaction();
    }

    public String getHeader() {
        // When monitoring is inactive, an empty string is returned so the caller can still write
        // the result without a null check.
        if (!EumConfigManager.getInstance().isEumActive()) {
            if (logger.isDebugEnabled()) logger.debug(strings[6]);
            return "";
        }
        // The context's header value is returned as is.
        final String header = TransactionMonitorAgentService.getTransactionMonitor().getEumContext().headerValue();
        if (logger.isDebugEnabled()) logger.debug(strings[7] + header);
        return header;

    }

    public String getFooter() {
        if (!EumConfigManager.getInstance().isEumActive()) {
            if (logger.isDebugEnabled()) logger.debug(strings[0]);
            return "";
        }
        // finishFooter runs before appendFooter so the footer text is complete when it is
        // appended.
        final StringBuilder buf = new StringBuilder();
        final EUMContext ctx = TransactionMonitorAgentService.getTransactionMonitor().getEumContext();
        // trigger final footer work
        ctx.finishFooter();
        // add footer code
        ctx.appendFooter(buf);
        if (logger.isDebugEnabled()) logger.debug(strings[1] + buf.toString());
        return buf.toString();
    }


    /**
     * A one-character input has that character XORed with 117; other lengths come back unchanged.
     */
    private static char[] decodeChars(String targetString) {
        final char[] chars = targetString.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 117);
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by index mod 5: 0→119, 1→4, 2→34, 3→112,
     * 4→117.
     */
    private static String decodeString(char[] chars) {
        final int length = chars.length;
        for (int i = 0; length > i; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 117 : 112 : 34 : 4 : 119));
        }
        return new String(chars).intern();
    }
}
