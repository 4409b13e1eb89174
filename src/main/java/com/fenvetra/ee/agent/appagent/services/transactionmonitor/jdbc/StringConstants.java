/*
 * Holds four string constants decoded once in the static initializer, plus a newline constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

public class StringConstants {
   public static final String NEWLINE = "\n";
   public static final String LITERAL_B;
   public static final String LITERAL_C;
   public static final String LITERAL_D;
   public static final String LITERAL_E;

   static {
      // Each value goes through decodeString, which XORs every character with a five-entry key
      // repeated by position and interns the result, so equal decoded strings share one instance.
      LITERAL_D = decodeString("".toCharArray());
      LITERAL_C = decodeString("".toCharArray());
      LITERAL_B = decodeString("".toCharArray());
      LITERAL_E = decodeString("".toCharArray());
   }

   // XOR-decodes an obfuscated string constant
   private static String decodeString(char[] chars) {
      int length = chars.length;

      for(int i = 0; i < length; ++i) {
         chars[i] = (char)(chars[i] ^ (new int[]{21, 65, 50, 30, 21})[i % (new int[]{21, 65, 50, 30, 21}).length]);
      }

      return (new String(chars)).intern();
   }
}
