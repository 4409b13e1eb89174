package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The agent XML file shipped inside the agent jar, used when the install folder holds none.
 */
public final class AppAgentConfigFiles {
    /** The name of the agent XML file, in the jar and in the install's configuration folder. */
    public static final String CONFIG_FILE_NAME = "app-agent-config.xml";

    private AppAgentConfigFiles() {
    }

    public static InputStream openConfigStream() throws IOException {
        InputStream in = AppAgentConfigFiles.class.getClassLoader().getResourceAsStream(CONFIG_FILE_NAME);
        if (in == null) {
            throw new IOException(CONFIG_FILE_NAME + " is not in the agent jar");
        }
        return in;
    }

    public static String getEmbeddedConfig() throws IOException {
        try (InputStream in = openConfigStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static String getDefaultConfig() throws IOException {
        return getEmbeddedConfig();
    }
}
