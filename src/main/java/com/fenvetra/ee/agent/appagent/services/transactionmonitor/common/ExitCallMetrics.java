/*
 * Times a single exit call and reports its metrics against the owning transaction. start() stamps
 * a nanosecond start time and takes a two-slot sample from the thread timer, stop() takes the end
 * time and a second sample, and finish() turns the differences into average CPU, block and wait
 * metrics keyed by the exit points. The started and finished flags enforce that order: stop() does
 * nothing before start(), and finish() records averages only after stop() has run. An ignored
 * session suppresses all three timing steps, but finish() still reports any accumulated network
 * and disk byte counts.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.CallStackRecorderFactory;
import com.fenvetra.ee.util.spi.ThreadTimer;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ExitCallMetrics
  {
    private final TransactionMonitor services;
    private final TransactionContext context;
    private final TransactionContext4 session;
    private final List<ExitPointEntry> exitPoints;
    /**
     * Supplies both the timestamps and the samples, so start and end readings come from the same
     * source.
     */
    ThreadTimer timeSource = CallStackRecorderFactory.create();
    private long startNanos;
    /**
     * Set by stop() as end minus start; finish() treats a negative value as invalid and clamps it
     * to zero.
     */
    private long durationNanos;
    /**
     * Two-slot readings from sample(); finish() passes slot 0's difference as block time and slot
     * 1's as wait time.
     */
    private long[] startSample;
    private long[] endSample;
    /**
     * Accumulated by the add methods at any time and reported by finish() only when positive.
     */
    private int bytesRead;
    private int bytesWritten;
    private int diskRead;
    private int diskWritten;
    /**
     * started guards stop() and finished guards finish(), so each step runs at most once per
     * instance.
     */
    private boolean started;
    private boolean finished;
    
    private final static String prefix = decode(prepare("")); 
    public final static String LOGGER_NAME = decode(prepare("")); 
    private final static Logger limitLogger =  Logger.getLogger(LOGGER_NAME);
    private final static Logger logger = Logger.getLogger(decode(prepare("")));
    /**
     * Shared by every instance: after the first over-limit warning, later ones reach only the
     * debug log.
     */
    private static boolean limitWarned = false;

    public ExitCallMetrics(TransactionMonitor services, TransactionContext context, TransactionContext4 session, List<ExitPointEntry> exitPoints)
      {
        this.services = services;
        this.context = context;
        this.session = session;
        this.exitPoints = exitPoints;

        started = false;
        finished = false;
      } 

    public void start()
      {
        // A repeated start() keeps the first timestamp rather than restarting the measurement.
        if ((started) || (session.isIgnored()))
          {
            return;
          }
        // Timing runs when an incomplete profile is attached, or when call timing is enabled and
        // either the context requires timing or the session is detailed; otherwise started stays
        // false and stop() and finish() record no averages.
        if (isEligible() || (services.isCallTimingEnabled() && ((context.isTimingRequired() || session.isDetailed()))))
          {
            startNanos = timeSource.nanoTime();
            started = true;

            if (logger.isDebugEnabled())
              {
                logger.debug(strings[0] + Long.toString(startNanos));
              }

            startSample = sample();
          }
      } 

    private boolean isEligible()
      {
        // True only while the session has a profile that has not yet been marked complete.
        return ((session.getProfile() != null) && !session.isProfileComplete());
      } 

    public void stop()
      {
        // Without a prior start(), or after a previous stop(), the end time and sample are not
        // taken.
        if ((!started) || (finished) || (session.isIgnored()))
          {
            return;
          }
        long endNanos = timeSource.nanoTime();
        durationNanos = (endNanos - startNanos);
        finished = true;

        endSample = sample();
      } 

    public void finish(int intervalSeconds)
      {
        // When this flag is set, finish() also warns on negative durations in quiet mode, logs the
        // limit message for every call and records an extra set of zero averages.
        final boolean log = AgentFlags.ALTERNATE_PATH;

        if ((finished) && (!session.isIgnored()))
          {
            
            // A non-positive interval records zeros for all three averages and skips the sample
            // comparison entirely.
            if (intervalSeconds <= 0)
              {
                recordAverages(0, 0, 0);
              }
            else
              {
                // A negative duration is logged (trace in quiet mode, warn otherwise) and reset to
                // 0 so the averages still get a value.
                if (durationNanos < 0)
                  {

                    String message = strings[3] + Long.toString(durationNanos) + strings[2] + Long.toString(startNanos);

                    if (AgentKernel.getInstance().isQuietMode())
                      {
                        logger.trace(message);
                        if (log)
                          {
                            logger.warn(message);
                          }
                      }
                    else
                      {
                        logger.warn(message);
                      }
                    durationNanos = 0;
                    finished = true;
                  }
                // Integer division truncates: 2,500,000 ns gives 2 ms.
                int callLengthMillis = (int) (durationNanos / 1000000);

                if ((startSample != null) && (endSample != null))
                  {
                    // Example: a 2 ms call against an interval of 5 records its averages; a 7 ms
                    // call against 5 skips them and goes to the limit logging instead.
                    if (callLengthMillis <= intervalSeconds)
                      {
                        // CPU time is the call length in milliseconds; block and wait times are
                        // the sample differences.
                        recordAverages(callLengthMillis, endSample[0] - startSample[0], endSample[1] - startSample[1]);
                      }
                    if ((callLengthMillis > intervalSeconds) || log)
                      {
                        // Assume a value other than 0 for intervalSeconds because
                        // it was handled above.
                        if (limitLogger.isDebugEnabled())
                          {
                            limitLogger.debug(strings[1] + callLengthMillis + strings[4] + intervalSeconds);
                          }

                        // Only the first over-limit call across all instances gets a warning.
                        if (!limitWarned)
                          {
                            // rate limit warnings
                            limitLogger.warn(strings[1] + callLengthMillis + strings[4] + intervalSeconds);
                            limitWarned = true;
                          }
                      }
                  }

                if (log)
                  {
                    recordAverages(0, 0, 0);
                  }
              }
          }

        reportBytesRead();
        reportBytesWritten();
        reportDiskRead();
        reportDiskWritten();
      } 

    private long[] sample()
      {
        // Filled in place by the collector, so the returned array holds the reading taken by this
        // call.
        final long[] sample = new long[2]; 
        timeSource.sample(new CpuSampleCollector(sample));
        return sample;
      } 

    public long getDurationNanos()
      {
        return durationNanos;
      } 

    public void addBytesRead(int i)
      {
        bytesRead += i;
      } 

    public void addBytesWritten(int i)
      {
        bytesWritten += i;
      } 

    public void addDiskRead(int i)
      {
        diskRead += i;
      } 

    public void addDiskWritten(int i)
      {
        diskWritten += i;
      } 

    private void reportBytesRead()
      {
        // Zero or negative totals are not reported.
        if (bytesRead > 0)
          {
            reportCount(BTPerformanceCounterType.NETWORK_BYTES_READ, bytesRead);
          }
      } 

    private void reportBytesWritten()
      {
        if (bytesWritten > 0)
          {
            reportCount(BTPerformanceCounterType.NETWORK_BYTES_WRITTEN, bytesWritten);
          }
      } 

    private void reportDiskRead()
      {
        if (diskRead > 0)
          {
            reportCount(BTPerformanceCounterType.DISK_BYTES_READ, diskRead);
          }
      } 

    private void reportDiskWritten()
      {
        if (diskWritten > 0)
          {
            reportCount(BTPerformanceCounterType.DISK_BYTES_WRITTEN, diskWritten);
          }
      } 

    private void reportCount(BTPerformanceCounterType measureType, int count)
      {
        // With no context nothing is reported; the descriptor combines the component id, the
        // counter type and this call's exit point list.
        if (context != null)
          {
            MetricDescriptor descriptor = MetricDescriptor.create(TransactionMonitorAgentService.getComponentId(), measureType, exitPoints);
            services.getMetricReporter().record(context, descriptor, count);
          }
      } 

    private void recordAverages(long cpuTime, long blockTime, long waitTime)
      {
        if (context != null)
          {
            
            MetricReporter reporter = services.getMetricReporter();
            // Fetched once and reused for all three descriptors so they share the same tier.
            final long tierId = TransactionMonitorAgentService.getComponentId();

            MetricDescriptor descriptor = MetricDescriptor.create(tierId, BTPerformanceCounterType.AVERAGE_CPU_USED, exitPoints);
            reporter.record(context, descriptor, cpuTime);

            descriptor = MetricDescriptor.create(tierId, BTPerformanceCounterType.AVERAGE_BLOCK_TIME, exitPoints);
            reporter.record(context, descriptor, blockTime);

            descriptor = MetricDescriptor.create(tierId, BTPerformanceCounterType.AVERAGE_WAIT_TIME, exitPoints);
            reporter.record(context, descriptor, waitTime);
          }
      } 

   // First step of decoding an obfuscated string constant.
   private static char[] prepare(String x) {
      char[] chars = x.toCharArray();
      if (chars.length == 1) chars[0] ^= 'e';
      return chars;
   }

   // Decodes an obfuscated string constant with a repeating XOR key.
   private static String decode(char[] chars) {
      char[] b = chars;
      for (int i = 0, n = b.length; i < n; i++)
      {
         char c = b[i];
         switch (i % 5)
         {
            case 0: c ^= 'o'; break;
            case 1: c ^= 0x18; break;
            case 2: c ^= 'b'; break;
            case 3: c ^= 0x19; break;
            default: c ^= 'e'; break;
         }
         b[i] = c;
      }
      return new String(b).intern();
   }

 
   private static final String[] strings = new String[5];
   static
      {
      strings[0] = decode(prepare(""));
      strings[1] = decode(prepare(""));
      strings[2] = decode(prepare(""));
      strings[3] = decode(prepare(""));
      strings[4] = decode(prepare(""));
      }

  }
