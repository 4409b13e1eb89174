/*
 * Tests ServiceEndpointDiagnostics against a ControllerStandIn using a proxied configuration
 * channel and a CommonServices that only records posted events. The first test adds an endpoint
 * key to a registry, which gets no id until JmsHelperBase runs the upload; a new key with the same
 * name then gets the id and carries it as its counter. The second test fills the pending set until
 * the reporter says its limit is reached. It then checks that further registrations are dropped,
 * that CacheWarningNotifier posts one warning per refusal period, and that the next upload posts a
 * diagnostics event and clears the limit.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDiagnostics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointType;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.IEventSender;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.stubs.controller.ControllerStandIn;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The service endpoint registry's reporter (ServiceEndpointDiagnostics on the reporter base): an endpoint waits among
 * the pending ones until the upload task sends it to the controller (the stand-in), whose id its key then gets; past the
 * pending limit a registration is refused, counted, and warned of once by the warning task.
 */
public class EndpointRegistrationUploadTest {
    /**
     * Created for each test instance; reporter() starts it on a port chosen at start time, and it
     * is stopped after every test.
     */
    private final ControllerStandIn controller = new ControllerStandIn(new PrintStream(new ByteArrayOutputStream(), true));
    /**
     * Everything the reporter or the notifier posts through CommonServices lands here in posting
     * order, so index 0 is the first event and index 1 the second.
     */
    private final List<AgentEventData> events = new ArrayList<AgentEventData>();

    @After
    public void stopController() {
        controller.stop();
    }

    /**
     * Starts the controller and wires a reporter to it: the channel proxy answers host, port,
     * machine id and node id, and returns null for every other method.
     */
    private ServiceEndpointDiagnostics reporter() throws Exception {
        final int port = controller.start(0);
        IConfigurationChannel channel = (IConfigurationChannel) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { IConfigurationChannel.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getControllerHost": return "localhost";
                        case "getControllerPort": return port;
                        case "getMachineID": return "7";
                        case "getNodeIDString": return "42";
                        default: return null;
                    }
                });
        // Only postEvent does something here; it records the event. The other methods do nothing,
        // and the skew handler is null.
        CommonServices services = new CommonServices() {
            public void postEvent(AgentEventData event) {
                events.add(event);
            }
            public void registerEventListener(IEventSender sender) {
            }
            public void pause() {
            }
            public void resume() {
            }
            public SkewHandler getSkewHandler() {
                return null;
            }
        };
        return new ServiceEndpointDiagnostics(new EntityMapper(channel), services);
    }

    /**
     * Uses the key as the record's key and the same method name for both name arguments; the last
     * argument is null.
     */
    private static ServiceCallRecord endpoint(String key) {
        return new ServiceCallRecord(key, "OrderService.handle", "OrderService.handle", null);
    }

    @Test
    public void resolvedEndpointIsUploadedAndItsCallsCountUnderTheControllersId() throws Exception {
        ServiceEndpointDiagnostics reporter = reporter();
        ServiceEndpointRegistry registry = new ServiceEndpointRegistry(reporter, null, AgentConfiguration.getInstance());
        ServiceEndpointKey first = new ServiceEndpointKey("OrderService.handle", ServiceEndpointType.POJO);
        // Before any upload the registry has no id for the key, so it returns null and leaves the
        // key's counter unset.
        assertNull(registry.addEndpoint(first));
        assertFalse(first.isCounterSet());

        // JmsHelperBase is given the reporter in both roles; running it once sends the pending
        // endpoints to the controller.
        new JmsHelperBase(reporter, reporter).run();

        // A fresh key with the same name and type now resolves to the id the controller gave
        // during the upload, and that id is stored on the key as its counter.
        ServiceEndpointKey next = new ServiceEndpointKey("OrderService.handle", ServiceEndpointType.POJO);
        Long id = registry.addEndpoint(next);
        assertNotNull(id);
        assertTrue(next.isCounterSet());
        assertEquals(id, next.getCounterValue());
    }

    @Test
    public void registrationsPastThePendingLimitAreRefusedAndWarnedOfOnce() throws Exception {
        ServiceEndpointDiagnostics reporter = reporter();
        // After 100 registrations with distinct keys, the reporter reports its pending limit as
        // reached.
        for (int i = 0; i < 100; i++) {
            reporter.register(endpoint("endpoint" + i));
        }
        assertTrue(reporter.isPendingLimitReached());
        // Both of these come after the limit is reached, so they are refused and counted, which
        // makes the refused count 2.
        reporter.register(endpoint("one too many"));
        reporter.register(endpoint("two too many"));
        // The refused key does not appear among the reporter's pending calls.
        assertFalse(TransactionReporter.getPendingCalls(reporter).containsKey("one too many"));

        CacheWarningNotifier warnings = new CacheWarningNotifier(reporter, reporter);
        // The first run posts exactly one event, a WARN whose summary carries the refused count of
        // 2.
        warnings.run();
        assertEquals(1, events.size());
        assertEquals(NotificationSeverity.WARN, events.get(0).getNotificationSeverity());
        assertTrue(events.get(0).getSummary().contains("2"));
        // A second run with no new refusals posts nothing more, so the warning is given once.
        warnings.run();
        assertEquals(1, events.size());

        // the upload reports the limit as the reporter's event type, then sends the waiting ones
        CommonServices.LAST_REPORTS.remove(EventType.AGENT_DIAGNOSTICS);
        new JmsHelperBase(reporter, reporter).run();
        // The event after the warning must be the AGENT_DIAGNOSTICS report of the limit.
        assertEquals(EventType.AGENT_DIAGNOSTICS, events.get(1).getType());
        // Once the upload has run, the limit is no longer reported as reached, and endpoint0, one
        // of the uploaded endpoints, now gives a non-null result from register.
        assertFalse(reporter.isPendingLimitReached());
        assertNotNull(reporter.register(endpoint("endpoint0")));
    }
}
