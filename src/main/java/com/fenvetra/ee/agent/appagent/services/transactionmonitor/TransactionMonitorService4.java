/*
 * Marks application classes as transaction entry points by installing bytecode interceptor
 * bindings through the agent's instrumentation engine, and keeps those bindings up to date as
 * configuration changes. The lifecycle runs in order: configure keeps the property map and limits
 * and subscribes to changes, start stores the engine and creates the instrumentation sessions, and
 * refresh installs each group of bindings inside its own session. Every binding built here shares
 * one TransactionSettingsHolder, so limit changes reach bindings that are already installed. The
 * monitored and ignored name lists sit in atomic references read by the request-point filter, so
 * property callbacks can swap them without reinstalling anything. Discovery events and property
 * callbacks add further bindings while the agent runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchySpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DiscoveryNotifier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRuleFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransactionSettingsHolder;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.MonitorConfigListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.SocketInfoCapture;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as the transaction monitor service, a discovery listener for endpoints found at runtime,
 * and a receiver of service property changes.
 */
public class TransactionMonitorService4 extends BaseTransactionMonitor
        implements DiscoveryNotifier.Listener,
        ServicePropertyListener,
        MonitorConfigListener {

    /**
     * Property key for one of the two class lists merged in installConfiguredRules; the other list
     * comes from stringTable[3].
     */
    public static final String transactionsPropertyKey = xorDecode(toXorChars(""));

    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

    public static final BaseInterceptor defaultNamingStrategy = new DefaultInterceptor();
    /**
     * Passed as the strategy to almost every matcher built below; the pojo rules are the exception
     * and take method name lists instead.
     */
    public static final BaseInterceptor fallbackStrategy = new ExcludedTransactionFilter();

    /**
     * Class name the RMI rule matches in installRmiPoints.
     */
    private static final String rmiInterceptorName = xorDecode(toXorChars(""));
    /**
     * The five names given to the MethodSignature built in installRmiPoints.
     */
    private static final String[] rmiClassNames = {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };

    private AgentContext bciEngine;
    private SnapshotContext snapshotContext;
    private Map<String, String> properties;
    /**
     * Holds the bindings for explicitly configured classes; it is begun and committed again each
     * time installConfiguredRules runs.
     */
    private InstrumentationSession transactionGroup;
    /**
     * Volatile because setters and refresh can run on different threads; the enabled check in
     * refresh and installConfiguredRules reads it on each call.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;
    private volatile ServiceEndpointConfig serviceEndpoints;
    private InstrumentationSession entryGroup;
    private InstrumentationSession requestGroup;
    private InstrumentationSession pojoGroup;
    private InstrumentationSession rmiGroup;
    /**
     * Starts empty and is replaced as a whole list, never edited in place, so readers holding the
     * reference always see a complete list.
     */
    private final AtomicReference<List<String>> ignoredNames = new AtomicReference<List<String>>(Collections.EMPTY_LIST);
    /**
     * Instance initializers run after the static block, so stringTable[32..34] are filled by the
     * time this default list is built.
     */
    private final AtomicReference<List<String>> monitoredNames = new AtomicReference<List<String>>(Arrays.asList(new String[]{stringTable[34], stringTable[32], stringTable[33]}));
    /**
     * Written by property callbacks and also copied into settingsUpdater, which is the copy the
     * bindings use.
     */
    private volatile int sampleLimit;
    private volatile int queueLimit;
    /**
     * Created once in configure and mutated afterwards; every binding in this class points at this
     * same object.
     */
    private TransactionSettingsHolder settingsUpdater;

    /**
     * Lookup table indexed by position throughout the class, so entries must keep their indices
     * when new ones are added.
     */
    private static final String[] stringTable;

    static{
        // The array size must cover the highest index used, which is 34.
        String[] table = new String[35];
        table[0] = xorDecode(toXorChars(""));
        table[1] = xorDecode(toXorChars(""));
        table[2] = xorDecode(toXorChars(""));
        table[3] = xorDecode(toXorChars(""));
        table[4] = xorDecode(toXorChars(""));
        table[5] = xorDecode(toXorChars(""));
        table[6] = xorDecode(toXorChars(""));
        table[7] = xorDecode(toXorChars(""));
        table[8] = xorDecode(toXorChars(""));
        table[9] = xorDecode(toXorChars(""));
        table[10] = xorDecode(toXorChars(""));
        table[11] = xorDecode(toXorChars(""));
        table[12] = xorDecode(toXorChars(""));
        table[13] = xorDecode(toXorChars(""));
        table[14] = xorDecode(toXorChars(""));
        table[15] = xorDecode(toXorChars(""));
        table[16] = xorDecode(toXorChars(""));
        table[17] = xorDecode(toXorChars(""));
        table[18] = xorDecode(toXorChars(""));
        table[19] = xorDecode(toXorChars(""));
        table[20] = xorDecode(toXorChars(""));
        table[21] = xorDecode(toXorChars(""));
        table[22] = xorDecode(toXorChars(""));
        table[23] = xorDecode(toXorChars(""));
        table[24] = xorDecode(toXorChars(""));
        table[25] = xorDecode(toXorChars(""));
        table[26] = xorDecode(toXorChars(""));
        table[27] = xorDecode(toXorChars(""));
        table[28] = xorDecode(toXorChars(""));
        table[29] = xorDecode(toXorChars(""));
        table[30] = xorDecode(toXorChars(""));
        table[31] = xorDecode(toXorChars(""));
        table[32] = xorDecode(toXorChars(""));
        table[33] = xorDecode(toXorChars(""));
        table[34] = xorDecode(toXorChars(""));
        stringTable = table;
    }

    /*
    *
    * Service Initialization and Startup ===============================================================================
    *
    */

    public void configure(AgentConfigData agentConfigData,
                           IConfigManager configManager) {
        // The map is kept by reference: servicePropertyChanged writes into it and
        // installConfiguredRules reads from it later.
        properties = agentConfigData.getProperties();
        sampleLimit = TransactionMonitorAgentService.getMaxErrors();
        queueLimit = TransactionMonitorAgentService.getMaxExitCalls();
        // Seeded with the limits read at configure time; later changes arrive through
        // servicePropertyChanged.
        settingsUpdater = new TransactionSettingsHolder(sampleLimit, queueLimit);
        // These five keys are exactly the ones servicePropertyChanged handles; a key added here
        // needs a matching branch there.
        String[] list = {
                stringTable[3],
                stringTable[12],
                stringTable[16],
                stringTable[15],
                stringTable[10]
        };
        // Change notifications for the listed keys arrive in servicePropertyChanged.
        configManager.registerConfigPropertyChangeListener(stringTable[18], list, this);
    }

    public void start(AgentContext agentContext,
                      SnapshotService snapshotService,
                      TransactionMatchPointConfig matchPointConfig,
                      ServiceEndpointConfig serviceEndpoints) {
        int flowState = AgentFlags.branchFlag;
        this.bciEngine = agentContext;
        this.matchPointConfig = matchPointConfig;
        this.serviceEndpoints = serviceEndpoints;
        snapshotContext = new SnapshotContext(snapshotService);

        // Bind Transaction Interceptor
        InterceptorClassRegistryBoot.bindClass(EjbCallInterceptor.class.getName(), EjbCallInterceptor.class);
        // Registered under the same name that onEndpointsChanged checks and that the request-point
        // bindings use as their category.
        bciEngine.getDiscoveryNotifier().addListener(stringTable[0], this);

        ExclusionMatchRegistrar.registerExclusions(agentContext);
        // All five sessions are created here, so refresh must not run before start or the install
        // methods would hit null sessions.
        transactionGroup = new InstrumentationSession(logger, bciEngine);
        entryGroup = new InstrumentationSession(logger, bciEngine);
        requestGroup = new InstrumentationSession(logger, bciEngine);
        pojoGroup = new InstrumentationSession(logger, bciEngine);
        rmiGroup = new InstrumentationSession(logger, bciEngine);
        if (AgentFlags.guardFlag) {
            flowState++;
            AgentFlags.branchFlag = flowState;
        }
    }

    public void refresh() {

        // Installs when any one of the three conditions holds; if none holds, nothing is installed
        // and earlier bindings stay as they are.
        if (matchPointConfig.isEnabled() || isEndpointDisabled() || isInstrumentationForced()) {
            // Each install method catches its own InstrumentationException, so one group failing
            // does not stop the groups after it.
            installEntryPoints();
            installRequestPoints();
            installPojoPoints();

            installRmiPoints();
            installConfiguredRules();
        }
    }

    /**
     * Only replaces the reference; bindings already installed are not removed, and the new value
     * counts from the next refresh or configured-rule install.
     */
    public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
    }

    public void setServiceEndpoints(ServiceEndpointConfig serviceEndpoints) {
        this.serviceEndpoints = serviceEndpoints;
    }

    // Registers class-load hooks for the entry point classes; not called from this class.
    private void registerBaseRules() {
        // Uses the same two exact class names as installEntryPoints, each with its own
        // EjbCallListener.
        ClassSpec spec = new ClassSpec(stringTable[5]);
        CallKey key = new CallKey(spec, new EjbCallListener());
        bciEngine.getInstrumentationRegistry().addCallKey(key);

        ClassSpec spec2 = new ClassSpec(stringTable[6]);
        CallKey key2 = new CallKey(spec2, new EjbCallListener());
        bciEngine.getInstrumentationRegistry().addCallKey(key2);

        // Hierarchy match on the same name that the request-point rule in installRequestPoints
        // uses.
        ClassHierarchySpec spec3 = new ClassHierarchySpec(stringTable[25]);
        CallKey key3 = new CallKey(spec3, new EjbCallListener());
        bciEngine.getInstrumentationRegistry().addCallKey(key3);
    }

    private void installEntryPoints() {
        try {
            // begin and commit bracket the bindings; if an exception is thrown midway, commit is
            // skipped and the error is only logged.
            entryGroup.begin();
            // Exact class-name match, unlike the hierarchy and rule-based matchers used in
            // installRequestPoints.
            ClassNameMatcher nameMatcher1 = new ClassNameMatcher(stringTable[5], fallbackStrategy);
            InterceptorBinding binding1 = new InterceptorBinding(nameMatcher1, EjbCallInterceptor.class);
            binding1.setSettings(settingsUpdater);
            entryGroup.add(binding1);

            ClassNameMatcher nameMatcher2 = new ClassNameMatcher(stringTable[6], fallbackStrategy);
            InterceptorBinding binding2 = new InterceptorBinding(nameMatcher2, EjbCallInterceptor.class);
            binding2.setSettings(settingsUpdater);
            entryGroup.add(binding2);

            entryGroup.commit();
        } catch (InstrumentationException e) {
            e.log(logger, getClass().getSimpleName() + stringTable[4]);
        }
    }

    private void installRequestPoints() {
        try {
            requestGroup.begin();
            // Combines an exclusion filter with a name filter that holds the two atomic list
            // references, so later property changes alter matching without a new install.
            ClassMatchRule3 matchRule = new ClassMatchRule3(stringTable[25], new ExclusionFilter(this), fallbackStrategy);
            matchRule.setFilter(new ClassMatchFilter(this, monitoredNames, ignoredNames));
            InterceptorBinding binding1 = new InterceptorBinding(matchRule, EjbCallInterceptor.class);
            // Category ties this binding to the discovery listener name registered in start.
            binding1.setCategory(stringTable[0]);
            binding1.setSettings(settingsUpdater);
            requestGroup.add(binding1);


            // Two further rules on stringTable[24] and stringTable[23], bound to the same
            // interceptor and category as the first.
            ClassMatchRule4 matchRule4a = new ClassMatchRule4(stringTable[24], fallbackStrategy);
            InterceptorBinding binding2 = new InterceptorBinding(matchRule4a, EjbCallInterceptor.class);
            binding2.setCategory(stringTable[0]);
            binding2.setSettings(settingsUpdater);
            requestGroup.add(binding2);

            ClassMatchRule4 matchRule4b = new ClassMatchRule4(stringTable[23], fallbackStrategy);
            InterceptorBinding binding3 = new InterceptorBinding(matchRule4b, EjbCallInterceptor.class);
            binding3.setCategory(stringTable[0]);
            binding3.setSettings(settingsUpdater);
            requestGroup.add(binding3);
            requestGroup.commit();
        } catch (InstrumentationException e) {
            e.log(logger, getClass().getSimpleName() + stringTable[22]);
        }

    }

    private void installPojoPoints() {
        int flowState = AgentFlags.branchFlag;
        try {
            pojoGroup.begin();
            // This group uses a different interceptor class, so it is registered before the
            // bindings are committed.
            InterceptorClassRegistryBoot.bindClass(EjbInterceptor.class.getName(), EjbInterceptor.class);
            String[] array = {
                    stringTable[29],
                    stringTable[28]
            };

            for (String element : array) {
                // Each of the two classes is matched together with the method name list from
                // stringTable[30], not with fallbackStrategy.
                final ClassMatchRule classRule = new ClassMatchRule(element, new String[]{stringTable[30]});
                InterceptorBinding binding1 = new InterceptorBinding(classRule, EjbInterceptor.class);
                binding1.setSettings(settingsUpdater);
                pojoGroup.add(binding1);
                if (flowState != 0) {
                    break;
                }
            }

            pojoGroup.commit();
        } catch (InstrumentationException e) {
            e.log(logger, getClass().getSimpleName() + stringTable[31]);
        }
    }

    private void installRmiPoints() {
        try {
            rmiGroup.begin();
            // SocketInfoCapture is registered as an interceptor class before the RMI binding
            // refers to it.
            InterceptorClassRegistryBoot.bindClass(SocketInfoCapture.class.getName(), SocketInfoCapture.class);
            MethodSignature rmiProcessBlocking = new MethodSignature(stringTable[19],
                    stringTable[21],
                    rmiClassNames);
            // Narrows the rule to the single method described by the signature, through the rule
            // factory.
            final ClassMatchRule rmiServerInvoke = new ClassMatchRule(rmiInterceptorName,
                    InstrumentationRuleFactory.forMethod(rmiProcessBlocking));
            InterceptorBinding binding1 = new InterceptorBinding(rmiServerInvoke, SocketInfoCapture.class);
            binding1.setSettings(settingsUpdater);
            rmiGroup.add(binding1);
            rmiGroup.commit();
        } catch (InstrumentationException e) {
            e.log(logger, getClass().getSimpleName() + stringTable[20]);
        }
    }

    private void installConfiguredRules() {
        int flowState = AgentFlags.branchFlag;
        // Checked again here because servicePropertyChanged calls this method directly, without
        // going through refresh.
        if (matchPointConfig.isEnabled() || isEndpointDisabled() || isInstrumentationForced()) {
            try {
                transactionGroup.begin();
                // Extract the explicit configured classes
                Set<String> names = new HashSet<String>();
                // Reads the current map, so a value just stored by servicePropertyChanged is
                // included.
                names.addAll(StringUtils.toList(properties.get(transactionsPropertyKey)));
                names.addAll(StringUtils.toList(properties.get(stringTable[3])));

                for (String className : names) {
                    if (logger.isDebugEnabled()) logger.debug(stringTable[2] + className + "");
                    // The class named in configuration is used as given to build the match rule.
                    final ClassMatchRule classRule = new ClassMatchRule(className, fallbackStrategy);
                    InterceptorBinding binding1 = new InterceptorBinding(classRule, EjbCallInterceptor.class);
                    binding1.setSettings(settingsUpdater);
                    transactionGroup.add(binding1);
                    if (flowState != 0) {
                        break;
                    }
                }
                transactionGroup.commit();
            } catch (InstrumentationException e) {
                e.log(logger, getClass().getSimpleName() + stringTable[1]);
            }
        }
    }

    /**
     * Called for the keys registered in configure. When the flag read at entry is zero, each
     * matching branch returns after handling its key, so one call applies a single setting.
     */
    public void servicePropertyChanged(String namespace, String changedKey, String newValue) {
        int flowState = AgentFlags.branchFlag;
        logger.info(stringTable[9] + changedKey + stringTable[11] + newValue + "");

        if (changedKey.equals(stringTable[3])) {
            // Stored before reinstalling so that installConfiguredRules picks up the new list from
            // the map.
            properties.put(changedKey, newValue);
            // During agent shutdown the value is saved but no instrumentation is attempted.
            if (AgentKernel.getInstance().isShuttingDown()) {
                return;
            }

            installConfiguredRules();
            if (flowState == 0) {
                return;
            }
        }
        if (changedKey.equals(stringTable[12])) {
            // A null or empty split result leaves the previous ignore list in place instead of
            // clearing it.
            List<String> excludedList = StringUtils.split(newValue, "");
            if (excludedList != null && excludedList.size() > 0) {
                // The filter created in installRequestPoints reads this reference, so the new list
                // applies to later matches without reinstalling.
                ignoredNames.set(excludedList);
                logger.info(stringTable[17] + excludedList);
            }
            if (flowState == 0) {
                return;
            }
        }

        if (changedKey.equals(stringTable[16])) {
            // As with the ignore list, an empty value keeps the old monitored list; that case is
            // logged with the raw value.
            List<String> monitoredList = StringUtils.split(newValue, "");
            if (monitoredList != null && monitoredList.size() > 0) {
                monitoredNames.set(monitoredList);
                logger.info(stringTable[7] + monitoredList);
                if (flowState != 0) {
                    logger.info(stringTable[14] + newValue + "");
                }
            } else {
                logger.info(stringTable[14] + newValue + "");
            }
            if (flowState == 0) {
                return;
            }
        }

        if (changedKey.equals(stringTable[15])) {
            // The current limit is passed as the fallback argument, so a value that cannot be
            // parsed leaves the limit as it was.
            sampleLimit = StringUtils.toInt(newValue, sampleLimit);
            logger.info(stringTable[13] + Integer.toString(sampleLimit));
            // Pushing into the shared holder is what makes the new limit reach bindings that are
            // already installed.
            settingsUpdater.setSampleLimit(sampleLimit);
            if (flowState == 0) {
                return;
            }
        }


        if (changedKey.equals(stringTable[10])) {
            // Same pattern as the sample limit: parse with the current value as fallback, log it,
            // then update the shared holder.
            queueLimit = StringUtils.toInt(newValue, queueLimit);
            logger.info(stringTable[8] + Integer.toString(queueLimit));
            settingsUpdater.setQueueLimit(queueLimit);
        }
    }

    /**
     * Handles endpoints found at runtime. Events for other listener names are ignored.
     */
    public void onEndpointsChanged(String interceptorName, Set<String> matchPoints) {
        int flowState = AgentFlags.branchFlag;
        if (interceptorName.equals(stringTable[0])) {
            for (String matchPoint : matchPoints) {
                logger.info(stringTable[27] + matchPoint);
                final ClassMatchRule classRule = new ClassMatchRule(matchPoint, fallbackStrategy);
                InterceptorBinding binding1 = new InterceptorBinding(classRule, EjbCallInterceptor.class);
                binding1.setCategory(stringTable[0]);
                binding1.setSettings(settingsUpdater);
                // Added straight to the registry rather than through a session, so each match
                // point is registered on its own.
                bciEngine.getInstrumentationRegistry().addBinding(binding1);
                try {
                    // Reinstruments only the class just added, so already loaded classes pick up
                    // the binding; a failure is logged and not rethrown.
                    bciEngine.reinstrument(new String[]{matchPoint});
                } catch (InstrumentationException e) {
                    e.log(logger, getClass().getSimpleName() + stringTable[26]);
                }
                if (flowState != 0) return;
            }
        }
    }


    /**
     * True only when endpoint config is present and reports an enabled rule; a null config gives
     * false.
     */
    private boolean isEndpointDisabled() {
        return null != serviceEndpoints && serviceEndpoints.isAnyRuleEnabled();
    }

    /**
     * Only a one-character input is changed, XORed with 0x2E in place; longer or empty inputs are
     * returned unchanged.
     */
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2E;
        }
        return chars;
    }

    /**
     * XORs each character with a key picked by its position modulo 5, so position 7 uses the key
     * for index 2, which is 0x0C. The result is interned.
     */
    private static String xorDecode(char[] chars) {
        int cnt = chars.length;
        int offset = 0;
        while (cnt > offset) {
            int key;
            switch (offset % 5) {
                case 0: key = 0x63; break;
                case 1: key = 0x7E; break;
                case 2: key = 0x0C; break;
                case 3: key = 0x0B; break;
                default: key = 0x2E;
            }
            chars[offset] = (char) (chars[offset] ^ key);
            offset++;
        }
        return new String(chars).intern();
    }


}
