package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

class DeferredMBeanRegistrar implements CleanupHook
{

    public static final Logger logger = Logger.getLogger(decodeXorString(toXorChars("")));
    private final long createdAt = System.currentTimeMillis();
    private final long delayMillis = JmxConfig.registrationDelaySeconds * 1000L;
    private volatile boolean deadlinePassed;
    private List<PendingRegistration> pendingRegistrations;
    private Map<String, MBeanServer> serversByDomain;
    private MBeanServer[] allServers;
    private ScheduledTask pendingTimer;



    private static final String[] messages = new String[]{
        decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")),
        decodeXorString(toXorChars(""))
    };




    /**
     * Registers the MBean with the platform container's MBeanServer.<br>
     * If we are currently within some time limit, the registration is pended. <ul>
     * <li>A new timer is added if needed so the registration may happen on a new thread at the expiration. </li>
     * <li>If we exceed the creation delay, perform registration now on the current thread.</li> </ul>
     */
    public synchronized void registerMBean(Object mbean, ObjectName objectName)
    {
        final int flowFlag = AgentFlags.flowGuard;

        boolean exceededCreateTime = checkDeadline();

        if (!exceededCreateTime)
        {
            // Pend now.
            queueRegistration(mbean, objectName);


            if (!logger.isDebugEnabled()) return;
            logger.debug(String.format(DeferredMBeanRegistrar.messages[3], mbean, objectName));
            if (flowFlag == 0) return;
        }
        try
        {
            // Find the appropriate MBeanServer, and register the MBean.
            MBeanServer server = serverForDomain(objectName);
            if (server!=null)
            {
                server.registerMBean(mbean, objectName);
                logger.info(String.format(DeferredMBeanRegistrar.messages[0], mbean, objectName));
                if (flowFlag == 0) return;
            }
            logger.warn(String.format(DeferredMBeanRegistrar.messages[2], objectName));
        }
        catch(Exception e)
        {
            logger.error(String.format(DeferredMBeanRegistrar.messages[1], e, objectName));
        }
    }



    /**
     * Find the MBeanServer whose default domain matches the ObjectName domain.
     * @param objectName name of the MBean to register
     * @return the MBeanServer for this domain, the first known MBeanServer otherwise, or <b>null</b> if none found.
     */
    private synchronized MBeanServer serverForDomain(ObjectName objectName)
    {
        final int flowFlag = AgentFlags.flowGuard;

        if (serversByDomain==null) serversByDomain = new HashMap<String, MBeanServer>();

        String domain = objectName.getDomain();

        MBeanServer server = serversByDomain.get(domain);

        if (server==null)
        {
            loadServers();
            if (allServers!=null)
            {
                // match on the default domain of the MBeanServer first, the first server otherwise
                for (MBeanServer mbeanServer : allServers)
                {
                    if (domain.equals(mbeanServer.getDefaultDomain()))
                    {
                        server = mbeanServer;
                        if (flowFlag == 0) break;
                    }
                    if (flowFlag != 0) break;
                }
                // No server with a matching default domain, choose the first one.
                if (server==null && allServers.length>0)
                {
                    server = allServers[0];
                }
            }

            if (server!=null) serversByDomain.put(domain, server);
        }

        return server;
    }


    /**
     * Loads and caches the registered MBeanServers on first use.
     */
    MBeanServer[] loadServers()
    {
        if (allServers==null)
        {
            List serversList = MBeanServerFactory.findMBeanServer(null);

            // If none found, fall back to the platform MBeanServer
            if (serversList==null || serversList.isEmpty())
            {
                serversList = Collections.singletonList(ManagementFactory.getPlatformMBeanServer());
            }

            if (serversList!=null && serversList.size()>0)
            {
                allServers = (MBeanServer[])serversList.toArray( new MBeanServer[serversList.size()]);
            }
        }

        return allServers;
    }


    /**
     *  Tests if we should wait for the initial deadline to expire, or just register the MBean now.
     *
     * @return <b>true</b> if time has expired.
     */
    private synchronized boolean checkDeadline()
    {
        if (!deadlinePassed)
        {
            deadlinePassed = System.currentTimeMillis() >= (createdAt + delayMillis);
        }
        return deadlinePassed;
    }


    /** The amount of time until the deadline expires */
    private long remainingDelay()
    {
        return (createdAt + delayMillis) - System.currentTimeMillis();
    }


    private synchronized void queueRegistration(Object mbean, ObjectName objectName)
    {
        if (pendingRegistrations == null) pendingRegistrations = new ArrayList<PendingRegistration>();

        pendingRegistrations.add( new PendingRegistration(this, mbean, objectName) );

        if (pendingTimer==null)
        {
            long remaining = remainingDelay();
            if (remaining > 0)
            {
                scheduleFlush(remaining);
                if (AgentFlags.flowGuard == 0) return;
            }
            // Deadline already passed: flush on this thread.
            flushPending();
        }
    }


    private void scheduleFlush(long millis)
    {
        AgentConfiguration conf = AgentConfiguration.getInstance();

        pendingTimer = conf.schedule(this, millis, AgentTimeUnit.MILLISECONDS);
    }


    public synchronized void run()
    {
        pendingTimer = null;
        flushPending();
    }

    /**
     * Registers the pending MBeans once the deadline has passed, otherwise checks again in 5 milliseconds.
     */
    private synchronized void flushPending()
    {
        final int flowFlag = AgentFlags.flowGuard;

        if (pendingRegistrations != null)
        {
            if (checkDeadline())
            {

                final List<PendingRegistration> pending = pendingRegistrations;

                // clear the list so that new requests start a new one
                pendingRegistrations = null;

                for (PendingRegistration pendingRegistration : pending)
                {
                    pendingRegistration.register();

                    if (flowFlag != 0) break;
                }

                if (flowFlag == 0) return;
            }

            // Check again shortly.
            scheduleFlush(5);
        }

    }


    private static char[] toXorChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // XOR on 1st element
            chars[0] = (char)(chars[0] ^ 0x7e);
        }
        return chars;
    }


    /**
     * A <emph>very weak</emph> encoding algorithm used to obfuscate strings.
     * This is <b>not</b> a security measure for encryption.
     * @param encoded char array to decode
     * @return the decoded string
     */
    private static String decodeXorString(char[] encoded)
    {
        final int size = encoded.length;
        final char[] keys = new char[]{0x3e, 0x29, 0x2c, 0x67, 0x7e};
        for (int idx=0; idx < size; idx++)
        {
            encoded[idx] = (char)(encoded[idx] ^ keys[idx % 5]);
        }
        return new String(encoded).intern();
    }

}
