package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps names to their resolved equivalents; names without a mapping resolve to themselves.
 */
public class LogLevelNames {

    private static final Map<String, String> levelNames;

    public static final String LEVEL_DEBUG = "".intern();
    public static final String LEVEL_INFO = "".intern();
    public static final String LEVEL_WARN = "".intern();
    public static final String LEVEL_ERROR = "".intern();

    static {
        levelNames = new HashMap<String, String>();
        levelNames.put(LEVEL_DEBUG, "".intern());
        levelNames.put(LEVEL_INFO, "".intern());
        levelNames.put(LEVEL_WARN, "".intern());
        levelNames.put(LEVEL_ERROR, "".intern());
    }

    /**
     * Resolve a name to its mapped equivalent.
     *
     * @param name name to resolve.
     * @return the mapped name, or the given name if it has no mapping.
     */
    public static String resolveLevel(String name) {
        String level = levelNames.get(name);
        if (level == null) {
            level = name;
        }
        return level;
    }


}
