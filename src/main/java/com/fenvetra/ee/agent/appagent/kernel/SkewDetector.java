package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Measures, each time it runs, how far this JVM's clock is from the controller's: it asks the
 * controller for its time ({@value #TIMESTAMP} of the answer) and takes the middle of the exchange
 * as the moment the controller read its clock.
 */
public class SkewDetector implements SkewHandler, Runnable {
    public static final String TIMESTAMP = "timestamp";
    private static final Logger logger = Logger.getLogger(SkewDetector.class);

    private volatile IConfigurationChannel channel;
    private volatile long offsetMillis;

    public void setChannel(IConfigurationChannel channel) {
        this.channel = channel;
    }

    public long toServerTime(long localTime) {
        return localTime + offsetMillis;
    }

    public void run() {
        IConfigurationChannel ch = channel;
        if (ch == null || !ch.isRegistered()) {
            return;
        }
        Log4jAdapter log = new Log4jAdapter(logger);
        try {
            long sent = System.currentTimeMillis();
            ControllerRequest answer = AgentRuntime.getInstance().executeRequest(AgentRuntime.getInstance()
                    .createConnectivityRequest(ch.getControllerHost(), ch.getControllerPort(), ch.getMachineID(),
                            ch.getNodeIDString(), log), log);
            long received = System.currentTimeMillis();
            String serverTime = answer.getParameter(TIMESTAMP);
            if (serverTime != null) {
                offsetMillis = Long.parseLong(serverTime) - (sent + received) / 2;
            }
        } catch (Exception e) {
            logger.debug("Cannot measure the clock skew with the controller: " + e);
        }
    }
}
