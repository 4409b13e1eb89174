/*
 * Singleton that starts agent nodes and keeps track of them, each a MultiAgentLauncher keyed by
 * AgentId. createEnvironment must run first, because it sets the install and runtime directories
 * and builds the jar class path. startProxy then does one of three things: it schedules a new
 * launcher on a NodeStartTask, reports the data socket directory of a launcher that is still
 * starting, or, for a registered node, fetches that node's configuration reflectively.
 * mapOfStartingAgents and mapOfStartNodeRequestLocks are shared with NodeStartTask to coordinate
 * concurrent requests for the same AgentId. The package-level static accessors give the task the
 * inherited state it needs.
 */
package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import appdynamics.pb.PHPAgentProtobufs.ConfigResponse;
import appdynamics.pb.PHPAgentProtobufs.StartNodeResponse;

import com.appdynamics.ee.agent.proxy.BtDetailsDescriber;
import com.appdynamics.ee.agent.proxy.bootstrap.ProxyBootstrap;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.AgentId;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.MultiAgentManagerService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ProxyMultiNodeManager extends MultiAgentManagerService {

    /**
     * Created once in the static initializer.
     */
    private static ProxyMultiNodeManager instance;
    protected String originalInstallDir;
    
    protected static Logger logger;
    /**
     * Holds launchers that have been handed to a NodeStartTask but are not yet loaded. The task
     * removes the entry when load finishes or throws, and startProxy's catch removes it too.
     */
    protected static BoundedMap<AgentId, MultiAgentLauncher> mapOfStartingAgents;
    /**
     * Holds one lock object per AgentId, which serializes start requests and the NodeStartTask for
     * that node.
     */
    protected static final BoundedMap<AgentId, Object> mapOfStartNodeRequestLocks;

    public static ProxyMultiNodeManager getInstance() {
        return instance;
    }

    /**
     * Private, so the only instance is the one built in the static block.
     */
    private ProxyMultiNodeManager() {
    }

    public void createEnvironment(String installDir, String runtimeDir) throws IOException, URISyntaxException {
        // The agent map is created only when absent, so calling this again keeps the nodes already
        // registered.
        if (mapOfAgents == null) {
            mapOfAgents = new BoundedMap<>();
        }
        
        this.originalInstallDir = installDir;
        this.originalAgentRuntimeDir = runtimeDir;
        // classPath must be set before any NodeStartTask runs, because the task passes it to load.
        classPath = setClassPath(this.originalInstallDir);
        System.setProperty(decodedStrings[3], this.originalInstallDir); 
    }

    /**
     *  Exposed to create a new node or return data socket dir for previously started node  
     */
    public StartNodeResponse.Builder startProxy(Properties startMsg) throws Exception {
        ConfigResponse msg = null;
        StartNodeResponse.Builder builder = StartNodeResponse.newBuilder();
        MultiAgentLauncher nodeToStart = null;
        ClassLoader classLoader;
        String dataSocketDirPath = null;
        boolean retrieveExisting = false;
        
		try {
            if (!enabled) {
                // While the manager is not enabled, the start message is first passed, as a
                // string, to createInitialCustomStartAgent.
                createInitialCustomStartAgent(createString(startMsg));
                logger.info(decodedStrings[20]);
            }
    
			// nextAgentNum advances only when a NodeStartTask registers a node.
			nodeToStart = new MultiAgentLauncher(nextAgentNum, new File(originalAgentRuntimeDir).getCanonicalPath(), this, startMsg);
    
            AgentId agentId = nodeToStart.getAgentInfo();
            // There are three cases. A registered node takes the retrieve-existing path, a node
            // still starting reports its socket directory, and anything else goes on to the
            // per-agent lock.
            if (mapOfAgents.containsKey(agentId) == false) {
                MultiAgentLauncher launcherStarted = mapOfStartingAgents.get(agentId);
                if (launcherStarted == null) {
                    Object reqLock = null;
                    
                    // Get-or-create runs under the map's own monitor, so two threads racing for
                    // the same new AgentId end up with the same lock object.
                    synchronized (mapOfStartNodeRequestLocks) {
                        reqLock = mapOfStartNodeRequestLocks.get(agentId);
                        if (reqLock == null) {
                            reqLock = new Object();
                            mapOfStartNodeRequestLocks.put(agentId, reqLock);
                        }
                    }

                    synchronized (reqLock) {
                        if (mapOfAgents.containsKey(agentId) == false) {
                            logger.info(BtDetailsDescriber.concatFour(decodedStrings[15], nodeToStart.getApplicationName(), nodeToStart.getComponentName(), nodeToStart.getNodeName()));
    
                            // A request that waited on the lock while another scheduled the node
                            // finds that launcher here and reports its directory instead of
                            // scheduling again.
                            launcherStarted = mapOfStartingAgents.get(agentId);
                            if (launcherStarted == null) {
			    	        // The agent args are read only after configureSockets has run on the
			    	        // launcher, and they are what the response reports as the data socket
			    	        // directory.
			    	        ProxyBootstrap.configureSockets(nodeToStart, startMsg);
                                dataSocketDirPath = nodeToStart.getAgentArgs();
                                logger.info(decodedStrings[12] + agentId.toString() + decodedStrings[17] + dataSocketDirPath);
                                // The launcher is recorded while the lock is still held, before
                                // scheduling. Later requests therefore see it, and the zero-delay
                                // task cannot proceed until this block exits.
                                mapOfStartingAgents.put(agentId, nodeToStart);
                                AgentConfiguration.getScheduler().schedule(new NodeStartTask(this, nodeToStart), 0L, AgentTimeUnit.MILLISECONDS);
                            } else {
                                dataSocketDirPath = launcherStarted.getAgentArgs();
                                logger.info(decodedStrings[10] + launcherStarted.getAgentInfo().toString() + decodedStrings[22] + dataSocketDirPath);
                            }                    
                        } else {
                            retrieveExisting = true;
                        }
                    }
                } else {
                    dataSocketDirPath = launcherStarted.getAgentArgs();
                    logger.info(decodedStrings[10] + launcherStarted.getAgentInfo().toString() + decodedStrings[22] + dataSocketDirPath);
                }
            } else {
                retrieveExisting = true;
            }    
    
            if (retrieveExisting) {
                if (logger.isDebugEnabled()) {
                    logger.debug(decodedStrings[18]);
                }
                
                // If no launcher is registered under the AgentId, only an error is logged and no
                // config response is set.
                MultiAgentLauncher agentStarted = (MultiAgentLauncher) mapOfAgents.get(agentId);
                if (agentStarted != null) {
                    dataSocketDirPath = agentStarted.getAgentArgs();
                    // Every class is loaded through the node's own class loader. A static no-arg
                    // method yields an object, which is waited on with -1 and then asked for a
                    // message. A static no-arg entry method then yields an object that turns that
                    // message into bytes.
                    classLoader = agentStarted.getClassLoader();
                    Class<?> nodeEntryClass = classLoader.loadClass(decodedStrings[11]);
                    Class<?> serviceMsgClass = classLoader.loadClass(decodedStrings[16]);
                    Class<?> serviceClass = classLoader.loadClass(decodedStrings[13]);
                    Method builderMethod = serviceMsgClass.getMethod(decodedStrings[7]);
                    // Query the running node's configuration reflectively through its own class loader
                    Object messageObj = builderMethod.invoke(null);
                    Method configWaitMethod = serviceClass.getMethod(decodedStrings[9], long.class );
                    configWaitMethod.invoke(messageObj, -1);
                    Method getConfigMessageMethod = serviceClass.getMethod(decodedStrings[8]);
                    Object message = getConfigMessageMethod.invoke(messageObj);
                    Method configBytesMethod  = nodeEntryClass.getMethod(decodedStrings[21], serviceMsgClass);
                    Method initialConfigurationMethod = nodeEntryClass.getMethod(decodedStrings[6]);
                    Object serviceObj = initialConfigurationMethod.invoke(null);
                    byte[] configMessage = (byte[]) configBytesMethod.invoke(serviceObj, message);                    
                    // The bytes are parsed as a protobuf ConfigResponse; a parse failure lands in
                    // the catch below.
                    msg = ConfigResponse.parseFrom(configMessage);
                    builder.setConfigResponse(msg);
                } else {
                    logger.error(decodedStrings[14] + agentId);
                }
            }
		} catch (Exception e) {
			// The exception is not rethrown. The AgentId is dropped from the starting and agent
			// maps, and the launcher is stopped; stopProxyNode accepts null.
			logger.error(decodedStrings[5], e);
			if (nodeToStart != null && nodeToStart.getAgentInfo() != null) {
                mapOfStartingAgents.remove(nodeToStart.getAgentInfo());
                mapOfAgents.remove(nodeToStart.getAgentInfo());
            }
            stopProxyNode(nodeToStart);
		} finally {
            // Always runs, so the returned builder carries a socket directory even after a
            // failure, falling back to a fixed string from the table.
            if (dataSocketDirPath != null) {
                builder.setDataSocketDirPath(dataSocketDirPath);
            } else {
                builder.setDataSocketDirPath(decodedStrings[19]);
            }
        }
        return builder;
    }
    
    /*
     * Stop the nodetInfo instance
     */
    public void stopProxyNode(MultiAgentLauncher nodetInfo) {
        // Errors from stop are logged, not propagated to the caller.
        try {
            if (nodetInfo != null) {
                nodetInfo.stop();
            }
        } catch (Exception e) {
            logger.error(decodedStrings[4], e);
        }
    }

    @Override
    protected URL[] setClassPath(String originalInstallDir) throws MalformedURLException
    {
        File libDirectory = new File(originalInstallDir + decodedStrings[2]);

        final List<File> agentJars = new ArrayList<File>();
        final File[] libFiles = libDirectory.listFiles();
        if (libFiles != null) {
            for (final File file : libFiles) {
                // Skips directories and entries whose names lack the required suffix.
                if (file.getName().endsWith(decodedStrings[0]) == false || file.isDirectory()) {
                    continue;
                }
                agentJars.add(file);
            }
        }
        // Appended last and not checked for existence. For example, two matching jars in the
        // directory give a three-entry URL array, with the directory jars first in listFiles
        // order.
        agentJars.add(new File(originalInstallDir + decodedStrings[1]));

        final URL[] url = new URL[agentJars.size()];
        int i = 0;
        for (final File file : agentJars) {
            url[i] = file.toURI().toURL();
            i++;
        }
        return url;
    }

    // Accessors for the inherited state used by NodeStartTask
    static BoundedMap agentsOf(ProxyMultiNodeManager manager) {
        return manager.mapOfAgents;
    }

    static URL[] appDriverClassPathOf(ProxyMultiNodeManager manager) {
        return manager.appDriverClassPath;
    }

    static String driverClassNameOf(ProxyMultiNodeManager manager) {
        return manager.driverClassName;
    }

    static URL[] classPathOf(ProxyMultiNodeManager manager) {
        return manager.classPath;
    }

    static String agentRuntimeDirOf(ProxyMultiNodeManager manager) {
        return manager.originalAgentRuntimeDir;
    }

    static String baseNodeNameOf(ProxyMultiNodeManager manager) {
        return manager.baseNodeName;
    }

    /**
     * This is a post-increment, so it returns the old value. For example, if the field is 4, it
     * returns 4 and leaves the field at 5.
     */
    static int incrementNextAgentNum(ProxyMultiNodeManager manager) {
        return manager.nextAgentNum++;
    }

    // Decoded string constants
    private static final String[] decodedStrings;

    static {
        // Builds the 23-entry message table once. The same block then creates the singleton, the
        // logger and the two coordination maps.
        String[] strings = new String[23];
        strings[0] = decodeString(toCipherChars(""));
        strings[1] = decodeString(toCipherChars(""));
        strings[2] = decodeString(toCipherChars(""));
        strings[3] = decodeString(toCipherChars(""));
        strings[4] = decodeString(toCipherChars(""));
        strings[5] = decodeString(toCipherChars(""));
        strings[6] = decodeString(toCipherChars(""));
        strings[7] = decodeString(toCipherChars(""));
        strings[8] = decodeString(toCipherChars(""));
        strings[9] = decodeString(toCipherChars(""));
        strings[10] = decodeString(toCipherChars(""));
        strings[11] = decodeString(toCipherChars(""));
        strings[12] = decodeString(toCipherChars(""));
        strings[13] = decodeString(toCipherChars(""));
        strings[14] = decodeString(toCipherChars(""));
        strings[15] = decodeString(toCipherChars(""));
        strings[16] = decodeString(toCipherChars(""));
        strings[17] = decodeString(toCipherChars(""));
        strings[18] = decodeString(toCipherChars(""));
        strings[19] = decodeString(toCipherChars(""));
        strings[20] = decodeString(toCipherChars(""));
        strings[21] = decodeString(toCipherChars(""));
        strings[22] = decodeString(toCipherChars(""));
        decodedStrings = strings;
    	instance = new ProxyMultiNodeManager();
        logger = Logger.getLogger(decodeString(toCipherChars("")));
    	mapOfStartingAgents = new BoundedMap<AgentId, MultiAgentLauncher>();
    	mapOfStartNodeRequestLocks = new BoundedMap<AgentId, Object>();
	}
    
    /**
     * Only a one-char string has its char XORed with a fixed constant before decodeString applies
     * its key; longer and empty strings pass through unchanged.
     */
    private static char[] toCipherChars(String currString) {
        char[] arr = currString.toCharArray();
        if (arr.length == 1) {
            arr[0] ^= 2 ^ 0x5C;
        }
        return arr;
    }
    /**
     * Same in-place five-position XOR scheme as NodeStartTask.decodeString, with a different key.
     */
    private static String decodeString(char[] arr) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] ^= (int) ((i % 5 == 0) ? 43 : (i % 5 == 1) ? 54 : (i % 5 == 2) ? 28 : (i % 5 == 3) ? 103 : 94);
        }
        return new String(arr).intern();
    }
}
