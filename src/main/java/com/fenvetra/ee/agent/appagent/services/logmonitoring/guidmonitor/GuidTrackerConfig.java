/*
 * Holds the GUID tracker settings (class-loader strategy, target class, start and end method names
 * and parameter types, and a name) and keeps them in step with an XML file under the agent install
 * directory. The constructor fixes the directory. setConfigData reads the file name from the agent
 * properties and registers this object as a change listener for that path. Each change
 * notification re-reads the name, registers a new watch if the name differs, and reloads the file.
 * loadConfigFile parses the XML and validateMethods sets the enabled flag. Removing the file
 * disables the tracker and clears every setting.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigFileChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.List;

public class GuidTrackerConfig implements GuidTrackerConfigSource, ConfigFileChangeListener {

    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));

    /**
     * Starts false. Only validateMethods and the protected five-argument constructor set it true.
     */
    private volatile boolean enabled = false;

    /**
     * Directory only. A file name is appended for each watch and each load.
     */
    private String configFilePath;

    /**
     * Set only in setConfigData. onFileChanged compares the property value against it.
     */
    private String currentFileName;

    private AgentConfigData dataSource;

    private AgentContext agentContext;

    private volatile ClassLoaderStrategy strategy;

    private volatile String name;

    private volatile String className;

    private volatile String methodName;

    private volatile Class<?>[] parameterTypes;

    private volatile String endMethodName;

    private volatile Class<?>[] endParameterTypes;

    /**
     * Indexes 4 to 11 name XML elements, 0 and 1 are the default file name and its property key,
     * 13 is the directory under the install dir, and the rest are log text.
     */
    private static final String[] strings =
            {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };

    /**
     * Builds the config directory path from the agent's install dir.
     */
    public GuidTrackerConfig(AgentContext agentContext) {
        this.agentContext = agentContext;
        // Must follow the agentContext assignment, because buildConfigPath reads that field.
        configFilePath = buildConfigPath();
    }

    /**
     * Stores the config data and starts watching the current config file.
     */
    public void setConfigData(AgentConfigData appData) {
        // dataSource must be set before readCurrentFileName, which dereferences it.
        this.dataSource = appData;
        currentFileName = readCurrentFileName();
        // This method only registers the watch and does not load the file itself.
        registerWatch(currentFileName);
    }

    /**
     * Leaves every setting null and the tracker disabled.
     */
    protected GuidTrackerConfig() {
    }

    /**
     * Enables the tracker without running validateMethods and leaves the end method name and types
     * null.
     */
    protected GuidTrackerConfig(ClassLoaderStrategy strategy,
                                String name,
                                String className,
                                String methodName,
                                Class<?>[] parameterTypes) {
        this.strategy = strategy;
        this.name = name;
        this.className = className;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.enabled = true;
    }

    // Public methods

    public String getName() {
        return name;
    }

    public ClassLoaderStrategy getStrategy() {
        return strategy;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class<?>[] getParameterTypes() {
        return parameterTypes;
    }

    public String getEndMethodName() {
        return endMethodName;
    }

    /**
     * Setters neither re-run validation nor change the enabled flag.
     */
    public void setEndMethodName(String endMethodName) {
        this.endMethodName = endMethodName;
    }

    public Class<?>[] getEndParameterTypes() {
        return endParameterTypes;
    }

    public void setEndParameterTypes(Class<?>[] endParameterTypes) {
        this.endParameterTypes = endParameterTypes;
    }

    public void setStrategy(ClassLoaderStrategy strategy) {
        this.strategy = strategy;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setParameterTypes(Class<?>[] parameterTypes) {
        this.parameterTypes = parameterTypes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * A null or missing file changes nothing, so previous settings stay. Fields are assigned one
     * by one. If a step throws, for example an unknown strategy name or a class that cannot be
     * found, the earlier fields keep their new values, the later ones keep their old values, and
     * enabled is left untouched because validateMethods is never reached.
     */
    public void loadConfigFile(File configFile) {
        if (configFile != null && configFile.exists()) {
            logger.info(strings[12] + configFile.getAbsolutePath());
            try {
                Element rootElement = XmlUtil.parse(configFile).getDocumentElement();

                String strategyName = XmlUtil.getChildText((Node) rootElement, strings[7]);
                // valueOf needs the exact, case-sensitive constant name. Any other name throws
                // IllegalArgumentException, and null throws NullPointerException.
                this.strategy = ClassLoaderStrategy.valueOf(strategyName);
                this.className = XmlUtil.getChildText((Node) rootElement, strings[6]);
                Element startMethodElement = XmlUtil.getChildElement(rootElement, strings[9]);
                // Start and end elements share the same child names: strings[11] for the method
                // name and strings[10] for the comma list of parameter types.
                this.methodName = XmlUtil.getChildText((Node) startMethodElement, strings[11]);
                String startMethodParameterTypesCommaList = XmlUtil.getChildText((Node) startMethodElement, strings[10]);
                this.parameterTypes = parseClasses(startMethodParameterTypesCommaList);
                Element endMethodElement = XmlUtil.getChildElement(rootElement, strings[5]);
                this.endMethodName = XmlUtil.getChildText((Node) endMethodElement, strings[11]);
                String endMethodParameterTypesCommaList = XmlUtil.getChildText((Node) endMethodElement, strings[10]);
                this.endParameterTypes = parseClasses(endMethodParameterTypesCommaList);
                this.name = XmlUtil.getChildText((Node) rootElement, strings[4]);
                validateMethods();
            } catch (Throwable t) {
                // The failure is logged at info level and swallowed.
                logger.info(strings[8], t);
            }
        }
    }

    // Private implementation

    private String buildConfigPath() {
        // The path is the install dir, then the platform separator, then the fixed directory name
        // from strings[13].
        StringBuilder builder = new StringBuilder();
        builder.append(agentContext.getAgentEnvironment().getInstallDir());
        builder.append(File.separator);
        builder.append(strings[13]);
        return builder.toString();
    }

    private String readCurrentFileName() {
        // Falls back to the default file name when the property is absent.
        String fileName = dataSource.getProperties().get(strings[1]);
        if (fileName == null) {
            fileName = strings[0];
        }
        return fileName;
    }

    /**
     * The one-argument Class.forName resolves names through this class's own defining loader, not
     * the application's loader. The array length equals the number of names, so an empty list
     * yields a zero-length array.
     */
    private Class[] parseClasses(String commaDelimitedList) throws ClassNotFoundException {
        int state = AgentFlags.state;
        List<String> nameList = StringUtils.splitCommaDelimited(commaDelimitedList);
        Class[] classList = new Class[nameList.size()];

        int j = 0;
        for (String className : nameList) {
            classList[j++] = Class.forName(className);
            if (state != 0) break;
        }
        return classList;
    }

    /**
     * Asks GUIDContextTrackerMethod to accept each method name together with its parameter count.
     * The start method is checked first, and enabled becomes true only when both are accepted. Any
     * earlier rejection disables the tracker.
     */
    private void validateMethods() {

        // validate the start method
        if (GUIDContextTrackerMethod.getAndValidateTrackerMethod(methodName, parameterTypes.length) == null) {
            enabled = false;
            return;
        }

        // validate the end method
        if (GUIDContextTrackerMethod.getAndValidateTrackerMethod(endMethodName, endParameterTypes.length) == null) {
            enabled = false;
            return;
        }
        enabled = true;
    }

    public void loadConfigPath(String configPath) {
        File configFile = new File(configPath);
        loadConfigFile(configFile);
    }

    /**
     * The path argument is used only for logging. The file actually loaded is built from
     * configFilePath and the current property value.
     */
    public void onFileChanged(String path, long id, long rootId) {
        logger.info(strings[3] + path + strings[14]);

        String newFileName = readCurrentFileName();
        if (!currentFileName.equals(newFileName)) {
            // A new watch is added for the new name. Nothing here unregisters the old path.
            registerWatch(newFileName);
        }

        loadConfigPath(configFilePath + File.separator + newFileName);
    }

    private void registerWatch(String newFileName) {
        String fullPath = configFilePath + File.separator + newFileName;
        agentContext.getAgentEnvironment().getConfigManager().registerConfigFileChange(fullPath, this);
    }

    /**
     * Clears every setting but keeps currentFileName, so a later change event can reload from the
     * same file. The dispatcher checks isEnabled first, so it never reads the cleared fields.
     */
    public void onFileRemoved(String path) {
        int state = AgentFlags.state;

        logger.info(strings[3] + path + strings[2]);
        // the current file name is kept
        enabled = false;
        strategy = null;
        name = null;
        className = null;
        methodName = null;
        parameterTypes = null;
        endMethodName = null;
        endParameterTypes = null;

        if (AgentFlags.counter != 0) {
            AgentFlags.state = state + 1;
        }
    }

    /**
     * Copies the input. A single character is also XORed with one fixed value before the five-key
     * cycle in decodeString.
     */
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x74;
        }
        return chars;
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(char[] chars) {
        // The key is chosen by index modulo 5, so index 5 reuses the case 0 key. The result is
        // interned.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
