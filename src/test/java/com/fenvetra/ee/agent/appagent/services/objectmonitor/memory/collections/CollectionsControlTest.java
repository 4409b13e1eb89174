/*
 * Places a MemoryObjectMonitor, a MonitorCore and a MessageDestination into ObjectMonitorService's
 * static fields by reflection. It then drives CollectionsControl's static start, stop and
 * stopIfEnabled calls to check that recording goes on. Collaborators that the test does not
 * exercise are dynamic proxies. The after-hook stops collection monitoring, turns the collections
 * flag off and stops the scheduler, because CollectionsControl and ObjectMonitorConfig keep static
 * state across tests.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import static org.junit.Assert.assertFalse;

import com.fenvetra.ee.agent.appagent.kernel.EventReporter;
import com.fenvetra.ee.agent.appagent.kernel.OperationCall;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineImpl;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.MonitorCore;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ReportPolicy;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryObjectMonitor;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.spi.Scheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;

/**
 * Collection monitoring records the captured collections again once it starts after a stop, and once the agent is
 * enabled again after the object monitor's hot disable.
 */
public class CollectionsControlTest {
    /**
     * A one-thread scheduler shared by the monitor and the tracker. It is stopped after each test
     * so its thread does not outlive the test.
     */
    private final Scheduler scheduler = new Scheduler("collections-test", 1);

    @After
    public void stop() {
        CollectionsControl.stop();
        ObjectMonitorConfig.setCollectionsEnabled(false);
        scheduler.stop();
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Object answer) {
        // Any interface method declared to return String yields answer, and every other method
        // yields null. A method with a primitive return type would therefore throw on the null, so
        // this suits only methods returning objects or void.
        return (T) Proxy.newProxyInstance(CollectionsControlTest.class.getClassLoader(), new Class[] { type },
                (p, method, args) -> method.getReturnType() == String.class ? answer : null);
    }

    private static void setService(String name, Object value) throws Exception {
        // The fields are static, so set takes a null target. setAccessible lifts the access check
        // so that a non-public field can be written.
        Field field = ObjectMonitorService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void recordingGoesOnAfterAStopAndAfterTheAgentIsEnabledAgain() throws Exception {
        CommonServices events = proxy(CommonServices.class, null);
        IConfigurationChannel channel = proxy(IConfigurationChannel.class, null);
        EventReporter reporter = new EventReporter(channel);
        // Every String the kernel is asked for is the system temp directory, so any path the
        // monitor requests from it points somewhere writable.
        OperationCall kernel = proxy(OperationCall.class, System.getProperty("java.io.tmpdir"));
        // getKernel yields the kernel proxy and getCommonServicesProvider yields the
        // EventReporter; every other method returns null.
        AgentBinding binding = (AgentBinding) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { AgentBinding.class }, (p, method, args) -> "getKernel".equals(method.getName()) ? kernel
                        : "getCommonServicesProvider".equals(method.getName()) ? reporter : null);
        MemoryObjectMonitor monitor = new MemoryObjectMonitor(channel, scheduler, null, binding, proxy(ReportPolicy.class, null));
        BciEngineImpl engine = new BciEngineImpl();
        // The names must match ObjectMonitorService's declared field names, or getDeclaredField
        // throws NoSuchFieldException.
        setService("memoryManager", monitor);
        setService("tracker", new MonitorCore(monitor, scheduler, events, engine, binding));
        setService("collectionsMonitor", new MessageDestination(events));
        CollectionsControl.initialize(null, events, engine, null, null);
        ObjectMonitorConfig.setCollectionsEnabled(true);

        // Start, stop, then start again checks that a restart after a stop accepts recordObject.
        CollectionsControl.start();
        CollectionsControl.stop();
        CollectionsControl.start();
        CollectionsControl.recordObject(new ArrayList<String>());

        // the object monitor's hot disable, then its hot enable
        CollectionsControl.stop();
        // The collections flag is still set, so stopIfEnabled after the stop is expected to leave
        // stopped false. recordField then records into the running monitoring.
        CollectionsControl.stopIfEnabled();
        assertFalse("recording again", CollectionsControl.stopped.get());
        CollectionsControl.recordField(new ArrayList<String>());
    }
}
