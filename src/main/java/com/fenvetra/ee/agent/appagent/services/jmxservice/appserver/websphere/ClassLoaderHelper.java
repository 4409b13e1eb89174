package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.util.org.apache.log4j.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.loading.ClassLoaderRepository;

public class ClassLoaderHelper
{
    public static final String lookupPrefix;

    /**
     * Method for searching and loading a class in the supplied
     * instance of MBeanServer. Messages are only written when the
     * supplied logger has the TRACE or DEBUG level enabled.
     *
     * @param  mbServer the MBean server in which the class is expected.
     * @param  mbeanClassName String containing full class name of MBean Class.
     * @param  debugLogger an active instance of Logger.
     */
    public static Class loadClass( MBeanServer mbServer, 
                                   String mbeanClassName,
                                   Logger debugLogger   )
        throws ClassNotFoundException 
    {
        Class mbeanClass = null;

        ClassLoaderRepository loaderRepository = 
            MBeanServerFactory.getClassLoaderRepository( mbServer);

        if (null != loaderRepository) {
            // Load MBean STAT class
            mbeanClass = loaderRepository.loadClass(mbeanClassName);
            if (null != mbeanClass) {
                if (debugLogger.isTraceEnabled()) {
                    debugLogger.trace( messages[2] 
                                                  + mbeanClassName 
                                                  + messages[1] 
                                                  + loaderRepository
                                                  + "" );
                }
            }
        }        
        else {
            if (debugLogger.isDebugEnabled()) {
                debugLogger.debug(messages[0]
                         + mbServer
                         + "" );            
            }
        }

        return mbeanClass;
    }

    private static final String[] messages = new String[] {
        fromXorChars("".toCharArray()),
        fromXorChars("".toCharArray()),
        fromXorChars("".toCharArray())
        };        

    static { 
    	lookupPrefix = fromXorChars("".toCharArray());
    }                                                     

    private static String fromXorChars(char[] inputs){
    	int pointer = 0;
    	int ckey = 0;
    	for (char input : inputs){
    		switch (pointer++ % 5) {
			case 0:
				ckey = 34;
				break;
			case 1:
				ckey = 54;
				break;
			case 2:
				ckey = 64;
				break;
			case 3:
				ckey = 33;
				break;
			default:
				ckey = 56;
			}
    		input = (char)(input ^ ckey);
    		inputs[pointer - 1] = input;
    	}
    	// intern the decoded string
    	return new String(inputs).intern();
    }

}
