/*
 * Supplies the destination name as the name part for a JMS exit call. It reads the name from the
 * message context of the payload and logs it at debug level first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class JmsExitCallNameResolver extends ExitCallNameBuilder {
   private static final Logger logger;
   private static final String debugPrefix;

   @Override
   public String extractValue(TransactionContext4 payload, Map<String, String> properties) {
      // The payload must be an `ExitCallBase`; any other `TransactionContext4` fails here with a
      // `ClassCastException`.
      ExitCallBase exitCall = (ExitCallBase)payload;
      if (logger.isDebugEnabled()) {
         logger.debug(debugPrefix + exitCall.getMessageContext().getDestinationName() + "");
      }

      return exitCall.getMessageContext().getDestinationName();
   }

   // Applies the single-character key step of the string decoding.
   private static char[] toKeyChars(String value) {
      char[] chars = value.toCharArray();
      // Only one-character input gets this extra XOR step.
      if (chars.length == 1) {
         chars[0] ^= 0x2f;
      }
      return chars;
   }

   // Decodes an obfuscated string literal with a repeating five-value XOR key.
   private static String decodeChars(char[] chars) {
      int length = chars.length;
      char[] buffer = chars;

      // Decodes in place with five keys that repeat by position, then interns the result.
      for(int index = 0; length > index; ++index) {
         char current = buffer[index];
         int key;
         switch(index % 5) {
         case 0:
            key = 56;
            break;
         case 1:
            key = 53;
            break;
         case 2:
            key = 7;
            break;
         case 3:
            key = 69;
            break;
         default:
            key = 47;
         }

         buffer[index] = (char)(current ^ key);
      }

      return (new String(buffer)).intern();
   }

   static {
      debugPrefix = decodeChars(toKeyChars(""));
      logger = Logger.getLogger(decodeChars(toKeyChars("")));
   }
}
