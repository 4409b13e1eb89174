/*
 * Writes the exit points matched by a transaction as named properties onto a MetricNode.
 * buildExitCallData fills a new unnamed node and returns it serialized, while appendExitCallData
 * adds the same properties to a node the caller owns. For each entry it writes the id, then the
 * correlation id, the subtype and the detail when they are present. The subtype is replaced by
 * ConstantKeys.stringOf of the type when the exit point filter rejects it or when
 * AgentFlags.firstEntryOnly is set, and that flag also stops the loop after the first entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.protocol.MetricNode;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConstantKeys;

import java.util.List;

public abstract class ExitCallProperties {
    public static String buildExitCallData(List<ExitPointEntry> exitPoints) {
        // The flag is read once, so the whole call follows a single value.
        boolean dd = AgentFlags.firstEntryOnly;
        MetricNode children = new MetricNode((String) null);
        // An empty list leaves the node without properties, and a null list throws
        // NullPointerException here.
        if (!exitPoints.isEmpty()) {
            for (ExitPointEntry entry : exitPoints) {
                // Property names come from the decoded strings table: index 1 for the id, 0 for
                // the correlation id, 3 for the subtype and 2 for the detail.
                children.addProperty(strings[1], entry.getId());
                String exitCall = entry.getCorrelationId();
                if (exitCall != null) {
                    children.addProperty(strings[0], exitCall);
                }
                TransactionExitPointType exitPointType = entry.getExitPointType();
                String exitPointSubType = entry.getExitPointSubType();
                // An entry with no exit point type gets no subtype property at all.
                if (exitPointType != null) {
                    String filteredSubType;
                    // The raw subtype is kept only when the filter allows it and firstEntryOnly is
                    // off.
                    if (AgentRegistry.getExitPointFilter().isSubTypeAllowed(exitPointType, exitPointSubType)) {
                        filteredSubType = entry.getExitPointSubType();
                        if (dd) {
                            filteredSubType = ConstantKeys.stringOf(exitPointType, exitPointType);
                        }
                    } else {
                        filteredSubType = ConstantKeys.stringOf(exitPointType, exitPointType);
                    }
                    children.addProperty(strings[3], filteredSubType);
                }
                if (entry.getDetail() != null) {
                    children.addProperty(strings[2], entry.getDetail());
                }
                // With firstEntryOnly set, only the first entry is written.
                if (dd) break;
            }
        }
        // The serialized text of the node is what callers receive.
        return children.serialize();
    }

    /**
     * Same rules as buildExitCallData, but the properties are added to the caller's node and
     * nothing is returned.
     */
    public static void appendExitCallData(MetricNode btInfo, List<ExitPointEntry> exitPoints) {
        boolean dd = AgentFlags.firstEntryOnly;
        if (!exitPoints.isEmpty()) {
            for (ExitPointEntry entry : exitPoints) {
                btInfo.addProperty(strings[1], entry.getId());
                String exitCall = entry.getCorrelationId();
                if (exitCall != null) {
                    btInfo.addProperty(strings[0], exitCall);
                }
                TransactionExitPointType exitPointType = entry.getExitPointType();
                String exitPointSubType = entry.getExitPointSubType();
                if (exitPointType != null) {
                    String filteredSubType;
                    if (AgentRegistry.getExitPointFilter().isSubTypeAllowed(exitPointType, exitPointSubType)) {
                        // This uses the subtype read above, not a second getter call.
                        filteredSubType = exitPointSubType;
                        if (dd) {
                            filteredSubType = ConstantKeys.stringOf(exitPointType, exitPointType);
                        }
                    } else {
                        filteredSubType = ConstantKeys.stringOf(exitPointType, exitPointType);
                    }
                    btInfo.addProperty(strings[3], filteredSubType);
                }
                if (entry.getDetail() != null) {
                    btInfo.addProperty(strings[2], entry.getDetail());
                }
                if (dd) break;
            }
        }
    }

    /**
     * Assigned in the static block below, which runs during class initialization, so it is set
     * before any static method can run.
     */
    private static final String[] strings;
    static {
        // All four names go through the same five-key XOR cycle, and each is interned.
        String[] tmp = new String[4];
        char[] ac = "".toCharArray();
        for (int n = 0; n < ac.length; n++) {
            int key;
            switch (n % 5) {
            case 0: key = 'f';
            break;
            case 1: key = 'X';
            break;
            case 2: key = 'R';
            break;
            case 3: key = '\017';
            break;
            default: key = 'v';
            }
            ac[n] = (char)(ac[n] ^ key);
        }
        tmp[0] = new String(ac).intern();
        char[] ac2 = "".toCharArray();
        for (int n = 0; n < ac2.length; n++) {
            int key;
            switch (n % 5) {
            case 0: key = 'f';
            break;
            case 1: key = 'X';
            break;
            case 2: key = 'R';
            break;
            case 3: key = '\017';
            break;
            default: key = 'v';
            }
            ac2[n] = (char)(ac2[n] ^ key);
        }
        tmp[1] = new String(ac2).intern();
        char[] ac3 = "".toCharArray();
        for (int n = 0; n < ac3.length; n++) {
            int key;
            switch (n % 5) {
            case 0: key = 'f';
            break;
            case 1: key = 'X';
            break;
            case 2: key = 'R';
            break;
            case 3: key = '\017';
            break;
            default: key = 'v';
            }
            ac3[n] = (char)(ac3[n] ^ key);
        }
        tmp[2] = new String(ac3).intern();
        char[] ac4 = "".toCharArray();
        for (int n = 0; n < ac4.length; n++) {
            int key;
            switch (n % 5) {
            case 0: key = 'f';
            break;
            case 1: key = 'X';
            break;
            case 2: key = 'R';
            break;
            case 3: key = '\017';
            break;
            default: key = 'v';
            }
            ac4[n] = (char)(ac4[n] ^ key);
        }
        tmp[3] = new String(ac4).intern();
        strings = tmp;
    }
}
