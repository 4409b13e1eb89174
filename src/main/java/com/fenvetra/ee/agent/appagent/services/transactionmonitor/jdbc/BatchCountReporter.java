/*
 * A cleanup hook that, when both hit counters kept by ConnectionVendorResolver are non-zero,
 * writes them to that class's log as one info line and then sets both counters back to zero.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

final class BatchCountReporter implements CleanupHook {
   private static final String[] strings = new String[]{decodeString("".toCharArray()), decodeString("".toCharArray())};

   public void run() {
      // If either counter is zero nothing is logged and neither is reset, so a single non-zero
      // count carries over to the next run.
      if (ConnectionVendorResolver.getNameHits() != 0 && ConnectionVendorResolver.getUrlHits() != 0) {
         ConnectionVendorResolver.getLog().info(strings[1] + ConnectionVendorResolver.getNameHits() + strings[0] + ConnectionVendorResolver.getUrlHits() + "");
         ConnectionVendorResolver.setNameHits(0);
         ConnectionVendorResolver.setUrlHits(0);
      }

   }

   // XOR-decodes an obfuscated string constant
   private static String decodeString(char[] chars) {
      int length = chars.length;

      for(int i = 0; i < length; ++i) {
         chars[i] = (char)(chars[i] ^ (new int[]{119, 65, 37, 65, 88})[i % (new int[]{119, 65, 37, 65, 88}).length]);
      }

      return (new String(chars)).intern();
   }
}
