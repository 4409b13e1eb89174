/*
 * Turns activity producer and consumer configurations into interceptor bindings and exit
 * instrumentation, staged in two instrumentation sessions. The primary session holds bindings from
 * a configuration file read from the install directory or, failing that, the base install
 * directory. The correlation session holds bindings from classpath resources named by the
 * async-framework list. start creates both sessions and loads them; file callbacks reload the
 * primary one, and property setters reload the correlation one when the list really changes. Every
 * load runs begin, adds bindings via registerConfigurations and buildMatcher, then commit, while
 * the static initializer builds the message table and logger and binds interceptor instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigFileChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.ExitInstrumentation;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.MethodMatcherFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BaseTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomAsyncExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPointInterceptor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityProducerConsumerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Listens for file changes on both config paths and for service-property changes; every callback
 * ends in the reload methods below, so the only mutable state they share is the two sessions and
 * asyncFrameworks.
 */
public class EUMContext
        implements ConfigFileChangeListener, ServicePropertyListener {
    /**
     * Assigned at the end of the static initializer, after stringTable, so code that runs earlier
     * during class initialization cannot log through it.
     */
    private static final Logger logger;
    /**
     * Created in start and reused for every file-driven reload; onFileChanged, onFileRemoved, stop
     * and refresh all dereference it, so start must have run before any of them.
     */
    private InstrumentationSession primaryBatch;
    /**
     * Also created in start; refilled on a full reload and whenever the async-framework list
     * changes through setAsyncFrameworks or servicePropertyChanged.
     */
    private InstrumentationSession correlationBatch;
    /**
     * Passed to both sessions when start creates them and exposed to other classes through
     * getRegistry.
     */
    private final AgentContext registry;
    /**
     * Checked first by loadFromFiles; its contents win whenever the file exists and parses to a
     * non-empty set.
     */
    private final String installConfigPath;
    /**
     * Fallback consulted only when the install-directory file is absent or yields an empty set.
     */
    private final String baseConfigPath;
    /**
     * Framework names to load bundled configs for; null means none, and it stays null until
     * applyServiceConfig or a property callback supplies a value.
     */
    private String asyncFrameworks;
    /**
     * Same key used to read the initial value from the agent property map and to filter
     * servicePropertyChanged events.
     */
    private static final String asyncPropertyKey = unscramble(toScrambledChars(""));
    
    /**
     * Together with resourceSuffix, wraps each framework name to form the classpath resource path
     * read in loadBundledConfigs.
     */
    private static final String resourcePrefix = unscramble(toScrambledChars(""));
    private static final String resourceSuffix = unscramble(toScrambledChars(""));
    /**
     * Final path element shared by installConfigPath and baseConfigPath, so the two differ only in
     * their root directory.
     */
    private static final String configDirName = unscramble(toScrambledChars(""));
    /**
     * Thirty entries filled in the static initializer; most are log message fragments, entry 11 is
     * a path element and entries 25 and 26 are used by buildMatcher.
     */
    private static final String[] stringTable;

    /**
     * Computes both config paths and subscribes to changes on each; no session exists yet, so the
     * object is not usable for loading until start runs.
     */
    public EUMContext(AgentContext paramRegistry, AgentBinding paramEnvi)
    {

        this.registry = paramRegistry;

        // With install directory D, the path is D, then stringTable[11], then configDirName,
        // joined by File.separator.
        this.installConfigPath = (paramEnvi.getEnvironment().getInstallDir() + 
                File.separator + stringTable[11] + 
                File.separator + configDirName);
        
        // Same three-part structure rooted at the agent's base install directory instead of the
        // environment's install directory.
        this.baseConfigPath = (AgentEntryPoint.getBaseInstallDirectory() + 
                File.separator + stringTable[11] + 
                File.separator + EUMContext.configDirName);
        
        this.asyncFrameworks = null;

        if (logger.isTraceEnabled()) {
            logger.trace(stringTable[10] + this.installConfigPath);
            logger.trace(stringTable[12] + this.baseConfigPath);
        }
        

        // Both registrations use this same listener and onFileChanged ignores which path changed,
        // so a change at either path reloads using the install-then-base precedence.
        paramEnvi.getEnvironment().getConfigManager().registerConfigFileChange(this.installConfigPath, this);
        paramEnvi.getEnvironment().getConfigManager().registerConfigFileChange(this.baseConfigPath, this);
    }

    /**
     * Creates fresh sessions bound to the registry and forces a full load of both the file
     * configuration and the bundled async-framework configurations.
     */
    public void start()
    {
        logger.trace(stringTable[3]);
        this.primaryBatch = new InstrumentationSession(logger, this.registry);
        this.correlationBatch = new InstrumentationSession(logger, this.registry);

        reloadAll();
    }

    /**
     * Stores the framework list from the agent properties and subscribes to later changes; the
     * value is consumed only by a load, so if this runs after start it takes effect at the next
     * refresh.
     */
    public void applyServiceConfig(AgentConfigData paramAgentConfigData, IConfigManager paramIConfigManager)
    {
        paramIConfigManager.registerConfigPropertyChangeListener(this);
        this.asyncFrameworks = paramAgentConfigData.getProperties().get(asyncPropertyKey);
        logger.debug(stringTable[4] + this.asyncFrameworks);
    }

    /**
     * Runs an empty begin and commit on the primary session and then on the correlation session,
     * adding nothing to either.
     */
    public void stop() {
        applyPrimaryBatch();
        applyCorrelationBatch();
    }

    /**
     * Opens and immediately commits the primary session with nothing added in between; an
     * InstrumentationException is logged with the class name and not rethrown.
     */
    private void applyPrimaryBatch()
    {
        if (logger.isTraceEnabled()) {
            logger.trace(stringTable[1]);
        }
        try {
            this.primaryBatch.begin();
            this.primaryBatch.commit();
        } catch (InstrumentationException localInstrumentationException) {
            localInstrumentationException.log(logger, getClass().getSimpleName() + stringTable[0]);
        }
    }

    /**
     * Same empty begin-and-commit cycle for the correlation session, logged with a different
     * message fragment on failure.
     */
    private void applyCorrelationBatch()
    {
        try {
            this.correlationBatch.begin();
            this.correlationBatch.commit();
        } catch (InstrumentationException localInstrumentationException) {
            localInstrumentationException.log(logger, getClass().getSimpleName() + stringTable[9]);
        }
    }

    /**
     * The path and the two long values are not read; any change runs an empty cycle and then
     * loadConfigs, which opens and commits the session again with the freshly read bindings.
     */
    public void onFileChanged(String paramString, long paramLong1, long paramLong2)
    {
        applyPrimaryBatch();
        loadConfigs(this.primaryBatch);
    }

    /**
     * Runs only the empty cycle and reads nothing, so after the install file is removed the base
     * file is not consulted until the next change event or refresh.
     */
    public void onFileRemoved(String paramString)
    {
        applyPrimaryBatch();
    }
    
    /**
     * Entry point used by start; passes true so loading happens regardless of kernel deferral.
     */
    private void reloadAll()
    {
        logger.trace(stringTable[2]);
        reloadConfigs(true);
    }

    /**
     * Loads when forced or when the kernel is not deferring loading; both callers in this class
     * pass true, so the deferral flag only affects the trace output.
     */
    private void reloadConfigs(boolean paramBoolean)
    {
        boolean bool = AgentKernel.getInstance().isLoadingDeferred();
        if (logger.isTraceEnabled()) {
            logger.trace(stringTable[29] + paramBoolean + stringTable[27] + bool);
        }
        if ((paramBoolean) || (!bool)) {
            logger.trace(stringTable[28]);
            // File configuration goes into the primary session first, then the bundled
            // configurations into the correlation session using the current asyncFrameworks value.
            loadConfigs(this.primaryBatch);
            loadBundledConfigs(this.correlationBatch, this.asyncFrameworks);
        }
    }

    /**
     * Package-private entry to the file-based path; onFileChanged and reloadConfigs both call it
     * with the primary session.
     */
    void loadConfigs(InstrumentationSession paramInstrumentationBatch)
    {
        logger.trace(stringTable[24]);
        loadFromFiles(paramInstrumentationBatch);
    }

    /**
     * Fills the given session with bindings from one classpath resource per framework name;
     * missing resources are reported but do not stop the others from loading.
     */
    public void loadBundledConfigs(InstrumentationSession paramInstrumentationBatch, String paramString)
    {
        int flag = AgentFlags.controlFlag ? 1 : 0;
        try {
            paramInstrumentationBatch.begin();
            logger.debug(stringTable[16] + paramString);
            // A null or empty list skips the loop but still reaches commit, so the session is
            // committed with nothing added.
            if (!StringUtils.isEmpty(paramString)) {
                String[] arrayOfString = StringUtils.split(paramString);
                int i = arrayOfString.length; int j = 0;
                // While the control flag is clear the loop leaves only through the index check;
                // with three names j takes 0, 1 and 2 and the loop breaks at 3.
                do {
                    if (j >= i) {
                        break;
                    }
                    String str = arrayOfString[j];
                    // The resource is looked up through this class's loader as resourcePrefix plus
                    // the name plus resourceSuffix; no match yields null.
                    InputStream localInputStream = getClass().getClassLoader().getResourceAsStream(resourcePrefix + str + resourceSuffix);
                    if (localInputStream != null) {
                        // The framework name is passed to the reader along with the stream.
                        ActivityConfigSet localActivityConfigSet = ConfigFileReader.readStream(localInputStream, str);
                        registerConfigurations(localActivityConfigSet, paramInstrumentationBatch);
                        logger.debug(stringTable[20] + str);
                    }
                    // A missing resource is logged as an error naming the framework, and the loop
                    // moves on to the next name.
                    if (localInputStream == null || flag != 0) {
                        logger.error(stringTable[19] + str + stringTable[18]);
                    }
                    
                    j++;
                } while (flag == 0);
            }
            

            // Reached only when begin and every registration finished without an
            // InstrumentationException; otherwise the catch logs the error and the session is not
            // committed here.
            paramInstrumentationBatch.commit();
        }
        catch (InstrumentationException localInstrumentationException)
        {
            localInstrumentationException.log(logger, getClass().getSimpleName() + stringTable[17]);
        }
    }
    
    /**
     * Picks one configuration file: the install-directory file if it exists and yields a non-empty
     * set, else the base file under the same test, else none; at most one file's bindings are
     * registered.
     */
    private void loadFromFiles(InstrumentationSession paramInstrumentationBatch)
    {
        try
        {
            paramInstrumentationBatch.begin();
            try
            {
                ActivityConfigSet localActivityConfigSet1 = null;

                File localFile1 = new File(this.installConfigPath);
                if (localFile1.exists()) {
                    if (logger.isTraceEnabled()) {
                        logger.trace(stringTable[23]);
                    }
                    ActivityConfigSet localActivityConfigSet2 = ConfigFileReader.readFile(this.installConfigPath);

                    // An install file that parses to an empty set is ignored, so the base file
                    // still gets a chance.
                    if (!localActivityConfigSet2.isEmpty()) {
                        localActivityConfigSet1 = localActivityConfigSet2;
                    }
                }
                

                if (null == localActivityConfigSet1) {
                    File localFile2 = new File(this.baseConfigPath);
                    if (localFile2.exists()) {
                        if (logger.isTraceEnabled()) {
                            logger.trace(stringTable[21]);
                        }
                        localActivityConfigSet1 = ConfigFileReader.readFile(this.baseConfigPath);

                        // An empty base set is dropped, so nothing is registered and the commit
                        // below closes an empty session.
                        if (localActivityConfigSet1.isEmpty())
                        {
                            localActivityConfigSet1 = null;
                        }
                    }
                }
                
                if (null != localActivityConfigSet1)
                    registerConfigurations(localActivityConfigSet1, paramInstrumentationBatch);
            }
            finally
            {
                // Commit sits in finally so the session is closed even when reading or
                // registration throws; an InstrumentationException from commit itself reaches the
                // outer catch.
                paramInstrumentationBatch.commit();
            }
        }
        catch (InstrumentationException localInstrumentationException) {
            localInstrumentationException.log(logger, getClass().getSimpleName() + stringTable[22]);
        }
    }

    /**
     * A null set or a null configuration array registers nothing; otherwise each configuration
     * goes to the producer path when isActivityProducer is true and to the consumer path
     * otherwise, all sharing the set's naming rules and transaction config.
     */
    private void registerConfigurations(ActivityConfigSet paramActivityConfigSet, InstrumentationSession paramInstrumentationBatch)
    {
        int flag = AgentFlags.controlFlag ? 1 : 0;
        if (null != paramActivityConfigSet) {
            ActivityProducerConsumerConfiguration[] arrayOfActivityProducerConsumerConfiguration = paramActivityConfigSet.getConfigurations();
            if (null != arrayOfActivityProducerConsumerConfiguration) {
                int i = 0;
                do {
                    // The only way out of the loop while the control flag is clear, once every
                    // configuration has been handled.
                    if (i >= arrayOfActivityProducerConsumerConfiguration.length) {
                        return;
                    }
                    if (arrayOfActivityProducerConsumerConfiguration[i].isActivityProducer()) {
                        registerProducerInstrumentation(arrayOfActivityProducerConsumerConfiguration[i], paramActivityConfigSet.getNamingRules(), paramActivityConfigSet.getTransactionConfig(), paramInstrumentationBatch);

                        if (flag != 0) {
                            registerConsumerInstrumentation(arrayOfActivityProducerConsumerConfiguration[i], paramActivityConfigSet.getNamingRules(), paramActivityConfigSet.getTransactionConfig(), paramInstrumentationBatch);
                        }
                    } else {
                        registerConsumerInstrumentation(arrayOfActivityProducerConsumerConfiguration[i], paramActivityConfigSet.getNamingRules(), paramActivityConfigSet.getTransactionConfig(), paramInstrumentationBatch);
                    }
                    
                    i++;
                } while (flag == 0);
            }
        }
    }

    /**
     * With the control flag clear the checks are exclusive and ordered: in-process, then split
     * exit, then exit-point definition, then the default producer rules; a config that is both
     * in-process and split exit gets only the in-process binding.
     */
    private void registerProducerInstrumentation(ActivityProducerConsumerConfiguration paramActivityProducerConsumerConfiguration, CustomActivityNamingRule[] paramArrayOfCustomActivityNamingRule, TransactionConfig paramTransactionConfig, InstrumentationSession paramInstrumentationBatch)
    {
        int flag = AgentFlags.controlFlag ? 1 : 0;
        

        if (paramActivityProducerConsumerConfiguration.isInProcess()) {
            InterceptorRule localInterceptorRule1 = buildMatcher(paramActivityProducerConsumerConfiguration.getInstrumentationConfig(), paramTransactionConfig);
            
            InstrumentationRuleSet localInstrumentationRuleSet = RuleFactory.createInProcessProducerRules(paramActivityProducerConsumerConfiguration, paramArrayOfCustomActivityNamingRule);

            InterceptorBinding localInterceptorBinding1 = new InterceptorBinding(localInterceptorRule1, ActivityProducerCorrelationInterceptor.class);
            localInterceptorBinding1.setRuleSet(localInstrumentationRuleSet);
            paramInstrumentationBatch.addInterceptorBinding(localInterceptorBinding1);
            logger.info(stringTable[7] + localInterceptorBinding1);
            if (flag == 0) {
                return;
            }
        }
        

        if (paramActivityProducerConsumerConfiguration.isSplitExit()) {
            InterceptorRule localInterceptorRule2 = buildMatcher(paramActivityProducerConsumerConfiguration.getInstrumentationConfig(), paramTransactionConfig);
            
            InstrumentationRuleSet localInstrumentationRuleSet = RuleFactory.createSplitExitRules(paramActivityProducerConsumerConfiguration);

            InterceptorBinding localInterceptorBinding2 = new InterceptorBinding(localInterceptorRule2, ActivityProducerMultiExitInterceptor.class);
            localInterceptorBinding2.setRuleSet(localInstrumentationRuleSet);
            paramInstrumentationBatch.addInterceptorBinding(localInterceptorBinding2);
            logger.info(stringTable[7] + localInterceptorBinding2);
            if (flag == 0) {
                return;
            }
        }
        
        //Exit point if present in config
        if (null != paramActivityProducerConsumerConfiguration.getExitPointDefinition()) {
            CustomExitPointDefinition localCustomExitPointDefinition = paramActivityProducerConsumerConfiguration.getExitPointDefinition();
            

            // The exit point is registered with CustomExitPointManager before the monitor and
            // instrumentation for it are built.
            CustomExitPointManager.registerStaticExitPoint(localCustomExitPointDefinition);

            // The monitor carries the definition's id and type and is attached to the exit
            // instrumentation below.
            BaseTransactionMonitor localBaseTransactionMonitor = new BaseTransactionMonitor(localCustomExitPointDefinition.getId(), localCustomExitPointDefinition.getType());

            // isAsync selects the async or synchronous custom exit interceptor, passed to
            // ExitInstrumentation by class name.
            String str = paramActivityProducerConsumerConfiguration.isAsync() ? CustomAsyncExitInterceptor.class.getName() : CustomExitPointInterceptor.class.getName();


            // The exit instrumentation always targets the producer's own method definition, even
            // when a separate correlation method is configured below.
            ExitInstrumentation localExitInstrumentation = ExitInstrumentation.create(paramActivityProducerConsumerConfiguration.getInstrumentationConfig(), str);

            localExitInstrumentation.setExitPointMonitor(localBaseTransactionMonitor);
            paramInstrumentationBatch.addExitInstrumentation(localExitInstrumentation);
            logger.info(stringTable[6] + localExitInstrumentation);
            
            InstrumentationRuleSet localInstrumentationRuleSet = RuleFactory.createExitPointRules(paramActivityProducerConsumerConfiguration, paramArrayOfCustomActivityNamingRule);

            // The correlation binding targets the producer's own method unless the correlation
            // configuration names one; both validator configs land in the same rule set.
            POJOMethodDefinition localPOJOMethodDefinition = paramActivityProducerConsumerConfiguration.getInstrumentationConfig();
            localInstrumentationRuleSet.addValidatorConfig(paramActivityProducerConsumerConfiguration.getInstrumentationPointValidatorConfig());
            // getCorrelationConfiguration is dereferenced directly, so a producer with an
            // exit-point definition must carry a correlation configuration.
            if (null != paramActivityProducerConsumerConfiguration.getCorrelationConfiguration().getInstrumentationConfig()) {
                localPOJOMethodDefinition = paramActivityProducerConsumerConfiguration.getCorrelationConfiguration().getInstrumentationConfig();

                localInstrumentationRuleSet.addValidatorConfig(paramActivityProducerConsumerConfiguration.getCorrelationConfiguration().getInstrumentationPointValidatorConfig());
            }
           

            InterceptorRule localInterceptorRule3 = buildMatcher(localPOJOMethodDefinition, paramTransactionConfig);
            
            InterceptorBinding localInterceptorBinding3 = new InterceptorBinding(localInterceptorRule3, ActivityProducerCorrelationInterceptor.class);
            localInterceptorBinding3.setRuleSet(localInstrumentationRuleSet);
            paramInstrumentationBatch.addInterceptorBinding(localInterceptorBinding3);
            logger.info(stringTable[5] + localInterceptorBinding3);
            if (flag == 0) {
                return;
            }
        }
        

        // Reached when none of the earlier cases applied; binds the correlation interceptor with
        // plain producer rules on the producer's method.
        InstrumentationRuleSet localInstrumentationRuleSet = RuleFactory.createProducerRules(paramActivityProducerConsumerConfiguration, paramArrayOfCustomActivityNamingRule);
        
        InterceptorRule localInterceptorRule4 = buildMatcher(paramActivityProducerConsumerConfiguration.getInstrumentationConfig(), paramTransactionConfig);
        
        InterceptorBinding localInterceptorBinding4 = new InterceptorBinding(localInterceptorRule4, ActivityProducerCorrelationInterceptor.class);
        localInterceptorBinding4.setRuleSet(localInstrumentationRuleSet);
        paramInstrumentationBatch.addInterceptorBinding(localInterceptorBinding4);
        logger.info(stringTable[7] + localInterceptorBinding4);
    }

    /**
     * With the control flag clear the first matching case wins, in this order: processing loop,
     * in-process, demarcator, POJO entry, multithreaded start, multithreaded end, then the default
     * request-tracking binding.
     */
    private void registerConsumerInstrumentation(ActivityProducerConsumerConfiguration paramActivityProducerConsumerConfiguration, CustomActivityNamingRule[] paramArrayOfCustomActivityNamingRule, TransactionConfig paramTransactionConfig, InstrumentationSession paramInstrumentationBatch)
    {
        int flag = AgentFlags.controlFlag ? 1 : 0;
        
        InstrumentationRuleSet localInstrumentationRuleSet1;
        InterceptorRule localInterceptorRule1;
        InterceptorBinding localInterceptorBinding1;
        // Activity handled inside a loop gets the processing-loop interceptor on the configured
        // method.
        if (paramActivityProducerConsumerConfiguration.isActivityProcessedInLoop()) {
            localInstrumentationRuleSet1 = RuleFactory.createProcessingLoopRules(paramActivityProducerConsumerConfiguration, paramArrayOfCustomActivityNamingRule);
            localInterceptorRule1 = buildMatcher(paramActivityProducerConsumerConfiguration.getInstrumentationConfig(), paramTransactionConfig);
            
            localInterceptorBinding1 = new InterceptorBinding(localInterceptorRule1, ActivityProcessingLoopInterceptor.class);
            localInterceptorBinding1.setRuleSet(localInstrumentationRuleSet1);
            paramInstrumentationBatch.addInterceptorBinding(localInterceptorBinding1);
            logger.info(stringTable[7] + localInterceptorBinding1);
            if (flag == 0) {
                return;
            }
        }
        

        // In-process consumers get the request-tracking interceptor with in-process consumer
        // rules.
        if (paramActivityProducerConsumerConfiguration.isInProcess()) {
            localInstrumentationRuleSet1 = RuleFactory.createInProcessConsumerRules(paramActivityProducerConsumerConfiguration, paramArrayOfCustomActivityNamingRule);

            localInterceptorRule1 = buildMatcher(paramActivityProducerConsumerConfiguration.getInstrumentationConfig(), paramTransactionConfig);
            
            localInterceptorBinding1 = new InterceptorBinding(localInterceptorRule1, RequestTrackingInterceptor.class);
            localInterceptorBinding1.setRuleSet(localInstrumentationRuleSet1);
            paramInstrumentationBatch.addInterceptorBinding(localInterceptorBinding1);
            logger.info(stringTable[7] + localInterceptorBinding1);
            if (flag == 0) {
                return;
            }
        }
        

        InstrumentationRuleSet localInstrumentationRuleSet2;
        InterceptorRule localInterceptorRule2;
        InterceptorBinding localInterceptorBinding2;
        // Demarcators get two bindings: the async transaction interceptor on the configured method
        // and the transaction monitor interceptor on the correlation method.
        if (paramActivityProducerConsumerConfiguration.isActivityDemarcator()) {
            localInstrumentationRuleSet1 = RuleFactory.createDemarcatorRules(paramActivityProducerConsumerConfiguration, paramArrayOfCustomActivityNamingRule);

            localInterceptorRule1 = buildMatcher(paramActivityProducerConsumerConfiguration.getInstrumentationConfig(), paramTransactionConfig);
            
            localInterceptorBinding1 = new InterceptorBinding(localInterceptorRule1, AsyncTransactionInterceptor.class);
            localInterceptorBinding1.setRuleSet(localInstrumentationRuleSet1);
            paramInstrumentationBatch.addInterceptorBinding(localInterceptorBinding1);
            logger.info(stringTable[7] + localInterceptorBinding1);
            
            localInstrumentationRuleSet2 = RuleFactory.createDemarcatorCorrelationRules(paramActivityProducerConsumerConfiguration, paramArrayOfCustomActivityNamingRule);
            
            // The correlation method definition is read directly here, so a demarcator config must
            // supply one or buildMatcher fails on it.
            localInterceptorRule2 = buildMatcher(paramActivityProducerConsumerConfiguration.getCorrelationConfiguration().getInstrumentationConfig(), paramTransactionConfig);
            
            localInterceptorBinding2 = new InterceptorBinding(localInterceptorRule2, TransactionMonitorInterceptor.class);
            localInterceptorBinding2.setRuleSet(localInstrumentationRuleSet2);
            paramInstrumentationBatch.addInterceptorBinding(localInterceptorBinding2);
            logger.info(stringTable[7] + localInterceptorBinding2);
            if (flag == 0) {
                return;
            }
        }
        
        InstrumentationRuleSet localInstrumentationRuleSet3;
        InterceptorRule localInterceptorRule3;
        InterceptorBinding localInterceptorBinding3;
        if (paramActivityProducerConsumerConfiguration.isPojoEntry()) {
            // An empty rule set is bound to the POJO entry interceptor first and then handed to
            // createPojoCorrelationRules, so the correlation rules are built with that same
            // object.
            localInstrumentationRuleSet2 = new InstrumentationRuleSet();
            

            localInterceptorRule2 = buildMatcher(paramActivityProducerConsumerConfiguration.getInstrumentationConfig(), paramTransactionConfig);
            
            localInterceptorBinding2 = new InterceptorBinding(localInterceptorRule2, PojoEntryPointInterceptor.class);
            localInterceptorBinding2.setRuleSet(localInstrumentationRuleSet2);
            paramInstrumentationBatch.addInterceptorBinding(localInterceptorBinding2);
            logger.info(stringTable[7] + localInterceptorBinding2);
            

            localInstrumentationRuleSet3 = RuleFactory.createPojoCorrelationRules(localInstrumentationRuleSet2, paramActivityProducerConsumerConfiguration, paramArrayOfCustomActivityNamingRule);

            localInterceptorRule3 = buildMatcher(paramActivityProducerConsumerConfiguration.getCorrelationConfiguration().getInstrumentationConfig(), paramTransactionConfig);
            
            localInterceptorBinding3 = new InterceptorBinding(localInterceptorRule3, RequestTrackingInterceptor.class);
            localInterceptorBinding3.setRuleSet(localInstrumentationRuleSet3);
            paramInstrumentationBatch.addInterceptorBinding(localInterceptorBinding3);
            logger.info(stringTable[7] + localInterceptorBinding3);
            if (flag == 0) {
                return;
            }
        }
        

        // Start and end both use createMultithreadedTransactionRules and differ only in
        // interceptor class; start is checked first, so a config flagged both ways gets only the
        // start binding.
        if (paramActivityProducerConsumerConfiguration.isStartMultithreadedTransaction()) {
            localInstrumentationRuleSet2 = RuleFactory.createMultithreadedTransactionRules(paramActivityProducerConsumerConfiguration, paramArrayOfCustomActivityNamingRule);

            localInterceptorRule2 = buildMatcher(paramActivityProducerConsumerConfiguration.getInstrumentationConfig(), paramTransactionConfig);
            
            localInterceptorBinding2 = new InterceptorBinding(localInterceptorRule2, MultithreadStartInterceptor.class);
            localInterceptorBinding2.setRuleSet(localInstrumentationRuleSet2);
            paramInstrumentationBatch.addInterceptorBinding(localInterceptorBinding2);
            logger.info(stringTable[7] + localInterceptorBinding2);
            if (flag == 0) {
                return;
            }
        }
        

        if (paramActivityProducerConsumerConfiguration.isEndMultithreadedTransaction()) {
            localInstrumentationRuleSet2 = RuleFactory.createMultithreadedTransactionRules(paramActivityProducerConsumerConfiguration, paramArrayOfCustomActivityNamingRule);

            localInterceptorRule2 = buildMatcher(paramActivityProducerConsumerConfiguration.getInstrumentationConfig(), paramTransactionConfig);
            
            localInterceptorBinding2 = new InterceptorBinding(localInterceptorRule2, MultithreadEndInterceptor.class);
            localInterceptorBinding2.setRuleSet(localInstrumentationRuleSet2);
            paramInstrumentationBatch.addInterceptorBinding(localInterceptorBinding2);
            logger.info(stringTable[7] + localInterceptorBinding2);
            if (flag == 0) {
                return;
            }
        }
        
        // Fallback for a consumer with none of the flags above.
        localInstrumentationRuleSet2 = RuleFactory.createConsumerRules(paramActivityProducerConsumerConfiguration, paramArrayOfCustomActivityNamingRule);
        
        localInterceptorRule2 = buildMatcher(paramActivityProducerConsumerConfiguration.getInstrumentationConfig(), paramTransactionConfig);
        
        localInterceptorBinding2 = new InterceptorBinding(localInterceptorRule2, RequestTrackingInterceptor.class);
        localInterceptorBinding2.setRuleSet(localInstrumentationRuleSet2);
        paramInstrumentationBatch.addInterceptorBinding(localInterceptorBinding2);
        logger.info(stringTable[7] + localInterceptorBinding2);
    }

    /**
     * Builds a method matcher from the definition's match type, class name, method name, parameter
     * types and no-args flag; a non-null result is filtered by the transaction config and may get
     * a class-match listener.
     */
    private InterceptorRule buildMatcher(POJOMethodDefinition paramPOJOMethodDefinition, TransactionConfig paramTransactionConfig)
    {
        String str = paramPOJOMethodDefinition.getMethodName();
        // A method name equal to stringTable[26] is replaced by stringTable[25] before it is
        // handed to the matcher factory.
        if (stringTable[26].equals(str)) {
            str = stringTable[25];
        }
        
        // Absent parameter types are passed as null rather than as an empty list.
        List localList = paramPOJOMethodDefinition.getMethodParameterTypes() != null ? Arrays.asList(paramPOJOMethodDefinition.getMethodParameterTypes()) : null;

        InterceptorRule localInterceptorRule = MethodMatcherFactory.createMatcher(paramPOJOMethodDefinition.getMatchType(), paramPOJOMethodDefinition.getClassName(), str, localList, paramPOJOMethodDefinition.isMatchNoArgsOnly(), null, logger);
        
        // A null matcher is returned unchanged without a filter or listener; callers pass whatever
        // comes back straight into InterceptorBinding.
        if (null != localInterceptorRule) {
            localInterceptorRule.setFilter(paramTransactionConfig);
            

            // Only class-level matching gets a listener, constructed with this context.
            if (paramPOJOMethodDefinition.getMatchType() == POJOMatchType.MATCHES_CLASS) {
                localInterceptorRule.addClassMatchListener(new ClassMatchListener(this));
            }
            
        }
        
        return localInterceptorRule;
    }
    
    /**
     * Public forced reload of both sessions, the same load start performs but reusing the existing
     * sessions.
     */
    public void refresh()
    {
        logger.trace(stringTable[15]);
        reloadConfigs(true);
    }

    /**
     * Static package-private accessor for an instance's registry.
     */
    static AgentContext getRegistry(EUMContext eumContext)
    {
        return eumContext.registry;
    }

    /**
     * Changes only when the list really differs: clearing a non-empty value, or setting a
     * non-empty value unlike the current one; e.g. current "a" and new "a" changes nothing, while
     * new "" clears it.
     */
    @ConfigProperty(description = "Comma-separated list of async frameworks to enable", name = "enable-async-correlation-for", defaultValue = "")
    public void setAsyncFrameworks(String newFwStr)
    {
        boolean bool = false;
        if (StringUtils.isEmpty(newFwStr)) {
            if (!StringUtils.isEmpty(this.asyncFrameworks)) {
                this.asyncFrameworks = null;
                bool = true;
                if (AgentFlags.controlFlag) {
                    this.asyncFrameworks = newFwStr;
                }
            }
        }
        else if ((StringUtils.isEmpty(this.asyncFrameworks)) || (!newFwStr.equals(this.asyncFrameworks)))
        {
            this.asyncFrameworks = newFwStr;
            bool = true;
        }
        
        // On a change the correlation session gets an empty cycle and the bundled configs are
        // reloaded; a full reload is also scheduled unless the kernel is deferring loading.
        if (bool) {
            applyCorrelationBatch();
            loadBundledConfigs(this.correlationBatch, this.asyncFrameworks);
            if (!AgentKernel.getInstance().isLoadingDeferred()) {
                scheduleReload();
            }
        }
    }

    /**
     * Submits a ConfigReloadTask for this context to the agent scheduler with a zero-second delay,
     * so the reload runs on the scheduler rather than in the caller.
     */
    private void scheduleReload()
    {
        logger.info(stringTable[8]);
        AgentConfiguration.getScheduler().schedule(new ConfigReloadTask(this), 0L, AgentTimeUnit.SECONDS);
    }

    /**
     * Events for other properties are logged and ignored; for the async key the change test
     * matches setAsyncFrameworks, but no full reload is scheduled afterwards.
     */
    public void servicePropertyChanged(String paramName, String property, String value)
    {
        logger.debug(stringTable[14] + property + stringTable[13] + value);
        boolean bool = false;
        if ((property.equals(asyncPropertyKey))) {
            if (StringUtils.isEmpty(value)) {
                if (!StringUtils.isEmpty(this.asyncFrameworks)) {
                    this.asyncFrameworks = null;
                    bool = true;
                    if (AgentFlags.controlFlag) {
                        this.asyncFrameworks = value;
                    }
                }
            }
            else if ((StringUtils.isEmpty(this.asyncFrameworks)) || (!value.equals(this.asyncFrameworks)))
            {
                this.asyncFrameworks = value;
                bool = true;
            }
        }
        
        if (bool) {
            applyCorrelationBatch();
            loadBundledConfigs(this.correlationBatch, this.asyncFrameworks);
        }
    }

    // First stage of decoding a string constant: flips the single character of one-character strings.
    private static char[] toScrambledChars(String paramString)
    {
        char[] arrayOfChar = paramString.toCharArray();
        // Only length-one inputs are altered here; every other length passes through unchanged to
        // unscramble.
        if (arrayOfChar.length == 1) {
            arrayOfChar[0] ^= 0x12;
        }
        return arrayOfChar;
    }

    // Second stage of decoding a string constant: XORs each character with a rotating five-value key.
    private static String unscramble(char[] paramArrayOfChar)
    {
        int length = paramArrayOfChar.length;
        for (int i = 0; length > i; i++) {
            char c = paramArrayOfChar[i];
            int key;
            // The key depends only on i % 5; index 7 falls in slot 2 and uses 118, index 9 falls
            // in slot 4 and uses 18.
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 18;
                    break;
            }
            paramArrayOfChar[i] = (char) (c ^ key);
        }
        // Interning makes equal results share one instance, so the equals check against
        // asyncPropertyKey and the table lookups compare the same objects.
        return new String(paramArrayOfChar).intern();
    }

    /**
     * Runs once when the class is initialized, before any instance exists: builds the message
     * table, then the logger, then binds interceptor instances with the fast interceptor registry.
     */
    static
    {
        // Sized for indices 0 through 29, the full range read through stringTable in this class.
        String[] arrayOfString = new String[30];
        arrayOfString[0] = unscramble(toScrambledChars("")); arrayOfString[1] = unscramble(toScrambledChars("")); arrayOfString[2] = unscramble(toScrambledChars("")); arrayOfString[3] = unscramble(toScrambledChars(""));
        arrayOfString[4] = unscramble(toScrambledChars("")); arrayOfString[5] = unscramble(toScrambledChars(""));
        arrayOfString[6] = unscramble(toScrambledChars("")); arrayOfString[7] = unscramble(toScrambledChars("")); arrayOfString[8] = unscramble(toScrambledChars("")); arrayOfString[9] = unscramble(toScrambledChars(""));
        arrayOfString[10] = unscramble(toScrambledChars("")); arrayOfString[11] = unscramble(toScrambledChars(""));
        arrayOfString[12] = unscramble(toScrambledChars("")); arrayOfString[13] = unscramble(toScrambledChars("")); arrayOfString[14] = unscramble(toScrambledChars(""));
        arrayOfString[15] = unscramble(toScrambledChars("")); arrayOfString[16] = unscramble(toScrambledChars("")); arrayOfString[17] = unscramble(toScrambledChars("")); arrayOfString[18] = unscramble(toScrambledChars(""));
        arrayOfString[19] = unscramble(toScrambledChars("")); arrayOfString[20] = unscramble(toScrambledChars("")); arrayOfString[21] = unscramble(toScrambledChars("")); arrayOfString[22] = unscramble(toScrambledChars(""));
        arrayOfString[23] = unscramble(toScrambledChars("")); arrayOfString[24] = unscramble(toScrambledChars(""));
        arrayOfString[25] = unscramble(toScrambledChars("")); arrayOfString[26] = unscramble(toScrambledChars("")); arrayOfString[27] = unscramble(toScrambledChars(""));
        arrayOfString[28] = unscramble(toScrambledChars("")); arrayOfString[29] = unscramble(toScrambledChars(""));
        
        stringTable = arrayOfString;
        logger = Logger.getLogger(unscramble(toScrambledChars("")));
        

        // Binding happens during class initialization, before any session this class creates can
        // commit a binding that names these interceptor classes.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ActivityProducerCorrelationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ActivityProducerCorrelationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ActivityProducerMultiExitInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new RequestTrackingInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new RequestTrackingInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AsyncTransactionInterceptor());
        
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new TransactionMonitorInterceptor());   
        
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CallStackInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ActivityProcessingLoopInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PojoEntryPointInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MultithreadStartInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MultithreadEndInterceptor());
    }
}
