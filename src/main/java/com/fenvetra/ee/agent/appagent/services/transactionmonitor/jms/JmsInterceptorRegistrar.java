/*
 * Registers the bytecode interceptors through which the agent observes JMS message listeners and
 * completion listeners, and keeps them current as configuration and discovery change. initialize
 * stores the agent properties and subscribes to one property. start builds an
 * InstrumentationSession. When the match-point config is enabled or instrumentation is forced,
 * start also binds JmsMessageListenerInterceptor and JmsCompletionListenerInterceptor to a set of
 * class rules and installs snapshot support. start also registers this object under two discovery
 * service keys, so onEndpointsChanged later instruments newly reported classes, and
 * servicePropertyChanged re-applies the configured class list once the kernel has started.
 * initialize must run before start and before any property change, because both read config.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DiscoveryNotifier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JmsInterceptorRegistrar extends BaseTransactionMonitor implements JmsModule, ServicePropertyListener, DiscoveryNotifier.Listener {
    private static final Logger logger;
    /**
     * Agent properties captured by initialize. servicePropertyChanged writes updates into this
     * same map, so registerServiceInterceptors reads the latest class list.
     */
    private Map<String, String> config;
    /**
     * Method names used in MethodSignature. ENTRY_KEY is the method for createExitConfig and
     * createDefaultMatchConfig; CONSUMER_CLASS_KEY and PRODUCER_CLASS_KEY are the two methods in
     * createEntryConfigs.
     */
    public final static String ENTRY_KEY;
    public final static String CONSUMER_CLASS_KEY;
    public final static String PRODUCER_CLASS_KEY;
    /**
     * Both fields are set by start and stay null until then. onEndpointsChanged uses the context
     * and registerServiceInterceptors uses the session, so neither may run first.
     */
    private AgentContext instrumenter;
    private InstrumentationSession bciRegistrar;
    private final JmsTransactionMonitorService transactionConfig;
    /**
     * Log messages, property names and class or service keys, looked up by index. Indexes 3 and 4
     * are the discovery service keys shared by the bindings and onEndpointsChanged.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[22];
        CONSUMER_CLASS_KEY = decode(toXorChars(""));
        PRODUCER_CLASS_KEY = decode(toXorChars(""));
        ENTRY_KEY = decode(toXorChars(""));
        // All 22 slots are filled before the table is published to the static field.
        for (int i = 0; i < 22; i++) {
            decoded[i] = decode(toXorChars(""));
        }
        strings = decoded;
        logger = Logger.getLogger(decode(toXorChars("")));
    }

    public JmsInterceptorRegistrar(JmsTransactionMonitorService transactionConfig) {
        this.transactionConfig = transactionConfig;
    }

    public void shutdown() {
    }

    public void initialize(AgentConfigData config, IConfigManager configurationManager) {
        this.config = config.getProperties();
        // Listens for the strings[15] property of service strings[14]. That same key holds the
        // class list that registerServiceInterceptors splits, so a change reaches
        // servicePropertyChanged and can re-apply the list.
        configurationManager.registerConfigPropertyChangeListener(strings[14], strings[15], this);
    }

    public void start(final AgentContext instrumenter, SnapshotService snapshotter) {
        boolean breakLoops = AgentFlags.breakLoops;
        this.instrumenter = instrumenter;
        // The session is created on both branches, so once start has run, a later call from
        // servicePropertyChanged finds one.
        this.bciRegistrar = new InstrumentationSession(logger, instrumenter);
        // Instrumentation is skipped, with an info message, only when the match-point config is
        // disabled and forcing is off; either one alone lets it proceed.
        if (!this.transactionConfig.getMatchPointConfig().isEnabled() && !this.isInstrumentationForced()) {
            if (logger.isInfoEnabled()) {
                logger.info(strings[17]);
            }
        } else {
            if (logger.isInfoEnabled()) {
                logger.info(strings[18]);
            }

            // Static rules go into the global registry first, then the configured class list is
            // applied through the session. registerServiceInterceptors still requires the
            // match-point config to be enabled, so a forced start without it adds only the static
            // rules.
            this.registerInterceptors(instrumenter);
            this.registerServiceInterceptors();
            // Snapshot support is installed only on the instrumenting branch.
            JmsSnapshotSupport callbackTx = new JmsSnapshotSupport(snapshotter);
            callbackTx.install();
            if (breakLoops) {
                if (logger.isInfoEnabled()) {
                    logger.info(strings[17]);
                }
            }
        }

        // Discovery listeners are registered on both branches, so onEndpointsChanged instruments
        // reported classes even when start skipped the static rules.
        instrumenter.getDiscoveryNotifier().addListener(strings[4], this);
        instrumenter.getDiscoveryNotifier().addListener(strings[3], this);
        if (AgentFlags.toggleMode != 0) {
            AgentFlags.breakLoops = !breakLoops;
        }

    }

    private MethodSignature createExitConfig() {
        // One signature on ENTRY_KEY with the single parameter type strings[5]. It is shared by
        // the consumer rules, the name matcher, the plain class rule and classes that arrive
        // through discovery.
        return new MethodSignature(ENTRY_KEY, new String[]{strings[5]});
    }

    private List<MethodSignature> createEntryConfigs() {
        // Two signatures: CONSUMER_CLASS_KEY with one parameter, and PRODUCER_CLASS_KEY with two
        // parameters. Both start with strings[5]. Together they make up the completion-listener
        // side.
        ArrayList<MethodSignature> result = new ArrayList<MethodSignature>();
        result.add(new MethodSignature(CONSUMER_CLASS_KEY, new String[]{strings[5]}));
        result.add(new MethodSignature(PRODUCER_CLASS_KEY, new String[]{strings[5], strings[16]}));
        return result;
    }

    private MethodSignature createDefaultMatchConfig() {
        // The same method as createExitConfig, with strings[13] as a second parameter type. Only
        // the rule on class key strings[10] in registerInterceptors uses it.
        return new MethodSignature(ENTRY_KEY, new String[]{strings[5], strings[13]});
    }

    private void registerServiceInterceptors() {
        boolean breakLoops = AgentFlags.breakLoops;
        // Does nothing when the match-point config is disabled, even if start went ahead because
        // instrumentation was forced.
        if (this.transactionConfig.getMatchPointConfig().isEnabled()) {
            try {
                // begin, one addBinding per class, and apply form a single batch. An
                // InstrumentationException anywhere in the block skips the remaining steps and is
                // logged, not rethrown.
                this.bciRegistrar.begin();
                // The property value is split into class names. Each name gets a ClassMatchRule on
                // the exit signature, bound to JmsMessageListenerInterceptor. For a value that
                // names two classes, two bindings are added before the single apply.
                Iterator iterator = StringUtils.splitToList(this.config.get(strings[15])).iterator();

                while (iterator.hasNext()) {
                    String className = (String) iterator.next();
                    logger.info(strings[1] + className + "");
                    ClassMatchRule jmsConsumerClass = new ClassMatchRule(className, this.createExitConfig());
                    InterceptorBinding jmsConsumerBinding = new InterceptorBinding(jmsConsumerClass, JmsMessageListenerInterceptor.class);
                    this.bciRegistrar.addBinding(jmsConsumerBinding);
                    if (breakLoops) {
                        break;
                    }
                }

                this.bciRegistrar.apply();
            } catch (InstrumentationException exception) {
                exception.log(logger, this.getClass().getSimpleName() + strings[21]);
            }
        }

    }

    private void registerInterceptors(AgentContext instrumenter) {
        // Each interceptor class is bound by name in the boot registry before any binding that
        // uses it is added.
        InterceptorClassRegistryBoot.bindClass(JmsMessageListenerInterceptor.class.getName(), JmsMessageListenerInterceptor.class);
        // Consumer rule on class key strings[12], with a JmsInterceptorCallback and the exit
        // signature. Its service key strings[4] ties it to the first branch of onEndpointsChanged.
        ClassMatchRule3 consumerMatchRule3 = new ClassMatchRule3(strings[12], new JmsInterceptorCallback(), this.createExitConfig());
        InterceptorBinding consumerBinding = new InterceptorBinding(consumerMatchRule3, JmsMessageListenerInterceptor.class);
        consumerBinding.setServiceKey(strings[4]);
        instrumenter.getInterceptorRegistry().add(consumerBinding);
        InterceptorClassRegistryBoot.bindClass(JmsCompletionListenerInterceptor.class.getName(), JmsCompletionListenerInterceptor.class);
        // Completion-listener rule on strings[7] with the two entry signatures, tagged with
        // service key strings[3] to match the second branch of onEndpointsChanged.
        ClassMatchRule3 producerMatchRule3 = new ClassMatchRule3(strings[7], this.createEntryConfigs());
        InterceptorBinding producerBinding = new InterceptorBinding(producerMatchRule3, JmsCompletionListenerInterceptor.class);
        producerBinding.setServiceKey(strings[3]);
        instrumenter.getInterceptorRegistry().add(producerBinding);
        logger.info(strings[8]);
        // The three remaining bindings have no service key and all use
        // JmsMessageListenerInterceptor: a name matcher on strings[11], a class rule on
        // strings[6], and a rule on strings[10] with the two-parameter default signature.
        ClassNameMatcher jmsMsgListener = new ClassNameMatcher(strings[11], this.createExitConfig());
        InterceptorBinding cnmBinding = new InterceptorBinding(jmsMsgListener, JmsMessageListenerInterceptor.class);
        instrumenter.getInterceptorRegistry().add(cnmBinding);
        logger.info(strings[9]);
        ClassMatchRule jmsProducer = new ClassMatchRule(strings[6], this.createExitConfig());
        InterceptorBinding dynamicListenerBinding = new InterceptorBinding(jmsProducer, JmsMessageListenerInterceptor.class);
        instrumenter.getInterceptorRegistry().add(dynamicListenerBinding);
        ClassMatchRule3 jmsMessageBinding3 = new ClassMatchRule3(strings[10], this.createDefaultMatchConfig());
        InterceptorBinding messageBinding = new InterceptorBinding(jmsMessageBinding3, JmsMessageListenerInterceptor.class);
        instrumenter.getInterceptorRegistry().add(messageBinding);
    }

    public void onEndpointsChanged(String serviceName, Set<String> fullyQualifiedClassNames) {
        // A discovery report for strings[4] binds each named class to the message-listener
        // interceptor with the exit signature. A report for strings[3] binds each class to the
        // completion-listener interceptor with the entry signatures. Any other service name does
        // nothing. Each binding is added to the registry before instrumentClasses runs on that
        // class. A failure for one class is logged, and the loop goes on to the next class.
        boolean breakLoops = AgentFlags.breakLoops;
        Iterator i;
        if (serviceName.equals(strings[4])) {
            i = fullyQualifiedClassNames.iterator();

            while (i.hasNext()) {
                String fullyQualifiedClassName = (String) i.next();
                logger.info(strings[1] + fullyQualifiedClassName + "");
                ClassMatchRule jmsConsumerClass = new ClassMatchRule(fullyQualifiedClassName, this.createExitConfig());
                InterceptorBinding jmsListenerBinding = new InterceptorBinding(jmsConsumerClass, JmsMessageListenerInterceptor.class);
                this.instrumenter.getInterceptorRegistry().add(jmsListenerBinding);

                try {
                    // Instruments only this one class, so a report of three classes makes three
                    // separate calls.
                    this.instrumenter.instrumentClasses(new String[]{fullyQualifiedClassName});
                } catch (InstrumentationException exception) {
                    exception.log(logger, this.getClass().getSimpleName() + strings[0]);
                }

                if (breakLoops) {
                    break;
                }
            }
        }

        if (serviceName.equals(strings[3])) {
            i = fullyQualifiedClassNames.iterator();

            while (i.hasNext()) {
                String fullyQualifiedClassName = (String) i.next();
                logger.info(strings[2] + fullyQualifiedClassName + "");
                ClassMatchRule jmsListenerClass = new ClassMatchRule(fullyQualifiedClassName, this.createEntryConfigs());
                InterceptorBinding jmsListenerBinding = new InterceptorBinding(jmsListenerClass, JmsCompletionListenerInterceptor.class);
                this.instrumenter.getInterceptorRegistry().add(jmsListenerBinding);

                try {
                    this.instrumenter.instrumentClasses(new String[]{fullyQualifiedClassName});
                } catch (InstrumentationException exception) {
                    exception.log(logger, this.getClass().getSimpleName() + strings[0]);
                }

                if (breakLoops) {
                    break;
                }
            }
        }

    }

    public void servicePropertyChanged(String service, String key, String value) {
        // Every change is logged, but only the class-list key strings[15] is stored and acted on.
        // Before the kernel has started, the new value stays in config, and start picks it up.
        logger.info(strings[19] + key + strings[20] + value + "");
        if (key.equals(strings[15])) {
            this.config.put(key, value);
            if (AgentKernel.getInstance().isStarted()) {
                this.registerServiceInterceptors();
            }
        }
    }

    /**
     * Does nothing; all registration happens in start and in the listener callbacks.
     */
    public void configureMatchPoints(AgentContext instrumenter, SnapshotService snapshotter, TransactionMatchPointConfig transactionConfig, ServiceEndpointConfig serviceConfig) {
    }

    private static char[] toXorChars(String s) {
        // Only a one-character input gets an extra XOR with 0x68 before decode.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x68;
        }
        return chars;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(char[] chars) {
        // The key repeats every five characters, so index 0 and index 5 use the same key.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
