/*
 * Wraps the JVM Instrumentation held by BaseInstrumentationService to register class file
 * transformers and retransform classes, then notifies RetransformCallback instances.
 * retransformClasses2 keeps only the modifiable classes. It then either queues them on the shared
 * retransformQueue, when the BciEngineContext enables async retransform, or retransforms them
 * directly through retransformAndNotify. addTransformer2 registers a transformer as
 * retransform-capable only when the JVM supports it, and records which mode it used.
 * retransformWithCallbacks retransforms a batch of RetransformRequests and runs each request's own
 * callback. Most lifecycle methods do nothing, and stop is refused.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AppAgentException;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseInstrumentationService;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.RetransformCallback;
import com.fenvetra.ee.agent.appagent.services.bciengine.RetransformRequest;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineContext;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.LogMonitorAppender;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorHandler;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.UnmodifiableClassException;
import java.util.Arrays;

/**
 * {@link IInstrumentationService} implementation.
 *
 */
public class InstrumentationService extends BaseInstrumentationService implements IInstrumentationService
{
    private static final Logger logger;

    /**
     * Messages used by the methods below, each built once at class load by decodeChars and then
     * decodeString; entry 11 is also returned as the service name.
     */
    private static final String[] decodedStrings = {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    static
    {
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }

    public InstrumentationService()
    {
    }

    public String getName()
    {
        return decodedStrings[11];
    }

    public void setServiceContext(AgentContext context)
    {
        // The context must be an AgentBinding; any other AgentContext fails this cast with a
        // ClassCastException.
        this.setAgentBinding((AgentBinding)context);
    }

    public void configure(AgentConfigData configData) throws AppAgentException
    {
    }

    public void start() throws ServiceStartException
    {
    }

    protected boolean isClassModifiable(Class<?> cls)
    {
        return this.getInstrumentation().isModifiableClass(cls);
    }

    public void retransformClasses2(RetransformCallback bciAgentCallback, Class<?> ... classes) throws InstrumentationException
    {
        if (logger.isDebugEnabled()) {
            logger.debug((decodedStrings[1]));
        }
        // Returns before any registry lookup when the service is inactive or no classes were
        // passed, so an inactive service never retransforms here.
        if (!this.isActive() || classes.length == 0) return;
        BciEngineContext engineContext = this.getServiceRegistry().lookup(BciEngineContext.class);
        // Without a BciEngineContext in the registry, the request is dropped with a warning and no
        // synchronous retransform takes place.
        if (engineContext == null) {
            logger.warn((decodedStrings[2]));
            return;
        }
        Class[] reTransformClasses = this.filterModifiableClasses(classes);
        // In async mode the classes are queued with their callback and the queue is flushed. The
        // synchronous path below then runs only if AgentFlags.retransformPending is set; otherwise
        // the method returns after the flush.
        if (engineContext.isAsyncRetransformEnabled()) {
            if (logger.isDebugEnabled()) {
                logger.debug((decodedStrings[4]));
            }
            retransformQueue.enqueue(bciAgentCallback, reTransformClasses);
            retransformQueue.flush();
            if (!AgentFlags.retransformPending) return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug((decodedStrings[0]));
        }
        // Retransforms the whole array in one call, then invokes the callback once with that
        // array.
        this.retransformAndNotify(bciAgentCallback, reTransformClasses);
        if (logger.isDebugEnabled()) {
            logger.debug(decodedStrings[3] + Arrays.toString(reTransformClasses) + "");
        }
    }

    public boolean isRetransformSupported()
    {
        // Any exception from getting the Instrumentation or querying it is logged as a warning and
        // reported as no support.
        try {
            return this.getInstrumentation().isRetransformClassesSupported();
        }
        catch (Exception exception) {
            logger.warn((decodedStrings[7]+exception));
        }
        return false;
    }

    @Override
    public LogMonitorAppender createLogMonitorAppender(AgentLogger agentLogger, String objProp, String objName, String threadProp, String threadName, String contextProp)
    {
        // The constructor takes contextProp before threadName, so the last two values are passed
        // in a different order from this method's parameters.
        return new DefaultLogMonitorAppender(agentLogger, objProp, objName, threadProp, contextProp, threadName);
    }

    @Override
    public TransactionMonitorHandler createTransactionMonitorHandler(CommonServices eUMTransactionManager, IConfigurationChannel configChannel, Scheduler scheduler)
    {
        return new DefaultTransactionMonitorHandler(eUMTransactionManager, configChannel, scheduler);
    }

    public void addTransformer2(ClassFileTransformer transformer)
    {
        boolean retransformPending = AgentFlags.retransformPending;
        String message;
        // When retransform is supported, the transformer is registered as retransform-capable and
        // the base class is told so. If retransformPending was set on entry, the counter is
        // bumped, the same transformer is registered a second time without retransform capability,
        // and the message switches to entry 9.
        if (this.isRetransformSupported()) {
            this.getInstrumentation().addTransformer(transformer, true);
            super.setRetransformCapable(true);
            message = decodedStrings[10];
            if (retransformPending) {
                ++AgentFlags.counter;
                this.getInstrumentation().addTransformer(transformer, false);
                message = decodedStrings[9];
            }
        } else {
            // A transformer added with false is not called for retransformation, only when classes
            // are defined or redefined.
            this.getInstrumentation().addTransformer(transformer, false);
            message = decodedStrings[9];
        }
        logger.info((message));
        // The chosen message is both logged at info level and recorded under the key
        // decodedStrings[8].
        this.recordProperty(decodedStrings[8], message);
    }

    public void retransformWithCallbacks(RetransformRequest[] callbacks)
    {
        boolean retransformPending = AgentFlags.retransformPending;
        // The array has one slot per request. When retransformPending is set, the loop stops after
        // the first request, so the later slots stay null.
        Class[] classes = new Class[callbacks.length];
        try {
            int index = 0;
            while (index < callbacks.length) {
                classes[index] = callbacks[index].getTargetClass();
                ++index;
                if (retransformPending) break;
            }
            Class[] reTransformClasses = this.filterModifiableClasses(classes);
            // All remaining classes are retransformed in one JVM call. An
            // UnmodifiableClassException skips every callback and is logged together with the full
            // requested array.
            this.getInstrumentation().retransformClasses(reTransformClasses);
            // the callback search resumes after the last match, as the filtered classes keep the requests' order
            int callbackIndex = 0;
            int classIndex = 0;
            while (classIndex < reTransformClasses.length) {
                Class retransformed = reTransformClasses[classIndex];
                // Trace with retransformPending false, requests A, B, C and filtered classes [A,
                // C]. For A, request 0 matches, its callback runs, callbackIndex becomes 1 and the
                // loop breaks. For C, request 1 does not match, so the index becomes 2; request 2
                // then matches, runs, and the index becomes 3.
                while (callbackIndex < callbacks.length) {
                    RetransformRequest callback = callbacks[callbackIndex];
                    if (callback.getTargetClass().equals(retransformed)) {
                        RetransformCallback bciAgentCallback = callback.getCallback();
                        // A request with a null callback still consumes its index, so later
                        // classes are matched against later requests.
                        if (bciAgentCallback != null) {
                            try {
                                // A failing callback is only logged, and the loop goes on to the
                                // remaining classes.
                                bciAgentCallback.onClassRetransformed(retransformed);
                            }
                            catch (Throwable throwable) {
                                logger.warn((decodedStrings[6]), throwable);
                            }
                        }
                        ++callbackIndex;
                        if (!retransformPending) break;
                    }
                    ++callbackIndex;
                    if (retransformPending) break;
                }
                ++classIndex;
                if (retransformPending) break;
            }
        }
        catch (UnmodifiableClassException unmodifiableClassException) {
            logger.warn((decodedStrings[5]+Arrays.toString(classes)), unmodifiableClassException);
        }
        // When the shared counter is non-zero, the pending flag is set to the opposite of its
        // value on entry.
        if (AgentFlags.counter != 0) {
            AgentFlags.retransformPending = !retransformPending;
        }
    }

    public void retransformAndNotify(RetransformCallback bciAgentCallback, Class[] classes)
    {
        try {
            // The callback runs only after the JVM call succeeds; if the call throws
            // UnmodifiableClassException, the callback is never notified and the failure is only
            // logged.
            this.getInstrumentation().retransformClasses(classes);
            if (bciAgentCallback != null) {
                bciAgentCallback.onClassesRetransformed(classes);
            }
        }
        catch (UnmodifiableClassException unmodifiableClassException) {
            logger.warn((decodedStrings[5]+Arrays.toString(classes)), unmodifiableClassException);
        }
    }

    public void allServicesStarted()
    {
    }

    public void stop() throws ServiceStopException
    {
        // Callers cannot shut this service down through stop; every call throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    public void hotDisable()
    {
    }

    public void hotEnable()
    {
    }

    private static char[] decodeChars(String s)
    {
        char[] c = s.toCharArray();
        int len = c.length;
        if (len == 1) {
            c[0] = (char)(c[0] ^ 54);
        }
        int i = 0;
        while (len > i) {
            // A one-char input gets an extra XOR with 54 before this loop. Every char is then
            // XORed with a key chosen by its index modulo 5.
            c[i] = (char)(c[i] ^ (i % 5 != 0 ? (i % 5 != 1 ? (i % 5 != 2 ? (i % 5 != 3 ? 54 : 22) : 92) : 38) : 78));
            i++;
        }
        return c;
    }

    private static String decodeString(char[] c)
    {
        String str = new String(c).intern();
        return str;
    }
}
