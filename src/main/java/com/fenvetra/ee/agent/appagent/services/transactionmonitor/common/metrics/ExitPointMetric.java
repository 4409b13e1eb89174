/*
 * Extends the base transaction metric with an exit point type, exit point name, metric name,
 * optional override id and an includeName flag. createMetric builds its path through
 * buildExitPointRequest, which adds an identity property (exit point name, type or override id)
 * and a metric-name property on top of the base path. getSubMetrics builds one exit-scope metric
 * from the metric name. Instances are pooled: create takes the pooled instance and empties the
 * slot, and recycle resets reusable instances and puts them back.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.protocol.MetricHandle;
import com.fenvetra.protocol.MetricNode;
import com.fenvetra.protocol.MetricScope;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ObjectPool;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ExitPointMetric extends BaseTransactionMetric2 {
   /**
    * Decoded with this class's own private xorChars and xorDecode, whose constants differ from the
    * base class's.
    */
   private static Logger logger = Logger.getLogger(xorDecode(xorChars("")));
   protected TransactionExitPointType exitPointType;
   protected String exitPointName;
   protected String metricName;
   /**
    * When non-null, this value is the identity property and no tracking lookup happens.
    */
   protected String overrideId;
   protected boolean includeName;
   /**
    * Shared by all instances. create reads and empties it, and recycle fills it.
    */
   static final ObjectPool<ExitPointMetric> pool = new ObjectPool();
   /**
    * Index 2 is the identity property key and 1 the metric-name key. 3 is a format applied to 0
    * and the metric name, 4 and 5 are segment prefixes, 6 and 7 are toString separators, and 8 is
    * the trace prefix.
    */
   private static final String[] encodedStrings = new String[]{xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars(""))};

   public ExitPointMetric(long sourceId, String label, BTPerformanceCounterType counterType, TransactionExitPointType exitPointType, String exitPointName, String metricName, boolean includeName) {
      super(sourceId, label, counterType);
      this.exitPointType = exitPointType;
      this.exitPointName = exitPointName;
      this.metricName = metricName;
      this.includeName = includeName;
   }

   /**
    * Same as the other constructor but sets overrideId, so buildExitPointRequest uses it in place
    * of the name or type.
    */
   public ExitPointMetric(long sourceId, String label, BTPerformanceCounterType counterType, TransactionExitPointType exitPointType, String exitPointName, String metricName, String overrideId, boolean includeName) {
      super(sourceId, label, counterType);
      this.exitPointType = exitPointType;
      this.exitPointName = exitPointName;
      this.metricName = metricName;
      this.overrideId = overrideId;
      this.includeName = includeName;
   }

   public TransactionExitPointType getExitPointType() {
      return this.exitPointType;
   }

   public String getMetricName() {
      return this.metricName;
   }

   @Override
   public Metric[] getSubMetrics() {
      // With includeName the segment uses prefix 4, and without it prefix 5. When includeName and
      // shortCircuit are both true, both segments are added. Either way exactly one Metric is
      // returned, named by the path plus the counter-type key.
      MetricNode builder = new MetricNode(MetricScope.EXIT);
      if(this.includeName) {
         builder.addSegment(encodedStrings[4] + this.metricName);
      }

      if(!this.includeName || AgentFlags.shortCircuit) {
         builder.addSegment(encodedStrings[5] + this.metricName);
      }

      String metricPath = builder.getPath() + CounterTypeKeys.toKey(this.counterType);
      return new Metric[]{MetricFactory.create(metricPath, this.counterType)};
   }

   @Override
   public Metric createMetric() {
      // Mirrors the base createMetric but starts from buildExitPointRequest, so the identity and
      // metric-name properties are part of the handle.
      MetricNode metricBuilder = this.buildExitPointRequest();
      MetricHandle handle = new MetricHandle(metricBuilder, CounterTypeKeys.toKey(this.counterType));
      if(logger.isTraceEnabled()) {
         logger.trace(encodedStrings[8] + handle + "");
      }

      return MetricFactory.create(handle.getName(), this.counterType);
   }

   // uses the exit point name when it is tracked by name, otherwise the exit point type or the override id
   protected MetricNode buildExitPointRequest() {
      // Read once so every branch in this call sees the same value.
      boolean debugCheck = AgentFlags.shortCircuit;
      MetricNode metricBuilder = this.buildRequest();
      if(null == this.overrideId) {
         if(this.agentConfig.tracksByName(this.exitPointType, this.exitPointName)) {
            // A name-tracked exit point is identified by its name. With the flag off, the method
            // returns right after the metric-name property, so no type property is added.
            metricBuilder.addProperty(encodedStrings[2], this.exitPointName);
            if(!debugCheck) {
               // With includeName the value is encodedStrings[3] formatted with encodedStrings[0]
               // and the metric name; otherwise it is the bare metric name.
               metricBuilder.addProperty(encodedStrings[1], this.includeName?String.format(encodedStrings[3], new Object[]{encodedStrings[0], this.metricName}):this.metricName);
               return metricBuilder;
            }
         }

         // Reached when the exit point is not tracked by name, or when it is but the flag is on.
         // The exit point type's string form becomes the identity.
         metricBuilder.addProperty(encodedStrings[2], ConstantKeys.stringOf(this.exitPointType, this.exitPointType));
         if(debugCheck) {
            metricBuilder.addProperty(encodedStrings[2], String.valueOf(this.overrideId));
         }
      } else {
         // An explicit override id replaces both the name lookup and the type.
         metricBuilder.addProperty(encodedStrings[2], String.valueOf(this.overrideId));
      }

      // Same metric-name value as the early-return branch, so every path ends with this property.
      metricBuilder.addProperty(encodedStrings[1], this.includeName?String.format(encodedStrings[3], new Object[]{encodedStrings[0], this.metricName}):this.metricName);
      return metricBuilder;
   }

   @Override
   public int hashCode() {
      // Seeds with 17, then mixes in the base hash, the exit type and the metric name if present.
      // With base and type hashes of 0 and a null name, the result is 37*17 = 629.
      int result = 17;
      result = 37 * result + super.hashCode();
      result = 37 * result + ConstantKeys.hashCodeOf(this.exitPointType);
      if(this.metricName != null) {
         result = 37 * result + this.metricName.hashCode();
      }

      return result;
   }

   @Override
   public boolean equals(Object object) {
      if(!(object instanceof ExitPointMetric)) {
         return false;
      } else {
         ExitPointMetric other = (ExitPointMetric)object;
         // Requires the base fields to match, then the same exit type reference and an equal
         // metric name. exitPointName, overrideId and includeName are not compared.
         if(super.equals(other)) {
            if(this.exitPointType != other.getExitPointType()) {
               return false;
            } else if(!this.metricName.equals(other.getMetricName())) {
               return false;
            } else {
               return true;
            }
         } else {
            return false;
         }
      }
   }

   @Override
   public String toString() {
      // Appends the source id and metric name to the base text.
      return super.toString() + encodedStrings[7] + this.sourceId + encodedStrings[6] + this.getMetricName() + "";
   }

   // reuses a pooled instance when one is available
   public static ExitPointMetric create(long sourceId, String label, BTPerformanceCounterType counterType, TransactionExitPointType exitPointType, String exitPointId, String metricName, boolean includeName) {
      // Taking an instance sets the slot to null, so a later call cannot receive the same object.
      // Every field create accepts is overwritten. overrideId stays null from reset, and reusable
      // stays false until setReusable is called.
      ExitPointMetric m = pool.get();
      if(m == null) {
         m = new ExitPointMetric(sourceId, label, counterType, exitPointType, exitPointId, metricName, includeName);
      } else {
         pool.set(null);
         m.sourceId = sourceId;
         m.label = label;
         m.counterType = counterType;
         m.exitPointType = exitPointType;
         m.exitPointName = exitPointId;
         m.metricName = metricName;
         m.includeName = includeName;
      }

      return m;
   }

   @Override
   public void recycle() {
      // Pools only instances marked reusable and only when the slot is empty; otherwise the
      // instance is simply dropped. reset runs first so the pooled object holds no old identity.
      if(this.reusable && pool.get() == null) {
         this.reset();
         pool.set(this);
      }

   }

   @Override
   protected void reset() {
      // Beyond the base fields, clears overrideId, exit type and metric name; exitPointName and
      // includeName keep their values until create overwrites them.
      super.reset();
      this.overrideId = null;
      this.exitPointType = null;
      this.metricName = null;
   }

   /**
    * A one-character string gets an extra XOR with 80 before xorDecode.
    */
   private static char[] xorChars(String s) {
      char[] chars = s.toCharArray();
      if(chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 80);
      }

      return chars;
   }

   /**
    * Same scheme as the base class, with this class's five constants chosen by i % 5; index 6 has
    * 6 % 5 = 1 and uses 89.
    */
   private static String xorDecode(char[] chars) {
      int l = chars.length;

      for(int i = 0; l > i; ++i) {
         chars[i] = (char)(chars[i] ^ (i % 5 == 2?102:(i % 5 == 1?89:(i % 5 == 4?80:(i % 5 == 0?86:66)))));
      }

      return (new String(chars)).intern();
   }
}
