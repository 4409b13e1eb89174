/*
 * Aggregates exit-point calls into sets of three aggregators (average response time, calls per
 * minute, errors per minute) registered with a MetricRegistry. recordExitPoint asks getMetrics for
 * the right set, creating and registering it on first use, and applyUpdate adds the call to it.
 * Sets for exit points tracked by name live in a BoundedMap keyed by name; all other sets live in
 * an array indexed by exit type ordinal. reset publishes and clears only the array; the by-name
 * map is left as is.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorMonitor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.DuplicateMetricException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ExitPointTypes;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.ArraySupport;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ExitPointMetricCollector implements ErrorMonitor {
   private static final Logger logger;
   private MetricRegistry metricService;
   private final AgentRegistry filter;
   /**
    * One slot per exit type, indexed by ordinal, so each ordinal must be below
    * ExitPointTypes.count(). Slots are filled lazily; writes and reset's clearing happen while
    * holding the lock on this array.
    */
   private volatile MetricAggregatorSet[] typeMetrics = new MetricAggregatorSet[ExitPointTypes.count()];
   /**
    * reset never clears this map, so by-name sets outlive each reset.
    */
   private BoundedMap<String, MetricAggregatorSet> metricsByName = new BoundedMap();

   static {
      // the logger name is stored XOR-encoded
      char[] chars = "".toCharArray();
      int length = chars.length;

      for(int i = 0; length > i; ++i) {
         chars[i] = (char)(chars[i] ^ (i % 5 == 0?17:(i % 5 == 1?42:(i % 5 == 2?122:(i % 5 == 3?50:126)))));
      }

      logger = Logger.getLogger((new String(chars)).intern());
   }

   public ExitPointMetricCollector(MetricRegistry metricService) {
      // Used both to register new aggregators and as the target reset publishes to.
      this.metricService = metricService;
      this.filter = AgentRegistry.getInstance();
   }

   /**
    * Registration exceptions can only arise on the first call for a given name or type, when
    * getMetrics creates the set.
    */
   public void recordExitPoint(TransactionExitPointType exitPointType, String exitPointName, int elapsedMillis, boolean errorOccurred) throws DuplicateMetricException, MetricDefinitionException {
      MetricAggregatorSet metrics = this.getMetrics(exitPointType, exitPointName);
      this.applyUpdate(metrics, elapsedMillis, errorOccurred);
   }

   private void applyUpdate(MetricAggregatorSet metrics, int elapsedMillis, boolean errorOccurred) {
      // Example: a failed 120 ms call adds 1 to calls, 120 to response time and 1 to errors. A
      // successful call leaves errors untouched.
      metrics.getCallsPerMin().add(1L);
      metrics.getAverageResponseTime().add(elapsedMillis);
      if(errorOccurred) {
         metrics.getErrorsPerMin().add(1L);
      }

   }

   // exit points tracked by name get their own metrics, all others share one set per exit point type
   private MetricAggregatorSet getMetrics(TransactionExitPointType exitPointType, String exitPointName) throws DuplicateMetricException, MetricDefinitionException {
      MetricAggregatorSet aggregatorSet;
      if(this.filter.tracksByName(exitPointType, exitPointName)) {
         aggregatorSet = this.metricsByName.get(exitPointName);
         if(aggregatorSet == null) {
            MetricAggregatorSet newSet = this.createMetrics(exitPointType, exitPointName);
            // If two threads both missed, each built a set but only the first is stored; the loser
            // takes the stored set from putIfAbsent.
            aggregatorSet = this.metricsByName.putIfAbsent(exitPointName, newSet);
            if(aggregatorSet == null) {
               aggregatorSet = newSet;
            }
         }

         return aggregatorSet;
      } else {
         int index = exitPointType.ordinal();
         aggregatorSet = this.typeMetrics[index];
         if(aggregatorSet == null) {
            // Created outside the lock so registration is not done while holding it. The re-check
            // inside the lock keeps whichever set was stored first.
            MetricAggregatorSet created = this.createMetrics(exitPointType, exitPointName);
            synchronized(this.typeMetrics) {
               if(this.typeMetrics[index] == null) {
                  this.typeMetrics[index] = created;
               }
               aggregatorSet = this.typeMetrics[index];
            }
         }

         return aggregatorSet;
      }
   }

   private MetricAggregatorSet createMetrics(TransactionExitPointType exitPointType, String exitPointName) throws DuplicateMetricException, MetricDefinitionException {
      // Each of the three counters is registered through its own BaseTransactionMetric for the
      // same type and name. The collector is passed twice to ExitTypeAggregatorFactory.
      MetricAggregator averageResponseTime = this.getAggregator(new BaseTransactionMetric(exitPointType, exitPointName, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME));
      MetricAggregator callsPerMin = this.getAggregator(new BaseTransactionMetric(exitPointType, exitPointName, BTPerformanceCounterType.CALLS_PER_MIN));
      MetricAggregator errorsPerMin = this.getAggregator(new BaseTransactionMetric(exitPointType, exitPointName, BTPerformanceCounterType.ERRORS_PER_MIN));
      return new MetricAggregatorSet(averageResponseTime, callsPerMin, errorsPerMin, new ExitTypeAggregatorFactory(this, this, exitPointType));
   }

   private MetricAggregator getAggregator(BaseTransactionMetric metric) throws DuplicateMetricException, MetricDefinitionException {
      // Registration failures propagate unchanged up through createMetrics and getMetrics to
      // recordExitPoint.
      return this.metricService.registerMetric(metric.toMetric());
   }

   // publishes the per-type metrics and clears them
   public void reset() {
      // Read once before the loop so the whole pass uses one value.
      boolean shortCircuit = AgentFlags.shortCircuit;
      synchronized(this.typeMetrics) {
         MetricAggregatorSet[] sets = this.typeMetrics;
         int count = sets.length;

         // Publishes each non-null set in ordinal order; with shortCircuit on, the loop stops
         // after the first slot.
         for(int i = 0; i < count; ++i) {
            MetricAggregatorSet set = sets[i];
            if(set != null) {
               set.publishTo(this.metricService);
            }

            if(shortCircuit) {
               break;
            }
         }

         // Clearing every slot makes the next record for each type create and register a fresh
         // set.
         ArraySupport.fill(this.typeMetrics, null);
      }

   }

   public void refresh() {
   }

   /**
    * Static route to the private getAggregator for other code in this package that holds a
    * collector.
    */
   static MetricAggregator aggregatorOf(ExitPointMetricCollector collector, BaseTransactionMetric metric) throws DuplicateMetricException, MetricDefinitionException {
      return collector.getAggregator(metric);
   }
}
