package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Takes the finished snapshots and, on each run, turns them into request segments for the
 * dispatcher; a snapshot that has no call graph yet waits in the hotspot candidate cache, where
 * the graph task builds its graph and stores it.
 */
public class SnapshotSerializer implements CleanupHook {

    private static final Logger LOG = Logger.getLogger(SnapshotSerializer.class);

    private final IConfigurationChannel configChannel;

    private final SnapshotDispatcher dispatcher;

    private final SnapshotCache candidates;

    private final ConcurrentLinkedQueue<SnapshotRequest> pending = new ConcurrentLinkedQueue<SnapshotRequest>();

    private volatile boolean enabled;

    public SnapshotSerializer(IConfigurationChannel configChannel, SnapshotDispatcher dispatcher, SnapshotCache candidates) {
        this.configChannel = configChannel;
        this.dispatcher = dispatcher;
        this.candidates = candidates;
    }

    public void start() {
        enabled = true;
    }

    public void stop() {
        enabled = false;
        pending.clear();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void submit(SnapshotRequest request) {
        if (enabled) {
            pending.offer(request);
        }
    }

    public void run() {
        if (!configChannel.isInitializedAndAgentEnabled()) {
            return;
        }
        SnapshotRequest request;
        while ((request = pending.poll()) != null) {
            try {
                if (request.getCallGraph() == null && candidates.accepts(request)) {
                    continue;
                }
                dispatcher.submitRequest(request);
            } catch (Throwable t) {
                LOG.error(String.valueOf(request), t);
            }
        }
    }
}
