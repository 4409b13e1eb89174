/*
 * Resolves the application, tier and node names through a resolver built from a controller config
 * file. It also judges whether a given agent version is at least the version fixed for this class.
 * Versions are compared as ints that parseVersion packs from four parts of eight bits each.
 * executeGenericFunction dispatches on command strings from the messages table, and one of those
 * commands rebuilds the resolver from a String array. getModifiedClassDefinitions turns
 * instrumented classes known to JavaAgent into bytecode wrapped in ModifiedClassDefinition
 * objects.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.IAppTierNodeDeterminer;
import com.fenvetra.ee.agent.appagent.ModifiedClassDefinition;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

class AppTierNodeDeterminerImpl implements IAppTierNodeDeterminer {
    /**
     * Packed by parseVersion during class load; a value that does not parse makes class
     * initialization fail.
     */
    private static final int javaAgentVersion;
    private com.fenvetra.ee.agent.resolver.ControllerResolver controllerResolver;
    private static final String[] messages;

    static {
        String[] msgArray = new String[]{
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))
        };
        // Assigned before javaAgentVersion is computed, because parseVersion splits on
        // messages[4].
        messages = msgArray;
        javaAgentVersion = parseVersion(decodeString(decodeChars("")));
    }

    public void setControllerConfigFile(String configFileName) {
        // Each call replaces any earlier resolver and gives it a fresh AgentState.
        this.controllerResolver = new com.fenvetra.ee.agent.resolver.ConfigFileControllerResolver(new AgentState(null), configFileName);
    }

    /**
     * A resolver must first be set by setControllerConfigFile or the matching generic command, or
     * this fails on null. Returns null when resolution fails, otherwise the application, component
     * and node names in that order.
     */
    public String[] getAppTierNode() {
        String[] result = null;
        this.controllerResolver.run();
        if (this.controllerResolver.isResolved()) {
            com.fenvetra.ee.agent.resolver.NodeResolver resolution = this.controllerResolver.getResolution();
            result = new String[3];
            result[0] = resolution.getApplicationName();
            result[1] = resolution.getComponentName();
            result[2] = resolution.getNodeName();
        }
        return result;
    }

    public boolean isCompatibleWithJavaAgent(String agentVersion) {
        boolean compatible = false;
        try {
            int version = parseVersion(agentVersion);
            // Equal versions count as compatible.
            compatible = version >= javaAgentVersion;
        } catch (NumberFormatException e) {
            // A part that is not an integer lands here: the error is logged with the given version
            // formatted into messages[0], and false is returned.
            AgentState agentState = new AgentState(null);
            String errorMessage = String.format(messages[0], agentVersion);
            agentState.error(errorMessage);
        }
        return compatible;
    }

    // packs up to four version parts into one int, eight bits each
    private static int parseVersion(String version) throws NumberFormatException {
        int composite = 0;
        // Missing parts count as zero and parts after the fourth are ignored; e.g. parts 4, 5, 6
        // give 0x04050600. Each part gets eight bits, so a part from 0 to 255 keeps its own byte.
        String[] tokens = version.split(messages[4]);
        for (int tokenIndex = 0; tokenIndex < 4; tokenIndex++) {
            int tokenValue = 0;
            if (tokens.length >= tokenIndex + 1) {
                tokenValue = Integer.parseInt(tokens[tokenIndex]);
            }
            composite <<= 8;
            composite |= tokenValue;
        }
        return composite;
    }

    public Object executeGenericFunction(String command, Object... parameters) throws UnsupportedOperationException {
        // The command must not be null; an unknown command throws UnsupportedOperationException.
        if (command.equals(messages[3]))
            return false;
        else if (command.equals(messages[2]))
            return null;
        else if (command.equals(messages[1])) {
            // The varargs array itself must be a String[], as when a caller passes a single
            // String[] as the parameters.
            this.controllerResolver = new com.fenvetra.ee.agent.resolver.ConfigFileControllerResolver(new AgentState(null), (String[]) parameters);
            return null;
        } else
            throw new UnsupportedOperationException();
    }

    public boolean supportsBootstrapClassPath() {
        return true;
    }

    public Collection<ModifiedClassDefinition> getModifiedClassDefinitions() {
        // Read once before the loop; when it is true, only the first entry is turned into a
        // definition.
        boolean logging = AgentFlags.stopFlag;
        List classDefinitions = new ArrayList();
        Map classSet = JavaAgent.getInstrumentedClasses();
        ClassLoader loaderRef = getClass().getClassLoader();
        for (Map.Entry classNameToInstrumentedClass : (Set<Map.Entry>) classSet.entrySet()) {
            // The factory takes the slash form of the class name while the definition keeps the
            // dotted key; bytecode is produced against this class's loader.
            byte[] byteCode = com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentedClassFactory.create(((String) classNameToInstrumentedClass.getKey())
                    .replace('.', '/'), (Class) classNameToInstrumentedClass.getValue()).toBytecode(loaderRef);

            classDefinitions.add(new ModifiedClassDefinition((String) classNameToInstrumentedClass.getKey(), byteCode));
            if (logging) {
                break;
            }
        }
        // An empty instrumented-class map yields an empty list.
        return classDefinitions;
    }

    public boolean supportsDottedJavaAgentVersion() {
        return true;
    }

    // first step of the string literal decoding
    private static char[] decodeChars(String encodedLabel) {
        char[] arr = encodedLabel.toCharArray();
        if (arr.length == 1) {
            // The same scheme as in AppAgentConfigurator with other keys: a one-char input is
            // XORed with 0x16 here and with 0x21 in decodeString, a net 0x37.
            arr[0] ^= 0x16;
        }
        return arr;
    }

    // XORs each char with a five-value repeating key
    private static String decodeString(char[] arr) {
        int len = arr.length;
        for (int i = 0; len > i; i++) {
            char ch = arr[i];
            char key;
            switch (i % 5) {
                case 0:
                    key = 0x21;
                    break;
                case 1:
                    key = 0xF;
                    break;
                case 2:
                    key = 0x3E;
                    break;
                case 3:
                    key = 0x58;
                    break;
                default:
                    key = 0x16;
            }
            arr[i] = (char) (ch ^ key);
        }
        return new String(arr).intern();
    }
}
