/*
 * Starts the proxy process. Class loading first fills the string constants from char arrays. It
 * then sets up log4j from the agent install directory and prepares the multi-node manager, exiting
 * the JVM if that fails. main picks a request port or a socket directory from system properties
 * and starts ProxyBootstrap with all system properties. When a flag property is true, it also
 * starts proxies through ProxyMultiNodeManager, using properties copied by buildStartupProperties.
 */
package com.appdynamics.ee.agent.proxy.bootstrap;

import com.appdynamics.ee.agent.proxy.bootstrap.multiagent.ProxyMultiNodeManager;
import com.appdynamics.ee.agent.proxy.kernel.Proxy;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AppAgentException;
import com.fenvetra.ee.agent.util.NoOpExitCall;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.FileAccessUtil;
import com.fenvetra.util.org.apache.log4j.LogManager;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.util.org.apache.log4j.xml.DOMConfigurator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This class is the entry point into the proxylet.
 */
public class ProxyControlEntryPoint {

    private static final String configFileName;
    private static final String[] decodeStrings;
    static {
// Assigns fields declared further down. This block runs before the logging block below, so
// configFileName is already set when that block builds the log config path.
nodeIdProperty = toDecodedString(toCharArray(""));
configFileName = toDecodedString(toCharArray(""));
proxyEnabledProperty = toDecodedString(toCharArray(""));
bootstrapPropertyKey = toDecodedString(toCharArray(""));

// main and buildStartupProperties read this array by fixed index, so the size of 37 and each
// slot's position must stay in step with those reads.
decodeStrings = new String[37];
decodeStrings[0] = toDecodedString(toCharArray(""));
decodeStrings[1] = toDecodedString(toCharArray(""));
decodeStrings[2] = toDecodedString(toCharArray(""));
decodeStrings[3] = toDecodedString(toCharArray(""));
decodeStrings[4] = toDecodedString(toCharArray(""));
decodeStrings[5] = toDecodedString(toCharArray(""));
decodeStrings[6] = toDecodedString(toCharArray(""));
decodeStrings[7] = toDecodedString(toCharArray(""));
decodeStrings[8] = toDecodedString(toCharArray(""));
decodeStrings[9] = toDecodedString(toCharArray(""));
decodeStrings[10] = toDecodedString(toCharArray(""));
decodeStrings[11] = toDecodedString(toCharArray(""));
decodeStrings[12] = toDecodedString(toCharArray(""));
decodeStrings[13] = toDecodedString(toCharArray(""));
decodeStrings[14] = toDecodedString(toCharArray(""));
decodeStrings[15] = toDecodedString(toCharArray(""));
decodeStrings[16] = toDecodedString(toCharArray(""));
decodeStrings[17] = toDecodedString(toCharArray(""));
decodeStrings[18] = toDecodedString(toCharArray(""));
decodeStrings[19] = toDecodedString(toCharArray(""));
decodeStrings[20] = toDecodedString(toCharArray(""));
decodeStrings[21] = toDecodedString(toCharArray(""));
decodeStrings[22] = toDecodedString(toCharArray(""));
decodeStrings[23] = toDecodedString(toCharArray(""));
decodeStrings[24] = toDecodedString(toCharArray(""));
decodeStrings[25] = toDecodedString(toCharArray(""));
decodeStrings[26] = toDecodedString(toCharArray(""));
decodeStrings[27] = toDecodedString(toCharArray(""));
decodeStrings[28] = toDecodedString(toCharArray(""));
decodeStrings[29] = toDecodedString(toCharArray(""));
decodeStrings[30] = toDecodedString(toCharArray(""));
decodeStrings[31] = toDecodedString(toCharArray(""));
decodeStrings[32] = toDecodedString(toCharArray(""));
decodeStrings[33] = toDecodedString(toCharArray(""));
decodeStrings[34] = toDecodedString(toCharArray(""));
decodeStrings[35] = toDecodedString(toCharArray(""));
decodeStrings[36] = toDecodedString(toCharArray(""));
    }
    private static final Logger logger;
    
    static {
        
        // initialize the log manager
        try {
            String agentInstallDir = Proxy.resolveInstallDir();
            // The path is the install dir, then JavaAgent.CONF_DIR_NAME, then configFileName,
            // joined with the platform separator.
            String logConfigFileName = agentInstallDir + File.separator + JavaAgent.CONF_DIR_NAME + File.separator + configFileName;
            // The log directory property falls back to the install dir when unset, and is passed
            // through resolveAgentFile before use.
            String agentLogDirProperty = System.getProperty(toDecodedString(toCharArray("")), agentInstallDir);
            String agentLogDir = Proxy.resolveAgentFile(agentLogDirProperty);
            FileAccessUtil.checkFile(new File(logConfigFileName), true, false);
            // Set before DOMConfigurator reads the XML, so the configuration can resolve
            // agent.log.dir when it is loaded.
            System.setProperty("agent.log.dir", agentLogDir);
            LogManager.setRepositorySelector(new NoOpExitCall(), null);
            DOMConfigurator.configure(logConfigFileName);
            FileAccessUtil.checkDirectory(agentLogDir, true, true);
            Map<String, String> params = new HashMap<String,String>();
            params.put(toDecodedString(toCharArray("")), toDecodedString(toCharArray("")));
            // The manager is configured with a single-entry map before createEnvironment.
            // createEnvironment receives the unresolved log dir property, not the resolved
            // agentLogDir.
            ProxyMultiNodeManager pmnm = ProxyMultiNodeManager.getInstance();
            pmnm.configure(params);
            pmnm.createEnvironment(agentInstallDir, agentLogDirProperty);            
        } catch(Exception ex) {
            // Logging may not be set up at this point, so the failure goes to stdout. Exit status
            // 0 is used even here, and logger is never assigned on this path.
            System.out.println(toDecodedString(toCharArray("")));
            ex.printStackTrace();
            System.exit(0);
        }
        
        // Assigned only after the try, so it exists only once logging setup has completed.
        logger = Logger.getLogger(toDecodedString(toCharArray("")));
        
        
    }
    
    public static final String bootstrapPropertyKey;

    /**
     * Set in the first static block. main reads nodeIdProperty as the request-port property and
     * proxyEnabledProperty as the switch for the multi-node start.
     */
    private static final String proxyEnabledProperty;
    private static final String nodeIdProperty;

    
    /**
     * Copies selected system properties into a fresh Properties under different keys. Absent
     * properties are skipped, so the result may be empty. main calls this only when the enable
     * flag is true.
     */
    private static Properties buildStartupProperties()  {
        Properties rv = new Properties();
        String prop = null;
        if ( ( prop = System.getProperty(decodeStrings[14]) ) != null  ) {
            rv.put(decodeStrings[15], prop);
        }
        if ( ( prop = System.getProperty(decodeStrings[13] ) ) != null )  {
            rv.put(decodeStrings[0], prop);
            
        }

        if ( ( prop = System.getProperty(decodeStrings[5] ) ) != null ) {
            rv.put(decodeStrings[6], prop);
        }

        if ( ( prop = System.getProperty(decodeStrings[16] ) ) != null )  {
            rv.put(decodeStrings[8], prop);            
        }
        if ( ( prop = System.getProperty(decodeStrings[2]) ) != null ) {
            rv.put(decodeStrings[21], prop);
        }
        // Any text that parseBoolean does not accept becomes false, so the stored value is always
        // the string true or false.
        if ( ( prop = System.getProperty(decodeStrings[17] ) ) != null ) {
            rv.put(decodeStrings[9], Boolean.toString(StringUtils.parseBoolean(prop, false)));
        }

        // Nested lookups are copied only when their parent property is present. For example, slot
        // 25 is ignored unless slot 23 is set, and slot 10 needs both slots 1 and 4.
        if ( ( prop = System.getProperty(decodeStrings[23]) ) != null ) {
            rv.put(decodeStrings[18], prop);
            if ( ( prop = System.getProperty(decodeStrings[25]) ) != null ) {
                rv.put(decodeStrings[19], prop);
            }
        }
        if ( ( prop = System.getProperty(decodeStrings[1]) ) != null ) {
            rv.put(decodeStrings[12], prop);
            if ( ( prop = System.getProperty(decodeStrings[22]) ) != null ) {
                rv.put(decodeStrings[3], prop);
            }
            if ( ( prop = System.getProperty(decodeStrings[4]) ) != null ) {
                rv.put(decodeStrings[24], prop);

                if ( ( prop = System.getProperty(decodeStrings[10]) ) != null )  {
                    rv.put(decodeStrings[20], prop);
                }
            }
        }
        if ( ( prop = System.getProperty(decodeStrings[11]) ) != null ) {
            rv.put(decodeStrings[7], prop);
        }
        return rv;
        
    }
    
    /**
     * Order matters here. The request port or socket dir must be handed to ProxyBootstrap before
     * startProxy, and the multi-node start happens only after the main proxy is up.
     */
    public static void main(String[] args) {
        try {
            logger.info(decodeStrings[35]);
            
            String socketDir = System.getProperty(decodeStrings[31]);
            // The port property wins: when it is set, the socket directory is not examined at all.
            String servicePortString = System.getProperty(nodeIdProperty);
            if (servicePortString != null) {
                try {
                    // A non-numeric value throws NumberFormatException, a subclass of
                    // IllegalArgumentException. It is caught below and turned into
                    // AppAgentException, which the outer catch logs before exiting.
                    int crPort = Integer.parseInt(servicePortString);
                    logger.info(decodeStrings[27] + crPort);
                    ProxyBootstrap.setRequestPort(crPort);
                } catch (IllegalArgumentException iaex) {
                    throw new AppAgentException(decodeStrings[28]);
                }
            } else if (socketDir != null){
                logger.info(decodeStrings[33] + socketDir);
                FileAccessUtil.checkDirectory(new File(socketDir), true, true);
                ProxyBootstrap.initSocketDir(socketDir);
                // After the socket directory is initialized, a set AgentFlags.controlFlag aborts
                // startup with the same message as the case where neither property is given.
                if (AgentFlags.controlFlag) {
                    throw new AppAgentException(decodeStrings[30]);
                }
            } else {
                    throw new AppAgentException(decodeStrings[30]);
            }

            ProxyBootstrap.startProxy(System.getProperties());

            logger.info(decodeStrings[36]);
            // Missing or unparseable values default to false, so the multi-node start is opt-in.
            boolean startOc = StringUtils.parseBoolean(System.getProperty(proxyEnabledProperty),  false);
            logger.info(decodeStrings[29] + startOc);

            if (startOc) {
            	try {
            		Properties props = buildStartupProperties();
            		ProxyMultiNodeManager.getInstance().startProxy(props);    	
            	} catch (Exception ex) {
            		// A failure here is logged but not rethrown, so the main proxy keeps running
            		// without the multi-node proxies.
            		logger.fatal(decodeStrings[32], ex);
            	}
            }

            // Joining the current thread never returns, which keeps main blocked until the JVM
            // exits. The join is skipped when the named property is set or JavaAgent says not to
            // join.
            if(JavaAgent.shouldJoinMainThread() && (System.getProperty(decodeStrings[26]) == null)) {
                // wait for the jvm to exit
                Thread.currentThread().join();
            }
        } catch (Exception e) {
            // Any exception raised during startup ends here, including those from the port and
            // socket checks, and the process exits with status 0.
            logger.error(decodeStrings[34], e);
            System.exit(0);
        }
    }
    
    /**
     * Only a one-character input gets an extra XOR with 105 here; longer inputs pass through
     * unchanged. toDecodedString then modifies the returned array in place.
     */
    private static char[] toCharArray(String chars) {
        char[] rc = chars.toCharArray();
        if(rc.length == 1) {
            rc[0] = (char)(rc[0] ^ 105);
        }
        return rc;
    }    
    
    /**
     * XORs each char with a key chosen by its position modulo 5, then interns the result so that
     * equal results share one String instance.
     */
    private static String toDecodedString(char[] chars) {
        for(int i = 0, length = chars.length; i < length; i++) {
        	switch(i % 5) {
		        case 0:
		        	// Addition binds tighter than ^, so the key is 31 here, and 60, 103, 20 and
		        	// 105 in the other cases. For example, index 7 gives 7 % 5 = 2 and is XORed
		        	// with 103.
		        	chars[i] = (char)(chars[i] ^ 9 + 22);
		        	break;
		        case 1:
		        	chars[i] = (char)(chars[i] ^ 6 * 10);
		        	break;
		        case 2:
		        	chars[i] = (char)(chars[i] ^ 7 + 96);
		        	break;
		        case 3:
		        	chars[i] = (char)(chars[i] ^ 4 + 16);
		        	break;
		        default:
		        	chars[i] = (char)(chars[i] ^ 105);
		            break;
        	}
        }
        return new String(chars).intern();
    }    
}
