/*
 * Helpers that the agent's instrumentation calls when an intercepted method is treated as a custom
 * activity. Most entry points follow one path: DataGatherFilter gathers a value from the invokee,
 * arguments or return value, checkActivityRules tests it against the matchers, and then a call
 * chain or TransactionInfo is looked up or created, or a correlation id is written back into the
 * gathered object by field or method reflection. Saved transaction state, call chains, the current
 * context and the instrumentation site all come from the TransactionMonitorAgentService singleton.
 * Snapshot exit records go to the context's last exit call or else to its snapshot. Many loops and
 * branches also check AgentFlags.ON, which changes whether they stop early or take an extra step.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationSite;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallChain;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.reflect.CallOutcome;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityMatchers;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.POJOMatchRule2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.reflect.ClassLoaders;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state, and every member is static. Apart from the saved state kept inside the
 * service, the only shared data are the logger, the string table and a per-thread flag.
 */
public class CustomActivityHelper {
  /**
   * Used by the static helpers that take no Logger argument, such as resolveExitCallId,
   * createTransactionContext, matchesPojoType and toClassArray.
   */
  private static final Logger LOGGER = Logger.getLogger(decodeToString(toCharBuffer("")));
  /**
   * Caches the result of isInstrumentedThread for each thread. It stays null until the first call
   * on that thread, so a thread renamed later keeps its first answer.
   */
  private static final ThreadLocal<Boolean> inTransactionFlag = new ThreadLocal<Boolean>();
  /**
   * Built once at class initialisation through toCharBuffer and decodeToString. The rest of the
   * class reads entries only by fixed index, so inserting or removing an entry shifts the meaning
   * of every later index.
   */
  private static final String[] strings = { decodeToString(toCharBuffer("")),
          decodeToString(toCharBuffer("")), decodeToString(toCharBuffer("")), decodeToString(toCharBuffer("")),
          decodeToString(toCharBuffer("")),
          decodeToString(toCharBuffer("")), decodeToString(toCharBuffer("")),
          decodeToString(toCharBuffer("")), decodeToString(toCharBuffer("")), decodeToString(toCharBuffer("")),
          decodeToString(toCharBuffer("")),
          decodeToString(toCharBuffer("")), decodeToString(toCharBuffer("")), decodeToString(toCharBuffer("")),
          decodeToString(toCharBuffer("")),
          decodeToString(toCharBuffer("")),
          decodeToString(toCharBuffer("")), decodeToString(toCharBuffer("")), decodeToString(toCharBuffer("")),
          decodeToString(toCharBuffer("")), decodeToString(toCharBuffer("")),
          decodeToString(toCharBuffer("")), decodeToString(toCharBuffer("")),
          decodeToString(toCharBuffer("")), decodeToString(toCharBuffer("")),
          decodeToString(toCharBuffer("")),
          decodeToString(toCharBuffer("")),
          decodeToString(toCharBuffer("")),
          decodeToString(toCharBuffer("")), decodeToString(toCharBuffer("")),
          decodeToString(toCharBuffer("")), decodeToString(toCharBuffer(""))};

  /**
   * Either way the saved state is used up. A match restores it and then, depending on
   * AgentFlags.ON, may clear it, while a non-match clears it at once. A null condition throws
   * NullPointerException before either step.
   */
  public static boolean evaluateStringCheck(String condition, Logger log) {
    if (condition.contains(strings[26])) {
      restoreContext(strings[27], log);
      return true;
    } else {
      TransactionMonitorAgentService.getInstance().clearSavedState();
    }
    return false;
  }

  /**
   * Compares by reference, so only the shared TransactionInfo.EMPTY instance itself counts as a
   * match. An equal but distinct chain takes the clearing branch.
   */
  public static boolean evaluateCallChainCheck(CallChain previousCallChain, Logger log) {
    if (TransactionInfo.EMPTY == previousCallChain) {
      restoreContext(strings[0], log);
      return true;
    } else {
      TransactionMonitorAgentService.getInstance().clearSavedState();
    }
    return false;
  }
  
  /**
   * Restores the thread's context to its state before the custom activity was originated.
   * @param message the message to log
   * @param log the logger to log the message on
   */
  public static void restoreContext(String message, Logger log) {
    // The saved state is set elsewhere through the service. A null result means nothing is
    // pending, so the else branch only clears.
    TransactionContext3 txnContext3 = TransactionMonitorAgentService.getInstance().getSavedState();
    if (null != txnContext3 ) {
      TransactionMonitorAgentService.getInstance().restoreState(txnContext3.getSavedTransaction(),
                                                                txnContext3.getSavedCallChain());
      // The saved state is cleared after restoring only when AgentFlags.ON is nonzero. Otherwise
      // it stays stored, and a later call can restore it again.
      if (AgentFlags.ON != 0) {
        TransactionMonitorAgentService.getInstance().clearSavedState();
      }
    } else {
      TransactionMonitorAgentService.getInstance().clearSavedState();
    }

    // The message is logged whether or not any state was actually restored.
    if (log.isDebugEnabled()) {
      log.debug(message);
    }
  }
  
  /**
   * Returns null in every failure case: nothing gathered, matchers rejected, an unknown match
   * type, or any exception, which is logged at error level and not rethrown. A non-POJO rule set
   * yields the service's CallChain for the gathered value. A POJO rule set yields a property or
   * the result of a reflective call on that value.
   */
  @SuppressWarnings({"ThrowableInstanceNeverThrown"})
  public static Object invokeWithLogging(InstrumentationRuleSet theRuleSet, Object invokee, String className,
                                         String methodName, Object[] methodArgs, Throwable throwable,
                                         Object returnVal, Logger log) {
    try {
      // Read once so that all trace messages in one call are gated by the same answer.
      boolean tracing = log.isTraceEnabled();
      //extract the info from the invokee object
      Object dataObj = DataGatherFilter.gatherValue(invokee, className, methodName, methodArgs, returnVal,
                                         theRuleSet.getDataGathererConfig());
      if (tracing) {
        log.trace(strings[11] + dataObj);
        if (dataObj != null) {
          log.trace(strings[7] + ClassLoaders.describeClassLoader(dataObj.getClass()));
        }
      }

      // Every later step dereferences or keys on dataObj, so an empty gather ends the call here.
      if (null == dataObj) {
        return null;
      }

      //if the result is a string
      if (!theRuleSet.isPojo()) {
        // The gathered value is the lookup key. The rule set's flag decides whether an existing
        // chain may be reused.
        CallChain result = TransactionMonitorAgentService.getInstance().getCallChain(dataObj,
                                                                                     theRuleSet.isUseExistingChain());
        if (tracing) {
          log.trace(strings[4] + result);
        }
        return result;
      }

      //otherwise the result is a POJO and we need to extract some data from it
      log.trace(strings[8]);
      //do we need to call any other methods or extract any data from the POJO
      if (!checkActivityRules(theRuleSet.getMatchers(), invokee, className, methodName, methodArgs, throwable,
                              returnVal)) {
        if (tracing) {
          log.trace(strings[10]);
        }
        return null;
      }

      //invoke reflection if configured
      if (StringUtils.areEqual(strings[13], theRuleSet.getMatchType())) {
        return ReflectionUtil.getProperty(dataObj, theRuleSet.getMatchString());
      }

      // Any match type other than the two checked here yields null.
      if (!StringUtils.areEqual(strings[9], theRuleSet.getMatchType())) {
        return null;
      }

      //check the params
      Class[] methodParamTypes = theRuleSet.getParamTypes();
      String methodToCall = theRuleSet.getMethodName();
      // Without declared parameter types the method is called opportunistically. The CallOutcome
      // records whether the call worked, but the result is returned either way, and the failure
      // details are only logged at debug level.
      if (methodParamTypes == null) {
        CallOutcome opportunisticDetails = new CallOutcome();
        Object logString = ReflectionUtil.invokeOpportunistic(dataObj, methodToCall, opportunisticDetails);
        if (log.isDebugEnabled()) {
          if (!opportunisticDetails.isSuccess()) {
            log.debug(strings[6] + opportunisticDetails + "");
          }
          log.debug(strings[5] + logString + "");
        }
        return logString;
      }

      // Methods with declared parameter types receive exactly one argument: the rule set's default
      // value, or the table fallback when that value is empty.
      Object defaultValue = resolveDefaultName(theRuleSet);
  
      Object [] args = new Object [] {defaultValue};
      return ReflectionUtil.invokeMethod(dataObj, methodToCall, methodParamTypes, args);
    } catch (Exception e) {
      log.error(strings[12], e);
      return null;
    }
  }

  /**
   * Follows the same pipeline as invokeWithLogging, but every rule-set setting arrives as a
   * separate parameter. The no-argument branch calls invokeNoArg without recording an outcome. The
   * single argument comes from reflectionDefaultValue through resolveName. Errors are logged and
   * turned into null.
   */
  @SuppressWarnings({"ThrowableInstanceNeverThrown"})
  public static Object invokeWithConfig(MethodInvocationDataGathererConfig invocationConfig, boolean isPOJO,
                                        boolean useExistingChain, CustomActivityMatchers filters,
                                        String matchType, String matchString, Class[] reflectionParamTypes,
                                        String reflectionMethod, String reflectionDefaultValue,
                                        Object invokee, String className, String methodName, Object[] methodArgs,
                                        Throwable throwable, Object returnVal, Logger log) {
    try {
      boolean tracing = log.isTraceEnabled();
      //extract the info from the invokee object
      Object dataObj = DataGatherFilter.gatherValue(invokee, className, methodName, methodArgs, returnVal,
                                                   invocationConfig);
      // These messages are gated on trace but written at debug level.
      if (tracing) {
        log.debug(strings[11] + dataObj);
        if (dataObj != null) {
          log.debug(strings[7] + ClassLoaders.describeClassLoader(dataObj.getClass()));
        }
      }

      if (null == dataObj) {
        return null;
      }

      //if the result is a string
      if (!isPOJO) {
        CallChain result = TransactionMonitorAgentService.getInstance().getCallChain(dataObj, useExistingChain);
        if (tracing) {
          log.trace(strings[4] + result);
        }
        return result;
      }

      //otherwise the result is a POJO and we need to extract some data from it
      //do we need to call any other methods or extract any data from the POJO
      log.trace(strings[8]);
      // Null filters count as satisfied, so the reflection steps run whenever dataObj is present.
      if (!checkActivityRules(filters, invokee, className, methodName, methodArgs, throwable, returnVal)) {
        if (tracing) {
          log.trace(strings[10]);
        }
        return null;
      }

      //invoke reflection if configured
      if (StringUtils.areEqual(strings[13], matchType)) {
        return ReflectionUtil.getProperty(dataObj, matchString);
      }

      if (!StringUtils.areEqual(strings[9], matchType)) {
        return null;
      }

      //check the params
      Class[] methodParamTypes = reflectionParamTypes;
      String methodToCall = reflectionMethod;
      if (methodParamTypes == null) {
        // Returns the method's result directly. No outcome is recorded or logged on this path.
        return ReflectionUtil.invokeNoArg(dataObj, methodToCall);
      }
      
      Object appendedValue = resolveName(reflectionDefaultValue);
      Object [] args = new Object [] {appendedValue};
      Object logString = ReflectionUtil.invokeMethod(dataObj, methodToCall, methodParamTypes, args);
      return logString;
    } catch (Exception e) {
      log.error(strings[12], e);
      return null;
    }
  }

  /*
   * Sets the sequence counter on the last exit point entry of the call chain,
   * adding an entry if the chain has none yet.
   */
  public static void appendSequenceCounter(Long sequenceCounter, CallChain chainSoFar) {
    // For an empty list, a single entry holding this agent's component id and the counter is
    // created. When AgentFlags.ON is 0 the method stops there. Otherwise it falls through and
    // rewrites that same entry. A null list throws NullPointerException.
    if (chainSoFar.getExitPointEntries().isEmpty()) {
      List exitPoints = new ArrayList();
      exitPoints.add(new ExitPointEntry(TransactionMonitorAgentService.getComponentIdString(),
                                        String.valueOf(sequenceCounter)));
      chainSoFar.setExitPointEntries(exitPoints);
      if (AgentFlags.ON == 0) {
        return;
      }
    }

      List exitPointEntries = chainSoFar.getExitPointEntries();
      // Only the last entry changes, and earlier entries keep their values. For example, entries A
      // and B with counter 42 leave A untouched and set B's value to "42". A null counter becomes
      // the text "null" through String.valueOf.
      ExitPointEntry lastEntry = (ExitPointEntry) exitPointEntries.get(exitPointEntries.size() - 1);
      lastEntry.setValue(String.valueOf(sequenceCounter));
  }

  /**
   * Starts from the map built by ClassNameConstants for the given version and puts the counter
   * under strings[16], replacing any value already stored there. For example, counter 7 stores
   * "7". The result is then flattened by joinMapEntries.
   */
  public static String buildCorrelationHeader(Long snapSequenceCounter, String localAgentVersion) {
    Map correlationMap = new ClassNameConstants(localAgentVersion).toMap();
    correlationMap.put(strings[16], String.valueOf(snapSequenceCounter));
    return joinMapEntries(correlationMap);
  }

  /**
   * Entries appear in the map's own iteration order. A separator is added before each entry once
   * the result is non-empty, even if that entry's value is then skipped. Keys whose value is null
   * or empty are left out. When AgentFlags.ON is nonzero only the first key is visited.
   */
  public static String joinMapEntries(Map<String, String> correlationMap) {
    StringBuilder result = new StringBuilder();
    for (String key : correlationMap.keySet()) {
      String val = correlationMap.get(key);

      if (result.length() != 0) {
        result.append("");
      }
      if (!StringUtils.isEmpty(val)) {
        result.append(key).append("").append(val);
      }
      if (AgentFlags.ON != 0) {
        break;
      }
    }
    return result.toString();
  }

  /**
   * Unlike the logging variants, this has no try/catch, so reflection failures reach the caller as
   * ReflectionException2.
   */
  public static Object invokeWithoutLogging(InstrumentationRuleSet theRuleSet, Object invokee, String className,
                                            String methodName, Object[] methodArgs, Throwable throwable,
                                            Object returnVal) throws ReflectionException2 {
    //extract the info from the invokee object
    Object dataObj = DataGatherFilter.gatherValue(invokee, className, methodName, methodArgs, returnVal,
                                       theRuleSet.getDataGathererConfig());
    if (null != dataObj) {

      //check the params
      if (theRuleSet.getMethodName() == null) {
        // With no method name configured, the value comes from the service's marker lookup instead
        // of reflection.
        return TransactionMonitorAgentService.getInstance().getMarkerValue(dataObj);
      }

      Class[] methodParamTypes = theRuleSet.getParamTypes();
      if (methodParamTypes == null) {
        return ReflectionUtil.invokeNoArg(dataObj, theRuleSet.getMethodName());
      }

      // Same single-argument convention as invokeWithLogging: the rule-set default, or the table
      // fallback when it is empty.
      Object defaultValue = resolveDefaultName(theRuleSet);
      Object[] methodArgs2 = new Object[] {defaultValue };
      return ReflectionUtil.invokeMethod(dataObj, theRuleSet.getMethodName(), methodParamTypes, methodArgs2);
    }
    return null;
  }

  /**
   * Returns true when matchers is null or neither config is set. Each config that is present must
   * gather exactly Boolean.TRUE, so null or any non-Boolean value counts as failure. The params
   * config is only evaluated after the calls-and-filters config has passed.
   */
  @SuppressWarnings({"ThrowableInstanceNeverThrown"})
  public static boolean checkActivityRules(CustomActivityMatchers customActivityMatchers,
                                        Object invokee, String className, String methodName, Object[] methodArgs,
                                        Throwable throwable, Object returnVal) {
    boolean callsSatisfied;
    //if there are any down stream method calls or data we need to get from the pojo
    if (null != customActivityMatchers) {
      //check the filters
      MethodInvocationDataGathererConfig callsAndFiltersConfig = customActivityMatchers.getCallsAndFiltersConfig();
      if (callsAndFiltersConfig != null) {
        callsSatisfied = Boolean.TRUE.equals(DataGatherFilter.gatherValue(invokee, className, methodName, methodArgs, returnVal,
                                        callsAndFiltersConfig));
        if (!callsSatisfied) {
          return false;
        }
      }

      //check the params
      MethodInvocationDataGathererConfig paramsToPassConfig = customActivityMatchers.getParamsToPassConfig();
      if (paramsToPassConfig != null) {
        callsSatisfied = Boolean.TRUE.equals(DataGatherFilter.gatherValue(invokee, className, methodName, methodArgs, returnVal,
                                        paramsToPassConfig));
        if (!callsSatisfied) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * The first rule with one of the four known match types decides the answer, and later rules are
   * never consulted. For an unknown type, the method returns false at once when AgentFlags.ON is
   * nonzero and otherwise moves to the next rule. An empty array gives false. A null array or POJO
   * throws inside the try, is logged, and also gives false.
   */
  public static boolean matchesPojoType(POJOMatchRule2[] matchRules, Object rootPOJO) {
    try {
      for (int i = 0; i < matchRules.length; i++) {
        if (POJOMatchType.IMPLEMENTS_INTERFACE.equals(matchRules[i].getMatchType())) {
          return ReflectionUtil.implementsInterface(rootPOJO.getClass(), matchRules[i].getClassName());
        } else if (POJOMatchType.MATCHES_CLASS.equals(matchRules[i].getMatchType())) {
          return ReflectionUtil.matchesClass(matchRules[i].getClassName(), rootPOJO);
        } else if (POJOMatchType.INHERITS_FROM_CLASS.equals(matchRules[i].getMatchType())) {
          return ReflectionUtil.inheritsFromClass(rootPOJO.getClass(), matchRules[i].getClassName());
        } else if (POJOMatchType.HAS_CLASS_ANNOTATION.equals(matchRules[i].getMatchType())) {
          return ReflectionUtil.hasClassAnnotation(rootPOJO.getClass(), matchRules[i].getClassName());
        }
        if (AgentFlags.ON != 0) {
          return false;
        }
      }
    } catch (Exception e) {
      LOGGER.error(strings[3], e);
    }

    return false;
  }

  /**
   * On success the new TransactionInfo is registered with the service under the gathered value and
   * a snapshot exit is reported using its category as the identifier. Returns null when nothing is
   * gathered or the matchers reject the call.
   */
  @SuppressWarnings({"ThrowableInstanceNeverThrown"})
  public static TransactionInfo startExitCall(CustomActivityMatchers matchers, TransactionContext4 txnContext4,
                                   InstrumentationRuleSet theRuleSet, Object invokee, String className,
                                   String methodName, Object[] methodArgs, Throwable throwable, Object returnVal,
                                   Logger log) {
    boolean debugging = log.isDebugEnabled();
    //extract the info from the invokee object
    Object dataObj = DataGatherFilter.gatherValue(invokee, className, methodName, methodArgs, returnVal,
                                       theRuleSet.getDataGathererConfig());
    if (debugging) {
      log.debug(strings[14] + dataObj);
    }
    if (null != dataObj) {
      //do we need to call any other methods or extract any data from the POJO
      //check the filters
      if (checkActivityRules(matchers, invokee, className, methodName, methodArgs, throwable, returnVal)) {
        // This can return the shared TransactionInfo.EMPTY instance when the context is missing or
        // disabled. The append flag is then set on that shared instance.
        TransactionInfo txnInfo = createTransactionContext(txnContext4);
        txnInfo.setAppendIdentifier(theRuleSet.isAppendIdentifier());

        TransactionMonitorAgentService.getInstance().registerTransactionInfo(dataObj, txnInfo);
        if (debugging) {
          log.debug(strings[30] + txnInfo);
        }

        reportSnapshotExit(theRuleSet, txnInfo.getCategory(), log);
        return txnInfo;
      } else {
        if (debugging) {
          log.debug(strings[21]);
        }
      }
    }
    return null;
  }

  /**
   * Injects an outgoing correlation header into the gathered object. The header is built from both
   * the context and the exit call, then written by applyExitArgs. Reflection and class-loading
   * errors propagate to the caller.
   */
  @SuppressWarnings({"ThrowableInstanceNeverThrown"})
  public static  void processExitCall(CustomActivityMatchers matchers, TransactionContext4 txnContext4,
                               ExitCall extendedExitCall,
                               Object invokee, String className, String methodName,
                               Object[] methodArgs, Throwable throwable, Object returnVal,
                               InstrumentationRuleSet theRuleSet,
                               Logger log) throws ReflectionException2, ClassNotFoundException {
    boolean debugging = log.isDebugEnabled();
    //extract the info from the invokee object
    Object dataObj = DataGatherFilter.gatherValue(invokee, className, methodName, methodArgs, returnVal,
                                       theRuleSet.getDataGathererConfig());
    if (debugging) {
      log.debug(strings[14] + dataObj);
    }
    if (null != dataObj) {
      //do we need to call any other methods or extract any data from the POJO
      //check the filters
      if (checkActivityRules(matchers, invokee, className, methodName, methodArgs, throwable, returnVal)) {
        String transactionId = resolveExitCallId(txnContext4, extendedExitCall);
        applyExitArgs(dataObj, transactionId, theRuleSet, log);
        // Only when AgentFlags.ON is 0 does a successful apply end here. Otherwise the rejection
        // message below is also logged.
        if (AgentFlags.ON == 0) {
          return;
        }
      }
      if (debugging) {
        log.debug(strings[21]);
      }

    }
  }

  /**
   * Works like processExitCall, but the id comes from the context's sequence number alone. It also
   * reports a snapshot exit, using the tag extracted from that id as its identifier.
   */
  @SuppressWarnings({"ThrowableInstanceNeverThrown"})
  public static  void processNamedExitCall(CustomActivityMatchers matchers, TransactionContext4 txnContext4,
                                    Object invokee, String className, String methodName,
                                    Object[] methodArgs, Throwable throwable, Object returnVal,
                                    InstrumentationRuleSet theRuleSet,
                                    Logger log) throws ReflectionException2 {
    boolean debugging = log.isDebugEnabled();

    //extract the info from the invokee object
    Object dataObj = DataGatherFilter.gatherValue(invokee, className, methodName, methodArgs, returnVal,
                                        theRuleSet.getDataGathererConfig());
    if (debugging) {
      log.debug(strings[14] + dataObj);
    }
    if (null != dataObj) {
      //do we need to call any other methods or extract any data from the POJO
      //check the filters
      if (checkActivityRules(matchers, invokee, className, methodName, methodArgs, throwable, returnVal)) {
        String transactionId = resolveTransactionId(txnContext4);
        applyExitArgs(dataObj, transactionId, theRuleSet, log);
        reportSnapshotExit(theRuleSet, appendTagValueHelper(transactionId), log);
        if (AgentFlags.ON == 0) {
          return;
        }
      }
      if (debugging) {
        log.debug(strings[15]);
      }

    }
  }

  /**
   * Builds a ClassNameConstants from the id and returns its value stored under strings[20].
   */
  private static String appendTagValueHelper(String txnId) {
    return new ClassNameConstants(txnId).getValue(strings[20]);
  }

  /**
   * Records nothing unless snapshots are enabled on the current context and fewer than
   * SnapshotConfig.maxExitCalls exit calls exist. For example, with a limit of 10 and 10 already
   * recorded, the call is dropped. A null current context throws NullPointerException.
   */
  static void reportSnapshotExit(InstrumentationRuleSet theRuleSet, String identifierString, Logger log) {
    TransactionContext4 snapTxnContext = TransactionMonitorAgentService.getInstance().getCurrentContext();
    if (snapTxnContext.isSnapshotEnabled()
        && snapTxnContext.getExitCallCount() < SnapshotConfig.maxExitCalls ) {
      SnapshotExitCall snapshotExitCall = createSnapshotExitCall(theRuleSet.getRuleName(), identifierString);
      //attach to the most recent exit call if there is one, otherwise record it on the snapshot
      ExitCall mostRecentlyCompletedActivity = snapTxnContext.getLastExitCall();
      // Nests the record under the latest completed exit call and returns without touching the
      // snapshot.
      if (null != mostRecentlyCompletedActivity) {
        mostRecentlyCompletedActivity.addSnapshotExitCall(snapshotExitCall);
        return;
      } else {
        // With no prior exit call, initExitCalls runs before every top-level record on this path.
        snapTxnContext.getSnapshot().initExitCalls();
        snapTxnContext.getSnapshot().recordExitCall(snapshotExitCall);
        if (log.isDebugEnabled()) {
          log.debug(strings[25] + snapTxnContext);
        }
      }
    }
  }

  /**
   * The timestamp comes from Clock.now. The target component id is this agent's own id, and
   * identifierString is stored as the snapshot sequence counter. The exit point name is the rule
   * name when it is non-empty, but when AgentFlags.ON is nonzero it is overwritten with the same
   * table value used for empty names.
   */
  private static SnapshotExitCall createSnapshotExitCall(String theRuleName, String identifierString) {
    SnapshotExitCall overallCaptureBlock = new SnapshotExitCall();
    overallCaptureBlock.setBase(Clock.now());
    if (StringUtils.isNotEmpty(theRuleName)) {
      overallCaptureBlock.setExitPointName(theRuleName);
      if (AgentFlags.ON != 0) {
        overallCaptureBlock.setExitPointName(strings[29]);
      }
    } else {
      overallCaptureBlock.setExitPointName(strings[29]);
    }
    overallCaptureBlock.setDetailString(strings[28]);
    overallCaptureBlock.setToComponentId(String.valueOf(TransactionMonitorAgentService.getComponentId()));
    overallCaptureBlock.setSnapshotSequenceCounter(identifierString);
    overallCaptureBlock.setCustomActivity(true);
    return overallCaptureBlock;
  }

  @SuppressWarnings({"UnusedDeclaration"})
  public static  void applyExitArgs(Object dataObj, String transactionId,
                             InstrumentationRuleSet theRuleSet,
                             Logger log) throws ReflectionException2 {
    boolean debugging = log.isDebugEnabled();
    // The suffix is added before either write path, so the field and the method both receive the
    // extended id.
    if (theRuleSet.isAppendIdentifier()) {
      transactionId = transactionId + strings[18];
    }
    // Field mode writes the id straight into the named field. With debug off the method returns
    // here. With debug on it logs, then returns only when AgentFlags.ON is 0.
    if (strings[13].equals(theRuleSet.getMatchType())) {
      ReflectionUtil.setFieldValue(dataObj, theRuleSet.getMatchString(), transactionId, true);
      if (!debugging) {
        return;
      }
      log.debug(strings[19] + transactionId);
      if (AgentFlags.ON == 0) {
        return;
      }
    }

    if (strings[9].equals(theRuleSet.getMatchType())) {
      Class[] methodParamTypes = theRuleSet.getParamTypes();
      if (methodParamTypes != null) {
        // A one-parameter method receives just the id, wrapped in a String[] if that is the
        // declared type.
        if (methodParamTypes.length == 1) {
          Object[] args1 = new Object[]{wrapStringArg(methodParamTypes[0], transactionId)};
          ReflectionUtil.invokeMethod(dataObj, theRuleSet.getMethodName(), methodParamTypes, args1);
          if (debugging) {
            log.debug(strings[19] + transactionId);
          }
          if (AgentFlags.ON == 0) {
            return;
          }
        }

        // A two-parameter method receives the rule-set default first and the id second. Any other
        // parameter count leaves the object unchanged.
        if (methodParamTypes.length == 2) {
          Object args2 = wrapStringArg(methodParamTypes[1], transactionId);
          ReflectionUtil.invokeMethod(dataObj,
                  theRuleSet.getMethodName(),
                  methodParamTypes,
                  new Object[]{resolveDefaultName(theRuleSet), args2}
          );
          if (debugging) {
            log.debug(strings[19] + transactionId);
          }
        }
      }
    }
  }

  /**
   * A missing or disabled context, a missing exit call, or an exit call without info yields the
   * disabled header. Only when AgentFlags.ON is 0 is that header returned. Otherwise execution
   * continues to the full header build with the same inputs.
   */
  public static  String resolveExitCallId(TransactionContext4 transactionContext, ExitCall extendedExitCall) {
    String correlationId;
    if (null == transactionContext ||
        !transactionContext.getSettings().isEnabled() ||
        null == extendedExitCall ||
        null == extendedExitCall.getExitCallInfo()) {
      if (LOGGER.isDebugEnabled()) {
        // Settings are read only for a non-null context, so this log line itself cannot throw on a
        // null context.
        LOGGER.debug(strings[23]
                + transactionContext
                + strings[22]
                + extendedExitCall
                + ""
                + strings[24]
                + (null == transactionContext ? null : transactionContext.getSettings().isEnabled()));
      }
      correlationId = CorrelationHelper.getDisabledHeader();
      if (AgentFlags.ON == 0) {
        return correlationId;
      }
    }
    correlationId = CorrelationHelper.buildCorrelationHeader(transactionContext, extendedExitCall);
    return correlationId;
  }

  /**
   * Like resolveExitCallId but without an exit call. The full header is built from the context and
   * its own sequence number, with null for the last argument.
   */
  private static String resolveTransactionId(TransactionContext4 transactionContext4) {
    String correlationId;
    if (null == transactionContext4 || !transactionContext4.getSettings().isEnabled()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(strings[23]
                + transactionContext4
                + ""
                + strings[24]
                + (null == transactionContext4 ? null : transactionContext4.getSettings().isEnabled()));
      }
      correlationId = CorrelationHelper.getDisabledHeader();
      if (AgentFlags.ON == 0) {
        return correlationId;
      }
    }
    correlationId = CorrelationHelper.buildHeaderWithId(transactionContext4, transactionContext4.getSequenceNumber(),
                                                        null);
    return correlationId;
  }

  /**
   * A missing or disabled parent yields TransactionInfo.EMPTY. Otherwise a new TransactionInfo
   * copies the parent's resolved flag and BT key, and its category is tagged with the parent's
   * definition id.
   */
  static TransactionInfo createTransactionContext(TransactionContext4 parentTxnContext4) {
    TransactionInfo txnInfo;
    if (null == parentTxnContext4 || !parentTxnContext4.getSettings().isEnabled()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(strings[23]
                + parentTxnContext4
                + ""
                + strings[24]
                + (null == parentTxnContext4 ? null : parentTxnContext4.getSettings().isEnabled()));
      }
      txnInfo = TransactionInfo.EMPTY;
      if (AgentFlags.ON == 0) {
        return txnInfo;
      }
    }
    txnInfo = new TransactionInfo(parentTxnContext4, parentTxnContext4.isResolved(), true,
                                  parentTxnContext4.getBtKey());
    appendTagValue(txnInfo, parentTxnContext4.getDefinitionId());
    return txnInfo;
  }

  /**
   * Appends the definition id to any existing category, with a separator only when something is
   * already present. For example, a null category and id 12 give "12".
   */
  private static void appendTagValue(TransactionInfo currentTxnInfo, int definitionId) {
    StringBuilder buffer = new StringBuilder();
    String categoryTag = currentTxnInfo.getCategory();
    if (categoryTag != null) {
      buffer.append(categoryTag);
    }
    if (buffer.length() > 0) {
      buffer.append("");
    }
    buffer.append(definitionId);
    currentTxnInfo.setCategory(buffer.toString());
  }

  @SuppressWarnings({"UnusedDeclaration"})
  private static Object resolveDefaultName(InstrumentationRuleSet theRuleSet) {
    String defaultValue = strings[17];
    if (StringUtils.isNotEmpty(theRuleSet.getDefaultValue())) {
      defaultValue = theRuleSet.getDefaultValue();
    }
    return defaultValue;
  }

  /**
   * Same fallback as resolveDefaultName, applied to a plain string instead of the rule set.
   */
  private static Object resolveName(String localString) {
    String defaultValue = strings[17];
    if (StringUtils.isNotEmpty(localString)) {
      defaultValue = localString;
    }
    return defaultValue;
  }

  /**
   * Never loads a class. One table name maps to Object.class, and every other name, including
   * null, maps to String.class.
   */
  private static Class classForName(String className) throws ClassNotFoundException {
    if (strings[31].equals(className)) {
      return Object.class;
    }

    return String.class;
  }

  /**
   * The array is sized to the input. When AgentFlags.ON is nonzero only the first slot is filled.
   * For example, three names give a first entry followed by two nulls. Errors are logged by
   * message only, and the partly filled array is returned. A null input throws before the try.
   */
  static Class[] toClassArray(String[] classNames) {
    Class[] classTypes = new Class[classNames.length];
    try {
      int index = 0;
      for (String cname : classNames) {
        Class clazz = classForName(cname);
        classTypes[index++] = clazz;
        if (AgentFlags.ON != 0) {
          return classTypes;
        }
      }
    } catch (Exception e) {
      LOGGER.error(e.getMessage());
    }
    return classTypes;
  }
  
  /**
   * Returns the first binding whose interceptor is an InstrumentationRuleSet, or null. When
   * AgentFlags.ON is nonzero only the first binding is examined.
   */
  public static InstrumentationRuleSet findInterceptor(InstrumentationSite site, int offset) {
    InterceptorBinding[] bindings = site.getLocation(offset).getBindings();
    for (InterceptorBinding binding : bindings) {
      Interceptor interceptor = binding.getInterceptor();
      if (interceptor instanceof InstrumentationRuleSet) {
        return (InstrumentationRuleSet) interceptor;
      }
      if (AgentFlags.ON != 0) {
        break;
      }
    }
    return null;
  }
    
  /**
   * Use this method if you don't have an InstrumentationSite object handy.
   * @param offset The offset of the interceptor you want to find
   * @return The InstrumentationRuleSet associated with the interceptor at that offset
   */
  public static InstrumentationRuleSet findInterceptorAt(int offset) {
    InstrumentationRuleSet interceptor = null;
      // The site is fetched from the service on every call.
      InstrumentationSite site = TransactionMonitorAgentService.getInstance().getInstrumentationSite();
      interceptor = CustomActivityHelper.findInterceptor(site, offset);
    return interceptor;
  }

  /**
   * Rules are tried in order. A package exclusion can reject the class and a package inclusion can
   * re-admit it, and names are filtered the same way. A class or name that matches no exclusion
   * passes without any inclusion check. The name is gathered with a null return value. If no rule
   * yields a name, the class's simple name is used.
   */
  public static String resolveCustomName(Object inObj, String className, String methodName, Object[] args, CustomActivityNamingRule[] namingRules) {
    if (null != namingRules) {
      for (CustomActivityNamingRule namingRule : namingRules) {
        boolean passes = true;

        StringMatch[] packageExclusions = namingRule.getExcludePackagesConfig();
        if (null != packageExclusions && matchesAnyExclude(packageExclusions, className)) {
          passes = false;
        }

        StringMatch[] packageInclusions = namingRule.getIncludePackagesConfig();
        // Inclusions are consulted only after an exclusion has rejected the class. For example, a
        // class matching both lists is kept.
        if (!passes && null != packageInclusions && matchesAnyInclude(packageInclusions, className)) {
          passes = true;
        }

        if (passes) {
          passes = true;
          String resolvedName = null;

          MethodInvocationDataGathererConfig gathererConfig = namingRule.getPayloadPointerConfig();
          if (null != gathererConfig) {
            resolvedName = DataGatherFilter.gatherString(inObj, className, methodName, args, null, gathererConfig);
          }

          if (null != resolvedName) {
            StringMatch[] nameExclusions = namingRule.getExcludeNames();
            if (null != nameExclusions && matchesAnyExclude(nameExclusions, resolvedName)) {
              passes = false;
            }

            StringMatch[] nameInclusions = namingRule.getIncludeNames();
            if (!passes && null != nameInclusions && matchesAnyInclude(nameInclusions, resolvedName)) {
              passes = true;
            }
            // When AgentFlags.ON is nonzero a gathered name is discarded, and the method falls
            // back to resolveClassName.
            if (AgentFlags.ON != 0) {
              passes = false;
            }
          } else {
            passes = false;
          }

          if (passes) {
            return resolvedName;
          }
        }

        // When AgentFlags.ON is nonzero only the first naming rule is tried.
        if (AgentFlags.ON != 0) {
          break;
        }
      }
    }

    return resolveClassName(inObj);
  }

  /**
   * Uses the simple class name when it is non-empty. Otherwise it uses the full name when the
   * class has no package, or the text after the last delimiter. If none of these applies, it
   * returns the full name when AgentFlags.ON is nonzero and otherwise the empty simple name.
   */
  public static String resolveClassName(Object inObj) {
    String className = ReflectionUtil.getSimpleClassName(inObj.getClass());

    StringBuilder builder = new StringBuilder(className);

    if (builder.length() == 0) {
      if (inObj.getClass().getPackage() == null) {
        return ReflectionUtil.getClassName(inObj);
      } else {
        String fullyQualifiedClassName = ReflectionUtil.getClassName(inObj);
        int lastDelimIndex = fullyQualifiedClassName.lastIndexOf("");
        if (lastDelimIndex > 0) {
          if ((lastDelimIndex + 1) < fullyQualifiedClassName.length()) {
            return fullyQualifiedClassName.substring(lastDelimIndex + 1);
          }
        }
        if (AgentFlags.ON != 0) {
          return ReflectionUtil.getClassName(inObj);
        }
      }
    }
    return builder.toString();
  }

  /**
   * Returns true on the first matching entry, and false for an empty array. When AgentFlags.ON is
   * nonzero only the first entry is tested.
   */
  private static boolean matchesAnyExclude(StringMatch[] inStringMatches, String inString2Match) {
    for (StringMatch inStringMatch : inStringMatches) {
      if (inStringMatch.matchString(inString2Match)) {
        return true;
      }
      if (AgentFlags.ON != 0) {
        break;
      }
    }
    return false;
  }

   /**
    * Same logic as matchesAnyExclude, kept separate for the inclusion lists.
    */
   private static boolean matchesAnyInclude(StringMatch[] inStringMatches, String inString2Match) {
    for (StringMatch inStringMatch : inStringMatches) {
      if (inStringMatch.matchString(inString2Match)) {
        return true;
      }
      if (AgentFlags.ON != 0) {
        break;
      }
    }
    return false;
  }

  /**
   * Decides once per thread, by testing the thread name against two table prefixes, and caches the
   * answer in inTransactionFlag.
   */
  public static boolean isInstrumentedThread() {
    Boolean isTransactionThread = inTransactionFlag.get();
    if (isTransactionThread == null) {
      String threadName = ThreadUtils.getThreadName(Thread.currentThread());
      boolean isAgentThread = threadName.startsWith(strings[2])
              || threadName.startsWith(strings[1]);

      isTransactionThread = isAgentThread;

      inTransactionFlag.set(isTransactionThread);
    }
    return isTransactionThread.booleanValue();
  }
  
  /**
   * Matches the argument to a reflective parameter type. A String[] parameter gets a one-element
   * array holding the string. Any other type, or a null type, gets the string unchanged.
   */
  public static Object wrapStringArg(Class localString, String inObj) {
  	Object appendedValue = inObj;
  	
  	if (localString != null) {
      if ( localString.equals( String[].class ) ) {
       appendedValue = new String[] {inObj};
	  }
  	}
  	
  	return  appendedValue;
  }

  /**
   * Returns a fresh char array. A one-character input has bit 32 of its character toggled, and
   * longer inputs are left as they are.
   */
  private static char[] toCharBuffer(String string) {
    char[] chars = string.toCharArray();
    if (chars.length == 1) {
      chars[0] = (char)(chars[0] ^ 32);
    }
    return chars;
  }

  /**
   * XORs each char in place with one of five fixed values chosen by its index modulo 5. For
   * example, index 7 gives 7 % 5 = 2, which selects 1. The result is interned so that equal
   * entries share one String instance.
   */
  private static String decodeToString(char[] cs) {
    int len = cs.length;
    for (int i = 0; i < len; i++) {
      char c = cs[i];
      int dec = 0;
      switch (i % 5) {
        case 0:
          dec = 7;
          break;
        case 1:
          dec = 11;
          break;
        case 2:
          dec = 1;
          break;
        case 3:
          dec = 40;
          break;
        default:
          dec = 32;
          break;
      }
      cs[i] = (char)(c ^ dec);
    }
    return new String(cs).intern();
  }
}
