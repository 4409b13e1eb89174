/*
 * Builds one transaction metric identified by a source id, an optional label and a counter type.
 * buildRequest assembles a root-scope MetricNode path, and createMetric wraps it with the
 * counter-type key in a MetricHandle and passes the handle's name to MetricFactory. Instances
 * carry a reusable flag and a reset method so subclasses can pool them; recycle here does nothing.
 * The path segment, property keys and log text come from encodedStrings, which xorDecode fills
 * once at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.protocol.MetricHandle;
import com.fenvetra.protocol.MetricNode;
import com.fenvetra.protocol.MetricScope;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentRegistry;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.util.ActivatableMetric;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.collections.ObjectUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class BaseTransactionMetric2 implements ActivatableMetric {
   private static final Logger logger = Logger.getLogger(xorDecode(xorChars("")));
   /**
    * A single shared zero-length array, so getSubMetrics reports no sub-metrics without allocating
    * on each call.
    */
   private static final Metric[] EMPTY_METRICS = new Metric[0];
   protected long sourceId;
   protected BTPerformanceCounterType counterType;
   /**
    * False by default; only setReusable turns it on, and reset turns it off again.
    */
   protected boolean reusable = false;
   protected String label;
   /**
    * Taken from the AgentRegistry singleton in the constructor; it is final, so reset leaves it
    * alone, and subclasses query it for name tracking.
    */
   protected final AgentRegistry agentConfig;
   /**
    * Decoded once at class init. Index 4 is the path segment, 2 and 3 are the property keys for
    * source id and label, 1 prefixes the trace message and 0 prefixes toString.
    */
   private static final String[] encodedStrings = new String[]{xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars(""))};

   public BaseTransactionMetric2(long sourceId, String label, BTPerformanceCounterType counterType) {
      this.sourceId = sourceId;
      this.counterType = counterType;
      this.label = label;
      this.agentConfig = AgentRegistry.getInstance();
   }

   public long getSourceId() {
      return this.sourceId;
   }

   public BTPerformanceCounterType getCounterType() {
      return this.counterType;
   }

   /**
    * Adds the segment first, then the source id, then the label. Subclasses call this and append
    * their own properties after these.
    */
   protected MetricNode buildRequest() {
      MetricNode metricBuilder = new MetricNode(MetricScope.ROOT);
      metricBuilder.addSegment(encodedStrings[4]);
      metricBuilder.addProperty(encodedStrings[2], String.valueOf(this.sourceId));
      // A null label leaves the property out entirely, so the path never carries a label value of
      // "null".
      if(null != this.label) {
         if(this.label != null) {
            metricBuilder.addProperty(encodedStrings[3], this.label);
         }
      }

      return metricBuilder;
   }

   public Metric[] getSubMetrics() {
      return EMPTY_METRICS;
   }

   /**
    * The MetricHandle combines the node path with the key that CounterTypeKeys gives for
    * counterType. Only the handle's name and the counter type reach MetricFactory.
    */
   public Metric createMetric() {
      MetricNode metricBuilder = this.buildRequest();
      MetricHandle handle = new MetricHandle(metricBuilder, CounterTypeKeys.toKey(this.counterType));
      // The guard skips building the concatenated message, including handle's string form, when
      // trace logging is off.
      if(logger.isTraceEnabled()) {
         logger.trace(encodedStrings[1] + handle + "");
      }

      return MetricFactory.create(handle.getName(), this.counterType);
   }

   @Override
   public int hashCode() {
      // Starts from the counter type's hash and mixes in the label only when present; for example,
      // 5 and a label hash of 2 give 37*5+2 = 187. sourceId is left out, which stays consistent
      // with equals because equal objects share counter type and label.
      int result = ConstantKeys.hashCodeOf(this.counterType);
      if(null != this.label) {
         result = 37 * result + this.label.hashCode();
      }

      return result;
   }

   @Override
   public boolean equals(Object object) {
      if(!(object instanceof BaseTransactionMetric2)) {
         return false;
      } else {
         BaseTransactionMetric2 other = (BaseTransactionMetric2)object;
         // Source id is compared through the getter, counter type by reference, and label with
         // nullSafeEquals, so two null labels count as equal.
         if(this.sourceId != other.getSourceId()) {
            return false;
         } else if(this.counterType != other.getCounterType()) {
            return false;
         } else if(!ObjectUtils.nullSafeEquals(this.label, other.label)) {
            return false;
         } else {
            return true;
         }
      }
   }

   @Override
   public String toString() {
      return encodedStrings[0] + ConstantKeys.stringOf(this.counterType, this.counterType) + "";
   }

   /**
    * Does nothing here; ExitPointMetric overrides it to hand instances back to its pool.
    */
   public void recycle() {
   }

   /**
    * Clears the identity fields and the reusable flag so a pooled instance carries nothing from
    * its previous use.
    */
   protected void reset() {
      this.sourceId = 0L;
      this.counterType = null;
      this.label = null;
      this.reusable = false;
   }

   public void setReusable(boolean b) {
      this.reusable = b;
   }

   public boolean isReusable() {
      return this.reusable;
   }

   /**
    * Turns the string into a char array; a one-character string gets an extra XOR with 38 before
    * xorDecode runs.
    */
   private static char[] xorChars(String s) {
      char[] chars = s.toCharArray();
      if(chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 38);
      }

      return chars;
   }

   /**
    * XORs each char with one of five constants picked by i % 5; for example, the char at index 7
    * has 7 % 5 = 2 and uses 77. The result is interned.
    */
   private static String xorDecode(char[] chars) {
      int l = chars.length;

      for(int i = 0; l > i; ++i) {
         chars[i] = (char)(chars[i] ^ (i % 5 == 2?77:(i % 5 == 1?11:(i % 5 == 4?38:(i % 5 == 0?23:68)))));
      }

      return (new String(chars)).intern();
   }
}
