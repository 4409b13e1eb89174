package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTransientOperationEvent;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

import com.fenvetra.ee.agent.util.AgentFlags;

public class TransactionMatchPointEvents {
    private static final String[] messages;
    private static final Logger logger;

    public static void sendMatchPointEvent(List<TransactionMatchPointConfig> configs) {
        boolean stopIteration = AgentFlags.stopIteration;
        if (logger.isDebugEnabled()) {
            logger.debug(messages[3]);
            for (TransactionMatchPointConfig config : configs) {
                logger.debug(messages[2] + config.getEntryPointType().name());
                logger.debug(messages[1] + config.isEnabled());
                logger.debug(messages[0] + config.getDiscoveryConfig().isEnabled());
                logger.debug(messages[5] + config.getCustomMatchPointDefinitionsAsArrayList().size());
                if (stopIteration) break;
            }
        }
        AgentDebugTransientOperationEvent event = new AgentDebugTransientOperationEvent(messages[4], configs);
        AgentDebugEventSender sender = AgentDebugEventSender.getInstance();
        sender.onEvent(event);
    }

    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 6);
        }
        return chars;
    }

    // XOR-decodes the characters with a repeating five-character key
    private static String decodeString(char[] chars) {
        int length = chars.length;
        char[] buffer = chars;
        for (int index = 0; length > index; ++index) {
            buffer[index] = (char)(buffer[index] ^ (index % 5 == 4 ? '\u0006' : (index % 5 == 3 ? '\u0012' : (index % 5 == 2 ? '5' : (index % 5 == 1 ? 'd' : '=')))));
        }
        return new String(buffer).intern();
    }

    static {
        String[] values = new String[6];
        values[0] = TransactionMatchPointEvents.decodeString(TransactionMatchPointEvents.decodeChars(""));
        values[1] = TransactionMatchPointEvents.decodeString(TransactionMatchPointEvents.decodeChars(""));
        values[2] = TransactionMatchPointEvents.decodeString(TransactionMatchPointEvents.decodeChars(""));
        values[3] = TransactionMatchPointEvents.decodeString(TransactionMatchPointEvents.decodeChars(""));
        values[4] = TransactionMatchPointEvents.decodeString(TransactionMatchPointEvents.decodeChars(""));
        values[5] = TransactionMatchPointEvents.decodeString(TransactionMatchPointEvents.decodeChars(""));
        messages = values;
        logger = Logger.getLogger(TransactionMatchPointEvents.decodeString(TransactionMatchPointEvents.decodeChars("")));
    }
}
