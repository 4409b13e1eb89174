/*
 * Drives Spring bean instrumentation for transaction monitoring and reacts to configuration
 * changes. init keeps the agent properties and subscribes to changes of four keys. start builds
 * the instrumentation sessions and helpers and registers the two Spring bean interceptor classes.
 * startMonitoring, which uses the objects start creates and so must follow it, installs a
 * SpringBeanInterceptor rule through exitMatcher, applies the properties through refreshConfig and
 * starts the other helpers. applyState rebuilds entryMatcher's bindings as one
 * SpringBeanEntryInterceptor per included name, each carrying matchMonitor; property changes
 * arrive through servicePropertyChanged and enable changes arrive through update.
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
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransactionSettingsHolder;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class TransactionMonitorManager
        extends BaseTransactionMonitor
        implements ServicePropertyListener,
        Observer {
    public static final String MATCH_PROPERTY_KEY;
    public static final String INCLUDE_PROPERTY_KEY;
    public static final String MATCH_VALUE;
    private static final Logger LOGGER;
    private AbstractTransactionMonitorService configSource;
    /**
     * Live property map kept from init; servicePropertyChanged writes into it and refreshConfig
     * reads from it, so init must run before either.
     */
    private Map<String, String> configProperties;
    /**
     * Session whose bindings applyState rebuilds; it is null until start, and update does nothing
     * while it is null.
     */
    private InstrumentationSession entryMatcher;
    private volatile TransactionMatchPointConfig matchPointConfig;
    private volatile ServiceEndpointConfig endpointRegistry;
    private TransactionMonitorConfigurer endpointTracker;
    /**
     * Session that holds the single SpringBeanInterceptor rule added in registerEntryInterceptor.
     */
    private InstrumentationSession exitMatcher;
    private TransactionMatchRegistrar snapshotTracker;
    private TransactionMonitorService6 definitionManager;
    /**
     * Becomes true once applyState has prepared bindings; later passes reopen the session instead
     * of opening it.
     */
    private boolean active;
    /**
     * Last enable value set by applyState; addIncludedName reapplies it.
     */
    private boolean enabled;
    /**
     * Names are only added in this class, never removed; each one becomes a class match rule on
     * the next pass of applyState.
     */
    private Set<String> includedNames;
    /**
     * The single instance attached to every binding that applyState creates; limit changes are set
     * on this instance rather than on new ones.
     */
    private TransactionSettingsHolder matchMonitor;
    /**
     * These defaults hold until refreshConfig or a property change parses a value, with the
     * current value passed to StringUtils.toInt as the fallback.
     */
    private volatile int sizeLimit = 200;
    private volatile int timeLimit = 50;
    private static final String[] decodedStrings;

    static {
        // Sets the public keys, log fragments and logger name before first use; decodedStrings[0]
        // is the first argument of the change registration, and [1] to [4] are the watched
        // property keys.
        String[] arrstring = new String[9];
        MATCH_PROPERTY_KEY = TransactionMonitorManager.xorDecode(TransactionMonitorManager.xorChars(""));
        INCLUDE_PROPERTY_KEY = TransactionMonitorManager.xorDecode(TransactionMonitorManager.xorChars(""));
        MATCH_VALUE = TransactionMonitorManager.xorDecode(TransactionMonitorManager.xorChars(""));
        arrstring[0] = TransactionMonitorManager.xorDecode(TransactionMonitorManager.xorChars(""));
        arrstring[1] = TransactionMonitorManager.xorDecode(TransactionMonitorManager.xorChars(""));
        arrstring[2] = TransactionMonitorManager.xorDecode(TransactionMonitorManager.xorChars(""));
        arrstring[3] = TransactionMonitorManager.xorDecode(TransactionMonitorManager.xorChars(""));
        arrstring[4] = TransactionMonitorManager.xorDecode(TransactionMonitorManager.xorChars(""));
        arrstring[5] = TransactionMonitorManager.xorDecode(TransactionMonitorManager.xorChars(""));
        arrstring[6] = TransactionMonitorManager.xorDecode(TransactionMonitorManager.xorChars(""));
        arrstring[7] = TransactionMonitorManager.xorDecode(TransactionMonitorManager.xorChars(""));
        arrstring[8] = TransactionMonitorManager.xorDecode(TransactionMonitorManager.xorChars(""));
        decodedStrings = arrstring;
        LOGGER = Logger.getLogger(TransactionMonitorManager.xorDecode(TransactionMonitorManager.xorChars("")));
    }

    /**
     * Sizes matchMonitor with the defaults 200 and 50, which refreshConfig may replace later.
     */
    TransactionMonitorManager(AbstractTransactionMonitorService configSource) {
        this.configSource = configSource;
        this.includedNames = new HashSet<String>();
        this.matchMonitor = new TransactionSettingsHolder(this.sizeLimit, this.timeLimit);
    }

    public void init(AgentConfigData configData, IConfigManager configManager) {
        this.configProperties = configData.getProperties();
        // servicePropertyChanged compares propertyName against these same array entries to pick
        // its branch.
        configManager.registerConfigPropertyChangeListener(decodedStrings[0], new String[]{decodedStrings[3], decodedStrings[2], decodedStrings[1], decodedStrings[4]}, this);
    }

    /**
     * Creates the two separate sessions, entryMatcher and exitMatcher, along with the helpers, and
     * hands both configs to definitionManager before any monitoring starts.
     */
    public void start(AgentContext agentContext, SnapshotService snapshotService, TransactionMatchPointConfig matchPointConfig, ServiceEndpointConfig endpointConfig) {
        int n = AgentFlags.flag ? 1 : 0;
        this.matchPointConfig = matchPointConfig;
        this.endpointRegistry = endpointConfig;
        this.entryMatcher = new InstrumentationSession(LOGGER, agentContext);
        this.endpointTracker = new TransactionMonitorConfigurer(agentContext);
        this.snapshotTracker = new TransactionMatchRegistrar(agentContext);
        this.definitionManager = new TransactionMonitorService6(agentContext, this.configSource);
        this.definitionManager.setMatchPointConfig(this.matchPointConfig);
        this.definitionManager.setEndpoints(endpointConfig);
        // Registers each interceptor class under its fully qualified name.
        InterceptorClassRegistryBoot.bindClass(SpringBeanEntryInterceptor.class.getName(), SpringBeanEntryInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(SpringBeanInterceptor.class.getName(), SpringBeanInterceptor.class);
        this.exitMatcher = new InstrumentationSession(LOGGER, agentContext);
        if (n == 0) return;
        n = AgentFlags.counter;
        ++n;
        AgentFlags.counter = n;
    }

    @Override
    public void updateMatchPointConfig(TransactionMatchPointConfig config) {
        // Calls super first, then passes the same config to definitionManager, which is null
        // before start.
        super.updateMatchPointConfig(config);
        this.definitionManager.updateMatchPointConfig(config);
    }

    public void startMonitoring() {
        // The SpringBeanInterceptor rule is applied first, then the included names, then the
        // helpers' rules and refresh; the snapshot tracker starts last.
        this.registerEntryInterceptor();
        this.refreshConfig();
        this.endpointTracker.installRules();
        this.definitionManager.refresh();
        this.snapshotTracker.start();
    }

    private void registerEntryInterceptor() {
        try {
            // Opens the session, adds one binding built from MATCH_PROPERTY_KEY with an EQUALS
            // match on MATCH_VALUE, then applies it; a failure at any step is only logged, and
            // startMonitoring continues.
            this.exitMatcher.open();
            ClassMatchRule matchRule = new ClassMatchRule(MATCH_PROPERTY_KEY, new StringMatch(StringMatchType.EQUALS, MATCH_VALUE));
            InterceptorBinding binding = new InterceptorBinding(matchRule, SpringBeanInterceptor.class);
            this.exitMatcher.add(binding);
            this.exitMatcher.apply();
        }
        catch (InstrumentationException ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    public void refreshConfig() {
        // Acts only when match points are enabled, an endpoint rule is enabled or instrumentation
        // is forced; otherwise the properties are not read. It adds names from two keys to the
        // set, parses both limits with the current values as fallbacks, and forces applyState with
        // enable taken from the config service's disabled flag.
        if (this.matchPointConfig.isEnabled() || this.endpointRegistry != null && this.endpointRegistry.isAnyRuleEnabled() || this.isInstrumentationForced()) {
            this.includedNames.addAll(StringUtils.splitToList(this.configProperties.get(INCLUDE_PROPERTY_KEY)));
            this.includedNames.addAll(StringUtils.splitToList(this.configProperties.get(decodedStrings[3])));
            this.sizeLimit = StringUtils.toInt(this.configProperties.get(decodedStrings[1]), this.sizeLimit);
            this.timeLimit = StringUtils.toInt(this.configProperties.get(decodedStrings[4]), this.timeLimit);
            this.matchMonitor.setSizeLimit(this.sizeLimit);
            this.matchMonitor.setTimeLimit(this.timeLimit);
            this.applyState(!this.configSource.isDisabled(), true);
        }
    }

    /**
     * Each watched key has its own branch in the labelled block. The include key is stored, and
     * refreshConfig applies it once the kernel has started; before that, the stored value waits
     * for a later refreshConfig. The second key goes to endpointTracker when one exists, otherwise
     * to the static interceptSpec. The two limit keys update their field and matchMonitor.
     */
    public void servicePropertyChanged(String serviceName, String propertyName, String value) {
        int n = AgentFlags.flag ? 1 : 0;
        LOGGER.info(decodedStrings[5] + propertyName + decodedStrings[6] + value);
        handled : {
            if (decodedStrings[3].equals(propertyName)) {
                this.configProperties.put(propertyName, value);
                if (!AgentKernel.getInstance().isStarted()) break handled;
                this.refreshConfig();
                if (n == 0) break handled;
            }
            if (decodedStrings[2].equals(propertyName)) {
                if (this.endpointTracker != null) {
                    this.endpointTracker.installMatchPoints(value);
                    if (n == 0) break handled;
                }
                TransactionMonitorConfigurer.interceptSpec = value;
                if (n == 0) break handled;
            }
            if (decodedStrings[1].equals(propertyName) && this.matchMonitor != null) {
                // Example: a value of "300" sets sizeLimit to 300 and pushes 300 into
                // matchMonitor.
                this.sizeLimit = StringUtils.toInt(value, this.sizeLimit);
                this.matchMonitor.setSizeLimit(this.sizeLimit);
                if (n == 0) break handled;
            }
            if (decodedStrings[4].equals(propertyName) && this.matchMonitor != null) {
                this.timeLimit = StringUtils.toInt(value, this.timeLimit);
                this.matchMonitor.setTimeLimit(this.timeLimit);
            }
        }
        if (AgentFlags.counter == 0) return;
        int n2 = n + 1;
        AgentFlags.flag = (n2) != 0;
    }

    /**
     * arg is cast to AbstractTransactionMonitorService, so a notification with any other argument
     * lands in the catch, where it is logged and swallowed. force is false, so nothing is
     * reapplied unless the state changed or active endpoints or forced instrumentation keep it on.
     */
    public void update(Observable observable, Object arg) {
        if (this.entryMatcher != null) {
            try {
                this.applyState(!((AbstractTransactionMonitorService)arg).isDisabled() || this.isEndpointActive(), false);
            }
            catch (Throwable t) {
                LOGGER.error(t.toString(), t);
            }
        }
    }

    /**
     * Synchronized like applyState; the new name takes effect at once through a forced reapply of
     * the current enabled state.
     */
    public synchronized void addIncludedName(String name) {
        this.includedNames.add(name);
        this.applyState(this.enabled, true);
    }

    /**
     * definitionManager is created in start, so calling this earlier throws NullPointerException;
     * the same holds for setEndpointRegistry.
     */
    public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
        this.definitionManager.setMatchPointConfig(matchPointConfig);
    }

    public void setEndpointRegistry(ServiceEndpointConfig endpointConfig) {
        this.endpointRegistry = endpointConfig;
        this.definitionManager.setEndpoints(endpointConfig);
    }

    private boolean isEndpointActive() {
        return null != this.endpointRegistry && this.endpointRegistry.isAnyRuleEnabled();
    }

    /**
     * Reapplies when the requested state differs, on a forced enable, or whenever endpoints or
     * forced instrumentation are active. Example: with enabled true and update calling with enable
     * true and force false, and no endpoints or forcing, every condition is false and nothing
     * happens. When disabled with existing bindings, the bindings are cleared and the emptied
     * session is still applied.
     */
    private synchronized void applyState(boolean enable, boolean force) {
        int n = AgentFlags.flag ? 1 : 0;
        if (enable != this.enabled || force && enable || this.isEndpointActive() || this.isInstrumentationForced()) {
            this.enabled = enable;
            if (enable || this.entryMatcher.getBindings().size() > 0 || this.isEndpointActive() || this.isInstrumentationForced()) {
                try {
                    // active is set only after the bindings are prepared, so a failed open leaves
                    // the next call to open the session again.
                    if (!this.active) {
                        this.entryMatcher.open();
                        if (n != 0) {
                            this.entryMatcher.reopen();
                        }
                    } else {
                        this.entryMatcher.reopen();
                    }
                    if (enable || this.isEndpointActive() || this.isInstrumentationForced()) {
                        for (String name : this.includedNames) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(decodedStrings[8] + name + "");
                            }
                            // Each included name becomes a class rule using
                            // SpringBeanInterceptor.helper, bound to SpringBeanEntryInterceptor
                            // and carrying the shared matchMonitor.
                            ClassMatchRule matchRule = new ClassMatchRule(name, SpringBeanInterceptor.helper);
                            InterceptorBinding binding = new InterceptorBinding(matchRule, SpringBeanEntryInterceptor.class);
                            binding.setSettings(this.matchMonitor);
                            this.entryMatcher.add(binding);
                            if (n != 0) {
                                break;
                            }
                        }
                        if (n != 0) {
                            this.entryMatcher.getBindings().clear();
                        }
                    } else {
                        this.entryMatcher.getBindings().clear();
                    }
                    this.active = true;
                    this.entryMatcher.apply();
                }
                catch (InstrumentationException ex) {
                    // The exception is logged through its own log method and not rethrown, and
                    // enabled has already been updated by this point.
                    ex.log(LOGGER, this.getClass().getSimpleName() + decodedStrings[7]);
                }
            }
        }
    }

    // Undoes the extra masking applied to single-character constants.
    private static char[] xorChars(String value) {
        char[] arrc = value.toCharArray();
        if (arrc.length == 1) {
            char first = arrc[0];
            first = (char)(first ^ 71);
            arrc[0] = first;
        }
        return arrc;
    }

    // Reverses the position-dependent XOR applied to the string constants.
    private static String xorDecode(char[] chars) {
        // Overwrites chars in place with its own five-position key cycle, then interns the result.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 48;
                    break;
                }
                case 1: {
                    key = 116;
                    break;
                }
                case 2: {
                    key = 34;
                    break;
                }
                case 3: {
                    key = 63;
                    break;
                }
                default: {
                    key = 71;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
