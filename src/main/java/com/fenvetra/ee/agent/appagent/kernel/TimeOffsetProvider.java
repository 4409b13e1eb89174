package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.commonservices.TimeOffset;

/**
 * The shift from this JVM's clock to the controller's, as the configuration channel's skew handler
 * measured it; none while the agent has no kernel or no channel yet.
 */
public final class TimeOffsetProvider {
    private TimeOffsetProvider() {
    }

    public static TimeOffset getTimeOffset() {
        TimeOffset offset = new TimeOffset();
        IAgentKernel kernel = JavaAgent.getInstance().getAgentKernel();
        if (kernel == null || kernel.getConfigManager() == null || kernel.getConfigManager().getIConfigChannel() == null) {
            return offset;
        }
        SkewHandler skew = kernel.getConfigManager().getIConfigChannel().getSkewHandler();
        long shift = skew == null ? 0 : skew.toServerTime(0);
        offset.enabled = shift != 0;
        offset.positive = shift > 0;
        offset.offset = Math.abs(shift);
        return offset;
    }
}
