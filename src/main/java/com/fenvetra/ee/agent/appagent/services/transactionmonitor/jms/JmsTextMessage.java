/*
 * Wraps a JMS text message and caches the text on first read. `reset` clears the cache before the
 * parent's reset, so a reused instance never shows the previous message's text. The constructor
 * fixes the message type to TEXT.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmsTextMessage extends ExitCallBase {
   private static Logger logger;
   private String text;
   private static final String[] labels;

   public JmsTextMessage() {
      this.messageType = MessageType.TEXT;
   }

   @Override
   public void reset() {
      // Must clear the cache before the parent's reset so a recycled wrapper does not keep the old
      // text.
      this.text = null;
      super.reset();
   }

   // Reads the text lazily and caches it until reset.
   public String getText() {
      // Reads through `JmsReflectionUtil` only while the cache is null, so later calls return the
      // stored value.
      if (this.text == null) {
         this.text = JmsReflectionUtil.getMessageId(this.message);
      }

      return this.text;
   }

   @Override
   public String toString() {
      // At trace level the cached `text` field is shown directly, without calling `getText`, so it
      // prints null if the text was never read. When `AgentFlags.verbose` is also set, the
      // parent's text is appended twice.
      boolean traceEnabled = logger.isTraceEnabled();
      StringBuilder builder = new StringBuilder();
      builder.append(labels[0]);
      if (traceEnabled) {
         builder.append(labels[1]).append(this.text).append('\'');
         builder.append(super.toString());
         if (AgentFlags.verbose) {
            builder.append("").append(super.toString());
         }
      } else {
         builder.append("").append(super.toString());
      }

      builder.append(']');
      return builder.toString();
   }

   // Applies the single-character key step of the string decoding.
   private static char[] decodeChars(String value) {
      char[] chars = value.toCharArray();
      if (chars.length == 1) {
         // Only one-character input gets this extra XOR step.
         chars[0] ^= 0x6e;
      }
      return chars;
   }

   // Decodes an obfuscated string literal with a repeating five-value XOR key.
   private static String decodeString(char[] chars) {
      int length = chars.length;
      char[] buffer = chars;

      // In-place XOR whose five keys repeat by character position. The result is interned.
      for(int index = 0; length > index; ++index) {
         char current = buffer[index];
         int key;
         switch(index % 5) {
         case 0:
            key = 118;
            break;
         case 1:
            key = 47;
            break;
         case 2:
            key = 95;
            break;
         case 3:
            key = 20;
            break;
         default:
            key = 110;
         }

         buffer[index] = (char)(current ^ key);
      }

      return (new String(buffer)).intern();
   }

   static {
      // The two labels are read by index in `toString`: index 0 starts the output and index 1
      // comes before the quoted text.
      String[] decodedLabels = new String[]{decodeString(decodeChars("")), decodeString(decodeChars(""))};
      labels = decodedLabels;
      logger = Logger.getLogger(decodeString(decodeChars("")));
   }
}
