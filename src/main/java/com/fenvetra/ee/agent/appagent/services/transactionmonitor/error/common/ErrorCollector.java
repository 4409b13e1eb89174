/*
 * Drains queued error reports, gets numeric ids for error identities not yet known through an
 * entity mapper, and reports the results as metrics and events. run() drives each cycle: it sorts
 * drained errors into pending lists, registers new identities, records returned ids in idToTiming
 * and keyToId, marks keys the mapper says to ignore, builds records for throwable entries, and
 * finally counts and publishes the batch. The key, id and timing maps persist across cycles until
 * reset(). A static flag halts partitioning once maxErrorCount is exceeded, and resetCounters()
 * must run between cycles or event publishing stays capped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntityMapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiagnosticDataFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TypedRequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpClientError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpServerError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ThrowableLogEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpResponseErrorDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.agent.util.BoundedList;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.StackTraceSerializer;
import com.fenvetra.ee.util.CollectorFactory;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.collections.ResultPair;
import com.fenvetra.ee.util.spi.ValueHolder;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.javaspecific.MapIterator;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.ValueHolder;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * Also serves as a CleanupHook, whose onShutdown callback does nothing here.
 */
public class ErrorCollector implements ErrorMonitor, CleanupHook {
  private final StackTraceSerializer serializer;

  /**
   * Static, so one logger serves every instance; it is also handed to the ErrorSubmitter and to
   * each entity mapper registration call.
   */
  static Logger logger = Logger.getLogger(xorToString(xorChars("")));

  /**
   * Built last in the constructor because it receives this collector, the shared logger and the
   * scheduler.
   */
  private final ErrorSubmitter errorSubmitter;
  /** Map of error keys to timing ids */
  private final BoundedMap<ErrorKey, String> keyToId;
  
  /** TrackedError ID to error key */
  private final BoundedMap<String, ErrorKey> idToKey;

  /** TrackedError ID to timing */
  private final BoundedMap<String, ComponentId> idToTiming;
  
  /** Ignored error keys */
  private final BoundedCounter<ErrorKey> ignoredKeys;

  /** Event rate counter. */
  private final ConfigurationChangeEvent rateCounter = new ConfigurationChangeEvent(0);
  /** Event counters, indexed by error id. */
  private final BoundedMap<Long, ConfigurationChangeEvent> countersByTime = new BoundedMap<Long, ConfigurationChangeEvent>();
  
  /** Queue of pending errors */
  private final BlockingQueue<ErrorDetails> queue;

  /** Maximum number of error events to send per cycle. */
  private final int maxReportsPerCycle = 5;

  /** Maximum number of events sent per error id between counter resets. */
  private final int maxRetries = 1;
  
  /** Message handles */
  private static final String[] messages = new String[] {
      /* 0 */ xorToString(xorChars("")),
      /* 1 */ xorToString(xorChars("")),
      /* 2 */ xorToString(xorChars("")),
      /* 3 */ xorToString(xorChars("")),
      /* 4 */ xorToString(xorChars("")),
      /* 5 */ xorToString(xorChars("")),
      /* 6 */ xorToString(xorChars("")),
      /* 7 */ xorToString(xorChars("")),
      /* 8 */ xorToString(xorChars("")),
      /* 9 */ xorToString(xorChars("")),
      /* 10 */ xorToString(xorChars("")),
      /* 11 */ xorToString(xorChars("")),
      /* 12 */ xorToString(xorChars("")),
      /* 13 */ xorToString(xorChars("")),
      /* 14 */ xorToString(xorChars("")),
      /* 15 */ xorToString(xorChars("")),
      /* 16 */ xorToString(xorChars("")),
      /* 17 */ xorToString(xorChars("")),
      /* 18 */ xorToString(xorChars("")),
      /* 19 */ xorToString(xorChars("")),
      /* 20 */ xorToString(xorChars("")),
      /* 21 */ xorToString(xorChars("")),
      /* 22 */ xorToString(xorChars("")),
      /* 23 */ xorToString(xorChars("")),
      /* 24 */ xorToString(xorChars("")),
      /* 25 */ xorToString(xorChars("")),
      /* 26 */ xorToString(xorChars("")),
      /* 27 */ xorToString(xorChars("")),
      /* 28 */ xorToString(xorChars(""))};

  /**
   * Static, so it is shared by every instance. partitionErrors sets it once known plus new ids
   * exceed maxErrorCount. reset() clears it, and so does setMaxErrorCount when the limit rises;
   * while it is set, run() asks for the limit event each cycle.
   */
  private static volatile boolean limitReached = false;
  /**
   * Set the first time addIgnoredKeys runs, so its info message is logged once per class, not per
   * instance. Nothing here clears it.
   */
  private static volatile boolean limitWarningLogged = false;
    
  /**
   * Map from index in the queue to its timing.
   */
  private final BoundedMap<Integer, ComponentId> indexToTiming;

  /** Current list of pending entries (for re-use) */
  private final List<PendingEntry> pendingEntries = new ArrayList<PendingEntry>();
  /**
   * Stack-trace diagnostics waiting for their second registration pass. Filled by partitionErrors
   * and collectThrowableErrors, and cleared both before partitioning and in run()'s finally block.
   */
  private final List<ApplicationDiagnosticData> pendingDiagnostics;
  /**
   * STACK_TRACE errors from the current drain; they receive ids only after the second registration
   * pass.
   */
  private final List<ErrorDetails> pendingReports;
  /**
   * All non-STACK_TRACE errors from the current drain. This is the list reportBatch counts and
   * publishes, and it is built with a larger bound than the other lists.
   */
  private final List<ErrorDetails> batchErrors;
  
  /** Current list of batch errors */
  private final ValueHolder<List<ErrorDetails>> errorBatches = new ValueHolder<List<ErrorDetails>>(new ArrayList<ErrorDetails>());

  /**
   * Performs both registration passes and is cleared together with the maps in reset().
   */
  private final EntityMapper entityMapper;
  /**
   * Gates run(): nothing is drained until the agent is initialized and enabled.
   */
  private final IConfigurationChannel configChannel;
  
  private final CommonServices commonServices;
  
  /** Maximum size of the expected error id to timing map. */
  protected static final int DEFAULT_CAPACITY = 500;

  /**
   * 1000 * 60 * 15 = 900000 ms, the window passed to the event service when deciding whether to
   * repeat the registration-limit event.
   */
  private static final int REGISTRATION_LIMIT_WINDOW = 1000 * 60 * 15;

  /**
   * Convenience constructor that builds the EntityMapper from the same configuration channel.
   */
  ErrorCollector(BlockingQueue<ErrorDetails> queue, IConfigurationChannel channel, CommonServices commonServices, TransactionMonitor transactionServices,
      Scheduler scheduler, HttpResponseErrorDetector responseErrorDetector) {
    this(queue, channel, commonServices, transactionServices, scheduler, new EntityMapper(channel), responseErrorDetector);
  }

  /**
   * keyToId starts unbounded-by-cache, while idToKey and idToTiming are BoundedCaches sized by
   * DEFAULT_CAPACITY and named by entries of messages. The submitter is created last because it
   * needs this fully assigned object.
   */
  ErrorCollector(BlockingQueue<ErrorDetails> queue, IConfigurationChannel channel, CommonServices commonServices, TransactionMonitor transactionServices,
      Scheduler scheduler, EntityMapper en, HttpResponseErrorDetector responseErrorDetector) {
    this.indexToTiming = new BoundedMap<Integer, ComponentId>();
    this.queue = queue;
    this.configChannel = channel;
    this.commonServices = commonServices;
    this.entityMapper = en;
    this.keyToId = new BoundedMap<ErrorKey, String>(32);
    this.ignoredKeys = new BoundedCounter<ErrorKey>();
    this.idToKey = new BoundedCache<String, ErrorKey>(32, DEFAULT_CAPACITY, messages[20], messages[17], transactionServices);
    this.idToTiming = new BoundedCache<String, ComponentId>(
        32, DEFAULT_CAPACITY, messages[20], messages[19], transactionServices);

    this.serializer = CollectorFactory.getSerializer();
    this.pendingDiagnostics = new BoundedList<ApplicationDiagnosticData>(DEFAULT_CAPACITY, messages[20], messages[18], transactionServices);
    this.pendingReports = new BoundedList<ErrorDetails>(DEFAULT_CAPACITY, messages[20], messages[21], transactionServices);
    this.batchErrors = new BoundedList<ErrorDetails>(5000, messages[20],
        messages[22], transactionServices);
    this.errorSubmitter = new ErrorSubmitter(this, logger, commonServices, scheduler, responseErrorDetector);
  }

  /**
   * Builds a fresh map from each id in idToTiming to its numeric value, then adds every error name
   * in the current errorBatches with 0L. A name equal to an existing id therefore overwrites its
   * timing with 0.
   */
  public Map<String, Long> getErrorTimings() {
    final Map<String, Long> results = new HashMap<String, Long>();
    MapIterator it = idToTiming.keyIterator();
    while (it.hasNext()) {
      String id = (String) it.next();
      results.put(id, idToTiming.get(id).getValue());
    }
    for (ErrorDetails error : CollectionUtil.toArray(errorBatches.get(), new ErrorDetails[0])) {
      results.put(error.getName(), 0L);
    }
    return results;
  }

  /**
   * Returns the live map, filled by resolveTimings, rather than a copy, so callers see later
   * updates.
   */
  public BoundedMap<Integer, ComponentId> getIndexToTiming() {
    return this.indexToTiming;
  }
  
  /**
   * Drops queued errors and all key, id and timing knowledge so the next cycle re-registers
   * everything. It leaves rateCounter, countersByTime, indexToTiming and limitWarningLogged
   * untouched.
   */
  public void reset() {
    queue.clear();
    idToTiming.clear();
    limitReached = false;
    errorBatches.set(new ArrayList<ErrorDetails>());
    keyToId.clear();
    idToKey.clear();
    ignoredKeys.clear();
    entityMapper.clear();
  }

  /**
   * Does nothing; state is released only through reset().
   */
  public void onShutdown() {
  }

  /**
   * A key with a mapped id yields that id's timing, or -1 if no timing is stored yet. An unmapped
   * key yields IGNORED_ID (-3) if ignored, otherwise -1. A mapped id therefore takes precedence
   * over the ignore set.
   */
  public long lookupTiming(ErrorDetails error) {
    ErrorKey key = error.getErrorKey();
    String id = keyToId.get(key);
    if (id != null) {
      ComponentId t = idToTiming.get(id);
      return ((t == null) ? -1L : t.getValue().longValue());
    } else if (ignoredKeys.contains(key)) {
      return IGNORED_ID;
    }

    return -1L;
  }
  
  /**
   * The same live queue that run() drains and that requeueIfUnknown offers to.
   */
  public BlockingQueue<ErrorDetails> getQueue() {
     return queue;
  }
  
  /**
   * Raising the limit clears limitReached so partitioning resumes. For example, with a limit of
   * 500 and the flag set, setMaxErrorCount(600) clears it, while 400 or 500 leaves it set. Both
   * fields are static, so every instance is affected.
   */
  protected static void setMaxErrorCount(int max) {
    if (max > maxErrorCount) {
      limitReached = false;
    }
    maxErrorCount = max;
  }
  
  /**
   * Static and volatile so a new limit set by setMaxErrorCount is seen by every instance's run().
   */
  private static volatile int maxErrorCount = DEFAULT_CAPACITY;
  
  public void run() {
    // No-op until the agent is initialized  
    if (!configChannel.isInitializedAndAgentEnabled()) {
      return;
    }
    
    // Checked before the empty-queue return, so the limit event is still requested on idle cycles;
    // the event service's window decides whether it is actually sent.
    if (limitReached) {
      reportRegistrationLimit();
    }

    // An empty queue ends the cycle early, with no timing or cleanup work.
    int size = CollectionUtil.size(queue);
    if (size == 0) {
      return;
    }

    if (logger.isTraceEnabled()) {
      logger.trace(
          (new StringBuilder(messages[5]).append(size).append(messages[10]).append(idToKey.size())).append(messages[1]).append(keyToId.size())
          .append(messages[2]).append(idToTiming.size()));
    }

    // The start time is taken only when debug is on; the finally block logs elapsed time only
    // under the same condition.
    long start = 0;
    boolean debug = logger.isDebugEnabled();
    if (debug) {
      start = Clock.now();
    }

    try {
      // drainTo moves everything currently available into the list; size serves only as a capacity
      // hint, and errors offered after the drain wait for the next run.
      List<ErrorDetails> received = new ArrayList<ErrorDetails>(size);
      queue.drainTo(received);

      // The reused lists are cleared before partitioning so nothing left from an earlier cycle is
      // processed again.
      pendingEntries.clear();
      pendingDiagnostics.clear();
      pendingReports.clear();
      batchErrors.clear();
      partitionErrors(received, pendingEntries, pendingDiagnostics, pendingReports, batchErrors);
      Map<String, Long> timings = null;
      List<String> ignored = null;

      // Pending entries exist only for new non-stack-trace identities, so the first registration
      // call is skipped when there are none.
      if (!pendingEntries.isEmpty()) {
        ResultPair rp = resolveTimings(pendingEntries);
        timings = rp.getFirst();
        ignored = rp.getSecond();
      }
      
      //Sets the timing for the registered errors if timings are registered
      if (timings != null) {
        // Timings are stored before being applied, because applyTimings resolves each error
        // through keyToId, which updateTimings links.
        logger.info(messages[9] + timings);
        updateTimings(timings);
        applyTimings(batchErrors);
      }

      // Mark the errors whose keys are to be ignored
      if (ignored != null && ignored.size() > 0) {
        // Ignored ids are turned into keys through idToKey, so only ids recorded during
        // partitioning or registerKey take effect.
        logger.info(messages[0] + ignored);
        addIgnoredKeys(ignored);
        markIgnoredErrors(batchErrors);
      }

      // collectThrowableErrors places the new throwable records in remaining rather than
      // batchErrors, and puts their diagnostics into pendingDiagnostics.
      ArrayList<ErrorDetails> remaining = new ArrayList<ErrorDetails>();
      collectThrowableErrors(batchErrors, pendingDiagnostics, remaining);
      
      // The timing was not known at the time we tried to register the error, so call
      // the remote resolver to get the timing
      if (!pendingDiagnostics.isEmpty()) {
        // Second registration pass, covering stack traces and throwable records. A copy of the
        // bounded list is passed, and ids returned here are applied to both pendingReports and
        // remaining.
        ResultPair rp = entityMapper.register(
            new ArrayList<ApplicationDiagnosticData>(pendingDiagnostics), logger);
        timings = rp.getFirst();
        ignored = rp.getSecond();
        if (null != timings && !timings.isEmpty()) {
          logger.info(messages[3] + timings);

          // Update the timing for the new entities and set it for the traces
          updateTimings(timings);
          applyTimings(pendingReports);
          applyTimings(remaining);
        }

        if (ignored != null && ignored.size() > 0) {
          logger.info(messages[6] + ignored);
          // Uses the variant that does not touch the one-time warning flag.
          addIgnoredKeysById(ignored);
          markIgnoredErrors(pendingReports);
          markIgnoredErrors(remaining);
        }
      }

      // Runs after both registration passes, so each error in batchErrors holds either its timing,
      // IGNORED_ID, or an id left unresolved.
      reportBatch(batchErrors);
    } catch (Throwable t) {
      logger.error(messages[4], t);
    } finally {
      if (size > 0 && logger.isDebugEnabled()) {
        long dt = Clock.now() - start;
        logger.debug((new StringBuilder(messages[8])).append(size).append(messages[7]).append(dt));
      }

      pendingEntries.clear();
      pendingDiagnostics.clear();
      pendingReports.clear();
      batchErrors.clear();
    }
  }

  /**
   * Asks the event service whether this event type is due within the 15-minute window, and only
   * then reports it together with the current maxErrorCount.
   */
  private void reportRegistrationLimit() {
    if (commonServices.getEventService().shouldReport(EventType.AGENT_ERROR_ADD_REG_LIMIT_REACHED,
        REGISTRATION_LIMIT_WINDOW)) {
      commonServices.getEventService().report(
          EventType.AGENT_ERROR_ADD_REG_LIMIT_REACHED,
          messages[12] + maxErrorCount + messages[13]);
    }
  }
  
  public boolean isLimitReached() {
    return limitReached;
  }

  public boolean isWarningLogged() {
    return limitWarningLogged;
  }
  
  /** Special id for ignored errors. */
  public static final long IGNORED_ID = -3L;

  /**
   * Records the mapping in both directions so lookupTiming, partitionErrors and updateTimings can
   * all find it.
   */
  public void registerKey(String id, ErrorKey key) {
    idToKey.put(id, key);
    keyToId.put(key, id);
  }
  
  /**
   * The limit is checked before each error. With 498 known ids and a limit of 500, the checks read
   * 498, 499 and 500 while three new ids are added. The next check reads 501 > 500 and returns.
   * The rest of the drained list is then skipped for this cycle.
   */
  private void partitionErrors(
      Collection<ErrorDetails> errors, List<PendingEntry> pe,
      List<ApplicationDiagnosticData> pad, 
      List<ErrorDetails> pR,
      List<ErrorDetails> batchErrors) {
    
    int known = idToTiming.size();
    int unique = 0;
    for (ErrorDetails error : errors) {
      if ((known + unique) > maxErrorCount) {
        if (!limitReached) {
          // The warning is logged only on the transition into the limit state, but
          // reportRegistrationLimit is called every time.
          logger.warn(messages[12] + maxErrorCount + messages[27]);
        }
        limitReached = true;
        reportRegistrationLimit();
        return;
      }

      try {
        // Every error goes to exactly one list by type, whether or not its identity is new.
        if (error.getType() == ErrorType.STACK_TRACE) {
          pR.add(error);
        } else {
          batchErrors.add(error);
        }
        
        ErrorKey key = error.getErrorKey();
        // A key already mapped to an id needs no registration.
        String id = keyToId.get(key);
        if (id == null) {
          id = error.getId();
          // A null result is taken to mean the id was newly recorded, so duplicates within one
          // drain register once and add to unique once.
          if (idToKey.putIfAbsent(id, key) == null) {
            if (error.getType() == ErrorType.STACK_TRACE) {
              // STACK_TRACE errors are expected to be ErrorRecord instances here, since they are
              // cast directly.
              pad.add(toDiagnosticData((ErrorRecord) error));
            } else {
              pe.add(toErrorEntry(error));
            }
            unique++;
            if (logger.isDebugEnabled()) {
              logger.debug(messages[28] + id + messages[26] + key);
            }
          }
        }
      } catch (IOException e) {
      }
    }
  }
  
  /**
   * Handles THROWABLE errors that are not ErrorEntry instances; each must wrap a ThrowableLogEntry
   * inside a CachedErrorDecorator. A record is built only for a positive error id that the
   * throwable counter lets through.
   */
  private void collectThrowableErrors(
      Collection<ErrorDetails> errors,
      List<ApplicationDiagnosticData> pad,
      List<ErrorDetails> batchErrors) {
    
    for (ErrorDetails error : errors) {
      try {
        if (error.getType() == ErrorType.THROWABLE
            && (!(error instanceof ErrorEntry))) {
          ThrowableLogEntry details = (ThrowableLogEntry) ((CachedErrorDecorator)error).getDelegate();
          long errorId = details.getErrorId();
          if (errorId > 0 && TypedRequestCounter.getThrowableCounter().tryAcquire(errorId)) {
            ErrorRecord record = new ErrorRecord(details);
            // Links the entry to its record before any timing lookup, so the entry carries its
            // record whether or not registration follows.
            details.setRecord(record);
            batchErrors.add(record);
            ComponentId timing = idToTiming
                .get(record.getId());
            // A record whose id already has a timing gets it directly and skips registration.
            if ((null != timing)) {
              record.setErrorId(timing.getValue().longValue());
              continue;
            }
            ErrorKey key = record.getErrorKey();
            String id = record.getId();
            if (idToKey.putIfAbsent(id, key) == null) {
              final long timingId;
              // The timing is looked up from the entry's own key, and only a positive result
              // registers a diagnostic. Both -1 (unknown) and -3 (ignored) skip it.
              timingId = lookupTiming(details);
              if (timingId > 0L) {
                details.setErrorId(timingId);
                pad.add(toDiagnosticData(record));
              }
            }
          }
        }
      } catch (IOException ex) {
        logger.error(messages[23] + ex);
      }
    }
  }
  
  /**
   * Errors whose key maps to an id get that id's timing as their error id. Unmapped keys are
   * logged as warnings and keep their current id.
   */
  private void applyTimings(Collection<ErrorDetails> errors) {
    for (ErrorDetails error : errors) {
      ErrorKey key = error.getErrorKey();
      String id = keyToId.get(key);
      if (id == null) {
        logger.warn(messages[11] + key + ""); //$NON-NLS-1$
      } else {
        error.setErrorId(idToTiming.get(id).getValue()
            .longValue());
      }
    }
  }

  /**
   * Every returned id gets a ComponentId. The key is linked back only when idToKey already knows
   * that id, so timings for unrecorded ids are stored but never reachable through keyToId.
   */
  public void updateTimings(final Map<String, Long> timings) {
    Iterator<String> it = timings.keySet().iterator();
    while (it.hasNext()) {
      String id = it.next();
      Long timing = timings.get(id);
      ComponentId componentId = new ComponentId(timing);
      idToTiming.put(id, componentId);
      ErrorKey key = idToKey.get(id);
      if (key != null) {
        keyToId.put(key, id);
        logger.info((new StringBuilder(messages[25])).append(componentId)
            .append(messages[24]).append(key)
            .append(messages[26]).append(id));
      }
    }
  }
  
  /**
   * IGNORED_ID is negative, so marked errors are skipped by both reportBatch and sendErrorEvents.
   */
  public void markIgnoredErrors(final Collection<ErrorDetails> errors) {
    final Iterator<ErrorDetails> it = errors.iterator();
    while (it.hasNext()) {
      final ErrorDetails error = it.next();
      final ErrorKey key = error.getErrorKey();
      if (ignoredKeys.contains(key)) {
        error.setErrorId(ErrorCollector.IGNORED_ID);
      }
    }
  }

  /**
   * Ids with no recorded key are skipped without notice.
   */
  public void addIgnoredKeys(List<String> keysToIgnore) {
    Iterator<String> it = keysToIgnore.iterator();
    while (it.hasNext()) {
      final String id = it.next();
      final ErrorKey key = idToKey.get(id);
      if (key != null) {
        ignoredKeys.add(key);
      }
    }

    if (!limitWarningLogged) {
      limitWarningLogged = true;
      logger.info(messages[16]);
    }
  }
    
  /**
   * Same translation as addIgnoredKeys, used for the second registration pass, without the
   * one-time log.
   */
  public void addIgnoredKeysById(final List<String> compositeIdsToIgnore) {
    for (String id : compositeIdsToIgnore) {
      final ErrorKey key = idToKey.get(id);
      if (key != null) {
        ignoredKeys.add(key);
      }
    }
  }
    
  /**
   * Reports the errors, increments the number of errors for each error.
   * 
   * @param errors
   *          as a list of errors
   */
  private void reportBatch(final List<ErrorDetails> errors) {
    // Counts are grouped per id for this batch only. For example, two errors with id 7 and counts
    // 2 and 3 produce one entry 7 → 5, flushed as addErrorCount(7, 5).
    Map<Long, ConfigurationChangeEvent> batchCounts = new HashMap<Long, ConfigurationChangeEvent>();
    MetricsReporter metricsReporter = TransactionMonitorAgentService.getTransactionMonitor().getMetricsReporter();
    TransactionMetricsReporter txTransactionMetricsReporter = TransactionMonitorAgentService.getTransactionMonitor().getTransactionMetricsReporter();
    for (ErrorDetails errorDetails : errors) {
      final long id = errorDetails.getErrorId();
      // Only positive ids are counted, which excludes unresolved (-1) and ignored (-3) errors.
      if (id > 0) {
        int n = errorDetails.getCount();
        addCount(batchCounts, id, n);
        if (errorDetails.isReportable()) {
          metricsReporter.addErrors(n);
          txTransactionMetricsReporter.addErrors((TransactionContext4) null, n);
        }
        
        // Every counted error goes into exactly one category, server, client or other, whether or
        // not it is reportable.
        if (errorDetails instanceof HttpServerError) {
          metricsReporter.addHttpServerErrors(n);
        } else if (errorDetails instanceof HttpClientError) {
          metricsReporter.addHttpClientErrors(n);
        } else {
          metricsReporter.addOtherErrors(n);
        }
      }
    }
    
    // Events are sent before counts are flushed, and both run over the same list.
    sendErrorEvents(errors);
    flushCounts(batchCounts);
  }

  
  /**
   * Only records still unknown (-1) go back on the queue for another cycle; ignored or resolved
   * records do not.
   */
  public void requeueIfUnknown(final ErrorDetails error) {
    if (error instanceof ErrorRecord) {
      final ErrorRecord record = (ErrorRecord) error;
      final long id = lookupTiming(record);
      if (id == -1L) {
        queue.offer(record);
      }
    }
  }

  /**
   * Pairs ERROR-type data with the error's index so resolveTimings can later fill indexToTiming.
   */
  private PendingEntry toErrorEntry(ErrorDetails errorDetails) {
    return new PendingEntry(
        DiagnosticDataFactory.create(errorDetails.getId(),
            errorDetails.getName(), errorDetails.getDescription(),
            ApplicationDiagnosticDataType.ERROR), errorDetails.getIndex());
  }

  /**
   * Builds STACK_TRACE data with one ERROR entity taken from the delegate's error id, and the
   * serialized delegate as payload. The serializer's IOException propagates to the caller.
   */
  private ApplicationDiagnosticData toDiagnosticData(final ErrorRecord errorDetails)
      throws IOException {
    
    final EntityDefinition entity = new EntityDefinition(EntityType.ERROR,
        errorDetails.getDelegate().getErrorId());
    
    return DiagnosticDataFactory.create(errorDetails.getId(),
        errorDetails.getName(), errorDetails.getDescription(),
        ApplicationDiagnosticDataType.STACK_TRACE, new EntityDefinition[]{ entity },
        serializer.serialize(errorDetails.getDelegate()));
  }
  
  /**
   * Creates a zero counter the first time an id appears, then adds n.
   */
  private void addCount(Map<Long, ConfigurationChangeEvent> counts, long id, int n) {
    ConfigurationChangeEvent counter = counts.get(id);
    if (counter == null) {
      counter = new ConfigurationChangeEvent(0);
      counts.put(id, counter);
    }
    counter.add(n);
  }

  /**
   * Issues one addErrorCount per distinct id in the batch.
   */
  private void flushCounts(final Map<Long, ConfigurationChangeEvent> counts) {
    MetricsReporter metricsReporter = TransactionMonitorAgentService.getTransactionMonitor().getMetricsReporter();
    Iterator<Long> it = counts.keySet().iterator();
    while (it.hasNext()) {
      Long entityId = it.next();
      metricsReporter.addErrorCount(entityId.longValue(), counts.get(entityId).get());
      if (logger.isDebugEnabled()) {
        logger.debug(messages[14] + entityId + " " + counts.get(entityId));
      }
    }
  }

  /**
   * At most maxReportsPerCycle events are sent until resetCounters runs. The budget is spent per
   * reportable error before id checks, so negative ids use it too. From 0, reportable errors 1–5
   * take the counter to 5, and the 6th makes it 6 and stops. Each id is published at most
   * maxRetries times between resets.
   */
  private void sendErrorEvents(final List<ErrorDetails> errors) {
    
    if (rateCounter.get() >= maxReportsPerCycle) {
      return;
    }
    
    for (ErrorDetails errorDetails : errors) {
      if (!errorDetails.isReportable()) {
        continue;
      }
    
      if (rateCounter.incrementAndGet() > maxReportsPerCycle) {
        break;
      }

      final long errorId = errorDetails.getErrorId();
      if (errorId < 0) {
        continue;
      }

      if (getCounter(errorId).get() >= maxRetries) {
        continue;
      }

      getCounter(errorId).incrementAndGet();
      final AgentEventData event = new AgentEventData(Clock.now(),
          NotificationSeverity.ERROR, EventType.APPLICATION_ERROR, null, ""); 
      
      final StringBuilder msg = new StringBuilder(""); 
      appendErrorDetails(event, msg, errorDetails);

      event.setSummary(msg.toString());
      commonServices.publishEvent(event);
    }
  }

  /**
   * Creates a zero per-id counter on first use; these counters persist and are only zeroed by
   * resetCounters.
   */
  private ConfigurationChangeEvent getCounter(final long errorId) {
    ConfigurationChangeEvent counter = countersByTime.get(errorId);
    if (counter == null) {
      counter = new ConfigurationChangeEvent(0);
      countersByTime.put(errorId, counter);
    }
    return counter;
  }

  /**
   * The summary goes into the message, while the error id and the named detail text are attached
   * to the event.
   */
  private void appendErrorDetails(AgentEventData event, StringBuilder msg, ErrorDetails errorDetails) {
    msg.append(errorDetails.getSummary());
    String detail = errorDetails.getDetail().toString();
    event.addErrorID(errorDetails.getErrorId());
    event.addEventDetail(errorDetails.getDetailName(), detail);
  }
  
  /**
   * Resets the event rate counters.
   */
  void resetCounters() {
    // Per-id counters advance only after rateCounter does, so a zero rateCounter means nothing
    // needs resetting.
    if (rateCounter.get() == 0) {
      return;
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug(messages[15] + rateCounter);
    }
    
    rateCounter.set(0);
    MapIterator it = countersByTime.keyIterator();
    while (it.hasNext()) {
      Long errorId = (Long) it.next();
      countersByTime.get(errorId).set(0);
    }
  }
  
  /**
   * Returns -1 when no timing was stored for the index.
   */
  long getTimingByIndex(int index) {
   
    long timing = -1;
    
    ComponentId componentId = this.indexToTiming.get(index);
    if (componentId != null) {
      timing = componentId.getValue().longValue();
    }
    
    return timing;
  }
  
  /**
   * Registers every pending entry in one call. For each entry with a positive index whose key
   * received a timing, it stores index → timing; indexes of 0 or below are skipped. The mapper's
   * pair is returned unchanged for run() to apply.
   */
  private ResultPair resolveTimings(List<PendingEntry> toResolve) {
    // The timing was not known at the time we tried to register the error, so call
    // the remote resolver to get the timing
    List<ApplicationDiagnosticData> resolve = new ArrayList<ApplicationDiagnosticData>(
        toResolve.size());
    for (final PendingEntry entry : toResolve) {
      resolve.add(entry.data);
    }
    ResultPair timings = entityMapper.register(resolve,
        logger);

    Map<String, Long> ras = timings.getFirst();
    if (ras != null) {
      // Set the timing for the traces
      for (final PendingEntry tp : toResolve) {
        if (tp.index > 0) {
          Long timing = ras.get(tp.data.getKey());
          if (timing != null) {
            indexToTiming.put(tp.index, new ComponentId(timing));
          }
        }
      }
      
    }
    return timings; 
  }

  HttpErrorDetails createHttpError(int responseCode) {
    return new HttpErrorDetails(responseCode);
  }
  
  /**
   * Changes only a one-character input, XOR-ing it with 70; other inputs are returned as their
   * plain character arrays.
   */
  private static char[] xorChars(String s) {
    final char[] c = s.toCharArray();
    if (c.length == 1) {
      c[0] = (char) (c[0] ^ 70);
    }
    return c;
  }

  /**
   * XORs each character in place with a constant chosen by its position modulo 5, cycling through
   * the five values, and returns the interned result.
   */
  private static String xorToString(char[] chars) {
    for (int i = 0, len = chars.length; i < len; i++) {
      chars[i] = (char) (chars[i] ^ ((i % 5 == 0) ? 13 : (i % 5 == 1) ? 109 : (i % 5 == 2) ? 11 : (i % 5 == 3) ? 67 : 70));
    }
    return new String(chars).intern();
  }

  /**
   * Derived the same way as the message table.
   */
  protected static final String DEFAULT_NAME = xorToString(xorChars(""));
  protected static final String DEFAULT_DESCRIPTION = xorToString(xorChars("")); 
  
}
