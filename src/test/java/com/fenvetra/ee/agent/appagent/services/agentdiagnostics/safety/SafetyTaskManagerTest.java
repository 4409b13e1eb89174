package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineImpl;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineImplTest;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.ProbeSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import org.hamcrest.core.IsEqual;

import org.junit.After;
import org.junit.Test;

/**
 * The safety manager's side of a failing interceptor: the dispatcher marks the binding's method as
 * failed, so that the engine instruments it no more, and the tracker counts the failing methods per class and refreshes them every 10 s
 * until, their classes retransformed, no class is left.
 */
public class SafetyTaskManagerTest {

    private static final String ORDERS = "com.fenvetra.example.Orders";

    private final Scheduler scheduler = new Scheduler("safety-test", 1);

    private final SafetyTaskManager tracker = new SafetyTaskManager() {
        protected Scheduler getScheduler() {
            return scheduler;
        }
    };

    @After
    public void stop() {
        scheduler.stop();
    }

    @Test
    public void aMethodWhereTheInterceptorFailedIsInstrumentedNoMore() throws Exception {
        BciEngineImpl engine = new BciEngineImpl();
        final InterceptorBinding binding = new InterceptorBinding(
                new ClassMatchRule3(IsEqual.class.getName(), new String[] { "matches" }), BciEngineImplTest.Recorder.class);
        InstrumentationSession session = new InstrumentationSession(Logger.getLogger("test"), engine);
        session.begin();
        session.add(binding);
        session.commit();
        String internalName = IsEqual.class.getName().replace('.', '/');
        byte[] bytes = IsEqual.class.getClassLoader().getResourceAsStream(internalName + ".class").readAllBytes();
        assertNotNull(engine.transform(getClass().getClassLoader(), internalName, null, null, bytes));

        SafetyDispatcher dispatcher = new SafetyDispatcher() {
            protected ProbeSet getProbeSet(int methodId) {
                return new ProbeSet(IsEqual.class.getName(), "matches", new InterceptorBinding[] { binding });
            }
        };
        dispatcher.dispatch(IsEqual.class.getName(), IsEqual.class.getName(), 0);
        assertNull("retransformed without the failing interceptor",
                engine.transform(getClass().getClassLoader(), internalName, null, null, bytes));
        dispatcher.shutdown();
    }

    @Test
    public void failuresAreCountedPerClassAndRefreshedUntilTheirClassesAreRetransformed() {
        tracker.recordFailure(ORDERS, ORDERS, "place", 3);
        ScheduledTask refresh = tracker.getScheduledTask();
        assertNotNull(refresh);
        tracker.recordFailure(ORDERS, ORDERS, "cancel", 4);
        assertSame("scheduled once", refresh, tracker.getScheduledTask());
        assertEquals(2, tracker.getCounters().get(ORDERS).size());

        BoundedMap<String, BoundedCounter<Integer>> submitted = new BoundedMap<String, BoundedCounter<Integer>>();
        submitted.putAll(tracker.getCounters());
        new SubscriptionTask(submitted, tracker).run();
        assertTrue("retransformed: done with", tracker.getCounters().isEmpty());

        new RefreshTask(tracker.getCounters(), tracker).run();
        assertFalse("nothing left to refresh", refresh.isActive());
    }
}
