/*
 * Builds one agent instance from its own Properties, optionally filling gaps from the running
 * agent's configuration channel, and starts it in a separate class loader. start saves a fixed set
 * of system properties and writes this instance's settings into them. It then copies a
 * configuration directory keyed by node name and invokes the loaded agent's static entry method,
 * restoring the saved properties in a finally block. If setClassPath and setEntryClassName were
 * called first, initInstance creates an AgentEntry in a child loader of the agent's loader. stop
 * shuts that entry down, then the agent, through reflection.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Loads and starts a single agent instance in its own class loader.
 *
 */
public class AgentBootstrap implements ManagedAgent {

	/**
	 * Shared by every instance; loadAgentEntryMethod and stop only log through it and never throw
	 * from it.
	 */
	protected static Logger logger= Logger.getLogger(xorDecode(xorChars("")));
	/**
	 * Marker stored by captureSystemProperties for keys that had no value; restoreSystemProperties
	 * recognises it by reference identity rather than equals, so only this exact object counts as
	 * unset.
	 */
	private static final String placeholder = xorDecode(xorChars(""));
	private static final String defaultDir = xorDecode(xorChars(""));
	/**
	 * Class looked up through the new agent class loader in loadAgentEntryMethod, only when the
	 * service asks to share classes with the host agent.
	 */
	protected static final String hostAgentClass = xorDecode(xorChars(""));
	/**
	 * Class loaded in stop through the loader that getAgentClassLoader returns.
	 */
	protected static final String shutdownClass = xorDecode(xorChars(""));
	// CheckStyle:off
	private static final String[] lookupStrings= new String[]
	{
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),
	    xorDecode(xorChars("")),};
	// CheckStyle:on

	protected final MultiAgentManagerService service;
	/**
	 * Appended to a node name taken from the running agent, and to the value applySystemProperties
	 * writes under lookupStrings[7], so instances in one JVM differ.
	 */
	private final int agentIndex;

	/**
	 * Besides naming the node, it names the data subdirectory in createAgentDataDir and the
	 * configuration destination in copyConfigDirectory.
	 */
	protected String nodeName;
	private String componentName;
	private String applicationName;
	private String controllerHost;
	private String accountName;
	private String accountKey;
	private String proxyHost;
	private String proxyUser;
	private String proxyPassword;
	private String agentDataDir;
	private boolean useSsl;

	/**
	 * Stays 0 when neither the properties nor the single-agent fallback supply a port.
	 */
	private int controllerPort;
	private int proxyPort;
	protected final String installDir;
	/**
	 * Set only by loadAgentEntryMethod; getAgentClassLoader dereferences it, so initInstance and
	 * stop depend on start having reached that point.
	 */
	protected  Class<?> agentClass;
	/**
	 * Distinct from the class path passed to start: this one, set by setClassPath, feeds the child
	 * loader in initInstance.
	 */
	protected URL[] classPath;
	protected String entryClassName;

	/**
	 * Null until initInstance succeeds; stop skips the entry shutdown while it is null.
	 */
	protected AgentEntry agentInstance;
	/**
	 * Built once on first request, so changes to the fields afterwards are not reflected.
	 */
	private AgentId agentInfo;

	/**
	 * Constructor
	 *
	 * @param agentIndex The agent index, appended to the node name when it is taken from the running agent
	 * @param agentInstallDir The agent install directory
	 * @param service The Multiagent manager service
	 * @param config The configuration properties of this agent instance, may be null
	 * @param useSingleAgentConfig Fill missing values from the running agent's configuration
	 */
    protected AgentBootstrap(int agentIndex, String agentInstallDir, MultiAgentManagerService service, Properties config, boolean useSingleAgentConfig)
    {
    	// agentIndex must be assigned before loadProperties, which appends it to a node name taken
    	// from the configuration channel.
    	this.agentIndex = agentIndex;
    	this.installDir = agentInstallDir;
    	this.service = service;
    	loadProperties(config, useSingleAgentConfig);
	}

    /**
     * Explicit properties win; the single-agent fallback fills only fields still null. SSL,
     * account and proxy settings are never filled from the channel.
     */
    private void loadProperties(Properties config, boolean useSingleAgentConfig) {
    	String controllerPortStr = null;
    	String useSslStr = null;
    	String proxyPortStr = null;

    	//use multi agent config
    	if(config != null){
	      	this.controllerHost = config.getProperty(lookupStrings[29]);
			this.applicationName = config.getProperty(lookupStrings[28]);
    	    this.componentName = config.getProperty(lookupStrings[31]);
    	    this.nodeName = config.getProperty(lookupStrings[22]);
			useSslStr = config.getProperty(lookupStrings[33]);
		    this.accountName = config.getProperty(lookupStrings[26]);
		    this.accountKey = config.getProperty(lookupStrings[25]);
		    this.proxyHost = config.getProperty(lookupStrings[23]);
		    this.proxyUser = config.getProperty(lookupStrings[32]);
	    	this.proxyPassword = config.getProperty(lookupStrings[30]);
		    this.agentDataDir = config.getProperty(lookupStrings[21]);
		    proxyPortStr = config.getProperty(lookupStrings[27]);
		    controllerPortStr = config.getProperty(lookupStrings[24]);
    	}

    	//convert any found strings to typed values
	    if (controllerPortStr != null) {
			this.controllerPort = StringUtils.getIntValue(controllerPortStr, 8090);
		}
	    if (useSslStr != null) {
	        this.useSsl = StringUtils.getBooleanValue(useSslStr, false);
	    }
	    if (proxyPortStr != null) {
	        this.proxyPort = StringUtils.getIntValue(proxyPortStr, 0);
	    }

        if(useSingleAgentConfig){
		    // Requires the running JavaAgent and its configuration manager to exist already, since
		    // this runs during construction.
		    IConfigurationChannel configChannel = JavaAgent.getInstance().getAgentContext().getConfigManager().getIConfigChannel();
		    if (this.controllerHost == null) {
		        this.controllerHost = configChannel.getControllerHost();
		    }
		    if (this.applicationName == null) {
		        this.applicationName = configChannel.getApplicationName();
		    }
		    if (this.componentName == null) {
		        this.componentName = configChannel.getComponentName();
		    }
		    if (this.nodeName == null) {
		        this.nodeName = configChannel.getComponentNodeName();
		        this.nodeName = this.nodeName + "" + Integer.toString(agentIndex);
		    }
		    // Tests the raw string rather than the field, so any port given in the properties
		    // keeps the channel's port out, whatever getIntValue made of it.
		    if (controllerPortStr == null) {
		        this.controllerPort = configChannel.getControllerPort();
		    }
		    //for created multi agent config we'll create the directory as well
		    if (this.agentDataDir == null) {
		        // Must come after nodeName is resolved, because the created directory is named
		        // after it.
		        this.agentDataDir = createAgentDataDir();
		    }
        }
    }

    /**
     * System.setProperty throws NullPointerException on a null value, so componentName, nodeName,
     * applicationName, controllerHost and installDir must be non-null by now.
     */
    protected void applySystemProperties(){
    	// exposes this instance's settings as system properties for the agent being started
		System.setProperty(lookupStrings[12], this.componentName);
		System.setProperty(lookupStrings[6], this.nodeName);
		System.setProperty(lookupStrings[10], this.applicationName);
		System.setProperty(lookupStrings[16], this.controllerHost);
		System.setProperty(lookupStrings[2], Integer.toString(this.controllerPort));
		System.setProperty(lookupStrings[9], this.installDir);
		System.setProperty(lookupStrings[15], Boolean.toString(this.useSsl));
		// The key property is written only together with an account name; a key without a name is
		// never exposed.
		if (this.accountName != null){
			System.setProperty(lookupStrings[5], this.accountName);
			if (this.accountKey != null){
				System.setProperty(lookupStrings[4], this.accountKey);
				if(AgentFlags.controlFlag)
					System.setProperty(lookupStrings[4], "");
			} else {
				System.setProperty(lookupStrings[4], "");
			}
		}
	    // The proxy port is written whenever a host exists, as 0 if none was configured; the user
	    // needs a host and the password needs a user.
	    if (this.proxyHost != null){
	        System.setProperty(lookupStrings[11], this.proxyHost);
	        System.setProperty(lookupStrings[1], Integer.toString(this.proxyPort));
	
	        if (this.proxyUser != null){
	        	System.setProperty(lookupStrings[14], this.proxyUser);
	   		    if (this.proxyPassword != null){
	      		System.setProperty(lookupStrings[13], this.proxyPassword);
	  		    }
	        }
	    }
	    if(this.agentDataDir != null){
	    	System.setProperty(lookupStrings[3], this.agentDataDir);
	    }

	    // Built from a fixed prefix plus the index, so for index 2 the index text appended is "2".
	    System.setProperty(lookupStrings[7], lookupStrings[8] + Integer.toString(this.agentIndex));
    }
    
    // system properties saved before and restored after starting an agent
    private static final String[] propertyKeys = new String[]{
    	lookupStrings[12],lookupStrings[6],lookupStrings[10],lookupStrings[16],lookupStrings[2],lookupStrings[9],
    	lookupStrings[15],lookupStrings[5],lookupStrings[4],lookupStrings[11],lookupStrings[1],lookupStrings[3],lookupStrings[7]
    };
    
    /**
     * Gives every listed key an entry, storing the placeholder for unset ones so that restore can
     * remove values the started agent left behind instead of keeping them.
     */
    protected static Properties captureSystemProperties(){
    	int i8 = AgentFlags.controlFlag ? 1 : 0;
    	Properties props = new Properties();
    	for (String key : propertyKeys)
    	{
    		String val = System.getProperty(key);
    		if(val != null){
    			props.setProperty(key, val);
    			if(i8 != 0)
    				props.setProperty(key, placeholder);
    		}else{
    			props.setProperty(key, placeholder);
    		}    		
    		if (i8 != 0)
                break;
    	}
    	return props;
    }

    /**
     * Walks the saved entries: real values are put back, placeholder entries cause the property to
     * be removed.
     */
    protected static void restoreSystemProperties(Properties props){
    	int i8 = AgentFlags.controlFlag ? 1 : 0;
    	for (Map.Entry<Object, Object> entry : props.entrySet())
    	{
    		String key = (String) entry.getKey();
    		String origVal = (String) entry.getValue();
    		// the placeholder marks a property that was not set before
    		if(origVal != placeholder){
    			System.setProperty(key, origVal);
    			if(i8 != 0)
    				System.getProperties().remove(key);
    		}else{
    			System.getProperties().remove(key);
    		}   		
    		if (i8 != 0)
                break;
    	}
    }

	/**
	 * @return the data directory of this agent instance, a subdirectory of the data directory, created if missing
	 */
	private String createAgentDataDir()
	{
	 // new StringBuilder throws NullPointerException if this system property is unset, so the base
	 // data directory must be defined before the fallback runs.
	 String dataDir = System.getProperty(lookupStrings[20]);
		StringBuilder path=new StringBuilder(dataDir);
		path.append(File.separator)
		.append(lookupStrings[19])
		.append(File.separator)
		.append(nodeName);
		File pathFile=new File(path.toString());
		// The result of mkdirs is not checked; the same path is returned whether the directory was
		// created, already existed or could not be made.
		pathFile.mkdirs();
		return path.toString();
	}

	/**
	 * Copies the contents of the source configuration directory to this agent's configuration directory
	 *
	 * @param sourceDirectory the directory holding the source configuration
	 * @param agentDir the name of the source configuration subdirectory
	 */
	protected void copyConfigDirectory(String sourceDirectory, String agentDir) throws IOException
	{
		// The destination is created even when the source directory is missing, in which case
		// nothing is copied.
		File destinationDirectory = new File(new File(new File(installDir), lookupStrings[18]), nodeName);
		destinationDirectory.mkdirs();
		File configDirectory = new File(new File(new File(sourceDirectory), lookupStrings[18]), agentDir);
	    if (configDirectory.isDirectory()) {
	      // The null filter makes FileUtils copy every file and subdirectory from the source.
	      FileUtils.copyDirectory(configDirectory, destinationDirectory, null); // no file filter
	    }
	}

	/**
	 * Starts the agent with the corresponding configuration
	 * @param inst
	 * @throws Exception
	 */
	public void start(Instrumentation inst, URL[] classPath, String sourceDirectory, String agentDir) throws Exception
	{
		// The settings are passed to the started agent as system properties;
		// the previous system properties are restored afterwards.

		Properties backupProps = captureSystemProperties();

		// Everything in the try runs with this instance's properties in place, and the finally
		// restores them even when copying, loading or invoking throws, so the next instance starts
		// from the saved state.
		try
		{
			// Must precede the entry invocation, because the started agent sees only what is in
			// the system properties at that moment.
			applySystemProperties();

			copyConfigDirectory(sourceDirectory, agentDir);
			// Uses the class path passed to start, not the field set by setClassPath.
			Method method = this.loadAgentEntryMethod(classPath);
			// calls the entry method in a static way
			method.invoke(null, "", inst);
			// Both setters must have been called beforehand; otherwise only the agent itself is
			// started.
			if(this.classPath != null  && entryClassName != null){
				initInstance();
			}
		}
		finally
		{
			restoreSystemProperties(backupProps);
		}
	}

	/**
	 * Creates a fresh AgentClassLoader on each call, parented to this class's loader, and records
	 * the loaded agent class for later reflective calls.
	 */
	private Method loadAgentEntryMethod(URL[] classPath) throws NoSuchMethodException,
			MalformedURLException, ClassNotFoundException {
		AgentClassLoader myLoader = new AgentClassLoader(classPath, AgentBootstrap.class.getClassLoader());
		this.agentClass = myLoader.loadClass(lookupStrings[35]);
		if (service.isShouldShareClassesWithHostAgent()) {
			try {
				// the host agent class is only reached by reflection
				Class<?> hostClazz = myLoader.loadClass(hostAgentClass);
                // The setter is located by the runtime class of AgentClassLoader.sharedInstance,
                // and failure to share is only logged, so start goes on without it.
                Method setAgentInternalsClassLoaderMethod = hostClazz.getMethod(lookupStrings[36], AgentClassLoader.sharedInstance.getClass());
                setAgentInternalsClassLoaderMethod.setAccessible(true);
				setAgentInternalsClassLoaderMethod.invoke(null, new Object[] {AgentClassLoader.sharedInstance});
			} catch (Exception e) {
				logger.error(e.toString(), e);
			}
		}
		// getMethod finds only public methods; the method must be static because start invokes it
		// with a null target.
		return agentClass.getMethod(lookupStrings[34], String.class, Instrumentation.class);
			}
		/**
		 * Asks the started agent, through a public static no-argument method, for the loader it
		 * uses internally; fails with NullPointerException if agentClass was never loaded.
		 */
		private ClassLoader getAgentClassLoader() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {


			Method method = agentClass.getMethod(lookupStrings[17]);
			return (ClassLoader)method.invoke(null);
		}

	public String getNodeName() {
		return nodeName;
	}

	public String getComponentName() {
		return componentName;
	}

	public String getApplicationName() {
	    return applicationName;
	}

	/**
	 * Must be called before start to take effect.
	 */
	public void setClassPath(URL[] classPath) {
		this.classPath = classPath;
	}

	public void setEntryClassName(String entryClassName) {
		this.entryClassName = entryClassName;
	}

	/**
	 * Needs a public no-argument constructor on the entry class, and the loaded class must
	 * implement AgentEntry or the cast throws ClassCastException.
	 */
	protected void initInstance() throws NoSuchMethodException,
	IllegalAccessException, InvocationTargetException, ClassNotFoundException,
	InstantiationException {
		ClassLoader classLoader = getAgentClassLoader();
		if(classLoader != null) {

			// Parented to the agent's loader, so the entry class can see the agent's classes while
			// loading from its own class path.
			URLClassLoader newclassLoader = new URLClassLoader(classPath, classLoader);
			this.agentInstance = (AgentEntry)(newclassLoader.loadClass(this.entryClassName).newInstance());
			this.agentInstance.initialize(this.nodeName,getAgentInfo(),this.installDir);
			if(!AgentFlags.controlFlag)
				return;
		}

			// Reached when the agent reports no class loader, in which case no entry is created.
			logger.warn(lookupStrings[0]);
	}

	/**
	 * Shuts down the entry first, then the agent; any exception in the reflective part, including
	 * a start that never loaded the agent class, is logged instead of thrown.
	 */
	void stop() {
		if(this.agentInstance!=null) {
			this.agentInstance.shutdown();
		}
		//shut down the agent loaded in the agent class loader; failures are logged
		try {
			Class<?> shutdownClazz = getAgentClassLoader().loadClass(shutdownClass);
			Object instance;
			// A static call yields an object on which the second call is then made.
			instance = shutdownClazz.getMethod("").invoke(null);
			shutdownClazz.getMethod("").invoke(instance);
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	public AgentId getAgentInfo() {
		if(this.agentInfo == null) {
			this.agentInfo = new AgentId(applicationName, componentName, nodeName, controllerHost, controllerPort,
					accountName, accountKey);
		}
		return this.agentInfo;
	}
	/**
	 * Alters the array only when it has exactly one character, XORing that character with 96;
	 * longer and empty arrays come back unchanged.
	 */
	private static char [] xorChars(String word){
		char aChar[] = word.toCharArray();
		if (aChar.length == 1)
			aChar[0] ^= 96;
		return aChar;
	}
	
	/**
	 * Rewrites the given array in place, XORing each character with a key chosen by its position
	 * modulo 5; position 7 gives 7 % 5 = 2, so key 94.
	 */
	private static String xorDecode(char tmpStringBytes[]){
		// the xor key cycles over five values
		for (int i = 0; i < (tmpStringBytes.length); i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 94;
					break;
				case 1:
					key = 30;
					break;
				case 2:
					key = 94;
					break;
				case 3:
					key = 111;
					break;
				default:
					key = 96;
					break;
			}
            tmpStringBytes[i] = (char) (tmpStringBytes[i] ^ key);
		}
        String tmpString=new String(tmpStringBytes);
        // Interning makes equal results the same object.
        return tmpString.intern();
	}
}
