/*
 * Extends the shared transaction discovery base for JMS. It reports the JMS business transaction
 * and entry point types, and it adds one JMS exit point to the exit points the superclass parses
 * from a constants object. parseExitPoints starts from the inherited list. Unless a boolean
 * property turns the step off, it appends an exit point whose destination is the last token of a
 * list-valued property. Subclasses add the match logic and can override getExitComponentName to
 * change which component the exit point is attributed to.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ClassNameConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.List;

public abstract class AbstractJmsTransactionDetector extends BaseTransactionDiscovery {
    /**
     * Property keys read by parseExitPoints. Index 0 names the list property that holds
     * destinations, and index 1 names the boolean switch that suppresses the JMS exit point.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[2];
        decoded[0] = decode("");
        decoded[1] = decode("");
        strings = decoded;
    }

    public AbstractJmsTransactionDetector(TransactionMonitor services) {
        super(services);
    }

    public AbstractJmsTransactionDetector(TransactionMonitor services, AgentKernel controller) {
        super(services, controller);
    }

    @Override
    protected List<ExitPointEntry> parseExitPoints(ClassNameConstants key) {
        // The inherited list is extended in place and returned, so the JMS entry is added after
        // the exit points the superclass found.
        List<ExitPointEntry> exitPoints = super.parseExitPoints(key);
        // With a default of false, the JMS exit point is added unless this property reads as true.
        if (StringUtils.toBoolean(key.getProperty(strings[1]), false)) {
            return exitPoints;
        }
        List<String> tokens = splitList(key.getProperty(strings[0]));
        // A null token list and an empty one both skip the JMS entry. For a value that splits into
        // [a, b, c], only c becomes the destination.
        if (tokens != null && (tokens.size() > 0)) {
            String dest = tokens.get(tokens.size() - 1);
            exitPoints.add(new ExitPointEntry(dest, getExitComponentName(), TransactionExitPointType.JMS, TransactionExitPointType.JMS.name()));
        }
        return exitPoints;
    }

    /**
     * By default the exit point is attributed to the local component; a subclass can override this
     * to name another.
     */
    protected String getExitComponentName() {
        return TransactionMonitorAgentService.getLocalComponentName();
    }

    @Override
    protected BusinessTransactionType getTransactionType() {
        return BusinessTransactionType.JMS;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.JMS;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String s) {
        // Each character is XORed with one of five keys, chosen by its index modulo 5, so indices
        // 0, 5 and 10 share a key and index 7 uses the case 2 key. The result is interned, so
        // equal decoded strings share one instance.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
