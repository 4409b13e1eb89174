package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AppAgentException;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

/**
 * Service that starts and manages additional agents inside the JVM of the host agent.
 */
public class MultiAgentManagerService implements
        ManagedAgent, ReflectionAccess, DoNotObfuscate {

    protected static Logger logger;

    protected BoundedMap<AgentId, AgentBootstrap> mapOfAgents;

    protected boolean enabled = true;

    private int numAgentsToStart = 0;

    protected boolean environmentCreated;

    private Instrumentation instrumentation;

    protected File multiAgentRuntimeDir;

    private static File realAgentInstallDirectory = null;

    protected URL[] classPath;

    protected URL[] appDriverClassPath;

    protected String originalAgentRuntimeDir;

    protected String baseNodeName;

    protected String driverClassName;
    private String driverClassPath;
    private String replaceAgentConfigXMLFileName;
    private String customServiceDirectorySource;
    private String agentConfigXMLFileSubstitution;

    private File fakeInstallDirectory;

    protected int nextAgentNum = 1;

    private List<XmlEditor> listOfXMLEditors;

    private List<String> listOfInitialAgentStartProps;

    private boolean shouldShareClassesWithHostAgent;

    static {
        logger = Logger.getLogger(decodeString(toCipherChars("")));
    }

    public String getName() {
        return this.getClass().getName();
    }

    // the service context is not used by this service
    public void setServiceContext(AgentContext context) {

    }

    public void configure(AgentConfigData config)
            throws AppAgentException {
        realAgentInstallDirectory = new File(AgentKernel.getInstance().getAgentInstallDirectory());
        configure(config.getProperties());
    }

    public void configure(Map<String, String> config)
            throws AppAgentException {
        try {
            // read the properties in key/value pairs
            for (Iterator<Map.Entry<String, String>> it = config.entrySet()
                    .iterator(); it.hasNext();) {

                Map.Entry<String, String> entry = it.next();
                String key = entry.getKey();
                String value = entry.getValue();
                if (key.equals(encodedStrings[24])) {
                    enabled = StringUtils.parseBoolean(value);
                } else if (key.equals(encodedStrings[31])) {
                    numAgentsToStart = StringUtils.parseInt(value, numAgentsToStart);
                } else if (key.equals(encodedStrings[26])) {
                    parseAppDriverClassPath(value);
                } else if (key.equals(encodedStrings[30])) {
                    replaceAgentConfigXMLFileName = value;
                } else if (key.equals(encodedStrings[25])) {
                    customServiceDirectorySource = value;
                } else if (key.equals(encodedStrings[29])) {
                    agentConfigXMLFileSubstitution = value;
                } else if (key.startsWith(encodedStrings[27])) {
                    createInitialCustomStartAgent(value);
                } else if (key.equals(encodedStrings[28])) {
                    shouldShareClassesWithHostAgent = StringUtils.parseBoolean(value, shouldShareClassesWithHostAgent);
                }
            }
        } catch (Exception e) {
            throw new AppAgentException(e.toString(), e);
        }

    }

    public void start() throws ServiceStartException {
        try {
            if (enabled) {
                startNewAgents();
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
            throw new ServiceStartException(encodedStrings[15] + e.toString(), e);
        }
    }

    public void allServicesStarted() {

    }

    // shut down each managed agent and forget about all of them
    public void stop() throws ServiceStopException {
        shutdownAllAgents();
        mapOfAgents = null;
        environmentCreated = false;
    }

    public void hotDisable() {

    }

    public void hotEnable() {

    }

    private void startNewAgents() {
        /*
        Actually do the busy work of starting the agents.
        */
        try {
            int numToStart = numAgentsToStart
                    - (mapOfAgents != null ? mapOfAgents.size() : 0);

            if (numToStart > 0) {
                for (int i = 0; i < numToStart; i++) {
                    startAgent(null);
                }
            }

            // start the agents that were queued by configuration or while disabled
            startInitialCustomAgents();
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }

    }

    protected AgentId startAgent(Properties additionalProperties) throws Exception {
        // do the busy work of starting an agent
        AgentId agentId = null;

        // if we haven't prepared the environment prepare it now
        if (!environmentCreated) {
            createEnvironment();
        }

        // create a bootstrapping agent
        AgentBootstrap agentBootstrap = new AgentBootstrap(nextAgentNum,
                multiAgentRuntimeDir.getAbsolutePath(), this, additionalProperties,
                true);
        if (!mapOfAgents.containsKey(agentBootstrap.getAgentInfo())) {

            if (appDriverClassPath != null && driverClassName != null) {
                // if we are bootstrapping an application driver then we need to set
                // the class path and entry point!
                agentBootstrap.setClassPath(appDriverClassPath);
                agentBootstrap.setEntryClassName(driverClassName);
            }

            // start the agent
            agentBootstrap.start(instrumentation, classPath,
                    originalAgentRuntimeDir, baseNodeName);

            // update variables
            agentId = agentBootstrap.getAgentInfo();
            mapOfAgents.put(agentId, agentBootstrap);
            logger.info(encodedStrings[0] + agentId.toString() + encodedStrings[2]);
            nextAgentNum++;
        } else {
            // an agent with this id is already managed, so log a warning
            logger.warn(encodedStrings[1]);
        }

        return agentId;
    }

    protected void createEnvironment() throws IOException,
            URISyntaxException {
        // create a map for storing my list of agents
        if (mapOfAgents == null) {
            mapOfAgents = new BoundedMap<AgentId, AgentBootstrap>();
        }

        // get the agent install directory and build the class path from it
        classPath = setClassPath(AgentKernel.getInstance().getAgentInstallDirectory());

        // proxy the Instrumentation interface so that calls go through the handler
        instrumentation = (Instrumentation) Proxy.newProxyInstance(this
                .getClass().getClassLoader(), new Class[] { Instrumentation.class },
                new InstrumentationHandler(JavaAgent.getInstance().getAgentKernel()
                        .getInstrumentation(), logger));

        // get the Java agent instance so as to allow searching for its home directory
        String javaAgentHome = JavaAgent.getInstance().getAgentHomeDirectory();

        // create a copy of the original agent install directory
        fakeInstallDirectory = new File(new File(javaAgentHome), encodedStrings[21]);
        prepareFakeInstallDirectory();

        // add the property needed to tell agents to use the new install dir...
        System.setProperty(encodedStrings[23], fakeInstallDirectory
                .getAbsolutePath());

        // set the runtime directory for the managed agents
        multiAgentRuntimeDir = new File(new File(javaAgentHome),
                encodedStrings[22]);

        originalAgentRuntimeDir = JavaAgent.getInstance().getAgentKernel().getAgentRuntimeDir();

        baseNodeName = JavaAgent.getInstance().getAgentServices().getConfigManager()
                .getIConfigChannel().getComponentNodeName();

        prepareBaseRuntimeDir(multiAgentRuntimeDir.getAbsolutePath(),
                originalAgentRuntimeDir, baseNodeName);

        // flip the bit!
        environmentCreated = true;
    }

    protected URL[] setClassPath(String installDir)
            throws MalformedURLException {
        // build a single entry class path from a file in the install directory
        File classPathFile = new File(installDir,
                encodedStrings[32]);
        return new URL[] { classPathFile.toURI().toURL() };
    }

    private void prepareBaseRuntimeDir(String fakeDir, String realDir,
            String baseNodeName) throws IOException {
        // create the directory
        File newRuntimeDir = new File(new File(fakeDir), encodedStrings[9]);
        newRuntimeDir.mkdirs();

        // now copy the original contents through a filter based on the base node name
        FileUtils.copyDirectory(new File(new File(realDir),
                encodedStrings[9]), newRuntimeDir,
                new RuntimeDirFilter(this, baseNodeName));
    }

    private void prepareFakeInstallDirectory() throws IOException,
            URISyntaxException {
        // first create the directory and copy over the filtered files
        fakeInstallDirectory.mkdirs();
        FileUtils.copyDirectory(realAgentInstallDirectory,
                fakeInstallDirectory, new InstallDirFilter(this));

        // place replacement agent config XML file from user into the fake directory
        copyAgentConfigXMLFileToInstallDirectory();

        // put all of the custom service contents into the fake directory
        copyCustomServiceDirectoryContents();
    }

    private void copyAgentConfigXMLFileToInstallDirectory() throws IOException {
        // check for a file and copy it over!
        if (replaceAgentConfigXMLFileName != null
                && replaceAgentConfigXMLFileName.length() > 0) {
            // check that the replacement file exists and is not a directory
            File replacementXMLFile = new File(replaceAgentConfigXMLFileName);
            if (replacementXMLFile.exists()
                    && !replacementXMLFile.isDirectory()) {
                // lookup the destination file (if needed create the directories)
                File destDir = new File(fakeInstallDirectory,
                        encodedStrings[9]);
                destDir.mkdirs();
                File destFile = new File(destDir,
                        encodedStrings[13]);

                // open the source and destination streams
                InputStream editedStream = new FileInputStream(
                        replacementXMLFile);
                FileOutputStream destStream = new FileOutputStream(destFile);

                // check for substitution pair value
                XmlSubstitutionEditor substEditor = null;
                if (agentConfigXMLFileSubstitution != null
                        && agentConfigXMLFileSubstitution.length() > 0) {
                    // register an editor for the substitution while copying
                    try {
                        substEditor = new XmlSubstitutionEditor(
                                agentConfigXMLFileSubstitution);
                        registerAgentXMLEditor(substEditor);
                    } catch (Exception e) {
                        logger.error(e.toString(), e);
                    }
                }

                // ok if there are any number of editors invoke the editing reading method
                try {
                    if (listOfXMLEditors != null
                            && listOfXMLEditors.size() > 0) {
                        editedStream = getEditedXMLInputStream(editedStream);
                    }

                    // now copy the (edited) replacement agent config xml file
                    IOUtils.copy(editedStream, destStream);
                } finally {
                    // deregister the substitution editor
                    if (substEditor != null) {
                        deregisterAgentXMLEditor(substEditor);
                    }

                    if (destStream != null) {
                        destStream.close();
                    }

                    if (editedStream != null) {
                        editedStream.close();
                    }
                }

            } else {
                // the file is missing or is a directory
                logger.warn(encodedStrings[11] + replaceAgentConfigXMLFileName
                        + encodedStrings[12]);
            }
        }
    }

    private void copyCustomServiceDirectoryContents() throws IOException {
        // check for a directory and copy it over to the fake install directory
        if (customServiceDirectorySource != null
                && customServiceDirectorySource.length() > 0) {
            File customDir = new File(customServiceDirectorySource);
            if (customDir.isDirectory()) {
                // construct a new directory for copying the custom service directory contents into
                File destDir = new File(fakeInstallDirectory,
                        encodedStrings[35]);
                destDir.mkdirs();
                FileUtils.copyDirectory(customDir, destDir, null);
            } else {
                // the source is not a directory
                logger.warn(encodedStrings[33]
                        + customServiceDirectorySource
                        + encodedStrings[34]);
            }
        }
    }

    public int getNumberOfAgents() {

        // A read only method to return the number of agents that exist in the Managers memory
        int numberOfAgents = 0;
        if (mapOfAgents != null) {
            numberOfAgents = mapOfAgents.size();
        }

        return numberOfAgents;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean newValue) {
        // start agents if enabled and none are managed yet
        enabled = newValue;
        if (mapOfAgents == null && newValue) {
            startNewAgents();
        }

        // entirely undeploy all agents if the user sets the "enabled" flag
        // to false!
        if (!newValue) {
            shutdownAllAgents();
            mapOfAgents = null;
            environmentCreated = false;
        }
    }

    public String deleteAgent(String agentIdStr) {
        String resultStr;

        // Delete an agent by creating an instance of an agent id class from the incoming string and then
        // using it to lookup an agent bootstrapper in our map. If we find one then we will shut it down.
        // Otherwise we will report we have failed to stop an agent.
        try {
            // create an agent id
            AgentId agentId = AgentId.parse(agentIdStr);

            // lookup the bootstrapped agent...
            AgentBootstrap agentBootstrap;
            if (mapOfAgents != null) {
                agentBootstrap = mapOfAgents.remove(agentId);
            } else {
                agentBootstrap = null;
            }

            if (agentBootstrap != null) {
                // if the agent is found then stop the agent
                agentBootstrap.stop();
                resultStr = encodedStrings[6] + agentIdStr;
            } else {
                // if we cannot find the node then report that fact
                resultStr = encodedStrings[8] + agentIdStr + encodedStrings[7];
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
            resultStr = e.toString();
        }
        return resultStr;
    }

    public String getAgentNames() {

        // A read only method to return the agent id strings for each agent in memory
        StringBuilder sb = new StringBuilder();
        if (mapOfAgents != null) {
            for (Iterator<AgentBootstrap> it = mapOfAgents.values().iterator(); it
                    .hasNext();) {
                AgentBootstrap agentBootstrap = it.next();
                if (sb.length() > 0) {
                    sb.append("");
                }
                sb.append(agentBootstrap.getAgentInfo().toString());
            }
        }

        return sb.toString();
    }

    private void parseAppDriverClassPath(String classPathStr)
            throws URISyntaxException, IOException {
        // save it for reference
        driverClassPath = classPathStr;

        // split the value into a list of file paths
        String[] classPathVals = classPathStr
                .split(encodedStrings[3]);
        List<URL> classPathList = new ArrayList<URL>(classPathVals.length);

        for (String pathVal : classPathVals) {
            // ensure we have a valid class path entry
            File classPathFile = new File(pathVal);
            if (classPathFile.exists() && !classPathFile.isDirectory()) {
                // add the URL version of the entry
                classPathList.add(classPathFile.toURI().toURL());
            }
        }

        // if we have some files then make it an array and look up the driver class name
        if (classPathList.size() > 0) {
            appDriverClassPath = classPathList.toArray(new URL[classPathList
                    .size()]);
            getDriverClassName();
        }

    }

    private void getDriverClassName() throws URISyntaxException, IOException {
        // parse class path for driver class name
        for (URL url : appDriverClassPath) {
            File file = new File(url.toURI());
            Manifest manifest = new JarFile(file).getManifest();
            if (manifest != null) {
                Attributes attribs = manifest.getMainAttributes();
                if (attribs != null) {
                    driverClassName = attribs.getValue(encodedStrings[10]);
                    if (driverClassName != null) {
                        // we found it so stop processing
                        break;
                    }
                }
            }
        }
    }

    private void shutdownAllAgents() {
        // utility to stop every managed agent

        if (mapOfAgents != null) {
            for (Iterator<AgentBootstrap> iter = mapOfAgents.values()
                    .iterator(); iter.hasNext();) {
                iter.next().stop();
            }
        }
    }

    public void setNumberOfAgents(int numberOfAgents) {
        numAgentsToStart = numberOfAgents;
    }

    public String getDriverClassPath() {
        return driverClassPath;
    }

    public void setDriverClassPath(String newValue) {
        try {
            parseAppDriverClassPath(newValue);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    public String startCustomAgent(Properties additionalProperties) {
        // start a specific agent
        String resultStr = null;
        if (enabled) {
            try {
                AgentId agentId = startAgent(additionalProperties);
                resultStr = agentId.toString();
            } catch (Exception e) {
                resultStr = encodedStrings[4] + e.toString();
                logger.error(resultStr, e);
            }
        } else {
            // if we are not "enabled" then we still defer and add a seed value so as
            // to start an agent "at a later date" when our Multi Agent Manager Service
            // is turned on.
            createInitialCustomStartAgent(createString(additionalProperties));
            resultStr = encodedStrings[5];
        }
        return resultStr;
    }

    protected String createString(Properties additionalProperties) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) (Set<?>) additionalProperties
                .entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (sb.length() > 0) {
                sb.append(',');
            }

            sb.append(key).append("").append(
                    value);
        }
        return sb.toString();
    }

    public String startCustomAgent(String machineAlias, String machineId,
            String processType, String processName, int numberOfMachines) {
        // start a specific agent from the given values

        // only non-empty values and positive numbers become properties
        Properties additionalProperties = new Properties();
        if (machineAlias != null && machineAlias.length() > 0) {
            additionalProperties.setProperty(encodedStrings[19],
                    machineAlias);
        }

        if (machineId != null && machineId.length() > 0) {
            additionalProperties.setProperty(encodedStrings[17],
                    machineId);
        }

        if (processType != null && processType.length() > 0) {
            additionalProperties.setProperty(encodedStrings[20],
                    processType);
        }

        if (processName != null && processName.length() > 0) {
            additionalProperties.setProperty(encodedStrings[16],
                    processName);
        }

        if (numberOfMachines > 0) {
            additionalProperties.setProperty(encodedStrings[18], Integer
                    .toString(numberOfMachines));
        }

        return startCustomAgent(additionalProperties);
    }

    public void setReplaceAgentConfigXMLFile(String newValue) {
        // disallow setting to the same value...
        if (!newValue.equals(replaceAgentConfigXMLFileName)) {
            replaceAgentConfigXMLFileName = newValue;

            if (this.environmentCreated) {
                try {
                    copyAgentConfigXMLFileToInstallDirectory();
                } catch (IOException e) {
                    logger.error(e.toString(), e);
                }
            }
        }
    }

    public String getReplaceAgentConfigXMLFile() {
        return replaceAgentConfigXMLFileName;
    }

    public void setCustomServiceDirectorySource(String newValue) {
        // disallow setting to the same value...
        if (customServiceDirectorySource == null || !customServiceDirectorySource.equals(newValue)) {
            customServiceDirectorySource = newValue;

            if (this.environmentCreated) {
                try {
                    copyCustomServiceDirectoryContents();
                } catch (IOException e) {
                    logger.error(e.toString(), e);
                }
            }
        }
    }

    public String getCustomServiceDirectorySource() {
        return customServiceDirectorySource;
    }

    public void setAgentConfigXMLFileSubstitution(String newValue) {
        agentConfigXMLFileSubstitution = newValue;
    }

    public String getAgentConfigXMLFileSubstitution() {
        return agentConfigXMLFileSubstitution;
    }

    public void registerAgentXMLEditor(XmlEditor xmlEditor) {
        if (listOfXMLEditors == null) {
            listOfXMLEditors = new ArrayList<XmlEditor>();
        }

        listOfXMLEditors.add(xmlEditor);
    }

    public void deregisterAgentXMLEditor(XmlEditor xmlEditor) {
        if (listOfXMLEditors != null) {
            listOfXMLEditors.remove(xmlEditor);
        }
    }

    private InputStream getEditedXMLInputStream(InputStream editedStream)
            throws IOException {
        LineIterator li = IOUtils.lineIterator(editedStream, (String) null);
        ByteArrayOutputStream baos = null;
        try {
            // read each line of the file...
            baos = new ByteArrayOutputStream();
            while (li.hasNext()) {
                // for each line, let each editor have a go at the contents
                String line = li.nextLine();
                for (Iterator<XmlEditor> iter = listOfXMLEditors.iterator(); iter
                        .hasNext();) {
                    XmlEditor xmlEditor = iter.next();
                    line = xmlEditor.edit(line);
                }

                // write the edited line to the buffer
                baos.write(line.getBytes());
                baos.write('\n');
            }

        } finally {
            if (baos != null) {
                baos.close();
            }
            li.close();
        }
        return new ByteArrayInputStream(baos.toByteArray());
    }

    protected void createInitialCustomStartAgent(String keyStr) {
        // remember a property string to start a certain agent in the future

        // check to see if the list is needed and create it if so
        if (listOfInitialAgentStartProps == null) {
            listOfInitialAgentStartProps = new ArrayList<String>();
        }

        // add entry to the list
        listOfInitialAgentStartProps.add(keyStr);
    }

    private void startInitialCustomAgents() throws Exception {
        // start any custom agents that were asked for
        if (listOfInitialAgentStartProps != null) {
            for (String keyStr : listOfInitialAgentStartProps) {
                // split the string into key value pairs
                String[] propPairs = keyStr.trim().split(
                        "");
                Properties additionalProperties = new Properties();
                for (String propStr : propPairs) {
                    String[] keyVal = propStr.trim().split(
                            "");
                    if (keyVal.length == 2) {
                        // if we have a properly formatted key value pair then we can
                        // create a property for the dynamic agent bootstrapper!
                        additionalProperties.setProperty(keyVal[0].trim(),
                                keyVal[1].trim());
                    } else {
                        // always shout if someone misses!
                        throw new Exception(encodedStrings[14]
                                + propStr);
                    }
                }

                // if we have found good inputs then start the requested agent
                startCustomAgent(additionalProperties);
            }
        }

        listOfInitialAgentStartProps = null;
    }

    public boolean isShouldShareClassesWithHostAgent() {
        return shouldShareClassesWithHostAgent;
    }

    public void setShouldShareClassesWithHostAgent(
            boolean shouldShareClassesWithHostAgent) {
        this.shouldShareClassesWithHostAgent = shouldShareClassesWithHostAgent;
    }

    private static final String[] encodedStrings = new String[] {
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")),
            decodeString(toCipherChars("")) };

    private static char[] toCipherChars(String s) {
        char[] cipher = s.toCharArray();

        if (cipher.length == 1) {
            // single characters are additionally xor-ed with 0x77
            cipher[0] ^= 0x77;
        }

        return cipher;
    }

    private static String decodeString(char[] cipher) {
        for (int i = 0, l = cipher.length; i < l; i++) {
            char c = cipher[i];
            // xor each character with a key chosen by its position
            switch (i % 5) {
            case 0:
                c ^= 0x78;
                break;
            case 1:
                c ^= 0x45;
                break;
            case 2:
                c ^= 0x4A;
                break;
            case 3:
                c ^= 0x66;
                break;
            default:
                c ^= 0x77;
            }

            cipher[i] = c;
        }

        return new String(cipher).intern();
    }

}
