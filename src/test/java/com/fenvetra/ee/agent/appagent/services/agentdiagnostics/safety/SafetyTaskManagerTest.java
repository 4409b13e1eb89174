/*
 * Tests the safety path around failing interceptors at four levels. These are a full BciEngineImpl
 * run whose proxied Instrumentation feeds retransforms back into the engine, SafetyTaskManager's
 * per-class counters and refresh task, SafetyDispatcher's limit on recorded methods, and
 * SafetyManager's armed reporting with SafetyEventReporter's skewed time. Several tests swap
 * fields of the shared TransactionMonitor or change static SafetyManager and SafetyConfig state.
 * They put that state back in finally blocks, so later tests see it as it was.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineImpl;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.ProbeSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.hamcrest.Matcher;
import org.hamcrest.core.IsEqual;

import org.junit.After;
import org.junit.Test;

/**
 * The safety manager's side of a failing interceptor: the boot dispatcher hands the failure to the
 * safety dispatcher, which marks the binding's method as failed, so that the engine instruments it no
 * more, and the tracker counts the failing methods per class and refreshes them every 10 s until,
 * their classes retransformed, no class is left.
 */
public class SafetyTaskManagerTest {

    private static final String ORDERS = "com.fenvetra.example.Orders";

    private final Scheduler scheduler = new Scheduler("safety-test", 1);

    /**
     * Overrides getScheduler so the tracker's refresh task runs on this test's scheduler, which
     * the After method stops.
     */
    private final SafetyTaskManager tracker = new SafetyTaskManager() {
        protected Scheduler getScheduler() {
            return scheduler;
        }
    };

    @After
    public void stop() {
        scheduler.stop();
    }

    /** Fails at every call of the method that it is bound to. */
    public static class Failing extends AbstractInterceptor {
        /**
         * Static and never reset, so the counts asserted are totals for all calls since the class
         * was loaded.
         */
        static final AtomicInteger calls = new AtomicInteger();

        public String getName() {
            return "failing";
        }

        public String getDescription() {
            return "fails at each call";
        }

        /**
         * Counts before throwing, so calls shows how often instrumented code actually entered the
         * interceptor.
         */
        public Object onMethodBeginTracked(Object invoked, String className, String methodName, Object[] params, int id) {
            calls.incrementAndGet();
            throw new IllegalStateException("interceptor fault");
        }

        public void onMethodEndTracked(Object invoked, Object returnValue, String className, String methodName,
                                       Object[] params, Throwable thrown, Object state, int id) {
        }
    }

    /**
     * Defines the given bytes under the given name in a fresh child loader and delegates every
     * other name to the test's loader. The same class can therefore be loaded again, instrumented
     * or plain, next to the original. An instance is then built through the one-argument
     * constructor with a, which for IsEqual is a matcher equal to a.
     */
    private static Matcher<?> load(final String name, final byte[] bytes) throws Exception {
        ClassLoader loader = new ClassLoader(SafetyTaskManagerTest.class.getClassLoader()) {
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.equals(name)) {
                    return super.loadClass(className, resolve);
                }
                // Defining one name twice in the same loader throws LinkageError, so a class
                // already defined here is returned instead.
                Class<?> loaded = findLoadedClass(className);
                return loaded != null ? loaded : defineClass(className, bytes, 0, bytes.length);
            }
        };
        return (Matcher<?>) loader.loadClass(name).getConstructor(Object.class).newInstance("a");
    }

    /**
     * The engine's start starts the safety manager; the boot dispatcher hands it the failure of the
     * interceptor, and its refresh retransforms the class without the interceptor at that method.
     */
    @Test
    public void anInterceptorThatFailsAtAMethodIsSuppressedThereByTheRetransform() throws Exception {
        // IsEqual serves as a class whose bytecode the test can read from its own class path and
        // load a second copy of.
        final String name = IsEqual.class.getName();
        final String internalName = name.replace('.', '/');
        final byte[] bytes = IsEqual.class.getClassLoader().getResourceAsStream(internalName + ".class").readAllBytes();
        final BciEngineImpl engine = new BciEngineImpl();
        final BlockingQueue<byte[]> transformed = new LinkedBlockingQueue<byte[]>();
        // The proxy reports IsEqual as the only loaded class and turns each retransformClasses
        // call into a direct call of the engine's transform on the original bytes. It queues the
        // result, or the untouched bytes when transform returns null, the transformer convention
        // for no change.
        engine.setInstrumentation((Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Instrumentation.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getAllLoadedClasses")) {
                            return new Class<?>[] { IsEqual.class };
                        }
                        if (method.getName().equals("retransformClasses")) {
                            byte[] result = engine.transform(getClass().getClassLoader(), internalName, IsEqual.class, null, bytes);
                            transformed.add(result == null ? bytes : result);
                        }
                        // Other boolean methods answer true, so support checks such as
                        // isRetransformClassesSupported pass; the rest answer null.
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                }));
        // The engine joins a ServiceContext that is put into the shared TransactionMonitor's
        // serviceContext field by reflection. The previous value is kept and restored in finally,
        // so other tests get the monitor back as it was.
        ServiceContext context = new ServiceContext(null, null, null);
        context.registerComponent(engine);
        Field hubContext = TransactionMonitor.class.getDeclaredField("serviceContext");
        hubContext.setAccessible(true);
        Object hubsOwn = hubContext.get(TransactionMonitorAgentService.getTransactionMonitor());
        hubContext.set(TransactionMonitorAgentService.getTransactionMonitor(), context);
        try {
            engine.start();
            InterceptorBinding binding = new InterceptorBinding(new ClassMatchRule(name, new String[] { "matches" }), Failing.class);
            InstrumentationSession session = new InstrumentationSession(Logger.getLogger("test"), engine);
            // The binding reaches the engine on commit, which retransforms IsEqual; take then
            // waits for that first instrumented result.
            session.begin();
            session.add(binding);
            session.commit();

            // The instrumented copy still returns true although the interceptor throws, and the
            // failure turns up as the binding handler's pattern for the matches method.
            Matcher<?> instrumented = load(name, transformed.take());
            assertTrue("the application's call returns", instrumented.matches("a"));
            assertEquals(1, Failing.calls.get());
            assertEquals(Collections.singletonList(name + ".matches"), binding.getHandler().getPatterns());

            // Up to 15 s is allowed because the tracker refreshes every 10 s.
            byte[] retransformed = transformed.poll(15, TimeUnit.SECONDS);
            // transform returned null once the failing method was excluded, so the queue holds the
            // very original array and assertSame can tell.
            assertSame("retransformed without the failing interceptor", bytes, retransformed);
            assertTrue(load(name, retransformed).matches("a"));
            // Still 1: calls into the retransformed class no longer enter the interceptor.
            assertEquals(1, Failing.calls.get());
        } finally {
            // Unbinds the failure dispatcher so later failures are not routed into this test's
            // safety path.
            FastInterceptorClassRegistryBoot.bindFailureDispatcher(null);
            hubContext.set(TransactionMonitorAgentService.getTransactionMonitor(), hubsOwn);
        }
    }

    @Test
    public void failuresAreCountedPerClassAndRefreshedUntilTheirClassesAreRetransformed() {
        // The first failure schedules the refresh task; a later failure in the same class must
        // reuse it.
        tracker.recordFailure(ORDERS, ORDERS, "place", 3);
        ScheduledTask refresh = tracker.getScheduledTask();
        assertNotNull(refresh);
        tracker.recordFailure(ORDERS, ORDERS, "cancel", 4);
        assertSame("scheduled once", refresh, tracker.getScheduledTask());
        // Two distinct methods of Orders give two counted entries under the one class key.
        assertEquals(2, tracker.getCounters().get(ORDERS).size());

        // A copy of the counters is passed to SubscriptionTask as the submitted classes; running
        // it marks them retransformed and removes them from the tracker.
        BoundedMap<String, BoundedCounter<Integer>> submitted = new BoundedMap<String, BoundedCounter<Integer>>();
        submitted.putAll(tracker.getCounters());
        new SubscriptionTask(submitted, tracker).run();
        assertTrue("retransformed: done with", tracker.getCounters().isEmpty());

        // With no counters left, the refresh run deactivates the scheduled task instead of
        // repeating.
        new RefreshTask(tracker.getCounters(), tracker).run();
        assertFalse("nothing left to refresh", refresh.isActive());
    }

    /**
     * A failure at a method already recorded for the binding is not counted again; the failure that
     * finds the limit reached is still recorded for its binding, and the limit is lifted.
     */
    @Test
    public void aRecordedMethodCountsOnceAndTheFailurePastTheLimitLiftsIt() {
        // A limit of 1 lets the first recorded method through, so the second distinct method finds
        // it reached.
        SafetyManager.init(new SuppressionPolicy());
        SafetyConfig config = SafetyConfig.getInstance();
        config.limit = 1;
        final InterceptorBinding binding = new InterceptorBinding(new ClassMatchRule(ORDERS, new String[] { "place", "cancel" }), Failing.class);
        SafetyDispatcher dispatcher = new SafetyDispatcher() {
            // Method id 1 maps to place and any other id to cancel, both under the same binding,
            // so no engine is needed.
            protected ProbeSet getProbeSet(int methodId) {
                return new ProbeSet(ORDERS, methodId == 1 ? "place" : "cancel", new InterceptorBinding[] { binding });
            }
        };
        try {
            dispatcher.dispatch(ORDERS, ORDERS, 1);
            // Same method id again: it is already recorded for this binding, so the limit is left
            // at 1.
            dispatcher.dispatch(ORDERS, ORDERS, 1);
            assertEquals("counted once", 1, config.getLimit());
            // The second distinct method meets the limit of 1; it is still recorded, and the limit
            // becomes UNLIMITED.
            dispatcher.dispatch(ORDERS, ORDERS, 2);
            assertEquals(SafetyConfig.UNLIMITED, config.getLimit());
            assertEquals(new HashSet<String>(Arrays.asList(ORDERS + ".place", ORDERS + ".cancel")),
                    new HashSet<String>(binding.getHandler().getPatterns()));
        } finally {
            // The SafetyConfig instance comes from getInstance and is shared, so its limit goes
            // back to DEFAULT_LIMIT for the other tests.
            dispatcher.shutdown();
            config.limit = SafetyConfig.DEFAULT_LIMIT;
        }
    }

    /** Once armed, the manager reports the next intercepted call that an execution environment describes, and no more. */
    @Test
    public void anArmedManagerReportsOneCallOfAnEnvironment() {
        final List<String> reported = new ArrayList<String>();
        SafetyManager.init(new SuppressionPolicy());
        // Replaces the static reporter with one that records class.method names, so the test sees
        // each call that report passes on.
        SafetyManager.reporter = new ReportBuffer() {
            void record(String className, String methodName, int depth) {
                reported.add(className + "." + methodName);
            }
        };
        SafetyManager.activateFallback();
        try {
            SafetyManager.setArmed(true);
            SafetyManager.report(new MethodExecutionEnvironment(null, ORDERS, "place", new Object[0]));
            // The first report used up the armed state, so cancel is not recorded.
            SafetyManager.report(new MethodExecutionEnvironment(null, ORDERS, "cancel", new Object[0]));
            assertEquals(Collections.singletonList(ORDERS + ".place"), reported);
        } finally {
            SafetyManager.restore();
        }
    }

    /** The safety event carries the controller's time, also when the controller's clock is behind this JVM's. */
    @Test
    public void theEventTimeIsTheControllersTimeWhenItsClockIsBehind() throws Exception {
        // The controller's clock runs a minute behind: the handler maps local time t to t minus
        // 60000 ms.
        final SkewHandler minuteBehind = localTime -> localTime - 60000L;
        // Two proxies chain the lookup: the config manager answers getIConfigChannel with the
        // channel, the channel answers getSkewHandler with the handler, and every other call gets
        // null.
        final IConfigurationChannel channel = (IConfigurationChannel) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IConfigurationChannel.class },
                (proxy, method, args) -> method.getName().equals("getSkewHandler") ? minuteBehind : null);
        IConfigManager configManager = (IConfigManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IConfigManager.class },
                (proxy, method, args) -> method.getName().equals("getIConfigChannel") ? channel : null);
        // Swapped into the shared TransactionMonitor by reflection and restored in finally, like
        // serviceContext in the first test.
        Field hubConfig = TransactionMonitor.class.getDeclaredField("configManager");
        hubConfig.setAccessible(true);
        Object hubsOwn = hubConfig.get(TransactionMonitorAgentService.getTransactionMonitor());
        hubConfig.set(TransactionMonitorAgentService.getTransactionMonitor(), configManager);
        try {
            long expected = System.currentTimeMillis() - 60000L;
            long stamp = new SafetyEventReporter().currentTimestamp();
            // Allows 5 s either way; with local time 1,000,000 the expected value is 940,000, and
            // any stamp from 935,001 to 944,999 passes.
            assertTrue(stamp + " is not about " + expected, Math.abs(stamp - expected) < 5000L);
        } finally {
            hubConfig.set(TransactionMonitorAgentService.getTransactionMonitor(), hubsOwn);
        }
    }
}
