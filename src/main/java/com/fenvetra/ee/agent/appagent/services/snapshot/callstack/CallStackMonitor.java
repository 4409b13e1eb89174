package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.kernel.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Applies the snapshot service's call-stack properties to the call-stack filter when the service
 * starts: the included and excluded classes, the depth limit and the most frames kept. A later
 * change of one of them is logged; the filter takes it at the next start.
 */
public class CallStackMonitor implements ConfigChangeListener, ServicePropertyListener {

    private static final Logger logger = Logger.getLogger(CallStackMonitor.class.getName());

    private final CallStackFilter filter;

    public CallStackMonitor(CallStackFilter filter, String includedClasses, String excludedClasses, String depthLimit,
                            String maxDepth) {
        this.filter = filter;
        apply(includedClasses, excludedClasses, depthLimit, maxDepth);
    }

    private void apply(String includedClasses, String excludedClasses, String depthLimit, String maxDepth) {
        if (includedClasses != null) {
            filter.setIncludedClasses(includedClasses);
        }
        if (excludedClasses != null) {
            filter.setExcludedClasses(excludedClasses);
        }
        if (depthLimit != null) {
            filter.setDepthLimit(depthLimit);
        }
        if (maxDepth != null) {
            filter.setMaxDepth(maxDepth);
        }
    }

    @Override
    public void servicePropertyChanged(String serviceName, String name, String newValue) {
        logger.info("Call-stack property " + name + " changed to " + newValue + "; it applies at the next start");
    }
}
