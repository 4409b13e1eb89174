package com.fenvetra.ee.agent.appagent.kernel.config;

import java.io.File;

/**
 * Paths of the agent's files as the kernel uses them: absolute, with "." and ".." steps taken out.
 */
public final class PathUtil {
    private PathUtil() {
    }

    /**
     * @return path made absolute against the working directory and normalized, or null for null
     */
    public static String resolvePath(String path) {
        if (path == null) {
            return null;
        }
        return new File(path).getAbsoluteFile().toPath().normalize().toString();
    }
}
