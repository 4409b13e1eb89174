/*
 * An abstract kernel that adapts the base POJO kernel for a proxy agent, so that lifecycle hooks
 * (startup, shutdown, reload, flush, kernel events) go to the config handler held by
 * AgentProxyService. When that service is absent, a warning is logged instead. Factory hooks
 * return proxy-specific counters, metric services, call-stack deciders and a BCI engine.
 * applyAgentSettings and uploadSnapshotFiles share the static AgentFlags toggle and counter, which
 * decide the sign of the agent id sent to the config handler. Subclasses supply the protobuf
 * config builders and request/response processing. The static initializer fills the string table
 * before any method reads it.
 */
package com.appdynamics.ee.agent.proxy.kernel;

import appdynamics.pb.BackendCfg.BackendConfig;
import appdynamics.pb.BackendCfg.BackendRule;
import appdynamics.pb.PHPAgentProtobufs.BTMetrics;
import appdynamics.pb.PHPAgentProtobufs.ConfigRequest;
import appdynamics.pb.PHPAgentProtobufs.Error;
import appdynamics.pb.PHPAgentProtobufs.ErrorConfig;
import appdynamics.pb.PHPAgentProtobufs.ProcessCallGraphRequest;
import appdynamics.pb.PHPAgentProtobufs.TransactionConfig;

import com.appdynamics.ee.agent.proxy.AgentProxyService;
import com.appdynamics.ee.agent.proxy.CallStackSnapshotDecider;
import com.appdynamics.ee.agent.proxy.ReflectionAccess;
import com.appdynamics.ee.agent.proxy.RequestResponseCache;
import com.appdynamics.ee.agent.proxy.SnapshotRequestCounter;
import com.fenvetra.ee.agent.appagent.kernel.AbstractPojoKernel;
import com.fenvetra.ee.agent.appagent.kernel.AgentSettings;
import com.fenvetra.ee.agent.appagent.kernel.KernelServiceLocator;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelEvent;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager3;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotScheduler;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TypedRequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.AbstractMetricService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitCallMetricService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcMonitorService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineImpl;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.ee.util.ZipArchiver;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import javax.management.InstanceNotFoundException;

public abstract class AbstractProxyKernel
  extends AbstractPojoKernel
{
  /**
   * Assigned in the static initializer only after the string table has been built.
   */
  static final Logger logger;
  
  /**
   * Casts whatever kernel the locator holds, so a registered kernel that is not a subclass of this
   * one causes a ClassCastException here.
   */
  public static AbstractProxyKernel getInstance()
  {
    return (AbstractProxyKernel)KernelServiceLocator.getInstance();
  }
  
  @Override
  public String getAgentName()
  {
    // Reads the same table entry as getAgentType, so the agent name and agent type are identical.
    return strings[5];
  }
  
  @Override
  public void applyTransactionDefinitions(EntryPointDelegate[] entryPointDelegates, TransactionMonitorComponent[] delegates, BoundedMap<String, TransactionMonitorComponent> m, TransactionMonitor tr)
  {
    super.applyTransactionDefinitions(entryPointDelegates, delegates, m, tr);
    // Runs after the base fills the delegates array and replaces whatever the base put in the slot
    // indexed by the JDBC ordinal, so the array must be longer than that ordinal.
    delegates[TransactionExitPointType.JDBC.ordinal()] = new JdbcMonitorService2();
  }
  
  @Override
  public void applyAgentSettings(AgentSettings appAgentSettings)
  {
    // The toggle is read once so that the id and the later flip both use the value seen on entry.
    // For identity id 42: active with toggle false gives 42, active with toggle true gives -42,
    // and inactive gives -42.
    boolean toggle = AgentFlags.toggle;
    long agentId;
    if (appAgentSettings.isActive()) {
      agentId = appAgentSettings.getIdentity().getId();
      if (toggle) {
        agentId = -1L * appAgentSettings.getIdentity().getId();
      }
    } else {
      agentId = -1L * appAgentSettings.getIdentity().getId();
    }
    // The returned instance is not checked, unlike in notifyConfigHandler, so the config handler
    // is fetched even when no service exists.
    AgentProxyService.getInstance();
    AgentProxyService.getConfigHandler().setAgentId(agentId);
    // The toggle flips on each settings call only once the counter is nonzero; uploadSnapshotFiles
    // increments the counter while the toggle is set.
    if (AgentFlags.counter != 0) {
      AgentFlags.toggle = !toggle;
    }
  }
  
  @Override
  public CallStackState createCallStack(Scheduler scheduler, SnapshotScheduler snapshotScheduler, CommonServices commonServices, boolean isConfigured)
  {
    // isConfigured is not used, so the same decider is built either way.
    return new CallStackSnapshotDecider(scheduler, snapshotScheduler, commonServices);
  }
  
  @Override
  public void handleSnapshot(SnapshotManager3 snapshotService)
  {
    // Stores the snapshot manager statically in RequestResponseCache rather than on this kernel.
    RequestResponseCache.setSnapshotService(snapshotService);
  }
  
  @Override
  public void notifyConfigHandler(long agentId, long applicationId, String agentVersion)
  {
    // Unlike the lifecycle hooks, a missing service is skipped silently with no warning.
    if (AgentProxyService.getInstance() != null) {
      AgentProxyService.getConfigHandler().registerAgent(agentId, applicationId, agentVersion);
    }
  }
  
  @Override
  public void forwardKernelEvent(KernelEvent e, Logger logger)
  {
    try
    {
      // The logger parameter shadows the static field, so the warning goes to the caller's logger.
      getConfigHandler().handleEvent(e);
    }
    catch (InstanceNotFoundException e2)
    {
      logger.warn(strings[8], e2);
    }
  }
  
  /**
   * Converts a missing service into a checked exception, so each lifecycle hook can log its own
   * message from the string table.
   */
  private ReflectionAccess getConfigHandler()
    throws InstanceNotFoundException
  {
    if (AgentProxyService.getInstance() != null) {
      return AgentProxyService.getConfigHandler();
    }
    throw new InstanceNotFoundException(strings[0]);
  }
  
  @Override
  public void onShutdown()
  {
    try
    {
      // Each lifecycle hook follows this same pattern: look up the handler, call one method, and
      // log a warning if the service is absent.
      getConfigHandler().shutdown();
    }
    catch (InstanceNotFoundException e)
    {
      logger.warn(strings[1], e);
    }
  }
  
  @Override
  public void onStartup()
  {
    try
    {
      getConfigHandler().start();
    }
    catch (InstanceNotFoundException e)
    {
      logger.warn(strings[7], e);
    }
  }
  
  @Override
  public TypedRequestCounter createRequestCounter(RequestCounter.Type type)
  {
    return new SnapshotRequestCounter(type);
  }
  
  @Override
  public void reloadConfig()
  {
    try
    {
      getConfigHandler().reload();
    }
    catch (InstanceNotFoundException e)
    {
      logger.warn(strings[6], e);
    }
  }
  
  @Override
  public void flushData()
  {
    try
    {
      getConfigHandler().flush();
    }
    catch (InstanceNotFoundException e)
    {
      logger.warn(strings[9], e);
    }
  }
  
  @Override
  public void applyErrorConfiguration(ErrorConfiguration errorConfig, Logger logger) {}
  
  @Override
  public void enableBciEngine(BciEngineService bciEngine, boolean instrumenting)
  {
    // The instrumenting flag is not consulted, so hot enabling happens on every call.
    bciEngine.hotEnable();
  }
  
  @Override
  public void setTransactionMonitoring(boolean monitoringEnabled)
  {
    // Sets the shared static to false whatever monitoringEnabled says.
    TransactionMonitorAgentService.newInstrumentationEnabled = false;
  }
  
  @Override
  public boolean isEnabled()
  {
    return false;
  }
  
  @Override
  public BciEngineService createBciEngine(String name, String version)
  {
    return new BciEngineImpl();
  }
  
  @Override
  public void uploadSnapshotFiles(File[] optionalFiles, ZipArchiver zipArchiver, File snapshotsDir, FileFilter filter)
  {
    boolean toggle = AgentFlags.toggle;
    // The toggle is captured before writing, so only a toggle set on entry increments the counter
    // afterwards.
    SimpleDateFormat sdf = new SimpleDateFormat(strings[2]);
    
    // Both sections receive the same numeric argument, 131072000.
    zipArchiver.writeDatedSection(optionalFiles, 131072000, strings[3], sdf);
    // File.listFiles returns null when snapshotsDir is not a readable directory, and that result
    // is passed directly to writeSection.
    zipArchiver.writeSection(snapshotsDir.listFiles(filter), 131072000, strings[4]);
    if (toggle) {
      AgentFlags.counter++;
    }
  }
  
  @Override
  public String getAgentType()
  {
    return strings[5];
  }
  
  @Override
  public AbstractMetricService createMetric(MetricRegistry metricRegistry)
  {
    return new ExitCallMetricService(metricRegistry);
  }
  
  @Override
  public AbstractMetricService createTimedMetric(MetricRegistry metricRegistry, long snapshotDelay)
  {
    return new ExitCallMetricService(metricRegistry, snapshotDelay);
  }
  
  @Override
  public TransactionExitPointType getExitPointType()
  {
    // Reports the DB exit type, even though applyTransactionDefinitions places its JDBC service in
    // the JDBC slot.
    return TransactionExitPointType.DB;
  }
  
  @Override
  public void addEntry(CallStackState callStackState, TransactionContext4 transactionContext)
  {
    // Despite the method name, this ends the call stack for the transaction rather than adding
    // anything to it.
    callStackState.onEnd(transactionContext);
  }
  
  @Override
  public void applyConfiguration(ApplicationConfiguration appConfig, TransactionMonitorAgentService transactionMonitorAgentService, Logger logger) {}
  
  protected TransactionMatchPointConfig getMatchPointConfig(TransactionEntryPointType pointType)
  {
    // Assumes the handler registered for pointType is an AbstractTransactionMonitorService; any
    // other handler type causes a ClassCastException.
    return ((AbstractTransactionMonitorService)TransactionMonitorAgentService.getEntryPointHandler(pointType)).getMatchPointConfig();
  }
  
  @Override
  public Thread createThread(TransactionContext4 paramTransactionContext4)
  {
    // No thread is created, so callers must handle a null result.
    return null;
  }
  
  @Override
  public String getProxyHost()
  {
    return null;
  }
  
  /**
   * These abstract hooks are where subclasses build protobuf configs, process REST requests and
   * responses, report BT metrics, and format messages.
   */
  public abstract TransactionConfig getTransactionConfig();
  
  public abstract void applyConfig(ConfigRequest paramConfigRequest);
  
  public abstract void processRequest(RestRequest2 paramRestRequest2);
  
  public abstract void processResponse(RestRequest2 paramRestRequest2);
  
  public abstract ProcessCallGraphRequest buildCallGraphRequest();
  
  public abstract void flush();
  
  public abstract BackendConfig buildBackendConfig(Map<String, List<BackendRule>> paramMap);
  
  public abstract void reportBtMetrics(TransactionContext4 paramTransactionContext4, BTMetrics paramBTMetrics);
  
  public abstract ErrorConfig.Builder buildErrorConfig(ErrorConfiguration paramErrorConfiguration);
  
  public abstract String formatMessage(Object paramObject1, String paramString1, String paramString2, Object[] paramArrayOfObject, int paramInt);
  
  /**
   * Appends a space and one of three suffixes chosen by the PHP error threshold. For PHP_NOTICE
   * and message "x", the result is "x", a space, then table entry 11. Returns null when there is
   * no threshold or the threshold is any other level, so callers must check for null.
   */
  public static String appendErrorSuffix(Error error, String message)
  {
    if (error.hasPhpErrorThreshold()) {
      switch (error.getPhpErrorThreshold())
      {
      case PHP_WARNING: 
        return message + SPACE + strings[12];
      case PHP_NOTICE: 
        return message + SPACE + strings[11];
      case PHP_ERROR: 
        return message + SPACE + strings[10];
      }
    }
    return null;
  }
  
  // Builds the encoded string table, then the logger
  static
  {
    // Every entry goes through toXorChars and then xorDecode; the class reads indexes 0 through 12
    // of the 13 slots.
    String[] decoded = new String[13];
    decoded[0] = xorDecode(toXorChars(""));
    decoded[1] = xorDecode(toXorChars(""));
    decoded[2] = xorDecode(toXorChars(""));
    decoded[3] = xorDecode(toXorChars(""));
    decoded[4] = xorDecode(toXorChars(""));
    decoded[5] = xorDecode(toXorChars(""));
    decoded[6] = xorDecode(toXorChars(""));
    decoded[7] = xorDecode(toXorChars(""));
    decoded[8] = xorDecode(toXorChars(""));
    decoded[9] = xorDecode(toXorChars(""));
    decoded[10] = xorDecode(toXorChars(""));
    decoded[11] = xorDecode(toXorChars(""));
    decoded[12] = xorDecode(toXorChars(""));
    // The field is published only after all 13 slots are filled, so no reader sees a partly built
    // table.
    strings = decoded;
    logger = Logger.getLogger(xorDecode(toXorChars("")));
  }
  
  /**
   * As a compile-time constant, it is usable even though it is declared after the static block.
   */
  private static final String SPACE = " ";
  /**
   * A blank final assigned exactly once, in the static initializer above.
   */
  private static final String[] strings;
  
  /**
   * Only a one-character input has its single char XORed with 0x1C; longer inputs come back as a
   * plain char array. That char is XORed again with the index-0 key in xorDecode.
   */
  private static char[] toXorChars(String value)
  {
    char[] chars = value.toCharArray();
    if (chars.length == 1) {
      chars[0] = ((char)(chars[0] ^ 0x1C));
    }
    return chars;
  }
  
  /**
   * XORs each char in place with a key that repeats every five positions: 'U' at positions 0 and
   * 1, ')' at 2, 'P' at 3, and 0x1C at 4. For example, index 7 gives 7 % 5 = 2 and uses ')'. The
   * caller's array is modified.
   */
  private static String xorDecode(char[] sourceChars)
  {
    for (int i = 0; i < sourceChars.length; i++) {
      switch (i % 5)
      {
      case 0: 
        sourceChars[i] = ((char)(sourceChars[i] ^ 'U'));
        break;
      case 1: 
        sourceChars[i] = ((char)(sourceChars[i] ^ 'U'));
        break;
      case 2: 
        sourceChars[i] = ((char)(sourceChars[i] ^ ')'));
        break;
      case 3: 
        sourceChars[i] = ((char)(sourceChars[i] ^ 'P'));
        break;
      default: 
        sourceChars[i] = ((char)(sourceChars[i] ^ 0x1C));
      }
    }
    // Interning makes equal results share one String instance.
    return new String(sourceChars).intern();
  }
}
