/*
 * Sets up bytecode instrumentation for Thrift remoting and Cassandra calls, and follows one config
 * property that switches the shared enabled flag. The constructor subscribes to config changes,
 * initialize creates four InstrumentationSession objects, and install then runs four steps in a
 * fixed order: Thrift exit and correlation points, Thrift entry points, Cassandra operations, then
 * framework-level methods. Each step begins its session, registers interceptor instances or
 * classes with the boot registries, adds bindings that pair a match rule with an interceptor
 * class, and applies the session. A step that fails logs its InstrumentationException and returns,
 * so the later steps still run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AbstractInstrumentationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AllInstancesSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ArgumentSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassLoaderHook;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameHook;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ReturnSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchRule;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraBatchMutateExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetCountExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetExitPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetIndexedSlicesInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetRangeSlicesInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraGetSliceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraInsertInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraMultigetCountInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraMultigetSliceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraRemoveInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.cassandra.CassandraSetKeyspaceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ThriftMonitorBootstrap
        implements ServicePropertyListener {
    /**
     * The only property whose changes update enabled; it is also the name given when the listener
     * is registered.
     */
    public static final String propertyName;
    public static final String unusedName;
    public static final String thriftPrefix;
    public static final Short NULL_SHORT;
    public static final String cassandraName;
    private static final String[] strings;
    private static final Logger logger;
    /**
     * Static and volatile, so a value written by servicePropertyChanged is visible to other
     * threads that read it; it stays false until a matching property change arrives.
     */
    public static volatile boolean enabled;
    /**
     * There is one session per install step. All four are null until initialize runs, so calling
     * install before initialize throws a NullPointerException at the first begin call, and that
     * exception is not caught.
     */
    private InstrumentationSession thriftSetup;
    private InstrumentationSession entryPointSetup;
    private InstrumentationSession cassandraSetup;
    private InstrumentationSession frameworkSetup;

    static {
        // Decodes the thirty constants once, when the class loads. The install methods refer to
        // them by index, so moving an entry changes which class, method or message each binding or
        // log line uses.
        String[] stringArray = new String[30];
        propertyName = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        unusedName = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        thriftPrefix = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        cassandraName = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[0] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[1] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[2] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[3] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[4] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[5] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[6] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[7] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[8] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[9] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[10] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[11] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[12] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[13] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[14] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[15] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[16] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[17] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[18] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[19] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[20] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[21] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[22] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[23] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[24] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[25] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[26] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[27] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[28] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        stringArray[29] = ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars(""));
        strings = stringArray;
        NULL_SHORT = (short) -32768;
        logger = Logger.getLogger(ThriftMonitorBootstrap.xorDecode(ThriftMonitorBootstrap.toXorChars("")));
        enabled = false;
    }

    /**
     * Registers this object for changes to propertyName together with strings[0]. This happens at
     * construction, apart from initialize and install.
     */
    public ThriftMonitorBootstrap(IConfigManager iConfigManager) {
        iConfigManager.registerConfigPropertyChangeListener(strings[0], propertyName, this);
    }

    /**
     * Must run before install. It creates a new session for each step, and every session shares
     * the same logger and agent context.
     */
    public void initialize(AgentContext agentContext, SnapshotService snapshotService, TransactionMatchPointConfig matchPointConfig, ServiceEndpointConfig endpointConfig) {
        boolean flag = AgentFlags.inverted;
        this.thriftSetup = new InstrumentationSession(logger, agentContext);
        this.entryPointSetup = new InstrumentationSession(logger, agentContext);
        this.cassandraSetup = new InstrumentationSession(logger, agentContext);
        this.frameworkSetup = new InstrumentationSession(logger, agentContext);
        // Flips the shared flag whenever the mode is non-zero.
        if (AgentFlags.mode != 0) {
            AgentFlags.inverted = !flag;
        }
    }

    /**
     * Each step catches only InstrumentationException, so a failed step does not stop the others.
     * Any other exception leaves install and skips the steps after it.
     */
    public void install() {
        this.installThriftInterceptors();
        this.installEntryPointInterceptors();
        this.installCassandraInterceptors();
        this.installFrameworkInterceptors();
    }

    /**
     * Binds instances of the three interceptors in the fast registry, then adds three bindings.
     * ThriftMessageBeginInterceptor goes on method strings[24], which takes one parameter of type
     * strings[21]. The correlation writer goes on the no-argument method strings[25]; both of
     * these are in class strings[23]. The exit-point interceptor goes on the methods picked by the
     * composite rule from buildThriftRule.
     */
    private void installThriftInterceptors() {
        try {
            this.thriftSetup.begin();
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThriftMessageBeginInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThriftBinaryProtocolCorrelationWriterInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThriftExitPointInterceptor());
            MethodSignature methodSignature = new MethodSignature(strings[24], new String[]{strings[21]});
            ClassMatchRule classMatchRule = new ClassMatchRule(strings[23], methodSignature);
            InterceptorBinding binding = new InterceptorBinding(classMatchRule, ThriftMessageBeginInterceptor.class);
            this.thriftSetup.add(binding);
            methodSignature = new MethodSignature(strings[25], new String[0]);
            classMatchRule = new ClassMatchRule(strings[23], methodSignature);
            InterceptorBinding writerBinding = new InterceptorBinding(classMatchRule, ThriftBinaryProtocolCorrelationWriterInterceptor.class);
            writerBinding.enable();
            this.thriftSetup.add(writerBinding);
            InterceptorRule rule = this.buildThriftRule();
            binding = new InterceptorBinding(rule, ThriftExitPointInterceptor.class);
            binding.enable();
            this.thriftSetup.add(binding);
            // apply is reached only after all three bindings have been added; an
            // InstrumentationException thrown earlier skips it.
            this.thriftSetup.apply();
        } catch (InstrumentationException exception) {
            // The log message is this class's simple name followed by the step-specific suffix
            // strings[22]; the other steps use strings[20], strings[13] and strings[29] the same
            // way.
            exception.log(logger, this.getClass().getSimpleName() + strings[22]);
        }
    }

    /**
     * Runs last in install, after the entry-point step has registered ThriftInterceptor by class
     * name. One ClassMatchRule binds ThriftInterceptor to ten methods of class strings[19].
     */
    private void installFrameworkInterceptors() {
        try {
            String[] stringArray;
            this.frameworkSetup.begin();
            // The ten method-name constants are the same ones, in the same order, that
            // installCassandraInterceptors binds one by one on cassandraName: strings[6], 16, 4,
            // 15, 2, 11, 3, 8, 1, 7.
            ClassMatchRule classMatchRule = new ClassMatchRule(strings[19], stringArray = new String[]{strings[6], strings[16], strings[4], strings[15], strings[2], strings[11], strings[3], strings[8], strings[1], strings[7]});
            InterceptorBinding binding = new InterceptorBinding(classMatchRule, ThriftInterceptor.class);
            binding.enable();
            this.frameworkSetup.add(binding);
            this.frameworkSetup.apply();
        } catch (InstrumentationException exception) {
            exception.log(logger, this.getClass().getSimpleName() + strings[20]);
        }
    }

    /**
     * Adds eleven bindings on class cassandraName. Ten match only by method name, each with its
     * own interceptor; the keyspace interceptor instead uses a full MethodSignature, method
     * strings[12] with the single parameter type strings[14]. Each interceptor instance is bound
     * in the fast registry just before the binding that names its class. A ClassLoaderHook is
     * added last, and then the session is applied.
     */
    private void installCassandraInterceptors() {
        try {
            this.cassandraSetup.begin();
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetExitPoint());
            ClassMatchRule classMatchRule = new ClassMatchRule(cassandraName, new String[]{strings[6]});
            InterceptorBinding binding = new InterceptorBinding(classMatchRule, CassandraGetExitPoint.class);
            binding.enable();
            this.cassandraSetup.add(binding);
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraRemoveInterceptor());
            classMatchRule = new ClassMatchRule(cassandraName, new String[]{strings[16]});
            binding = new InterceptorBinding(classMatchRule, CassandraRemoveInterceptor.class);
            binding.enable();
            this.cassandraSetup.add(binding);
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraInsertInterceptor());
            classMatchRule = new ClassMatchRule(cassandraName, new String[]{strings[4]});
            binding = new InterceptorBinding(classMatchRule, CassandraInsertInterceptor.class);
            binding.enable();
            this.cassandraSetup.add(binding);
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetSliceInterceptor());
            classMatchRule = new ClassMatchRule(cassandraName, new String[]{strings[15]});
            binding = new InterceptorBinding(classMatchRule, CassandraGetSliceInterceptor.class);
            binding.enable();
            this.cassandraSetup.add(binding);
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetCountExitPoint());
            classMatchRule = new ClassMatchRule(cassandraName, new String[]{strings[2]});
            binding = new InterceptorBinding(classMatchRule, CassandraGetCountExitPoint.class);
            binding.enable();
            this.cassandraSetup.add(binding);
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraMultigetSliceInterceptor());
            classMatchRule = new ClassMatchRule(cassandraName, new String[]{strings[11]});
            binding = new InterceptorBinding(classMatchRule, CassandraMultigetSliceInterceptor.class);
            binding.enable();
            this.cassandraSetup.add(binding);
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraMultigetCountInterceptor());
            classMatchRule = new ClassMatchRule(cassandraName, new String[]{strings[3]});
            binding = new InterceptorBinding(classMatchRule, CassandraMultigetCountInterceptor.class);
            binding.enable();
            this.cassandraSetup.add(binding);
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetRangeSlicesInterceptor());
            classMatchRule = new ClassMatchRule(cassandraName, new String[]{strings[8]});
            binding = new InterceptorBinding(classMatchRule, CassandraGetRangeSlicesInterceptor.class);
            binding.enable();
            this.cassandraSetup.add(binding);
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraGetIndexedSlicesInterceptor());
            classMatchRule = new ClassMatchRule(cassandraName, new String[]{strings[1]});
            binding = new InterceptorBinding(classMatchRule, CassandraGetIndexedSlicesInterceptor.class);
            binding.enable();
            this.cassandraSetup.add(binding);
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraBatchMutateExitPoint());
            classMatchRule = new ClassMatchRule(cassandraName, new String[]{strings[7]});
            binding = new InterceptorBinding(classMatchRule, CassandraBatchMutateExitPoint.class);
            binding.enable();
            this.cassandraSetup.add(binding);
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CassandraSetKeyspaceInterceptor());
            MethodSignature methodSignature = new MethodSignature(strings[12], new String[]{strings[14]});
            classMatchRule = new ClassMatchRule(cassandraName, methodSignature);
            binding = new InterceptorBinding(classMatchRule, CassandraSetKeyspaceInterceptor.class);
            this.cassandraSetup.add(binding);
            // The hook picks the class named strings[9] with the default matcher and selects all
            // of its instances. The two one-element arrays, strings[10] and strings[5], are passed
            // to the hook as given.
            ClassLoaderHook classLoaderHook = new ClassLoaderHook(new ClassNameHook(strings[9]), new DefaultMatcher(), new AllInstancesSelector(), new String[]{strings[10]}, new String[]{strings[5]});
            this.cassandraSetup.add(classLoaderHook);
            this.cassandraSetup.apply();
        } catch (InstrumentationException exception) {
            exception.log(logger, this.getClass().getSimpleName() + strings[13]);
        }
    }

    /**
     * Logs every change as strings[17], the name, strings[18] and the value. It then updates
     * enabled only when the name equals propertyName. Boolean.parseBoolean gives true only for
     * "true" in any letter case, so "TRUE" enables monitoring, while "yes", "1" or null disables
     * it.
     */
    public void servicePropertyChanged(String string, String string2, String string3) {
        logger.info(strings[17] + string2 + strings[18] + string3);
        if (propertyName.equals(string2)) {
            enabled = Boolean.parseBoolean(string3);
        }
    }

    /**
     * Binds the read-field and reader-correlation interceptors as fast instances.
     * ThriftInterceptor is registered only by class name, through InterceptorClassRegistryBoot.
     * The first two go on the no-argument methods strings[28] and strings[27] of class
     * strings[23], the same class the Thrift exit step uses. ThriftInterceptor then goes on the
     * methods picked by buildEntryPointRule. ThriftInterceptor.hasNoAffinity tests for a
     * ThriftBinaryReaderCorrelationInterceptor affinity, which ties the reader interceptor bound
     * here to that entry-point interceptor.
     */
    private void installEntryPointInterceptors() {
        try {
            this.entryPointSetup.begin();
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThriftReadFieldBeginInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ThriftBinaryReaderCorrelationInterceptor());
            InterceptorClassRegistryBoot.bindClass(ThriftInterceptor.class.getName(), ThriftInterceptor.class);
            MethodSignature methodSignature = new MethodSignature(strings[28], new String[0]);
            ClassMatchRule classMatchRule = new ClassMatchRule(strings[23], methodSignature);
            InterceptorBinding binding = new InterceptorBinding(classMatchRule, ThriftReadFieldBeginInterceptor.class);
            binding.enable();
            this.entryPointSetup.add(binding);
            methodSignature = new MethodSignature(strings[27], new String[0]);
            classMatchRule = new ClassMatchRule(strings[23], methodSignature);
            InterceptorBinding readerBinding = new InterceptorBinding(classMatchRule, ThriftBinaryReaderCorrelationInterceptor.class);
            readerBinding.enable();
            this.entryPointSetup.add(readerBinding);
            InterceptorRule rule = this.buildEntryPointRule();
            binding = new InterceptorBinding(rule, ThriftInterceptor.class);
            binding.enable();
            this.entryPointSetup.add(binding);
            this.entryPointSetup.apply();
        } catch (InstrumentationException exception) {
            exception.log(logger, this.getClass().getSimpleName() + strings[29]);
        }
    }

    /**
     * Combines four parts into one rule: a method filter, a name test that passes when the name
     * ends with strings[26], and an argument selector and a return selector. buildEntryPointRule
     * uses the same suffix test, so the two rules differ only in their filter and selector
     * classes.
     */
    private InterceptorRule buildThriftRule() {
        AbstractInstrumentationFilter methodFilter = this.createThriftMethodSelector();
        StringMatchRule nameMatch = new StringMatchRule(new StringMatch(StringMatchType.ENDSWITH, strings[26]));
        ArgumentSelector argumentSelector = this.createThriftParameterSelector();
        ReturnSelector returnSelector = this.createThriftReturnSelector();
        return new InterceptorRule(methodFilter, nameMatch, argumentSelector, returnSelector);
    }

    /**
     * Each factory makes a new object on every call, so the exit rule and the entry rule never
     * share a filter or selector instance.
     */
    private AbstractInstrumentationFilter createThriftMethodSelector() {
        return new ThriftMethodFilter();
    }

    private ArgumentSelector createThriftParameterSelector() {
        return new ThriftParamFilter();
    }

    private ReturnSelector createThriftReturnSelector() {
        return new ThriftReturnFilter();
    }

    /**
     * Used only by the entry-point step to place ThriftInterceptor. It pairs the shared
     * strings[26] suffix test with the entry-specific method filter and the entry-specific
     * argument and return selectors.
     */
    private InterceptorRule buildEntryPointRule() {
        AbstractInstrumentationFilter methodFilter = this.createEntryMethodSelector();
        StringMatchRule nameMatch = new StringMatchRule(new StringMatch(StringMatchType.ENDSWITH, strings[26]));
        ArgumentSelector argumentSelector = this.createEntryParameterSelector();
        ReturnSelector returnSelector = this.createEntryReturnSelector();
        return new InterceptorRule(methodFilter, nameMatch, argumentSelector, returnSelector);
    }

    private AbstractInstrumentationFilter createEntryMethodSelector() {
        return new EntryMethodFilter();
    }

    private ArgumentSelector createEntryParameterSelector() {
        return new EntryParamFilter();
    }

    private ReturnSelector createEntryReturnSelector() {
        return new EntryReturnFilter();
    }

    // Single-character strings get an extra XOR on their only char.
    private static char[] toXorChars(String string) {
        char[] cArray = string.toCharArray();
        // Here the one char is XORed with 77, and xorDecode XORs position 0 with 36, so overall it
        // is XORed with 105.
        if (cArray.length == 1) {
            int n = 0;
            cArray[n] = (char) (cArray[n] ^ 77);
        }
        return cArray;
    }

    // Undoes the rolling XOR mask of an encoded string constant.
    private static String xorDecode(char[] cArray) {
        int n = cArray.length;
        for (int i = 0; i < n; ++i) {
            char[] cArray2 = cArray;
            int n2 = i;
            // The key repeats every five chars: 36, 25, 28, 97 and 77 for remainders 0 to 4. For
            // example, position 12 gives 12 % 5 = 2, so that char is XORed with 28. The caller's
            // array is overwritten in place.
            cArray2[n2] = (char) (cArray2[n2] ^ (char) (switch (i % 5) {
                default -> {
                    yield 77;
                }
                case 0 -> {
                    yield 36;
                }
                case 1 -> {
                    yield 25;
                }
                case 2 -> {
                    yield 28;
                }
                case 3 -> {
                    yield 97;
                }
            }));
        }
        // Interning makes equal decoded constants share one canonical String instance.
        return new String(cArray).intern();
    }
}
