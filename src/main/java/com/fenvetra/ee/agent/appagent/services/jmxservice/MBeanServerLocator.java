package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

/**
 * Finds the MBeanServer that the agent can use.
 */
@Deprecated
public class MBeanServerLocator
{
    private static final Logger logger = Logger.getLogger(decodeXorString(toXorChars("")));
    
    
    private static final String[] messages = new String[]{
        decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")),
        decodeXorString(toXorChars("")),
        decodeXorString(toXorChars(""))
    };
    
    
    /**
     * Returns the instance of MBeanServer that the agent can use.
     * @return the MBeanServer instance registered in the platform.  Null otherwise.
     * @see #findPlatformMBeanServer
     * @see #findRegisteredMBeanServer
     */
    public MBeanServer getMBeanServer()
    {
        return findPlatformMBeanServer();
    }
    
    
    /**
     * Find the platform's MBeanServer.
     * @return the {@link ManagementFactory#getPlatformMBeanServer platform's MBeanServer} or <b>null</b>
     */
    private MBeanServer findPlatformMBeanServer()
    {
        MBeanServer platformMBeanServer = null;
        try 
        { 
            platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
            logger.debug(messages[6] + platformMBeanServer );
        }
        catch (Exception e) 
        { 
            logger.debug(messages[7] + e.getMessage() );
        }
        return platformMBeanServer;
    }

    
    /**
     * Find one registered MBeanServer.  
     * This is an alternative method for finding the MBeanServer.  
     *
     * @return one registered MBeanServer that contains MBeans matching the query, or <b>null</b>
     */
    private MBeanServer findRegisteredMBeanServer()
    {
        final boolean singlePass = AgentFlags.prevMbs;
        MBeanServer mbeanServer = null;

        try
        {
            List mbeanServerList = MBeanServerFactory.findMBeanServer(null);
            final ObjectName queryPattern = new ObjectName(messages[4]);

            logger.debug(messages[3] + mbeanServerList );

            // returns the first MBeanServer found containing matching MBeans
            for (Iterator serversIter = mbeanServerList.iterator(); serversIter.hasNext();)
            {
                MBeanServer server = (MBeanServer) serversIter.next();

                Set matchingMBeans = server.queryMBeans(queryPattern, null);

                if (matchingMBeans.size()>0)
                {
                    mbeanServer = server;
                    logger.info(messages[2] + server +
                                messages[1] + matchingMBeans);

                    break;
                }

                if (singlePass) break;
            }

            if (mbeanServer==null)
            {
                logger.info(messages[0]);
            }

        }
        catch(Exception e)
        {
            logger.debug(messages[5] + e.getMessage());
        }

        return mbeanServer;
    }
    
    
/********************************************************************
// Simple string obfuscation helpers.  
********************************************************************/     


    /**
     * A <emph>very weak</emph> encoding algorithm used to obfuscate strings.
     * This is <b>not</b> a security measure for encryption.
     * @param encoded char array to decode
     * @return the decoded string
     */
    private static String decodeXorString(char[] encoded)
    {
        final int size = encoded.length;
        final char[] keys = new char[]{0x7d, 0x5a, 0x8, 0x2a, 0x35};
        for (int idx=0; idx < size; idx++)
        {
            encoded[idx] = (char)(encoded[idx] ^ keys[idx % 5]);
        }
        return new String(encoded).intern();
    }
    
    
    /**
     * Converts the string to chars, XOR-ing the first char when the string is shorter than two chars.
     * This is <b>not</b> a security measure for encryption.
     * @param s string to convert 
     * @return the chars of the string
     */
    private static char[] toXorChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // XOR on 1st element
            chars[0] = (char)(chars[0] ^ 0x35);
        }
        return chars;
    }
}
