/*
 * Decides whether a JMS message, carried in a JmsTransactionContext, satisfies a MessageMatchRule.
 * matches adapts the generic MatchPointMatcher call by casting its arguments and hands them to
 * matchMessage, which runs the correlation id, destination type, destination name, property and
 * content checks in that order and stops at the first one that returns false. The checks share one
 * BooleanHolder that records whether a configured criterion was met, and that flag is the final
 * answer. Property and map-entry value comparisons parse the rule's pattern text into the
 * property's declared JMS type. Debug texts and the logger name come from a static table filled at
 * class load by two XOR helpers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessagePropertyMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.PropertyMatchType;
import com.fenvetra.ee.util.javaspecific.BooleanHolder;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmsMessageMatcher
  implements MatchPointMatcher
{
  private static Logger logger;
  /**
   * Debug texts picked by index in the logging calls below; each entry is passed through
   * decodeToChars and then decodeString. Static initializers run in textual order, so this table
   * is filled before the static block below assigns the logger.
   */
  private static final String[] messages = { decodeString(decodeToChars("")),
      decodeString(decodeToChars("")),
      decodeString(decodeToChars("")),
      decodeString(decodeToChars("")),
      decodeString(decodeToChars("")),
      decodeString(decodeToChars("")),
      decodeString(decodeToChars("")),
      decodeString(decodeToChars("")),
      decodeString(decodeToChars("")),
      decodeString(decodeToChars("")),
      decodeString(decodeToChars("")), decodeString(decodeToChars("")),
      decodeString(decodeToChars("")),
      decodeString(decodeToChars("")),
      decodeString(decodeToChars("")),
      decodeString(decodeToChars("")),
      decodeString(decodeToChars("")),
      decodeString(decodeToChars("")),
      decodeString(decodeToChars("")),
      decodeString(decodeToChars("")),
      decodeString(decodeToChars("")),
      decodeString(decodeToChars("")) };

  static {
    logger = Logger.getLogger(decodeString(decodeToChars("")));
  }

  /**
   * The uri and normalizeURI arguments are not used. The casts run outside matchMessage's try
   * block, so a context that is not a JmsTransactionContext, or a rule that is not a
   * MessageMatchRule, throws ClassCastException to the caller instead of giving false.
   */
  public boolean matches(TransactionContext4 tc, IMatchPointRule matchPointData, String uri, boolean normalizeURI)
  {
    // A new holder that starts at false is made for each call, so no match state carries over
    // between messages.
    BooleanHolder isCustomMatchForced = new BooleanHolder(false);

    return matchMessage((JmsTransactionContext)tc, (MessageMatchRule)matchPointData, isCustomMatchForced);
  }

  /**
   * Returns false as soon as a configured criterion fails. Any exception thrown inside the checks
   * is logged at debug level and turned into false. Examples are a NumberFormatException from
   * parsing a pattern, or a ClassCastException when the context is not of the content type it
   * reports. For example, a rule whose destination type differs from the message's returns false
   * without the name, properties or content being examined.
   */
  public boolean matchMessage(JmsTransactionContext tc, MessageMatchRule messageMatchRule, BooleanHolder isMatched)
  {
    try {
      if (logger.isDebugEnabled()) {
        logger.debug(messages[2]);
      }

      // Each check returns true, and leaves the flag alone, when its part of the rule is null. It
      // returns false only when a configured part does not match.
      if (!checkCorrelationId(tc, messageMatchRule, isMatched))
        return false;
      if (!checkDestinationType(tc, messageMatchRule, isMatched))
        return false;
      if (!checkDestinationName(tc, messageMatchRule, isMatched))
        return false;
      if (!checkMessageProperties(tc, messageMatchRule, isMatched))
        return false;
      if (!checkMessageContent(tc, messageMatchRule, isMatched)) {
        return false;
      }
    }
    catch (Exception ex)
    {
      if (logger.isDebugEnabled()) {
        logger.debug(messages[1]);
      }
      return false;
    }

    if (logger.isDebugEnabled()) {
      logger.debug(messages[0] + isMatched.get());
    }
    // The answer is the flag, not merely that every check passed.
    return isMatched.get();
  }

  private boolean checkCorrelationId(JmsTransactionContext tc, MessageMatchRule messageMatchRule, BooleanHolder isMatched)
  {
    // The comparison itself is left to the rule's matchString on the message's correlation id.
    if (messageMatchRule.getJmsCorrelationID() != null) {
      if (logger.isDebugEnabled()) {
        logger.debug(messages[21] + messageMatchRule.getJmsCorrelationID().getMatchPattern() + messages[11] + tc.getCorrelationId());
      }

      if (!messageMatchRule.getJmsCorrelationID().matchString(tc.getCorrelationId())) {
        return false;
      }
      isMatched.set(true);

      if (logger.isDebugEnabled()) {
        logger.debug(messages[20] + tc.getCorrelationId());
      }
    }
    return true;
  }

  private boolean checkDestinationType(JmsTransactionContext tc, MessageMatchRule messageMatchRule, BooleanHolder isMatched)
  {
    // The two destination types are compared with !=.
    if (messageMatchRule.getDestination() != null) {
      if (logger.isDebugEnabled()) {
        logger.debug(messages[18] + messageMatchRule.getDestination().getDestinationType() + messages[11] + tc.getDestination().getType());
      }

      if (messageMatchRule.getDestination().getDestinationType() != tc.getDestination().getType()) {
        return false;
      }
      isMatched.set(true);

      if (logger.isDebugEnabled()) {
        logger.debug(messages[19] + tc.getDestination().getType());
      }
    }
    return true;
  }

  private boolean checkDestinationName(JmsTransactionContext tc, MessageMatchRule messageMatchRule, BooleanHolder isMatched)
  {
    // This check runs only after checkDestinationType has passed, which has already required the
    // destination data to match when it is present. It is skipped when no name pattern is given.
    if ((messageMatchRule.getDestination() != null) && (messageMatchRule.getDestination().getDestinationNameData() != null)) {
      if (logger.isDebugEnabled()) {
        logger.debug(messages[12] + messageMatchRule.getDestination().getDestinationNameData() + messages[11] + tc.getDestination().getName());
      }

      if (!messageMatchRule.getDestination().getDestinationNameData().matchString(tc.getDestination().getName())) {
        return false;
      }
      isMatched.set(true);

      if (logger.isDebugEnabled()) {
        logger.debug(messages[10] + tc.getDestination().getName());
      }
    }
    return true;
  }

  private boolean checkMessageProperties(JmsTransactionContext tc, MessageMatchRule messageMatchRule, BooleanHolder isMatched)
  {
    // Every listed property must pass, so the entries are combined with AND. Entries are evaluated
    // in list order and the loop stops at the first failure.
    if (messageMatchRule.getMessageProperties() != null) {
      for (MessagePropertyMatchData messagePropertyMatchData : messageMatchRule.getMessageProperties())
      {
        boolean result = false;

        if (logger.isDebugEnabled()) {
          logger.debug(messages[3] + messagePropertyMatchData.getMatchType() + messages[15] + messagePropertyMatchData.getName());
        }

        // A null match type makes this switch throw NullPointerException, which matchMessage turns
        // into false.
        switch (messagePropertyMatchData.getMatchType()) {
        case CHECK_FOR_EXISTENCE:
          if (!tc.hasProperty(messagePropertyMatchData.getName()))
          {
            break;
          }
          result = true;

          if (logger.isDebugEnabled()) {
            logger.debug(messages[14]);
          }
          break;
        case CHECK_FOR_NON_EXISTENCE:
          // For non-existence, result records that the property was found. For example, rule
          // entries [exists "a", not-exists "b"] against a message holding both "a" and "b": the
          // first entry passes, the second sets result to true and the method returns false.
          if (!tc.hasProperty(messagePropertyMatchData.getName())) {
            break;
          }
          result = true;
          break;
        case COMPARE_VALUE:
          if (!matchPropertyValue(messagePropertyMatchData, tc))
            break;
          if (logger.isDebugEnabled()) {
            logger.debug(messages[13]);
          }
          result = true;
          break;
        }

        // For existence and value checks, result being true means the requirement was met.
        if (((messagePropertyMatchData.getMatchType() == PropertyMatchType.CHECK_FOR_EXISTENCE) || (messagePropertyMatchData.getMatchType() == PropertyMatchType.COMPARE_VALUE)) && (!result))
        {
          if (logger.isDebugEnabled()) {
            logger.debug(messages[17]);
          }
          return false;
        }
        if ((messagePropertyMatchData.getMatchType() == PropertyMatchType.CHECK_FOR_NON_EXISTENCE) && (result))
        {
          logger.debug(messages[16]);
          return false;
        }
      }
    }

    // Reached when every listed property passed or none was configured, and the flag is set in
    // both cases.
    isMatched.set(true);
    return true;
  }

  private boolean checkMessageContent(JmsTransactionContext tc, MessageMatchRule messageMatchRule, BooleanHolder isMatched)
  {
    // The message type must equal the rule's type. Only TEXT and MAP bodies are examined further;
    // for any other type, equal types are enough to pass and this method does not set the flag.
    if (messageMatchRule.getMessageContent() != null) {
      if (logger.isDebugEnabled()) {
        logger.debug(messages[7]);
      }

      if (messageMatchRule.getMessageContent().getMessageMatchType() != tc.getMessageType()) {
        return false;
      }

      if (tc.getMessageType() == MessageType.TEXT) {
        // The cast relies on a TEXT context also being a JmsTextMessage; if it is not, the
        // ClassCastException is caught in matchMessage.
        JmsTextMessage jmsTextMessage = (JmsTextMessage)tc;

        if (logger.isDebugEnabled()) {
          logger.debug(messages[9] + messageMatchRule.getMessageContent().getTextMessageMatchData() + messages[6] + jmsTextMessage.getText());
        }

        if (!messageMatchRule.getMessageContent().getTextMessageMatchData().matchString(jmsTextMessage.getText())) {
          return false;
        }

        if (logger.isDebugEnabled()) {
          logger.debug(messages[8] + jmsTextMessage.getText());
        }

        isMatched.set(true);
      }
      if (tc.getMessageType() == MessageType.MAP) {
        // Map entries are evaluated by checkMapMessage, which sets the flag for each entry that
        // passes.
        checkMapMessage(tc, messageMatchRule, isMatched);
      }
    }
    return true;
  }

  /**
   * Applies the same existence, non-existence and value rules as checkMessageProperties, but to
   * entries in the map body. It differs in setting the flag after each passing entry instead of
   * once at the end. With a null entry list it returns true and leaves the flag untouched.
   */
  private boolean checkMapMessage(JmsTransactionContext tc, MessageMatchRule messageMatchRule, BooleanHolder isMatched)
  {
    // The cast relies on a MAP context also implementing JmsMapMessageProperties.
    JmsMapMessageProperties mapMessage = (JmsMapMessageProperties)tc;

    if (messageMatchRule.getMessageContent().getMapMessageMatchData() != null) {
      for (MessagePropertyMatchData mapMessageMatchData : messageMatchRule.getMessageContent().getMapMessageMatchData())
      {
        if (logger.isDebugEnabled()) {
          logger.debug(messages[3] + mapMessageMatchData.getMatchType());
        }

        boolean result = false;

        switch (mapMessageMatchData.getMatchType()) {
        case CHECK_FOR_EXISTENCE:
          if (!mapMessage.propertyExists(mapMessageMatchData.getName()))
          {
            break;
          }
          result = true;

          if (logger.isDebugEnabled()) {
            logger.debug(messages[5] + mapMessageMatchData.getName());
          }
          break;
        case CHECK_FOR_NON_EXISTENCE:
          if (!mapMessage.propertyExists(mapMessageMatchData.getName())) {
            break;
          }
          result = true;
          break;
        case COMPARE_VALUE:
          if (!matchMapPropertyValue(mapMessageMatchData, mapMessage))
            break;
          if (logger.isDebugEnabled()) {
            logger.debug(messages[4] + mapMessageMatchData.getName());
          }
          result = true;
          break;
        }

        if ((mapMessageMatchData.getMatchType() == PropertyMatchType.CHECK_FOR_EXISTENCE) || (mapMessageMatchData.getMatchType() == PropertyMatchType.COMPARE_VALUE))
        {
          if (!result)
            return false;
          isMatched.set(true);
        }

        if (mapMessageMatchData.getMatchType() == PropertyMatchType.CHECK_FOR_NON_EXISTENCE) {
          if (result)
            return false;
          isMatched.set(true);
        }
      }
    }

    return true;
  }

  private boolean matchPropertyValue(MessagePropertyMatchData messagePropertyMatchData, JmsTransactionContext transactionContext)
  {
    String propertyName = messagePropertyMatchData.getName();

    // The rule's pattern text is parsed as this declared type and then compared with the property
    // as read by the getter of that type. A null type throws from the switch, and any constant not
    // listed here falls through to false.
    JMSPropertyType expectedType = messagePropertyMatchData.getType();

    switch (expectedType) {
    case BOOLEAN:
      // Boolean.parseBoolean gives true only for "true" in any letter case, so any other pattern
      // text is compared as false.
      return Boolean.parseBoolean(messagePropertyMatchData.getValue().getMatchPattern()) == 
        transactionContext.getBooleanProperty(propertyName);
    case BYTE:
      // The valueOf parsers throw NumberFormatException on text they cannot read, which
      // matchMessage turns into false. For example, type INT with pattern "42" matches a property
      // of 42, while pattern "4.2" throws. Double.equals and Float.equals compare bit patterns, so
      // NaN equals NaN but 0.0 does not equal -0.0.
      return Byte.valueOf(messagePropertyMatchData.getValue().getMatchPattern()).equals(transactionContext.getByteProperty(propertyName));
    case DOUBLE:
      return Double.valueOf(messagePropertyMatchData.getValue().getMatchPattern()).equals(transactionContext.getDoubleProperty(propertyName));
    case FLOAT:
      return Float.valueOf(messagePropertyMatchData.getValue().getMatchPattern()).equals(transactionContext.getFloatProperty(propertyName));
    case INT:
      return Integer.valueOf(messagePropertyMatchData.getValue().getMatchPattern()).equals(transactionContext.getIntProperty(propertyName));
    case LONG:
      return Long.valueOf(messagePropertyMatchData.getValue().getMatchPattern()).equals(transactionContext.getLongProperty(propertyName));
    case STRING:
      // STRING values use the rule's own matchString instead of equals.
      return messagePropertyMatchData.getValue().matchString(transactionContext.getStringProperty(propertyName));
    }

    return false;
  }

  /**
   * Mirrors matchPropertyValue, but reads values from the map body through the Property2 getters,
   * with the same parsing, exception and fall-through behaviour.
   */
  private boolean matchMapPropertyValue(MessagePropertyMatchData messagePropertyMatchData, JmsMapMessageProperties mapMessage)
  {
    String propertyName = messagePropertyMatchData.getName();

    JMSPropertyType expectedType = messagePropertyMatchData.getType();

    switch (expectedType) {
    case BOOLEAN:
      return Boolean.parseBoolean(messagePropertyMatchData.getValue().getMatchPattern()) == 
        mapMessage.getBooleanProperty2(propertyName);
    case BYTE:
      return Byte.valueOf(messagePropertyMatchData.getValue().getMatchPattern()).equals(mapMessage.getByteProperty2(propertyName));
    case DOUBLE:
      return Double.valueOf(messagePropertyMatchData.getValue().getMatchPattern()).equals(mapMessage.getDoubleProperty2(propertyName));
    case FLOAT:
      return Float.valueOf(messagePropertyMatchData.getValue().getMatchPattern()).equals(mapMessage.getFloatProperty2(propertyName));
    case INT:
      return Integer.valueOf(messagePropertyMatchData.getValue().getMatchPattern()).equals(mapMessage.getIntProperty2(propertyName));
    case LONG:
      return Long.valueOf(messagePropertyMatchData.getValue().getMatchPattern()).equals(mapMessage.getLongProperty2(propertyName));
    case STRING:
      return messagePropertyMatchData.getValue().matchString(mapMessage.getStringProperty2(propertyName));
    }

    return false;
  }

  // first stage of the XOR decoding of the string constants
  private static char[] decodeToChars(String paramString) {
    // Copies the text into a new char array. Only when the array holds exactly one char is the key
    // 8, so the bit test passes and that char is XORed with 8; longer or empty input is returned
    // unchanged.
    int key = 0;
    char[] chars = paramString.toCharArray();
    if (chars.length == 1)
      key = 8;
    else {
      key = 0;
    }
    if ((key & 0x8) != 0) {
      chars[0] = ((char)(chars[0] ^ key));
    }
    return chars;
  }

  // second stage: XOR with a repeating five-value key
  private static String decodeString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key = 0;
      // The key cycles with position modulo 5 through 123, 57, 124, 27 and 8; for example, index 7
      // gives 7 % 5 = 2 and key 124. Because XOR undoes itself, applying the same cycle again
      // restores the input.
      switch (i % 5) {
      case 0:
        key = 123;
        break;
      case 1:
        key = 57;
        break;
      case 2:
        key = 124;
        break;
      case 3:
        key = 27;
        break;
      default:
        key = 8;
      }
      chars[i] = ((char)(chars[i] ^ key));
    }
    // Interning makes equal results share one String instance.
    return new String(chars).intern();
  }
}
