package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.xml.AppAgentConfigFiles;

import java.io.File;

/**
 * Facts about the install the kernel runs from.
 */
public final class KernelEnvironment {
    private static final KernelEnvironment INSTANCE = new KernelEnvironment();

    private KernelEnvironment() {
    }

    public static KernelEnvironment getInstance() {
        return INSTANCE;
    }

    /**
     * @return true when the install's configuration folder holds no agent XML file, so that the
     *         copy inside the agent jar is used
     */
    public boolean isEmbeddedConfig() {
        String home = JavaAgent.getInstance().getAgentHomeDirectory();
        File conf = new File(home == null ? "." : home, JavaAgent.CONF_DIR_NAME);
        return !new File(conf, AppAgentConfigFiles.CONFIG_FILE_NAME).isFile();
    }
}
