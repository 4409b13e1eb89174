/*
 * Boots the agent: the constructor records the install and runtime locations. start() then
 * initialises the agent configuration, builds the config manager and installs a sensitive-data
 * scrubber on the agent logger. After printing a banner, it creates the service class loader and
 * the optional debugger, and starts the configured services through a ServiceKernel. The kernel
 * passes itself to ServiceKernel and to the debugger, and it exposes its directories,
 * instrumentation and managers through getters. setLogsDir must run before start() for a non-null
 * logs directory to reach the config manager. Every log text comes from a static table that the
 * class builds with its own XOR routine when it loads.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.apm.appagent.api.debug.IAgentCommunicator;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigManagerFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStartException;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationException;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.AgentDebugLogger;
import com.fenvetra.ee.agent.debug.api.AgentCommunicator;
import com.fenvetra.ee.agent.debug.api.AgentDebugger;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.agent.util.LogScrubbing;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.DateFormatter;
import com.fenvetra.ee.util.ServiceClassLoader;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.reflect.ClassLoaders;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.Set;

/**
 * The agent kernel: loads the configuration, sets up logging and the debugger, and starts the agent's services.
 */
public class DefaultAgentKernel2 implements IAgentKernel {
    /**
     * LOG and logger are both assigned in the static block, and logger wraps LOG, so one log4j
     * category serves both the kernel and code that takes an AgentLogger.
     */
    private static final Logger LOG;
    private static final AgentLogger logger;
    /**
     * Set in the static block before any constructor can run; the constructor appends it to
     * installDir to form agentHomeDir.
     */
    public static final String agentSubdirName;

    private Instrumentation instrumentation;

    private String installDir;
    /**
     * Null unless setLogsDir is called; start() passes it unchanged to
     * ConfigManagerFactory.create.
     */
    private String logsDir;
    private String agentProperties;
    private String agentHomeDir;
    private String agentRuntimeDir;
    private String nodeDirName;
    private String extraConfig;

    private IConfigManager configManager;
    /**
     * Null until start() builds it, so getLifeCycleManager returns null before start() and after a
     * failed start.
     */
    private ServiceKernel lifeCycleManager;
    /**
     * Built by initAgentEnvironment; ServiceKernel receives it, so start() must create it before
     * constructing the ServiceKernel.
     */
    private ServiceClassLoader agentEnvironment;
    private AgentDebugger agentDebugger = null;
    /**
     * Either injected through the setter or created on the first call to
     * getInlineAgentCommunicator.
     */
    private IAgentCommunicator inlineAgentCommunicator = null;

    private final com.fenvetra.ee.agent.resolver.ResolverFactory resolver;

    public DefaultAgentKernel2(String installDir, String agentRuntimeDir, String nodeDirName, String agentProperties,
                               com.fenvetra.ee.agent.resolver.ResolverFactory resolver, String extraConfig) {
        this.installDir = installDir;
        this.agentRuntimeDir = agentRuntimeDir;
        this.nodeDirName = nodeDirName;
        this.agentProperties = agentProperties;
        // File.separator makes the joined home path use the platform's own separator.
        this.agentHomeDir = installDir + File.separator + agentSubdirName;
        this.resolver = resolver;
        this.extraConfig = extraConfig;
    }

    public void start() throws KernelStartException {

        LOG.info(ENCODED_STRINGS[10] + KernelServiceLocator.getInstance().getVersion() + ENCODED_STRINGS[8] + DateFormatter.format(Clock.currentTimeMillis()) + ENCODED_STRINGS[12]);

        // Must come before ConfigManagerFactory.create, which is handed
        // AgentConfiguration.getInstance().
        AgentConfiguration.init(logger);

        try {
            configManager = ConfigManagerFactory.create(installDir, agentRuntimeDir, logsDir,
                    agentProperties, AgentConfiguration.getInstance(),
                    resolver, extraConfig);
        } catch (ConfigurationException e) {
            // A configuration failure ends start() here, before scrubbing, the service class
            // loader, the debugger or any service is set up.
            throw new KernelStartException(ENCODED_STRINGS[9], e);
        }

        // install the scrubbing filter on the agent logger
        Set scrubRules = ConfigManager.getInstance().getScrubRules();
        // The rules are read from the ConfigManager singleton, not the configManager field, and
        // the filter goes in before the banner and service start-up so those later messages are
        // covered.
        SensitiveDataScrubber scrubber = new SensitiveDataScrubber(scrubRules, logger);
        LogScrubbing.install(logger, scrubber);

        printStartupBanner();

        // Order matters: agentEnvironment must exist before the ServiceKernel constructor below,
        // and the debugger is handed this kernel before any service starts.
        initAgentEnvironment();
        initAgentDebugger();

        // ServiceKernel receives this kernel, the service class loader, the agent home directory
        // and the bootstrap info from the config manager.
        lifeCycleManager = new ServiceKernel(this, agentEnvironment, agentHomeDir, configManager.getServiceBootstapInfo());

        if (LOG.isDebugEnabled())
            LOG.debug(ENCODED_STRINGS[7]);
        try {
            if (LOG.isDebugEnabled())
                LOG.debug(ENCODED_STRINGS[11] +
                        configManager.getServiceBootstapInfo().getServices() + "");

            // The config manager gets the lifecycle manager before any service starts; then the
            // bootstrap service list is started and a single all-started notification follows.
            configManager.initialize(lifeCycleManager);

            lifeCycleManager.startServices(configManager.getServiceBootstapInfo().getServices());
            lifeCycleManager.notifyAllServicesStarted();
        } catch (ServiceStartException e) {
            // A service start failure is rethrown with its cause kept, so the final debug message
            // is skipped.
            throw new KernelStartException(ENCODED_STRINGS[5],
                    e);
        }

        if (LOG.isDebugEnabled())
            LOG.debug(ENCODED_STRINGS[6]);

    }

    /**
     * The debugger is optional: a property read through PropertyUtil names its class, and with no
     * value only an info line is logged. Otherwise the class is loaded reflectively, instantiated
     * and given this kernel. Any Throwable, including class loading and linkage errors, is logged
     * and swallowed, so start() carries on without a debugger.
     */
    private void initAgentDebugger() {
        try {
            String className = com.fenvetra.ee.util.PropertyUtil.getProperty(ENCODED_STRINGS[4]);
            if (className != null) {
                // Set up before the class is loaded, so it is in place by the time init(this)
                // runs.
                AgentDebugEventSender.initLogger(new AgentDebugLogger());
                Class clazz = ReflectionUtil.loadClass(className, true, getClass());
                agentDebugger = (AgentDebugger) ReflectionUtil.newInstance(clazz);
                agentDebugger.init(this);
                LOG.info(ENCODED_STRINGS[2]);
            } else {
                LOG.info(ENCODED_STRINGS[1]);
            }
        } catch (Throwable t) {
            LOG.error(ENCODED_STRINGS[3], t);
        }
    }

    public void setInlineAgentCommunicator(IAgentCommunicator inlineAgentCommunicator) {
        this.inlineAgentCommunicator = inlineAgentCommunicator;
    }

    /**
     * printToConsole picks one of two banner texts, and the chosen one is written both to the log
     * and to standard output.
     */
    private void printStartupBanner() {

        if (printToConsole) {
            LOG.info(ENCODED_STRINGS[14]);
            System.out.println(ENCODED_STRINGS[14]);
        } else {
            LOG.info(ENCODED_STRINGS[13]);
            System.out.println(ENCODED_STRINGS[13]);
        }

    }

    public void setInstrumentation(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public LifeCycleManager getLifeCycleManager() {
        return lifeCycleManager;
    }

    public IConfigManager getConfigManager() {
        return configManager;
    }

    public String getInstallDir() {
        return installDir;
    }

    public String getLogsDir() {
        return logsDir;
    }

    public void setLogsDir(String logsDir) {
        this.logsDir = logsDir;
    }

    public String getAgentRuntimeDir() {
        return agentRuntimeDir;
    }

    public String getNodeDirName() {
        return nodeDirName;
    }

    public void setNodeDirName(String nodeDirName) {
        this.nodeDirName = nodeDirName;
    }

    /**
     * Creates an AgentCommunicator through this class's class loader on the first call when none
     * was injected, then caches it; an injected value skips creation.
     */
    public IAgentCommunicator getInlineAgentCommunicator() {
        if (inlineAgentCommunicator == null) {
            LOG.info(ENCODED_STRINGS[0]);
            Object agentCommunicatorObject = ClassLoaders.createInstance(
                    ClassLoaders.getClassLoader(DefaultAgentKernel2.class),
                    AgentCommunicator.class);
            inlineAgentCommunicator = (IAgentCommunicator) agentCommunicatorObject;
        }
        return inlineAgentCommunicator;
    }

    public void setAgentArgs(String agentArgs) {
    }

    public String getAgentProperties() {
        return agentProperties;
    }

    /**
     * Wraps this instance's class loader, found through ClassLoaders, together with the agent
     * logger.
     */
    private void initAgentEnvironment() {
        agentEnvironment = new ServiceClassLoader(ClassLoaders.getClassLoader(this), logger);
    }


    /**
     * Set in the static block by comparing this class's loader name with a decoded constant;
     * printStartupBanner uses it to choose its text.
     */
    public static final boolean printToConsole;
    static private final String[] ENCODED_STRINGS;
    static {
        // Runs once when the class loads and builds agentSubdirName, the 15-entry message table,
        // LOG, logger and printToConsole; LOG must be assigned before logger, which wraps it.
        String[] encodedStrings = new String[15];
        agentSubdirName = decode(prepare(""));
        encodedStrings[0] = decode(prepare(""));
        encodedStrings[1] = decode(prepare(""));
        encodedStrings[2] = decode(prepare(""));
        encodedStrings[3] = decode(prepare(""));
        encodedStrings[4] = decode(prepare(""));
        encodedStrings[5] = decode(prepare(""));
        encodedStrings[6] = decode(prepare(""));
        encodedStrings[7] = decode(prepare(""));
        encodedStrings[8] = decode(prepare(""));
        encodedStrings[9] = decode(prepare(""));
        encodedStrings[10] = decode(prepare(""));
        encodedStrings[11] = decode(prepare(""));
        encodedStrings[12] = decode(prepare(""));
        encodedStrings[13] = decode(prepare(""));
        encodedStrings[14] = decode(prepare(""));
        ENCODED_STRINGS = encodedStrings;
        LOG = Logger.getLogger(decode(prepare("")));
        logger = new Log4jAdapter(LOG);
        printToConsole = ClassLoaders.getLoaderName(DefaultAgentKernel2.class).equals(decode(prepare("")));
    }
    /**
     * Turns the text into a mutable array for decode. A one-character input is first XORed with
     * 100, so its index 0 gets two XORs: 100 here, then 70 in decode. Longer inputs pass through
     * unchanged.
     */
    private static char[] prepare(String encoded) {
        char[] array = encoded.toCharArray();
        if (array.length == 1)
            array[0] ^= 100;
        return array;
    }
    /**
     * Rewrites the array in place, XORing each character with a key that repeats every five
     * positions: 70, 36, 111, 119, 100. For example, index 7 gives 7 % 5 = 2 and is XORed with
     * 111. The result is interned, so identical texts share one String instance.
     */
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; ++i) {
            int c;
            switch (i % 5) {
                case 0: c = 70; break;
                case 1: c = 36; break;
                case 2: c = 111; break;
                case 3: c = 119; break;
                default: c = 100;
            }
            chars[i] = (char)(chars[i] ^ c);
        }
        return new String(chars).intern();
    }
}
