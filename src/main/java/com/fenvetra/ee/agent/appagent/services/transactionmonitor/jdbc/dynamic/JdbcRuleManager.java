/*
 * Coordinates statement and prepared-statement monitoring. Class events go through registerClass,
 * which handles each new name once: it reloads its interceptors and tries to start monitoring.
 * startedState gates adding and removing two prebuilt any-class bindings, so startMonitoring and
 * stopMonitoring each act only on a real state change. addStatementClass and
 * addPreparedStatementClass pass names to the Settings and AbstractExitInterceptor registrars and
 * publish new ones through a RegistryEditor under two keys. onChange applies names that arrive
 * under those same keys. scheduledState keeps at most one Profile task pending and is cleared
 * after a successful start.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AnyClassSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AllInstancesSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MessageDestination;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EndpointListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RegistryEditor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcInterceptors;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcMonitorService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.ReferenceCache;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Set;

/**
 * Both event callbacks funnel into registerClass; onChange receives registry updates.
 */
@Deprecated
public class JdbcRuleManager extends BaseInterceptorRegistrar implements CallListener, EndpointListener {

    private static final Logger logger;

    /**
     * Supplies the class name settings passed to both sub-registrars and the refresh limit read by
     * scheduleRefresh.
     */
    private final JdbcMonitorService monitorService;
    /**
     * Built once in the constructor; the same objects are added by startMonitoring and removed by
     * stopMonitoring.
     */
    private final InterceptorBinding statementBinding;
    private final InterceptorBinding preparedBinding;

    /**
     * Sub-registrars for plain statements and prepared statements, sharing the monitor service's
     * settings registry.
     */
    private final Settings statementMonitor;
    private final AbstractExitInterceptor preparedMonitor;

    /**
     * registerClass acts only when putIfAbsent returns null, meaning the name was not already
     * present.
     */
    private final ReferenceCache<String, Boolean> seenNames = new ReferenceCache<String, Boolean>();
    /**
     * True once monitoring bindings have been added; compareAndSet lets only the call that flips
     * it proceed.
     */
    private final BooleanFlag startedState = new BooleanFlag(false);
    /**
     * True while a refresh task is scheduled; it stops scheduleRefresh from queuing a second
     * Profile task.
     */
    private final BooleanFlag scheduledState = new BooleanFlag(false);

    /**
     * Log fragments and registry keys decoded at class load; indexes 2 and 6 double as the
     * statement and prepared-statement registry keys.
     */
    private static final String[] strings = {
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
    };

    static {
        logger = Logger.getLogger(decodeString(toXorChars("")));
    }

    public JdbcRuleManager(AgentContext agentContext, JdbcMonitorService monitorService) {
        super(logger, agentContext, false);
        // AgentFlags.flag is read once and used at the end of the constructor.
        boolean flag = AgentFlags.flag;
        this.monitorService = monitorService;

        // These selectors and the filter are shared by both rules built below.
        WebServiceFastInterceptor temIntFilter = new WebServiceFastInterceptor(null);
        AllInstancesSelector instanceSelector = new AllInstancesSelector();
        AnyClassSelector classSelector = new AnyClassSelector();
        InterceptorFilter filter = new InterceptorFilter(null);

        // build the statement monitoring machinery
        statementMonitor = new Settings(
                agentContext,
                monitorService.getSettings()
        );
        // The listener holds a back-reference to this manager; the instance is bound in the fast
        // registry before the binding that names its class is created.
        StatementIdInterceptor idInterceptor = new StatementIdInterceptor();
        idInterceptor.setListener(new StatementListener(this));
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(idInterceptor);

        // Matches any class and any instance, filtered by temIntFilter, and delivers to the
        // statement interceptor through the filter.
        InterceptorRule rule = new InterceptorRule(
                classSelector,
                temIntFilter,
                instanceSelector,
                new MessageDestination(createStatementInterceptor(), filter)
        );
        statementBinding = new InterceptorBinding(rule, StatementIdInterceptor.class, true);

        // build the prepared statement monitoring machinery
        preparedMonitor = new AbstractExitInterceptor(
                agentContext,
                monitorService.getSettings()
        );
        // The prepared-statement path uses ServletEUMInterceptor, whose id is the
        // JdbcPreparedStatementIdInterceptor ordinal.
        ServletEUMInterceptor preparedInterceptor = new ServletEUMInterceptor();
        preparedInterceptor.setListener(new PreparedListener(this));
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(preparedInterceptor);

        rule = new InterceptorRule(
                classSelector,
                temIntFilter,
                instanceSelector,
                new MessageDestination(createPreparedInterceptor(), filter)
        );
        preparedBinding = new InterceptorBinding(rule, ServletEUMInterceptor.class, true);
        // The counter is bumped only when the flag was set at construction.
        if(flag) {
            int count = AgentFlags.counter;
            count++;
            AgentFlags.counter = count;
        }
    }

    /**
     * Ignores null events and nameless classes; the CallKey is not used.
     */
    public void reportEvent(ClassEvent event, CallKey ignored) {
        if (event != null && event.getClassName() != null) {
            registerClass(event.getClassName());
        }
    }

    /**
     * Same handling as reportEvent; the call info, method descriptor and key are ignored.
     */
    public void handleEvent(ClassEvent classEvent, CallInfo callInfo, MethodDescriptor methodEvent, CallKey callKey) {
        if (classEvent != null && classEvent.getClassName() != null) {
            registerClass(classEvent.getClassName());
        }
    }

    /**
     * The info log appears only when this call actually started monitoring. If monitoring was
     * already started or applyBatch failed, or if AgentFlags.flag is true, control reaches the
     * debug log instead.
     */
    void registerClass(String className) {
        if (seenNames.putIfAbsent(className, Boolean.TRUE) == null) {
            JdbcInterceptors.reloadInterceptor(className);
            if (startMonitoring()) {
                logger.info(strings[10] + className + "");
                if (!AgentFlags.flag)
                    return;
            }
            if (logger.isDebugEnabled()) {
                logger.debug(strings[9] + className + strings[8]);
            }
        }
    }

    /**
     * Returns true only for the call that flips startedState and whose batch applies; every other
     * call returns false.
     */
    public boolean startMonitoring() {
        if (startedState.compareAndSet(false, true)) {
            try {
                startBatch();
                addBinding(statementBinding);
                addBinding(preparedBinding);
                boolean ok;
                if (ok = applyBatch()) {
                    // Clearing scheduledState lets the next add call schedule a fresh refresh.
                    scheduledState.set(false);
                }
                return ok;
            } catch (InstrumentationException iex) {
                iex.log(logger, this.getClass().getSimpleName() + strings[13]);
            }
        }
        return false;
    }

    /**
     * Schedules the refresh first, which does nothing if one is already pending. It publishes the
     * name under key strings[2] only when Settings accepted it as new; a commit failure is logged
     * as a warning and not rethrown.
     */
    void addStatementClass(String className) {
        scheduleRefresh();
        if (statementMonitor.registerClass(className)) {
            RegistryEditor edit = StatementIdInterceptor.openEditor();
            edit.addValue(strings[2], className);
            try {
                edit.commit();
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[1] + className + strings[4]);
                }
            } catch (Exception e) {
                logger.warn(strings[3] + className + strings[0], e);
            }
        }
    }

    /**
     * Mirrors addStatementClass for prepared statements under key strings[6], also through
     * StatementIdInterceptor's editor.
     */
    void addPreparedStatementClass(String className) {
        scheduleRefresh();
        if (preparedMonitor.registerClass(className)) {
            RegistryEditor edit = StatementIdInterceptor.openEditor();
            edit.addValue(strings[6], className);
            try {
                edit.commit();
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[7] + className + strings[4]);
                }
            }catch (Exception e) {
                logger.warn(strings[5] + className + strings[0], e);
            }
        }
    }

    /**
     * The limit is treated as minutes and converted to seconds, so a limit of 5 schedules the
     * Profile task 300 seconds out.
     */
    void scheduleRefresh() {
        if (scheduledState.compareAndSet(false, true)) {
            int limitMins = monitorService.getLimit();
            AgentConfiguration.getScheduler().schedule(
                    new Profile(this),
                    limitMins * 60,
                    AgentTimeUnit.SECONDS);
            logger.info(strings[12] + limitMins + strings[11]);
        }
    }


    /**
     * Removes both bindings in one batch only when monitoring is running; when it is not, only the
     * debug message is logged.
     */
    void stopMonitoring() {
        if (startedState.compareAndSet(true, false)) {
            try {
                startBatch();
                removeBinding(statementBinding);
                removeBinding(preparedBinding);
                boolean ok = applyBatch();
                if (ok) {
                    logger.info(strings[18]);
                }
                return;
            } catch (InstrumentationException iex) {
                iex.log(logger, this.getClass().getSimpleName() + strings[19]);
                if (!AgentFlags.flag)
                    return;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(strings[17]);
        }
    }

    /**
     * The statement interceptor is built from the combined update-batch method group; the prepared
     * one comes from the prepare group.
     */
    BaseInterceptor createStatementInterceptor() {
        return ReflectionAccess.combine(ReflectionAccess.updateBatchMethods()).interceptor();
    }

    BaseInterceptor createPreparedInterceptor() {
        return ReflectionAccess.prepareMethods().interceptor();
    }

    /**
     * Calls the registrars directly rather than addStatementClass, so incoming names are neither
     * republished nor trigger a refresh. Names already in the settings are skipped, and when
     * AgentFlags.flag is true each loop stops after its first element.
     */
    public void onChange(String registryKey, Set<String> value) {
        boolean flag = AgentFlags.flag;
        if (logger.isDebugEnabled()) {
            logger.debug(strings[14] + registryKey + strings[16] + value + strings[15]);
        }
        if (strings[2].equals(registryKey)) {
            for (String clazz : value) {
                if (!monitorService.getSettings().getStatementClassNames().contains(clazz)) {
                    statementMonitor.registerClass(clazz);
                }
                if (flag)
                    break;
            }
        }
        if (strings[6].equals(registryKey)) {
            for (String clazz : value) {
                if (!monitorService.getSettings().getPreparedStatementClassNames().contains(clazz)) {
                    preparedMonitor.registerClass(clazz);
                }
                if (flag)
                    break;
            }
        }
    }

    /**
     * Package-level access to the shared logger for the other classes in this package.
     */
    static Logger getLogger() {
        return logger;
    }

    /**
     * Only a one-character input gets an extra XOR with 13; longer inputs pass through unchanged.
     */
    private static char[] toXorChars(String n) {
        char[] ar = n.toCharArray();
        if (ar.length == 1) {
            ar[0] ^= 13;
        }
        return ar;
    }

    /**
     * Same scheme as the other registrars with keys 40, 28, 31, 56, 13 by position mod 5; index 3,
     * for example, uses key 56.
     */
    private static String decodeString(char[] ar) {
        for (int a = 0; a < ar.length; a++) {
            int sub;
            switch(a % 5) {
                case 0: sub = 40;
                    break;
                case 1: sub = 28;
                    break;
                case 2: sub = 31;
                    break;
                case 3: sub = 56;
                    break;
                default: sub = 13;
            }
            ar[a] = (char)(ar[a] ^ sub);
        }
        return new String(ar).intern();
    }
}
