/*
 * Installs bytecode interception rules on JDBC driver, connection, statement and result set
 * classes and keeps them in step with runtime properties. The constructor builds a
 * JdbcClassNameRegistry from the TransactionMonitor. init seeds the cached class-name keys,
 * registers this object as a property listener and loads the registry. start then creates two
 * InstrumentationSession objects and applies the cached rules and tracing. applyRules fills
 * mainRuleSet from the registry's class lists, while applyCachedRules fills cacheRuleSet from
 * classNamesByKey, which property changes replace; each session is filled between begin and
 * commit.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RuleSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as rule set, JDBC rule provider and property listener, so the same instance both builds
 * rules and rebuilds them when its properties change.
 */
public class JdbcMonitorService implements RuleSet, JdbcRuleProvider, com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener
{
    private static final Logger LOG;
    private static final String[] tracedNames;
    protected AgentContext bciContext;
    protected SnapshotService snapshotContext;
    protected InstrumentationSession mainRuleSet;
    protected InstrumentationSession cacheRuleSet;
    private final JdbcClassNameRegistry configuration;
    /**
     * Cached class-name sets per property key; a key is recognised by servicePropertyChanged only
     * if it is already present here, which init arranges by seeding five keys.
     */
    private Map<String, Set<String>> classNamesByKey = new ConcurrentHashMap();
    /**
     * Volatile because servicePropertyChanged writes it while getLimit readers may run on other
     * threads; starts at 10 and keeps its old value when a new one cannot be parsed.
     */
    private volatile int limit = 10;
    private final TransactionMonitor propertySource;
    /**
     * When true, the classes the registry reports as Oracle statement and prepared statement
     * classes get the DbCam and DBCam interceptors instead of the generic ones.
     */
    private boolean filterEnabled;
    private static final String[] strings = { decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")), decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")), decodeString(toMaskedChars("")), decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")), decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")), decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")), decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")), decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")), decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")), decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")), decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")), decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")), decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")), decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")), decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")) };

    /**
     * Runs once when the class loads, before any instance exists, so interceptor instances are
     * registered before any rule that binds their class.
     */
    static
    {
        LOG = Logger.getLogger(decodeString(toMaskedChars("")));
        tracedNames = new String[] { decodeString(toMaskedChars("")) };
        // Registers fast interceptor instances for fifteen interceptor classes that the rule
        // methods below bind by class.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcResultSetInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcResultSetCloseInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new QueryInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PrepareInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcRollbackInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CloseInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcGetConnectionInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcStatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new DbCamStatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new BatchInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcUpdateBatchInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PreparedStatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcPreparedStatementBindInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcPreparedStatementCloseInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new DBCamPreparedStatementInterceptor());
    }

    public JdbcMonitorService()
    {
        // Uses the agent-wide TransactionMonitor, so both constructors end with the same
        // propertySource and registry wiring.
        this(TransactionMonitorAgentService.getTransactionMonitor());
    }

    public JdbcMonitorService(TransactionMonitor transactionServices) {
        this.propertySource = transactionServices;
        this.configuration = new JdbcClassNameRegistry(transactionServices);
    }

    /**
     * Must run before start and applyRules: it registers the listener keys and loads the registry
     * lists that the rule methods read.
     */
    public void init(AgentConfigData config, IConfigManager itr)
    {
        int flag = AgentFlags.flag ? 1 : 0;

        // Keys this instance listens for: the limit key, the filter key and the five class-name
        // keys seeded below.
        String[] viewFlags = new String[7];
        viewFlags[0] = strings[33];

        viewFlags[1] = strings[32];

        viewFlags[2] = strings[18];

        viewFlags[3] = strings[15];

        viewFlags[4] = strings[14];

        viewFlags[5] = strings[17];

        viewFlags[6] = strings[19];

        // Seeding with empty sets makes each key present in classNamesByKey, which is what lets
        // servicePropertyChanged accept later values for it.
        this.classNamesByKey.put(strings[18], Collections.EMPTY_SET);

        this.classNamesByKey.put(strings[15], Collections.EMPTY_SET);

        this.classNamesByKey.put(strings[17], Collections.EMPTY_SET);

        this.classNamesByKey.put(strings[14], Collections.EMPTY_SET);

        this.classNamesByKey.put(strings[19], Collections.EMPTY_SET);

        // Registers this object as listener for the seven keys under the service name strings[40];
        // changes arrive through servicePropertyChanged.
        itr.registerConfigPropertyChangeListener(strings[40], viewFlags, this);

        // Registry loading is skipped when the strings[38] property is true; a missing or
        // unparsable value counts as false, so loading is the default.
        if (!StringUtils.toBoolean(config.getProperties().get(strings[38]), false))
        {
            this.configuration.initialize();

            // Logs how many driver class names the registry now holds.
            LOG.info(strings[37] + this.configuration.getDriverClassNames().size() + strings[36]);

            if (flag != 0) {
                int counter = AgentFlags.counter;
                counter++;
                AgentFlags.counter = counter;
                LOG.info(strings[35]);
            }
        }
        else
        {
            LOG.info(strings[35]);
        }
        // Read after registry loading; a missing or unparsable value leaves filtering off.
        this.filterEnabled = StringUtils.toBoolean(config.getProperties().get(strings[32]), false);

        LOG.info(strings[39] + this.filterEnabled);
    }

    /**
     * Stores the contexts first because addDatabaseRules uses snapshotContext and configureTracing
     * uses bciContext. Only the cached rules are applied here; mainRuleSet is created but filled
     * only when applyRules runs.
     */
    public void start(AgentContext ctx, SnapshotService snapshotCtx)
    {
        this.bciContext = ctx;
        this.snapshotContext = snapshotCtx;
        this.mainRuleSet = new InstrumentationSession(LOG, ctx);
        this.cacheRuleSet = new InstrumentationSession(LOG, ctx);
        applyCachedRules();
        configureTracing();
    }

    /**
     * Rebuilds the whole main session from the registry; it needs start to have created
     * mainRuleSet and set snapshotContext.
     */
    public void applyRules()
    {
        int flag = AgentFlags.flag ? 1 : 0;

        // Collects statement classes that are also prepared statement classes. Example: statements
        // {A, B} and prepared {B} give {B}, so addFilteredRules gives batch rules only to A, and
        // addConnectionRules adds them to B, so no class gets them twice.
        Set preparedStatementClasses = new HashSet();
        for (String clazz : this.configuration.getStatementClassNames()) {
            if (this.configuration.getPreparedStatementClassNames().contains(clazz)) {
                preparedStatementClasses.add(clazz);
            }

            if (flag != 0) {
                break;
            }
        }
        try
        {
            // All additions happen between begin and commit; an InstrumentationException from any
            // add step skips commit and is only logged.
            this.mainRuleSet.begin();
            addDatabaseRules(this.mainRuleSet);
            addMatchRules(this.configuration.getConnectionClassNames(), this.mainRuleSet);
            addPropertyRules(this.configuration.getResultsetClassNames(), this.mainRuleSet);
            addFilteredRules(this.configuration.getStatementClassNames(), preparedStatementClasses, this.mainRuleSet);
            addConnectionRules(this.configuration.getPreparedStatementClassNames(), this.mainRuleSet);
            addBoundRules(this.configuration.getPreparedStatementClassNames(), this.mainRuleSet);
            addConnectionRules(this.configuration.getCallableStatementClassNames(), this.mainRuleSet);
            this.mainRuleSet.commit();
        } catch (InstrumentationException e) {
            e.log(LOG, getClass().getSimpleName() + strings[20]);
        }
    }

    /**
     * Rebuilds the cache session from the property-driven class sets. Keys that are absent yield
     * null, which each add method skips, as does an empty set in addConnectionRules.
     */
    public void applyCachedRules() {
        if ((this.classNamesByKey == null) || (this.classNamesByKey.size() <= 0))
            return;
        try
        {
            this.cacheRuleSet.begin();
            // strings[15] and strings[14] both get the prepared statement rules plus the
            // bound-value rules, and strings[18] gets the connection rules.
            addConnectionRules((Set)this.classNamesByKey.get(strings[15]), this.cacheRuleSet);
            addBoundRules((Set)this.classNamesByKey.get(strings[15]), this.cacheRuleSet);
            addMatchRules((Set)this.classNamesByKey.get(strings[18]), this.cacheRuleSet);
            // An empty prepared set here means every cached statement class also receives batch
            // and execute-batch rules.
            addFilteredRules((Set)this.classNamesByKey.get(strings[17]), Collections.EMPTY_SET, this.cacheRuleSet);
            addPropertyRules((Set)this.classNamesByKey.get(strings[19]), this.cacheRuleSet);
            addConnectionRules((Set)this.classNamesByKey.get(strings[14]), this.cacheRuleSet);
            addBoundRules((Set)this.classNamesByKey.get(strings[14]), this.cacheRuleSet);
            this.cacheRuleSet.commit();
        } catch (InstrumentationException e) {
            e.log(LOG, getClass().getSimpleName() + strings[16]);
        }
    }

    /**
     * For each result set class, binds the method named strings[7] to JdbcResultSetInterceptor and
     * the method named strings[12] to JdbcResultSetCloseInterceptor; a null set adds nothing.
     */
    private void addPropertyRules(Set<String> resultsetClassNames, InstrumentationSession ruleSet)
        throws InstrumentationException
    {
        int flag = AgentFlags.flag ? 1 : 0;

        if (resultsetClassNames == null) return;

        for (String clazz : resultsetClassNames) {
            ClassMatchRule rule = new ClassMatchRule(clazz, new StringMatch(StringMatchType.EQUALS, strings[7]));

            InterceptorBinding binding = new InterceptorBinding(rule, JdbcResultSetInterceptor.class);

            ruleSet.addBinding(binding);

            rule = new ClassMatchRule(clazz, new StringMatch(StringMatchType.EQUALS, strings[12]));

            binding = new InterceptorBinding(rule, JdbcResultSetCloseInterceptor.class);

            ruleSet.addBinding(binding);

            // When AgentFlags.flag is set, this loop and the similar ones below stop after the
            // first class.
            if (flag != 0) break;
        }
    }

    /**
     * Installs tracing only if either of two properties is enabled on the TransactionMonitor; it
     * relies on start having set bciContext.
     */
    private void configureTracing() {
        if ((this.propertySource.isEnabled(strings[0])) || (this.propertySource.isEnabled(strings[2]))) {
            LOG.debug(strings[1]);
            TracingBootstrap.install(this.bciContext);
        }
    }

    /**
     * Adds the fixed JDBC rules: per driver class a call-type registration and a close binding,
     * then connection-method, batch and result set rules on fixed class names.
     */
    private void addDatabaseRules(InstrumentationSession ruleSet)
    {
        int flag = AgentFlags.flag ? 1 : 0;
        for (String clazz : this.configuration.getDriverClassNames())
        {
            // Registers the driver class as a DB_CONNECTION call type with the snapshot service
            // before its close rule is bound.
            this.snapshotContext.registerCallType(clazz, CallType.DB_CONNECTION, strings[9]);

            ClassMatchRule rule = new ClassMatchRule(clazz, new StringMatch(StringMatchType.EQUALS, strings[11]));
            InterceptorBinding binding = new InterceptorBinding(rule, CloseInterceptor.class);
            ruleSet.addBinding(binding);
            if (flag != 0)
                break;
        }
        // ClassMatchRule3 matches strings[13] against the registry's connection method list and
        // routes hits to JdbcGetConnectionInterceptor.
        ClassMatchRule3 rule3 = new ClassMatchRule3(strings[13], JdbcMatchers.getConnectionMethods());

        InterceptorBinding binding3 = new InterceptorBinding(rule3, JdbcGetConnectionInterceptor.class);

        ruleSet.addBinding(binding3);
        addStatementRules(strings[10], ruleSet);

        // The same result set pair as addPropertyRules, applied to strings[8], with
        // ClassMatchRule4 for the read method and a plain ClassMatchRule for close.
        ClassMatchRule4 rule4 = new ClassMatchRule4(strings[8], new StringMatch(StringMatchType.EQUALS, strings[7]));

        InterceptorBinding binding = new InterceptorBinding(rule4, JdbcResultSetInterceptor.class);

        ruleSet.addBinding(binding);

        ClassMatchRule rule = new ClassMatchRule(strings[8], new StringMatch(StringMatchType.EQUALS, strings[12]));

        binding = new InterceptorBinding(rule, JdbcResultSetCloseInterceptor.class);

        ruleSet.addBinding(binding);
    }

    /**
     * Binds statement execute signatures on each statement class and adds batch rules for classes
     * not in preparedStatementClassNames; a null statement set adds nothing, but
     * preparedStatementClassNames must not be null.
     */
    private void addFilteredRules(Set<String> statementClassNames, Set<String> preparedStatementClassNames, InstrumentationSession ruleSet)
        throws InstrumentationException
    {
        int flag = AgentFlags.flag ? 1 : 0;

        if (statementClassNames == null) return;

        // Registers fresh instances of the three interceptor classes this method binds, in
        // addition to the static block's registration.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcStatementInterceptor());

        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new BatchInterceptor());

        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcUpdateBatchInterceptor());

        Set<String> classNames = statementClassNames;
        Set<String> oracleClassNames = null;
        // Copies before removing so the caller's set, possibly the registry's own, is not changed.
        // Example: statements {A, O} and Oracle {O} bind A to JdbcStatementInterceptor and O to
        // DbCamStatementInterceptor.
        if (this.filterEnabled) {
            classNames = new HashSet(statementClassNames);
            oracleClassNames = this.configuration.getOracleStatementClassNames();
            classNames.removeAll(oracleClassNames);
        }

        // One matcher list is shared by every rule in this call: a single signature with parameter
        // type strings[21], plus the two signature groups from JdbcMatchers.
        List matchers = new ArrayList();
        MethodSignature sig = new MethodSignature(strings[22], strings[26]);

        sig.addParameterType(strings[21]);

        matchers.add(sig);
        matchers.addAll(JdbcMatchers.signatures(strings[24], strings[27]));

        matchers.addAll(JdbcMatchers.signatures(strings[23], strings[25]));

        for (String clazz : classNames) {
            ClassMatchRule rule = new ClassMatchRule(clazz, matchers);

            InterceptorBinding binding = new InterceptorBinding(rule, JdbcStatementInterceptor.class);

            ruleSet.addBinding(binding);
            if (!preparedStatementClassNames.contains(clazz)) addStatementRules(clazz, ruleSet);

            if (flag != 0) break;
        }
        // With filtering off this set stays null and the method ends here; with filtering on,
        // every class in it is bound, whether or not it was in statementClassNames.
        if (oracleClassNames == null) return;
        for (String clazz : oracleClassNames)
        {
            ClassMatchRule rule = new ClassMatchRule(clazz, matchers);

            InterceptorBinding binding = new InterceptorBinding(rule, DbCamStatementInterceptor.class);

            ruleSet.addBinding(binding);

            if (!preparedStatementClassNames.contains(clazz)) addStatementRules(clazz, ruleSet);

            if (flag != 0) break;
        }
    }

    /**
     * Binds only when raw SQL recording is enabled, so a call while it is off adds nothing, and
     * reapplyRules is needed to pick up a change.
     */
    private void addBoundRules(Set<String> preparedStatementClassNames, InstrumentationSession ruleSet)
        throws InstrumentationException
    {
        int flag = AgentFlags.flag ? 1 : 0;

        boolean recordBoundSql = JdbcMonitorConfig.isRawSqlEnabled();

        if ((preparedStatementClassNames != null) && (recordBoundSql))
            for (String clazz : preparedStatementClassNames)
            {
                // Parameter-binding methods go to JdbcPreparedStatementBindInterceptor, and
                // methods named in tracedNames go to CallerPropagationInterceptor.
                ruleSet.addBinding(new InterceptorBinding(new ClassMatchRule(clazz, JdbcMatchers.bindMethods()), JdbcPreparedStatementBindInterceptor.class));
                ClassMatchRule rule = new ClassMatchRule(clazz, tracedNames);
                InterceptorBinding binding = new InterceptorBinding(rule, CallerPropagationInterceptor.class);
                ruleSet.addBinding(binding);
                if (flag != 0) break;
            }
    }

    /**
     * Logs the raw SQL setting, then rebuilds both sessions, since addBoundRules runs in each and
     * reads that setting at build time.
     */
    public void reapplyRules()
    {
        boolean recordBoundSql = JdbcMonitorConfig.isRawSqlEnabled();

        LOG.info(String.format(strings[28], new Object[] { recordBoundSql ? strings[30] : strings[29] }));

        applyRules();
        applyCachedRules();
    }

    /**
     * Used for both prepared and callable statement classes: binds three execute signatures to
     * PreparedStatementInterceptor, close methods to JdbcPreparedStatementCloseInterceptor, and
     * batch rules; null or empty input adds nothing.
     */
    private void addConnectionRules(Set<String> connectionClassNames, InstrumentationSession ruleSet)
        throws InstrumentationException
    {
        int flag = AgentFlags.flag ? 1 : 0;

        if ((connectionClassNames != null) && (connectionClassNames.size() > 0))
        {
            Set<String> classNames = connectionClassNames;
            Set<String> oracleClassNames = null;
            // The same split as in addFilteredRules, but against the registry's Oracle prepared
            // statement set; those classes get DBCamPreparedStatementInterceptor and the same
            // close and batch rules.
            if (this.filterEnabled) {
                classNames = new HashSet(connectionClassNames);

                oracleClassNames = this.configuration.getOraclePreparedStatementClassNames();
                classNames.removeAll(oracleClassNames);
            }

            List matchers = new ArrayList();
            matchers.add(new MethodSignature(strings[24], strings[27]));

            matchers.add(new MethodSignature(strings[23], strings[25]));

            matchers.add(new MethodSignature(strings[22], strings[26]));

            for (String clazz : classNames)
            {
                ClassMatchRule interceptRule = new ClassMatchRule(clazz, matchers);

                InterceptorBinding intercept = new InterceptorBinding(interceptRule, PreparedStatementInterceptor.class);

                ruleSet.addBinding(intercept);
                ClassMatchRule rule = new ClassMatchRule(clazz, JdbcMatchers.closeMethods());

                InterceptorBinding binding = new InterceptorBinding(rule, JdbcPreparedStatementCloseInterceptor.class);

                ruleSet.addBinding(binding);
                addStatementRules(clazz, ruleSet);

                if (flag != 0)
                    break;
            }
            if (oracleClassNames != null) {
                for (String clazz : oracleClassNames)
                {
                    ClassMatchRule interceptRule = new ClassMatchRule(clazz, matchers);

                    InterceptorBinding intercept = new InterceptorBinding(interceptRule, DBCamPreparedStatementInterceptor.class);

                    ruleSet.addBinding(intercept);
                    ClassMatchRule rule = new ClassMatchRule(clazz, JdbcMatchers.closeMethods());

                    InterceptorBinding binding = new InterceptorBinding(rule, JdbcPreparedStatementCloseInterceptor.class);

                    ruleSet.addBinding(binding);
                    addStatementRules(clazz, ruleSet);

                    if (flag != 0) break;
                }
            }
        }
    }

    /**
     * Adds two bindings to the given class: batch methods to BatchInterceptor and execute-batch
     * methods to JdbcUpdateBatchInterceptor. It has no null check, so callers must pass a class
     * name.
     */
    private void addStatementRules(String clazz, InstrumentationSession ruleSet)
    {
        ClassMatchRule batchRule = new ClassMatchRule(clazz, JdbcMatchers.batchMethods());

        InterceptorBinding jdbcBinding1 = new InterceptorBinding(batchRule, BatchInterceptor.class);

        ruleSet.addBinding(jdbcBinding1);
        batchRule = new ClassMatchRule(clazz, JdbcMatchers.executeBatchMethods());

        jdbcBinding1 = new InterceptorBinding(batchRule, JdbcUpdateBatchInterceptor.class);

        ruleSet.addBinding(jdbcBinding1);
    }

    /**
     * For each connection class, binds four exact method names: strings[3] and strings[6] to
     * QueryInterceptor, strings[4] to PrepareInterceptor and strings[5] to
     * JdbcRollbackInterceptor.
     */
    private void addMatchRules(Set<String> jdbcClasses, InstrumentationSession ruleSet)
        throws InstrumentationException
    {
        int flag = AgentFlags.flag ? 1 : 0;

        if (jdbcClasses == null) return;
        for (String clazz : jdbcClasses) {
            ClassMatchRule rule = new ClassMatchRule(clazz, new StringMatch(StringMatchType.EQUALS, strings[3]));

            InterceptorBinding binding = new InterceptorBinding(rule, QueryInterceptor.class);

            ruleSet.addBinding(binding);

            rule = new ClassMatchRule(clazz, new StringMatch(StringMatchType.EQUALS, strings[6]));

            binding = new InterceptorBinding(rule, QueryInterceptor.class);

            ruleSet.addBinding(binding);

            rule = new ClassMatchRule(clazz, new StringMatch(StringMatchType.EQUALS, strings[4]));

            binding = new InterceptorBinding(rule, PrepareInterceptor.class);

            ruleSet.addBinding(binding);
            rule = new ClassMatchRule(clazz, new StringMatch(StringMatchType.EQUALS, strings[5]));

            binding = new InterceptorBinding(rule, JdbcRollbackInterceptor.class);

            ruleSet.addBinding(binding);
            if (flag != 0) break;
        }
    }

    /**
     * Replaces the whole set for a key rather than merging, and recreates the map if it was
     * cleared to null.
     */
    private void putClassNames(String key, Set<String> classNames) {
        if (this.classNamesByKey == null) {
            this.classNamesByKey = new ConcurrentHashMap(6);
        }
        this.classNamesByKey.put(key, classNames);
    }

    public void onRequest(RestRequest2 request)
    {
    }

    /**
     * Every change is logged first, then the key is routed in order to the limit, the filter flag
     * or a cached class-name set; keys matching none of these are ignored.
     */
    public void servicePropertyChanged(String serviceName, String key, String value)
    {
        LOG.info(strings[34] + key + strings[31] + value);
        if (strings[33].equals(key)) {
            // An unparsable value keeps the current limit, and no rules are rebuilt because the
            // limit plays no part in rule building.
            this.limit = StringUtils.toInt(value, this.limit);
            return;
        }
        if (strings[32].equals(key)) {
            boolean oldFilterEnabled = this.filterEnabled;
            this.filterEnabled = StringUtils.toBoolean(value, false);
            // The main rules are rebuilt only when the flag really changes and the agent kernel is
            // active; the cache session is not rebuilt here.
            if (oldFilterEnabled != this.filterEnabled && !AgentKernel.getInstance().isDisabled()) {
                applyRules();
            }
            return;
        }
        // Only keys seeded in init or stored earlier pass this test, which blocks unrelated keys
        // from adding cache entries.
        if (this.classNamesByKey.get(key) != null) {
            putClassNames(key, StringUtils.toSet(value));
            if (!AgentKernel.getInstance().isDisabled()) {
                applyCachedRules();
            }
        }
    }

    /**
     * Returns the live map, so callers see later property updates and any change they make affects
     * applyCachedRules.
     */
    protected Map<String, Set<String>> getClassNamesByKey()
    {
        return this.classNamesByKey;
    }

    public JdbcClassNameRegistry getSettings() {
        return this.configuration;
    }

    /**
     * Reads the volatile limit, so the value most recently set by servicePropertyChanged is
     * visible.
     */
    public int getLimit() {
        return this.limit;
    }

    // First step of decoding an obfuscated string constant
    private static char[] toMaskedChars(String paramString)
    {
        // Works on a fresh char array, and only a one-char input is changed here, by XOR with '_'
        // before the per-position step in decodeString.
        char[] arrayOfChar = paramString.toCharArray();
        if (arrayOfChar.length == 1) {
            arrayOfChar[0] = (char)(arrayOfChar[0] ^ '_');
        }

        return arrayOfChar;
    }

    // XORs each char with a five-char rolling key
    private static String decodeString(char[] arrayOfChar)
    {
        // Changes the array in place, choosing the XOR key char by position mod 5. For example,
        // index 7 gives 7 % 5 = 2 and uses '}', and index 9 falls to the default and uses '_'.
        int i = arrayOfChar.length;
        for (int j = 0; i > j; j++) {
            switch (j % 5)
            {
            case 0:
                arrayOfChar[j] = (char)(arrayOfChar[j] ^ 'I');

                break;
            case 1:
                arrayOfChar[j] = (char)(arrayOfChar[j] ^ 'i');

                break;
            case 2:
                arrayOfChar[j] = (char)(arrayOfChar[j] ^ '}');

                break;
            case 3:
                arrayOfChar[j] = (char)(arrayOfChar[j] ^ '6');

                break;
            default:
                arrayOfChar[j] = (char)(arrayOfChar[j] ^ '_');
            }

        }

        // Interning returns the canonical String instance, so strings decoded to equal text are
        // the same object.
        return new String(arrayOfChar).intern();
    }
}
