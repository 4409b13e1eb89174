/*
 * Captures the app agent's operation events without a controller. The binding, agent, config
 * manager and channel are dynamic proxies, and the EventReporter's event service puts each posted
 * event on a queue. The static reportCompletion and reportFailure calls are made in that order,
 * and each resulting event is taken from the queue before the next call. A completion must come
 * out as INFO and not as a failed thread-dump type; a failure must come out as ERROR with that
 * type.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.fenvetra.ee.agent.appagent.kernel.EventReporter;
import com.fenvetra.ee.agent.appagent.kernel.OperationCall;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.IEventSender;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.events.AgentEventData;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The events of an app agent operation: its failure goes out as an error, its completion not.
 */
public class AppAgentEventReporterTest {

    /**
     * Answers the one named method with the given value and every other method with null; for a
     * method that returns a primitive, that null makes the proxy call throw NullPointerException.
     */
    private static Object proxy(Class<?> type, final String name, final Object answer) {
        return Proxy.newProxyInstance(AppAgentEventReporterTest.class.getClassLoader(), new Class<?>[] { type },
                (p, method, args) -> method.getName().equals(name) ? answer : null);
    }

    @Test
    public void aCompletedOperationIsSentAsInformationAndAFailedOneAsAnError() throws Exception {
        final BlockingQueue<AgentEventData> sent = new LinkedBlockingQueue<AgentEventData>();
        // The channel's node id is 7, and the only other channel method it answers returns null.
        IConfigurationChannel channel = (IConfigurationChannel) proxy(IConfigurationChannel.class, "getNodeID", 7L);
        // Overriding getEventService sends each event to the queue instead of the real event
        // service.
        final EventReporter reporter = new EventReporter(channel) {
            public CommonServices getEventService() {
                return new CommonServices() {
                    public void postEvent(AgentEventData event) {
                        sent.add(event);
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
            }
        };
        // The agent's config manager hands out the same channel, so the reporter and the agent see
        // the same node id.
        final OperationCall agent = (OperationCall) proxy(OperationCall.class, "getConfigManager",
                proxy(IConfigManager.class, "getIConfigChannel", channel));
        // The reporter serves as the common services provider, so events reported through the
        // binding reach its queue.
        AgentBinding binding = (AgentBinding) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AgentBinding.class },
                (p, method, args) -> "getAgent".equals(method.getName()) ? agent
                        : "getCommonServicesProvider".equals(method.getName()) ? reporter : null);

        AppAgentEventReporter.reportCompletion(new AppAgentOperation(), null, binding);
        // Waits up to 10 s, so an event posted on another thread is still caught; if no event
        // comes, poll returns null and the next line fails.
        AgentEventData completion = sent.poll(10, TimeUnit.SECONDS);
        assertEquals(NotificationSeverity.INFO, completion.getNotificationSeverity());
        assertNotEquals(EventType.THREAD_DUMP_ACTION_FAILED, completion.getType());

        // The exception stands as the failure's cause; its message is not checked.
        AppAgentEventReporter.reportFailure(new AppAgentOperation(), null, new IllegalStateException("no dump"), binding);
        AgentEventData failure = sent.poll(10, TimeUnit.SECONDS);
        assertEquals(NotificationSeverity.ERROR, failure.getNotificationSeverity());
        assertEquals(EventType.THREAD_DUMP_ACTION_FAILED, failure.getType());
    }
}
