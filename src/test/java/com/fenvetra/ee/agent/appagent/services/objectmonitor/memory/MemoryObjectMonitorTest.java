/*
 * Builds a MemoryObjectMonitor wired to a local test controller through proxied channel, kernel,
 * binding and report-policy objects. The tests run its tasks by hand or on a one-thread scheduler.
 * Cache objects are added by name and registered with the controller, which assigns their ids.
 * After that, whether their memory is collected depends on both the global memory switch and a
 * matching MEMORY_STRUCTURE configuration entry. Deep-size operations count instances of a tracked
 * class for their time, and content-summary operations fail or succeed depending on whether the
 * object was collected. Static configuration state is reset after each test.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.kernel.EventReporter;
import com.fenvetra.ee.agent.appagent.kernel.OperationCall;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ReportPolicy;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationEntry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ThresholdLookup;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.ObjectMonitorOperationHandler;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.Operation;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.OperationInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.OperationTracker;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineImpl;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.stubs.controller.ControllerStandIn;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The deep-size side of the object monitor: an object handed in as a memory object of a configured
 * cache is registered with the controller (the stand-in) under its name, and its memory is collected
 * only while its configuration is enabled; a name holds a bounded number of objects.
 */
public class MemoryObjectMonitorTest {
    /**
     * Links the cache objects to the configuration entry registered in the first test; both must
     * carry the same id.
     */
    private static final long CACHE_ID = 77L;
    /**
     * One thread shared by the monitor, the operation tracker and the handler; it is stopped after
     * each test.
     */
    private final Scheduler scheduler = new Scheduler("objmon-test", 1);
    /** The content-summary case's object: the monitor holds its objects weakly. */
    private final List<String> summarized = new ArrayList<String>();
    /**
     * The controller's output goes to a discarded stream; it starts in monitor(), which passes its
     * port to the channel.
     */
    private final ControllerStandIn controller = new ControllerStandIn(new PrintStream(new ByteArrayOutputStream(), true));

    /**
     * The memory switch is static, so it is turned off here to keep one test's setting from
     * reaching the next.
     */
    @After
    public void stop() {
        controller.stop();
        scheduler.stop();
        ObjectMonitorConfig.setMemoryEnabled(false);
    }

    /**
     * Default interface methods answer null; every other call is answered by name and arguments,
     * and a null answer for a primitive return type throws NullPointerException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(MemoryObjectMonitorTest.class.getClassLoader(), new Class[] { type },
                (p, method, args) -> method.isDefault() ? null : answer.apply(method.getName(), args));
    }

    /**
     * The channel reports an enabled agent at localhost on the controller's port, with machine "7"
     * and node "42". The kernel gives the temp directory as the logs directory, the binding serves
     * the event reporter as both service and common services provider, and the policy answers
     * false to every method.
     */
    private MemoryObjectMonitor monitor() throws Exception {
        final int port = controller.start(0);
        final IConfigurationChannel channel = proxy(IConfigurationChannel.class, (name, args) -> {
            switch (name) {
                case "isInitializedAndAgentEnabled": return true;
                case "getControllerHost": return "localhost";
                case "getControllerPort": return port;
                case "getMachineID": return "7";
                case "getNodeIDString": return "42";
                default: return null;
            }
        });
        final OperationCall kernel = proxy(OperationCall.class,
                (name, args) -> "getLogsDir".equals(name) ? System.getProperty("java.io.tmpdir") : null);
        final EventReporter events = new EventReporter(channel);
        AgentBinding binding = (AgentBinding) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { AgentBinding.class }, (p, method, args) -> {
                    switch (method.getName()) {
                        case "getKernel": return kernel;
                        case "getService": return events;
                        case "getCommonServicesProvider": return events;
                        default: return null;
                    }
                });
        ReportPolicy policy = proxy(ReportPolicy.class, (name, args) -> false);
        return new MemoryObjectMonitor(channel, scheduler, null, binding, policy);
    }

    /**
     * The field is static, so the null receiver sets it on the class, and it remains set for later
     * code in the same JVM.
     */
    private static void setMemoryManager(MemoryObjectMonitor monitor) throws Exception {
        java.lang.reflect.Field field = ObjectMonitorService.class.getDeclaredField("memoryManager");
        field.setAccessible(true);
        field.set(null, monitor);
    }

    /**
     * Uses the name as both identifier and display name, with type "cache", no extra properties,
     * CACHE_ID and the MEMORY data type.
     */
    private static MemoryObjectInfo cacheObject(Object object, String name) {
        return new MemoryObjectInfo(object, name, name, "cache", new HashMap<String, String>(), CACHE_ID,
                ApplicationDiagnosticDataType.MEMORY);
    }

    @Test
    public void aRegisteredCacheObjectIsSizedOnlyWhileItsConfigurationIsEnabled() throws Exception {
        MemoryObjectMonitor monitor = monitor();
        List<String> inventory = new ArrayList<String>();
        assertTrue(monitor.addRecord(cacheObject(inventory, "Inventory")));

        // Runs one registration on the calling thread, so the controller's id is in the monitor's
        // maps when the next line reads them.
        new MemoryRegistrationTask(monitor, monitor).execute();
        ComponentId id = MemoryObjectMonitor.getRecordKeysByName(monitor).get("Inventory");
        assertNotNull("registered with the controller", id);
        assertTrue(monitor.hasCollected(id.getId()));
        assertEquals(inventory, MemoryObjectMonitor.getRecordsById(monitor).get(id.getId()).getObject());
        assertEquals("Inventory", MemoryObjectMonitor.getTrackedObjects(monitor).get(inventory));

        setMemoryManager(monitor);
        new CacheMethodTracer(new BciEngineImpl()).registerObject(inventory, 0); // read before its configuration came

        MemoryCollectTask collect = new MemoryCollectTask(monitor, monitor);
        // An enabled MEMORY_STRUCTURE entry for CACHE_ID with a default cache configuration,
        // registered under the name Inventory and the field items.
        ThresholdLookup.registerStaticField(new ConfigurationEntry(CACHE_ID, true, true,
                ConfigurationInfo.Type.MEMORY_STRUCTURE, new CustomCacheConfiguration()), "Inventory", "items");
        // With the entry in place, collection follows the global switch alone: on gives true, off
        // gives false.
        ObjectMonitorConfig.setMemoryEnabled(true);
        assertTrue(collect.shouldCollect(id.getId(), ApplicationDiagnosticDataType.MEMORY));
        ObjectMonitorConfig.setMemoryEnabled(false);
        assertFalse(collect.shouldCollect(id.getId(), ApplicationDiagnosticDataType.MEMORY));

        // An empty set of kept ids removes every MEMORY_STRUCTURE entry, CACHE_ID's among them.
        ThresholdLookup.removeMissing(new java.util.HashSet<Long>(), ConfigurationInfo.Type.MEMORY_STRUCTURE);
        ObjectMonitorConfig.setMemoryEnabled(true);
        assertFalse("configuration gone", collect.shouldCollect(id.getId(), ApplicationDiagnosticDataType.MEMORY));
        assertNull("and the object with it", monitor.getRecord(id.getId()));
        assertNull(MemoryObjectMonitor.getTrackedObjects(monitor).get(inventory));
    }

    @Test
    public void aNameHoldsAtMostFiftyObjectsUntilItIsRegistered() throws Exception {
        MemoryObjectMonitor monitor = monitor();
        // another thread's first object of the name is in, its bag not made yet
        MemoryObjectMonitor.getRecordsByName(monitor).put("Orders", cacheObject(new Object(), "Orders"));
        // Fifty additions are accepted; the fifty-first below is refused, while a new name still
        // gets room.
        for (int i = 0; i < 50; i++) {
            assertTrue(monitor.addRecord(cacheObject(new Object(), "Orders")));
        }
        assertFalse(monitor.addRecord(cacheObject(new Object(), "Orders")));
        assertTrue(monitor.addRecord(cacheObject(new Object(), "Customers")));
    }

    /** The example's class whose object is tracked. */
    static class Inventory {
    }

    /**
     * A deep-size operation of the controller on a tracked object (as the controller registered it)
     * counts the instances of its class for the operation's time: a counting binding for the class,
     * which is retransformed, and after the time the binding goes and the operation succeeds, as does
     * one on an id that no tracked object holds.
     */
    @Test
    public void aDeepSizeOperationCountsTheInstancesOfTheObjectsClassForItsTime() throws Exception {
        MemoryObjectMonitor monitor = monitor();
        long id = 5L;
        // The entry is keyed by id 5 and names the Inventory class, so a deep-size operation on id
        // 5 targets that class.
        MemoryObjectMonitor.getEntriesById(monitor).put(id,
                new CachedObjectInfo(Inventory.class.getName(), new HashMap<String, String>(), 1L, 64L));

        // Records the classes passed to retransformClasses, in order.
        final List<Object> retransformed = new ArrayList<Object>();
        BciEngineImpl engine = new BciEngineImpl();
        // Loaded classes are Inventory and String; retransformClasses records its argument, and
        // every other call answers TRUE.
        engine.setInstrumentation(proxy(Instrumentation.class, (method, args) -> {
            switch (method) {
                case "getAllLoadedClasses": return new Class<?>[] { Inventory.class, String.class };
                case "retransformClasses": return retransformed.addAll(java.util.Arrays.asList((Object[]) args[0]));
                default: return Boolean.TRUE;
            }
        }));
        OperationTracker tracker = new OperationTracker(monitor, engine, scheduler);
        tracker.start();
        // Id 5 has an entry and runs for 300 ms under status key 9; id 6 has none and runs for 100
        // ms under key 10.
        tracker.track(java.util.Arrays.asList(new Operation(id, System.currentTimeMillis(), 300,
                OperationInfo.OperationType.DEEP_SIZE, 9L), new Operation(6L, System.currentTimeMillis(), 100,
                OperationInfo.OperationType.DEEP_SIZE, 10L)));
        Collection<InterceptorBinding> bindings = engine.getBindingRegistry().getAll();
        // Only id 5's class gets a counting binding; id 6 adds none.
        assertEquals(1, bindings.size());
        assertEquals(InstanceCountInterceptor.class, bindings.iterator().next().getInterceptorClass());
        // Only Inventory is retransformed; String, though loaded, is left alone.
        assertEquals(Collections.<Object>singletonList(Inventory.class), retransformed);

        // 800 ms covers both timeouts, 300 ms and 100 ms, with room for the scheduler's delay.
        Thread.sleep(800);
        assertTrue("counting ends", engine.getBindingRegistry().getAll().isEmpty());
        // The TreeMap sorts the keys, so the string is compared in a fixed order.
        assertEquals("{9=SUCCESSFUL, 10=SUCCESSFUL}", new java.util.TreeMap<>(tracker.drainStatuses()).toString());
    }

    /**
     * The controller's content-summary operation: on an object the monitor has not collected it fails
     * at once; on a collected one it succeeds once the object's check is done.
     */
    @Test
    public void aContentSummaryFailsForAnObjectNotCollectedAndSucceedsWithTheObjectsCheck() throws Exception {
        MemoryObjectMonitor monitor = monitor();
        assertTrue(monitor.addRecord(cacheObject(summarized, "Inventory")));
        new MemoryRegistrationTask(monitor, monitor).execute();
        long id = MemoryObjectMonitor.getRecordKeysByName(monitor).get("Inventory").getId();
        ObjectMonitorOperationHandler handler = new ObjectMonitorOperationHandler(monitor, scheduler, null, new BciEngineImpl());
        handler.start();

        // Id is collected, so this request stays pending; id + 100 is not, so it fails at once.
        handler.requestObjectSummary(id, "summary", 60000, 7L);
        handler.requestObjectSummary(id + 100, "summary", 60000, 8L);
        assertEquals(Collections.singletonMap(8L, AppAgentOperationStatus.FAILED), handler.getOperationStatuses());

        // Completing the check of id lets operation 7 succeed; operation 8's earlier status is not
        // returned again.
        handler.updateTrackedIds(Collections.singleton(id));
        assertEquals(Collections.singletonMap(7L, AppAgentOperationStatus.SUCCESSFUL), handler.getOperationStatuses());
    }
}
