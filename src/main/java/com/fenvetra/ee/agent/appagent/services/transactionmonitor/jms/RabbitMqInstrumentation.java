/*
 * Sets up RabbitMQ instrumentation for the agent. It has two parts: a consumer binding tied to
 * RabbitMqConsumerEntryPoint, and two producer-side exit rules tied to
 * SpringAmqpConsumerEntryPoint. Each part goes through its own lazily created
 * InstrumentationSession in the order start, add bindings, commit. Shared consumer and producer
 * handlers live in static holders that initHandlers fills when they are empty, and the getters
 * expose them. Every rule, class and method name is taken from a string table built in the static
 * initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameHook;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRuleFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqConsumerEntryPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.SpringAmqpConsumerEntryPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqMapDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqEnvelopeDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.spi.ValueHolder;
import com.fenvetra.ee.util.spi.ValueHolder;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RabbitMqInstrumentation {
    private static final String[] strings;
    private static final Logger logger;
    /**
     * Both holders start out holding null in the static initializer; initHandlers fills each one
     * only while it is still empty.
     */
    private static final ValueHolder<RabbitMqMapDetector> consumerHandlerHolder;
    private static final ValueHolder<RabbitMqEnvelopeDetector> producerHandlerHolder;
    /**
     * Each session is created on first registration and then reused, so later registerInterceptors
     * calls start the same session objects again.
     */
    private static InstrumentationSession consumerSession;
    private static InstrumentationSession producerSession;
    /**
     * These fields are volatile, so a config set from one thread is visible to threads that read
     * the field afterward.
     */
    private static volatile TransactionMatchPointConfig matchPointConfig;
    private static volatile ServiceEndpointConfig serviceEndpointConfig;

    
    public static void setMatchPointConfig(final TransactionMatchPointConfig matchPointConfig) {
        RabbitMqInstrumentation.matchPointConfig = matchPointConfig;
    }
    
    
    public static void setServiceEndpointConfig(final ServiceEndpointConfig serviceEndpointConfig) {
        RabbitMqInstrumentation.serviceEndpointConfig = serviceEndpointConfig;
    }
    
    
    public static void initHandlers(final JmsTransactionMonitorService transactionMonitorService, final TransactionMonitor services) {
        // A handler is built only when its holder is empty. Later calls keep the existing
        // instances and ignore the TransactionMonitor they pass in.
        if (RabbitMqInstrumentation.consumerHandlerHolder.get() == null) {
            final RabbitMqMapDetector consumerHandler = new RabbitMqMapDetector(services);
            RabbitMqInstrumentation.consumerHandlerHolder.set(consumerHandler);
        }
        if (RabbitMqInstrumentation.producerHandlerHolder.get() == null) {
            final RabbitMqEnvelopeDetector producerHandler = new RabbitMqEnvelopeDetector(services);
            RabbitMqInstrumentation.producerHandlerHolder.set(producerHandler);
        }
    }
    
    
    public static RabbitMqMapDetector getConsumerHandler() {
        return RabbitMqInstrumentation.consumerHandlerHolder.get();
    }
    
    
    public static RabbitMqEnvelopeDetector getProducerHandler() {
        return RabbitMqInstrumentation.producerHandlerHolder.get();
    }
    
    
    public static void registerInterceptors(final AgentContext agentContext) {
        // Each registration method catches its own InstrumentationException. A consumer failure is
        // logged, and the producer registration still runs.
        registerConsumer(agentContext);
        registerProducer(agentContext);
    }
    
    
    private static void registerConsumer(final AgentContext agentContext) {
        try {
            if (null == consumerSession) {
                consumerSession = new InstrumentationSession(RabbitMqInstrumentation.logger, agentContext);
            }
            // start comes before any binding is added and commit comes last; registerProducer
            // keeps the same order.
            consumerSession.start();
            // The entry-point class is registered under its own fully qualified name before the
            // binding below refers to it.
            InterceptorClassRegistryBoot.bindClass(RabbitMqConsumerEntryPoint.class.getName(), RabbitMqConsumerEntryPoint.class);
            // The intercepted method is identified by two strings and a four-entry parameter list.
            // The ClassMatchRule built from it is then narrowed by a ClassNameHook filter.
            final MethodSignature signature = new MethodSignature(strings[9], strings[1], new String[] { strings[12], strings[10], strings[11], strings[5] });
            final BaseInterceptor baseInterceptor = InstrumentationRuleFactory.createInterceptor(signature);
            final InterceptorRule interceptorRule = new ClassMatchRule(strings[7], baseInterceptor);
            interceptorRule.setFilter(new ClassNameHook(strings[8]));
            // The binding pairs the filtered rule with the entry-point class; it is enabled before
            // being handed to the session.
            final InterceptorBinding interceptorBinding = new InterceptorBinding(interceptorRule, (Class)RabbitMqConsumerEntryPoint.class);
            interceptorBinding.enable();
            consumerSession.addBinding(interceptorBinding);
            consumerSession.commit();
        }
        catch (InstrumentationException e) {
        	// The log text is the class's simple name followed by the consumer failure message;
        	// the method then returns normally without rethrowing.
        	e.log(logger, RabbitMqInstrumentation.class.getSimpleName() + strings[6]);
        }
    }
    
    
    private static void registerProducer(final AgentContext agentContext) {
        try {
            if (null == producerSession) {
                producerSession = new InstrumentationSession(RabbitMqInstrumentation.logger, agentContext);
            }
            producerSession.start();
            InterceptorClassRegistryBoot.bindClass(SpringAmqpConsumerEntryPoint.class.getName(), SpringAmqpConsumerEntryPoint.class);
            // Two overloads are intercepted that share both leading strings: one takes a single
            // parameter, the other takes that parameter plus a second one. Each gets its own exit
            // rule.
            MethodSignature signature = new MethodSignature(strings[0], strings[1], new String[] { strings[4] });
            BaseInterceptor baseInterceptor = InstrumentationRuleFactory.createInterceptor(signature);
            registerExitRule(baseInterceptor);
            signature = new MethodSignature(strings[0], strings[1], new String[] { strings[4], strings[2] });
            baseInterceptor = InstrumentationRuleFactory.createInterceptor(signature);
            registerExitRule(baseInterceptor);
            // commit is reached only if both exit rules were added without an exception.
            producerSession.commit();
        }
        catch (InstrumentationException e) {
        	// Same pattern as the consumer side, with a separate producer failure message.
        	e.log(logger, RabbitMqInstrumentation.class.getSimpleName() + strings[3]);
        }
    }
    
    
    /**
     * Writes to the static producerSession, so it may only run after registerProducer has created
     * and started that session. Both overloads are matched against the same ClassMatchRule3
     * target.
     */
    private static void registerExitRule(final BaseInterceptor baseInterceptor) {
        final ClassMatchRule3 typeMatchRule = new ClassMatchRule3(strings[13], baseInterceptor);
        final InterceptorBinding interceptorBinding = new InterceptorBinding(typeMatchRule, (Class)SpringAmqpConsumerEntryPoint.class);
        interceptorBinding.enable();
        producerSession.addBinding(interceptorBinding);
    }
    
    
    static {
        // All fourteen strings are built before the logger and holders, because every other method
        // indexes into this array.
        strings = new String[] {
                decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
                decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")) };
        logger = Logger.getLogger(decodeString(toXorChars("")));
        // A null value is the state initHandlers treats as "not yet created".
        consumerHandlerHolder = (ValueHolder<RabbitMqMapDetector>)new ValueHolder((Object)null);
        producerHandlerHolder = (ValueHolder<RabbitMqEnvelopeDetector>)new ValueHolder((Object)null);
    }
    
    // XOR-decodes an obfuscated string constant in place.
    private static String decodeString(final char[] chars) {
        // Each character is XOR-ed with a key picked by its index modulo 5; for example, index 7
        // uses 120 and index 9 uses 63. The mutated array is turned into an interned String.
        for (int i = 0; i < chars.length; ++i) {
            chars[i] ^= switch (i % 5) {
                case 0 -> 37;
                case 1 -> 58;
                case 2 -> 120;
                case 3 -> 91;
                default -> 63;
            };
        }
        return new String(chars).intern();
    }
    
    private static char[] toXorChars(final String s) {
        final char[] charArray = s.toCharArray();
        // A single-character input is XOR-ed with 0x3f here and then with 37 in decodeString,
        // giving a net XOR of 37 ^ 63 = 26. Longer inputs pass through this method unchanged.
        if (charArray.length == 1) {
            charArray[0] ^= 0x3f;
        }
        return charArray;
    }
}
