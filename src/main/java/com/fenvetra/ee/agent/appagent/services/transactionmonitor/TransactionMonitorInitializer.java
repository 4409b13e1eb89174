/*
 * Sets up and drives the transaction monitor's startup for a TransactionMonitorAgentService, whose
 * fields (config data, service context, BCI service) it reads and in places writes. Instances hold
 * two InstrumentationSession objects, so createInstrumenters must run before startMonitoring,
 * processSnapshotData or registerInterceptors, which call begin and commit on those sessions.
 * startMonitoring starts transaction discovery, applies web-service and async exit
 * instrumentation, binds the configured method-trace interceptors, and then starts the monitor
 * worker if the config enables it. Static helpers resolve file paths from the agent directories,
 * swap the demarcator and reporter between two implementations, and clear shared caches. Path
 * parts and log texts come from the decryptedStrings table filled in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.KernelServiceLocator;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionTraceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ClassicTransactionDemarcator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorFacade;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.ConnectionClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.InstrumentationRefresher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcInterceptors;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcTransactionTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceInstrumentation;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;

import java.io.File;
import java.util.List;

/**
 * Package-private and holds the service only as a back-reference, so every lasting state change
 * lands on that service object or its static fields.
 */
class TransactionMonitorInitializer {

    /**
     * The owning service: its configData, serviceContext and bciService are read throughout, so it
     * must be fully wired before startMonitoring runs.
     */
    final TransactionMonitorAgentService context;

    /**
     * Session for the entry-side ExecutionTraceInterceptor bindings added in registerInterceptors.
     * It stays null until createInstrumenters runs.
     */
    private InstrumentationSession instrumenter;
    /**
     * Session created with the extra true flag. Only runInstrumentation uses it, for exit-point
     * instrumentation.
     */
    private InstrumentationSession exitInstrumenter;

    TransactionMonitorInitializer(TransactionMonitorAgentService locator) {
        this.context = locator;
    }

    /**
     * Stores the result in ctx.configFilePath instead of returning it. It first tries
     * agentDirectory/entry1/<value of the property named by entry 2>. If no file exists there, it
     * falls back to the same relative path under the base install directory, without checking that
     * the fallback exists. A missing property is concatenated as the text null.
     */
    static void resolveAgentJarPath(TransactionMonitorAgentService ctx) {
        ctx.configFilePath = ctx.serviceContext.getAgentDirectory() + File.separator + decryptedStrings[1] + File.separator + ctx.configData.getProperties().get(decryptedStrings[2]);
        if (!new File(ctx.configFilePath).exists()) {
            ctx.configFilePath = AgentEntryPoint.getBaseInstallDirectory() + File.separator + decryptedStrings[1] + File.separator + ctx.configData.getProperties().get(decryptedStrings[2]);
        }
    }

    /**
     * Builds a per-node path under the runtime directory, with the node directory name between the
     * entry-1 folder and the property-named file. Unlike resolveAgentJarPath, it neither checks
     * that the file exists nor stores the result.
     */
    static String buildAgentJarPath(TransactionMonitorAgentService ctx) {
        return ctx.serviceContext.getRuntimeDirectory() + File.separator + decryptedStrings[1] + File.separator + ctx.serviceContext.getNodeDirectoryName() + File.separator + ctx.configData.getProperties().get(decryptedStrings[2]);
    }

    /**
     * Returns at once when the requested mode equals the current static flag. Otherwise it reads
     * the active and completed transaction counts and the reporter config before stopping the old
     * reporter and demarcator. The replacements are then built with those same counts and that
     * config, so the totals carry across the switch.
     */
    @Deprecated
    static void switchTransactionMonitor(TransactionMonitorAgentService self, boolean newMode) {
        if (newMode == TransactionMonitorAgentService.newInstrumentationEnabled) {
            return;
        }
        try {
            int currentActiveCount = TransactionMonitorAgentService.transactionDemarcator.getTransactionCount();
            int currentCompletedCount = TransactionMonitorAgentService.transactionDemarcator.getCompletedTransactionCount();
            TransactionConfig currentConfig = TransactionMonitorAgentService.transactionReporter.getConfig();
            TransactionMonitorAgentService.transactionReporter.stop();
            TransactionMonitorAgentService.transactionDemarcator.onShutdown();
            TransactionMonitor monitorService = TransactionMonitorAgentService.getTransactionMonitor();
            // The new mode installs a TransactionMonitorFacade, pushes it into agentHooks so the
            // hooks see the replacement, swaps in a freshly initialized reporter, and sets the
            // flag to true.
            if (newMode) {
                TransactionMonitorAgentService.transactionDemarcator = new TransactionMonitorFacade(self.serviceContext.getKernelServices().getConfigManager(), self.serviceContext.getScheduler(), currentActiveCount, currentCompletedCount, monitorService);
                self.agentHooks.setDemarcator(TransactionMonitorAgentService.transactionDemarcator);
                TransactionReporter newReporter = new TransactionMonitorService3();
                newReporter.initialize(currentConfig, self.bciService);
                TransactionMonitorAgentService.transactionReporter = newReporter;
                TransactionMonitorAgentService.newInstrumentationEnabled = true;
                TransactionMonitorAgentService.LOG.info(decryptedStrings[8]);
                if (!AgentFlags.flowFlag) {
                    return;
                }
            }
            // The classic demarcator also receives bciService. Here the flag is set to false only
            // after the demarcator and reporter are both replaced.
            TransactionMonitorAgentService.transactionDemarcator = new ClassicTransactionDemarcator(self.serviceContext.getKernelServices().getConfigManager(), self.serviceContext.getScheduler(), self.bciService, currentActiveCount, currentCompletedCount, monitorService);
            self.agentHooks.setDemarcator(TransactionMonitorAgentService.transactionDemarcator);
            TransactionReporter fallbackReporter = new TransactionMonitorService3();
            fallbackReporter.initialize(currentConfig, self.bciService);
            TransactionMonitorAgentService.transactionReporter = fallbackReporter;
            TransactionMonitorAgentService.newInstrumentationEnabled = false;
            TransactionMonitorAgentService.LOG.info(decryptedStrings[9]);
        }
        catch (Throwable e) {
            // Every Throwable is swallowed and logged only at debug level. Any static fields
            // reassigned before the failure stay reassigned, and those not yet reached keep their
            // old values.
            if (TransactionMonitorAgentService.LOG.isDebugEnabled()) {
                TransactionMonitorAgentService.LOG.error(decryptedStrings[10], e);
            }
        }
    }

    /**
     * Must run before any method that uses the sessions. The TransactionMonitorBootstrap2 instance
     * is not kept, so only the effects of its constructor remain.
     */
    void createInstrumenters(AgentContext agentCtx) {
        this.instrumenter = new InstrumentationSession(TransactionMonitorAgentService.LOG, agentCtx);
        this.exitInstrumenter = new InstrumentationSession(TransactionMonitorAgentService.LOG, agentCtx, true);
        new TransactionMonitorBootstrap2(agentCtx);
    }

    static void applyTransactionDefinitions(EntryPointDelegate[] rawDefinitions, TransactionMonitorComponent[] components, BoundedMap<String, TransactionMonitorComponent> componentsByType, TransactionMonitor monitorService) {
        // Plain delegation to the kernel service locator singleton. The arguments pass through
        // unchanged.
        KernelServiceLocator.getInstance().applyTransactionDefinitions(rawDefinitions, components, componentsByType, monitorService);
    }

    void startIoMonitor() {
        // Starts the socket rule applier singleton with the service's BCI service.
        SocketRuleApplier ioMonitor = SocketRuleApplier.getInstance();
        ioMonitor.start(this.context.bciService);
    }

    public void processSnapshotData(ConfigDataSource config) {
        // Re-applies the same exit instrumentation as startup, but against the supplied config
        // source.
        this.runInstrumentation(config);
    }

    void startMonitoring() {
        // Discovery starts before instrumentation, and interceptors are registered after the exit
        // instrumentation. The worker starts only when isEnabledByConfig is true. Otherwise the
        // instrumentation is in place but the worker stays idle.
        TransactionDiscoverer discoverer = new TransactionDiscoverer(this.context.bciService);
        discoverer.start();
        this.runInstrumentation(this.context.configData.getConfigDataSource());
        this.registerInterceptors();
        if (this.context.isEnabledByConfig()) {
            TransactionMonitorAgentService.transactionMonitor.getWorker().start();
        }
    }

    private void runInstrumentation(ConfigDataSource config) {
        try {
            // The first begin/commit pair commits an empty batch. The second pair then applies the
            // web-service and async-state rules as one batch.
            this.exitInstrumenter.begin();
            this.exitInstrumenter.commit();
            this.exitInstrumenter.begin();
            WebServiceInstrumentation.apply(config, this.exitInstrumenter);
            AsyncTransactionState.apply(config, this.exitInstrumenter);
            this.exitInstrumenter.commit();
        }
        catch (InstrumentationException e) {
            // An InstrumentationException from any step is logged with the class's simple name
            // plus entry 0 and is not rethrown, so startup continues after a failed batch.
            e.logFailure(null, this.getClass().getSimpleName() + decryptedStrings[0]);
        }
    }

    void registerInterceptors() {
        int flowFlag = AgentFlags.flowFlag ? 1 : 0;
        // When the boot registry is enabled, the trace interceptor class and an ExitCallCache
        // instance are bound there before any bindings are added below.
        if (AgentKernel.getInstance().isBootRegistryEnabled()) {
            InterceptorClassRegistryBoot.bindClass(ExecutionTraceInterceptor.class.getName(), ExecutionTraceInterceptor.class);
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ExitCallCache());
        }
        try {
            this.instrumenter.begin();
            // The property named by entry 3 holds the method rules as one delimited value.
            // splitToList turns it into a list, and the double cast only adjusts the generic type.
            List<String> methodRules = (List<String>) (List) StringUtils.splitToList(this.context.configData.getProperties().get(decryptedStrings[3]));
            for (String rule : methodRules) {
                int idx = rule.indexOf("");
                if (idx == -1) {
                    TransactionMonitorAgentService.LOG.error(decryptedStrings[5] + rule + decryptedStrings[4]);
                    if (flowFlag == 0) continue;
                }
                // The text before the separator becomes the class name. The text after it,
                // skipping exactly one character, becomes the method name. For example, a
                // separator at index 7 gives substring(0, 7) for the class and substring(8) for
                // the method.
                String className = rule.substring(0, idx);
                String methodName = rule.substring(idx + 1);
                // The method name is compared with StringMatchType.EQUALS. Each rule gets its own
                // binding to ExecutionTraceInterceptor in the open session.
                ClassMatchRule classMatch = new ClassMatchRule(className, new StringMatch(StringMatchType.EQUALS, methodName));
                InterceptorBinding binding = new InterceptorBinding(classMatch, ExecutionTraceInterceptor.class);
                this.instrumenter.add(binding);
                TransactionMonitorAgentService.LOG.info(decryptedStrings[7] + className + "" + methodName + "");
                if (flowFlag != 0) break;
            }
            // All bindings are committed together. If an exception occurs first, the commit is
            // skipped and the failure is logged with entry 6.
            this.instrumenter.commit();
        }
        catch (InstrumentationException e) {
            e.logFailure(null, this.getClass().getSimpleName() + decryptedStrings[6]);
        }
    }

    static void cleanUp() {
        // Clears reflection, Struts, naming, JDBC and monitor caches and refreshes JDBC
        // instrumentation. Each target is a static or a singleton, so this affects the whole
        // agent, not just one instance.
        ReflectionUtil.clearCache();
        StrutsActionInterceptor.clearCaches();
        TransactionNameResolver.clearCaches();
        InstrumentationRefresher.getInstance().refresh();
        ConnectionClassRegistry.getInstance().clear();
        JdbcInterceptors.reset();
        JdbcTransactionTracker.resetContext();
        TransactionMonitorAgentService.getTransactionMonitor().getCache().clear();
    }
    // Encoded string table, decoded once with a five-character XOR key.
    private static final String[] decryptedStrings = new String[11];
    static {
        // Eleven blocks follow, and each decodes one table entry in place with the key chosen by
        // index mod 5, then interns it. The entry indexes match those used by the methods above.
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int i2 = 0; length > i2; ++i2) {
            char c = chars[i2];
            char c2 = (char)(c ^ (i2 % 5 != 0 ? (i2 % 5 != 1 ? (i2 % 5 != 2 ? (i2 % 5 != 3 ? ' ' : '\r') : 'i') : '\u001a') : 'x'));
            chars[i2] = c2;
        }
        TransactionMonitorInitializer.decryptedStrings[0] = new String(chars).intern();
        char[] chars2 = "".toCharArray();
        int length2 = chars2.length;
        for (int i3 = 0; length2 > i3; ++i3) {
            char c3 = chars2[i3];
            char c4 = (char)(c3 ^ (i3 % 5 != 0 ? (i3 % 5 != 1 ? (i3 % 5 != 2 ? (i3 % 5 != 3 ? ' ' : '\r') : 'i') : '\u001a') : 'x'));
            chars2[i3] = c4;
        }
        TransactionMonitorInitializer.decryptedStrings[1] = new String(chars2).intern();
        char[] chars3 = "".toCharArray();
        int length3 = chars3.length;
        for (int i4 = 0; length3 > i4; ++i4) {
            char c5 = chars3[i4];
            char c6 = (char)(c5 ^ (i4 % 5 != 0 ? (i4 % 5 != 1 ? (i4 % 5 != 2 ? (i4 % 5 != 3 ? ' ' : '\r') : 'i') : '\u001a') : 'x'));
            chars3[i4] = c6;
        }
        TransactionMonitorInitializer.decryptedStrings[2] = new String(chars3).intern();
        char[] chars4 = "".toCharArray();
        int length4 = chars4.length;
        for (int i5 = 0; length4 > i5; ++i5) {
            char c7 = chars4[i5];
            char c8 = (char)(c7 ^ (i5 % 5 != 0 ? (i5 % 5 != 1 ? (i5 % 5 != 2 ? (i5 % 5 != 3 ? ' ' : '\r') : 'i') : '\u001a') : 'x'));
            chars4[i5] = c8;
        }
        TransactionMonitorInitializer.decryptedStrings[3] = new String(chars4).intern();
        char[] chars5 = "".toCharArray();
        int length5 = chars5.length;
        for (int i6 = 0; length5 > i6; ++i6) {
            char c9 = chars5[i6];
            char c10 = (char)(c9 ^ (i6 % 5 != 0 ? (i6 % 5 != 1 ? (i6 % 5 != 2 ? (i6 % 5 != 3 ? ' ' : '\r') : 'i') : '\u001a') : 'x'));
            chars5[i6] = c10;
        }
        TransactionMonitorInitializer.decryptedStrings[4] = new String(chars5).intern();
        char[] chars6 = "".toCharArray();
        int length6 = chars6.length;
        for (int i7 = 0; length6 > i7; ++i7) {
            char c11 = chars6[i7];
            char c12 = (char)(c11 ^ (i7 % 5 != 0 ? (i7 % 5 != 1 ? (i7 % 5 != 2 ? (i7 % 5 != 3 ? ' ' : '\r') : 'i') : '\u001a') : 'x'));
            chars6[i7] = c12;
        }
        TransactionMonitorInitializer.decryptedStrings[5] = new String(chars6).intern();
        char[] chars7 = "".toCharArray();
        int length7 = chars7.length;
        for (int i8 = 0; length7 > i8; ++i8) {
            char c13 = chars7[i8];
            char c14 = (char)(c13 ^ (i8 % 5 != 0 ? (i8 % 5 != 1 ? (i8 % 5 != 2 ? (i8 % 5 != 3 ? ' ' : '\r') : 'i') : '\u001a') : 'x'));
            chars7[i8] = c14;
        }
        TransactionMonitorInitializer.decryptedStrings[6] = new String(chars7).intern();
        char[] chars8 = "".toCharArray();
        int length8 = chars8.length;
        for (int i9 = 0; length8 > i9; ++i9) {
            char c15 = chars8[i9];
            char c16 = (char)(c15 ^ (i9 % 5 != 0 ? (i9 % 5 != 1 ? (i9 % 5 != 2 ? (i9 % 5 != 3 ? ' ' : '\r') : 'i') : '\u001a') : 'x'));
            chars8[i9] = c16;
        }
        TransactionMonitorInitializer.decryptedStrings[7] = new String(chars8).intern();
        char[] chars9 = "".toCharArray();
        int length9 = chars9.length;
        for (int i10 = 0; length9 > i10; ++i10) {
            char c17 = chars9[i10];
            char c18 = (char)(c17 ^ (i10 % 5 != 0 ? (i10 % 5 != 1 ? (i10 % 5 != 2 ? (i10 % 5 != 3 ? ' ' : '\r') : 'i') : '\u001a') : 'x'));
            chars9[i10] = c18;
        }
        TransactionMonitorInitializer.decryptedStrings[8] = new String(chars9).intern();
        char[] chars10 = "".toCharArray();
        int length10 = chars10.length;
        for (int i11 = 0; length10 > i11; ++i11) {
            char c19 = chars10[i11];
            char c20 = (char)(c19 ^ (i11 % 5 != 0 ? (i11 % 5 != 1 ? (i11 % 5 != 2 ? (i11 % 5 != 3 ? ' ' : '\r') : 'i') : '\u001a') : 'x'));
            chars10[i11] = c20;
        }
        TransactionMonitorInitializer.decryptedStrings[9] = new String(chars10).intern();
        char[] chars11 = "".toCharArray();
        int length11 = chars11.length;
        for (int i12 = 0; length11 > i12; ++i12) {
            char c21 = chars11[i12];
            char c22 = (char)(c21 ^ (i12 % 5 != 0 ? (i12 % 5 != 1 ? (i12 % 5 != 2 ? (i12 % 5 != 3 ? ' ' : '\r') : 'i') : '\u001a') : 'x'));
            chars11[i12] = c22;
        }
        TransactionMonitorInitializer.decryptedStrings[10] = new String(chars11).intern();
    }
}
