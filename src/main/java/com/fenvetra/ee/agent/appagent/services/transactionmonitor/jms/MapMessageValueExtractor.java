/*
 * Reads a configured key from the body of a JMS MapMessage for use as an exit-call naming value.
 * extractValue gets the key from the configuration map and checks that the transaction's message
 * type is MAP. It then reads the entry through JmsMapMessageProperties.getStringProperty2 and
 * returns it. When the key is absent, the message is not a map, or the entry is missing, the
 * result is null. On the miss path it flips AgentFlags.extractorFlag once AgentFlags.flagCounter
 * is nonzero, and that counter is the one JmsMessageValueExtractor increments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class MapMessageValueExtractor extends ExitCallNameBuilder
{
  private static final Logger logger = Logger.getLogger(decode(maskFirstChar("".toCharArray())));

  public static final String propertyName = decode(maskFirstChar("".toCharArray()));

  private static final String[] messages = { decode(maskFirstChar("".toCharArray())),
    decode(maskFirstChar("".toCharArray())),
    decode(maskFirstChar("".toCharArray())) };

  @Override
  public String extractValue(TransactionContext4 context, Map<String, String> configProperties)
  {
    // Captured at entry, so the flip at the end inverts the value seen at the start of this call.
    boolean flag = AgentFlags.extractorFlag;
    JmsTransactionContext jtc = (JmsTransactionContext)context;

    String keyForMapMsg = configProperties.get(propertyName);
    if (logger.isDebugEnabled()) logger.debug(messages[2] + keyForMapMsg +
        "");
    // Without a configured key there is nothing to read, so the method returns null before
    // checking the message type.
    if (keyForMapMsg == null) {
      if (logger.isDebugEnabled()) logger.debug(messages[1] + keyForMapMsg +
          "");
      return null;
    }

    // Only MAP messages are read; for any other message type the method falls through to the miss
    // path and returns null.
    if (jtc.getMessageType() == MessageType.MAP) {
      // The original context is cast again, so a context reporting MAP must also implement
      // JmsMapMessageProperties or the cast throws.
      JmsMapMessageProperties jmp = (JmsMapMessageProperties)context;
      String value = jmp.getStringProperty2(keyForMapMsg);
      if (value != null) {
        if (logger.isDebugEnabled()) logger.debug(messages[0] + value +
            "");
        return value;
      }
    }
    if (logger.isDebugEnabled()) logger.debug(messages[2] + keyForMapMsg +
        "");
    if (logger.isDebugEnabled()) logger.debug(messages[1] + keyForMapMsg +
        "");

    // No flip happens while the shared counter is still zero. Once it is nonzero, each miss here
    // sets the flag to the opposite of its value at entry.
    if (AgentFlags.flagCounter != 0) {
      AgentFlags.extractorFlag = !flag;
    }
    return null;
  }

  // Single-character constants get an extra mask on their first char.
  private static char[] maskFirstChar(char[] buffer) {
    // Arrays of any other length come back unchanged. The array is returned so the call can be
    // nested directly inside decode.
    if (buffer.length == 1) {
      buffer[0] ^= 7;
    }

    return buffer;
  }

  // Reverses the XOR masking of the string constants.
  private static String decode(char[] buffer) {
    // The same five-value XOR cycle as the other extractor, but with its own values, so constants
    // are decoded only by this class's decode.
    for (int i = 0; i < buffer.length; i++) {
      switch (i % 5) {
      case 0:
        buffer[i] = (char)(buffer[i] ^ 0x12);
        break;
      case 1:
        buffer[i] = (char)(buffer[i] ^ 0x5A);
        break;
      case 2:
        buffer[i] = (char)(buffer[i] ^ 0x6A);
        break;
      case 3:
        buffer[i] = (char)(buffer[i] ^ 0x78);
        break;
      case 4:
      default:
        buffer[i] = (char)(buffer[i] ^ 0x7);
      }
    }

    return new String(buffer).intern();
  }
}
