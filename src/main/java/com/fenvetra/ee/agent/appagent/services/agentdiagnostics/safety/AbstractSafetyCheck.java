package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.collections.bounded.BoundedBuffer;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * A safety check over a bounded buffer: the subclass acts when the check trips on the buffer ({@link #onEnabled})
 * and decides from the buffer's fill ratio whether to lift it ({@link #checkRatio}).
 */
public abstract class AbstractSafetyCheck {

    protected AbstractSafetyCheck(CommonServices services, Scheduler executor, IConfigManager config, String name, String type) {
    }

    protected abstract Logger getLogger();

    protected abstract void onEnabled(BoundedBuffer buffer);

    protected abstract void checkRatio(BoundedBuffer buffer);
}
