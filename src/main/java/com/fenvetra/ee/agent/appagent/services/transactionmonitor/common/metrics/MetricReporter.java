/*
 * Adds values to the aggregator a transaction's metric cache returns for a descriptor, then
 * recycles the descriptor. Every method follows the same steps: lookup, add, recycle.
 * DuplicateMetricException and MetricDefinitionException are logged as warnings and not rethrown.
 * Because recycle follows add, a failed lookup leaves the descriptor unrecycled. The variants
 * differ only in the amount added and whether add receives a second true argument.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.DuplicateMetricException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MetricReporter {
   private static final Logger logger = Logger.getLogger(xorDecode(xorChars("")));
   /**
    * Equals the literal 1 that recordUnit and recordDefault pass.
    */
   public static final int DEFAULT_INCREMENT = 1;
   /**
    * Index 0 prefixes duplicate-metric warnings and index 1 definition warnings.
    */
   private static final String[] encodedStrings = new String[]{xorDecode(xorChars("")), xorDecode(xorChars(""))};

   public void recordUnit(TransactionContext context, MetricDescriptor metricDescriptor) {
      try {
         context.getMetricCache().lookup(metricDescriptor).add(1L);
         // Runs only after a successful add; if lookup throws, the catch logs the descriptor's
         // toString and it is not recycled.
         metricDescriptor.recycle();
      } catch (DuplicateMetricException e) {
         logger.warn(encodedStrings[0] + metricDescriptor.toString() + "", e);
      } catch (MetricDefinitionException e) {
         logger.warn(encodedStrings[1] + metricDescriptor.toString() + "", e);
      }

   }

   public void recordDefault(TransactionContext context, MetricDescriptor metricDescriptor) {
      // Goes through the int overload with 1, so the result matches the two-argument recordUnit,
      // which adds 1L.
      this.recordUnit(context, metricDescriptor, 1);
   }

   public void recordUnit(TransactionContext context, MetricDescriptor metricDescriptor, int value) {
      try {
         // The int value goes to add without widening to the long form used by recordCount.
         context.getMetricCache().lookup(metricDescriptor).add(value);
         metricDescriptor.recycle();
      } catch (DuplicateMetricException e) {
         logger.warn(encodedStrings[0] + metricDescriptor.toString() + "", e);
      } catch (MetricDefinitionException e) {
         logger.warn(encodedStrings[1] + metricDescriptor.toString() + "", e);
      }

   }

   public void recordCount(TransactionContext context, MetricDescriptor metricDescriptor, long count) {
      try {
         context.getMetricCache().lookup(metricDescriptor).add(count);
         metricDescriptor.recycle();
      } catch (DuplicateMetricException e) {
         logger.warn(encodedStrings[0] + metricDescriptor.toString() + "", e);
      } catch (MetricDefinitionException e) {
         logger.warn(encodedStrings[1] + metricDescriptor.toString() + "", e);
      }

   }

   public void record(TransactionContext context, MetricDescriptor metricDescriptor, long value) {
      // Plain alias; behaves exactly like recordCount.
      recordCount(context, metricDescriptor, value);
   }

   public void recordValueTracked(TransactionContext context, MetricDescriptor metricDescriptor, long value) {
      try {
         // Same flow as recordCount, but add also receives true as a second argument.
         context.getMetricCache().lookup(metricDescriptor).add(value, true);
         metricDescriptor.recycle();
      } catch (DuplicateMetricException e) {
         logger.warn(encodedStrings[0] + metricDescriptor.toString() + "", e);
      } catch (MetricDefinitionException e) {
         logger.warn(encodedStrings[1] + metricDescriptor.toString() + "", e);
      }

   }

   public void recordCountTracked(TransactionContext context, MetricDescriptor metricDescriptor, int count) {
      try {
         // int counterpart of recordValueTracked, also passing true to add.
         context.getMetricCache().lookup(metricDescriptor).add(count, true);
         metricDescriptor.recycle();
      } catch (DuplicateMetricException e) {
         logger.warn(encodedStrings[0] + metricDescriptor.toString() + "", e);
      } catch (MetricDefinitionException e) {
         logger.warn(encodedStrings[1] + metricDescriptor.toString() + "", e);
      }

   }

   private static char[] xorChars(String s) {
      char[] chars = s.toCharArray();
      if(chars.length == 1) {
         // A one-character string gets an extra XOR with 66 before xorDecode.
         chars[0] = (char)(chars[0] ^ 66);
      }

      return chars;
   }

   private static String xorDecode(char[] chars) {
      int l = chars.length;

      for(int i = 0; l > i; ++i) {
         // Each char is XORed with one of five constants chosen by i % 5; index 3 uses 98. The
         // result is interned.
         chars[i] = (char)(chars[i] ^ (i % 5 == 2?37:(i % 5 == 1?74:(i % 5 == 4?66:(i % 5 == 0?35:98)))));
      }

      return (new String(chars)).intern();
   }
}
