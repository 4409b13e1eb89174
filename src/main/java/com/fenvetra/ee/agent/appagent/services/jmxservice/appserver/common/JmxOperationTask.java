/*
 * Invokes a no-argument operation on a fixed MBean when run. It looks the MBean name up in the
 * servers known to MBeanServerFactory. On a server where the name is registered, it calls the
 * operation, logs the result, disables the registry's JMX rules and has the service refresh its
 * metrics. JmxPollingScheduler builds a new task each time it schedules, passing its own registry
 * and service.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public class JmxOperationTask implements CleanupHook {
    private static final Logger logger = Logger.getLogger(decodeString(encodeChars("")));
    public JmxOperationTask(final JmxMetricRuleRegistry monitor, final JmxService reporter) {
        this.monitor = monitor;
        this.reporter = reporter;
    }

    @Override
    public void run() {
        boolean controlFlag = AgentFlags.controlFlag;
        try {
            // A malformed name throws here and is caught below, so nothing is invoked.
            final ObjectName oname = new ObjectName(strings[2]);
            final List servers = MBeanServerFactory.findMBeanServer(null);
            if (null != servers && !servers.isEmpty()) {
                for (int j = 0; j < servers.size(); j++) {
                    final MBeanServer server = (MBeanServer) servers.get(j);
                    final Set names = server.queryNames(oname, null);
                    if (null != names && !names.isEmpty()) {
                        logger.info(strings[1]);
                        // Empty argument and signature arrays call the operation with no
                        // parameters; its result is only logged.
                        final Object result = server.invoke(oname, strings[0], new Object[0], new String[0]);
                        logger.info(strings[3] + result);
                        // the jmx monitor is disabled
                        monitor.disableRules();
                        logger.info(strings[6]);
                        reporter.refreshMetrics();
                    }
                    // When controlFlag is set, only the first server is examined, whether it
                    // matched or not.
                    if(controlFlag) {
                        break;
                    }
                }
                // With controlFlag clear, every server is examined and the method ends here. The
                // not-found log is therefore reached only for a null or empty server list, or when
                // controlFlag is set.
                if (!controlFlag) {
                    return;
                }
            }
            logger.info(strings[4] + oname +"");
        } catch (final Throwable e) {
            logger.error(strings[5], e);
        }
    }
    static {
        // Entry 0 is the operation name, entry 2 the MBean name and the others log texts, all
        // built once at class load.
        strings = new String[]{
                decodeString(encodeChars("")),
                decodeString(encodeChars("")),
                decodeString(encodeChars("")),
                decodeString(encodeChars("")),
                decodeString(encodeChars("")),
                decodeString(encodeChars("")),
                decodeString(encodeChars("")),
        };
    }
    private static  char[] encodeChars(String s) {
        char[] datas= s.toCharArray();
        int enc;
        if(datas.length== 1) {
            enc = '\u0063';
            datas[0]=(char)(datas[0]^enc);
        }
        return  datas;
    }
    private static  String decodeString(char[] datas) {
        char[] key = new char[]{'\u0029', '\u0052', '\u0020', '\u0076', '\u0063'};
        for (int i = 0, keyLength = key.length, n = datas.length; i < n; i++) datas[i] ^= key[i % keyLength];
        return new String(datas).intern();
    }
    private static final String strings[];
    private JmxMetricRuleRegistry monitor;
    private JmxService reporter;
}
