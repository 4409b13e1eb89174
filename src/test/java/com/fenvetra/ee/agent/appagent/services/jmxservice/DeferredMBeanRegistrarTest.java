/*
 * Hands a standard MBean to the deferred registrar under a name in the platform server's default
 * domain, then reads its Count attribute straight from the platform server. The finally block
 * removes the MBean so that the name stays free for later tests in the same JVM.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import static org.junit.Assert.assertEquals;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.junit.Test;

public class DeferredMBeanRegistrarTest {

    public interface ProbeMBean {
        int getCount();
    }

    public static class Probe implements ProbeMBean {
        public int getCount() {
            return 7;
        }
    }

    @Test
    public void pastTheDelayAnMBeanIsRegisteredOnTheServerOfItsDomain() throws Exception {
        MBeanServer platform = ManagementFactory.getPlatformMBeanServer();
        // The domain is taken from the platform server's default domain, so the registrar has to
        // place the MBean on that server.
        ObjectName name = new ObjectName(platform.getDefaultDomain() + ":type=Probe,name=registrarTest");
        new DeferredMBeanRegistrar().registerMBean(new StandardMBean(new Probe(), ProbeMBean.class), name);
        try {
            // Nothing waits before this read, so the MBean must already be on the platform server
            // when registerMBean returns.
            assertEquals(7, platform.getAttribute(name, "Count"));
        } finally {
            platform.unregisterMBean(name);
        }
    }
}
