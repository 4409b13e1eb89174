/*
 * Builds the probe that gathers controller settings from three layered sources and serves them
 * through EndUserMonitoringDelegate. createCheck points a FileCheck at the settings file in the
 * given configuration folder. probe must run first, because it fills the values map that the has
 * and get methods read. The username, ResolverConfig, AgentOptions and credentials are all built
 * from that one map, and the probe offers no keys.
 */
package com.fenvetra.ee.agent.resolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Makes the probes that find the agent's controller settings: the file {@value #FILE_NAME} inside
 * the agent jar, then the one in the agent's configuration folder, where each key may be overridden
 * by the system property
 * {@value #PROPERTY_PREFIX}{@code <key>} (e.g. {@code -Dfenvetra.controller.port=8090}).
 * Keys: those of {@link ResolverConfig}, {@code user}, {@code password}, {@code account},
 * and the naming options {@code application}, {@code tier} and {@code node}.
 */
public class ResolverFactory {
    public static final String FILE_NAME = "controller-info.properties";
    public static final String PROPERTY_PREFIX = "fenvetra.";

    /**
     * Folder searched for the settings file; createCheck only builds the path, and probe later
     * tests whether the file exists.
     */
    private final File configDir;

    public ResolverFactory(File configDir) {
        this.configDir = configDir;
    }

    public EndUserMonitoringDelegate createCheck() {
        return new FileCheck(new File(configDir, FILE_NAME));
    }

    /**
     * The probe over the settings file and the system properties.
     */
    static class FileCheck implements EndUserMonitoringDelegate {
        private final File file;
        /**
         * Stays null until a probe finds both host and port. The getters read it without a null
         * check, so call one only after its has method returns true.
         */
        private Map<String, String> values;

        FileCheck(File file) {
            this.file = file;
        }

        public void probe() throws IOException {
            // Each later load overwrites equal keys, so the jar resource is overridden by the
            // folder file, and both are overridden by system properties.
            Properties props = new Properties();
            try (InputStream in = ResolverFactory.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
                // A missing resource is skipped, and the other sources can still supply the keys.
                if (in != null) {
                    props.load(in);
                }
            }
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                }
            }
            for (String name : System.getProperties().stringPropertyNames()) {
                if (name.startsWith(PROPERTY_PREFIX)) {
                    // The prefix is stripped, so -Dfenvetra.tier=web sets key tier to web.
                    props.setProperty(name.substring(PROPERTY_PREFIX.length()), System.getProperty(name));
                }
            }
            Map<String, String> found = new HashMap<String, String>();
            for (String name : props.stringPropertyNames()) {
                found.put(name, props.getProperty(name));
            }
            // Without both keys the map is dropped and values keeps its previous state, which is
            // null after a first probe.
            if (found.containsKey(ResolverConfig.CONTROLLER_HOST) && found.containsKey(ResolverConfig.CONTROLLER_PORT)) {
                values = found;
            }
        }

        public boolean providesUsername() {
            return true;
        }

        public boolean providesConfig() {
            return true;
        }

        public boolean providesOptions() {
            return true;
        }

        public boolean providesCredentials() {
            return false;
        }

        public boolean providesKeys() {
            return false;
        }

        public boolean hasUsername() {
            return values != null;
        }

        public boolean hasConfig() {
            return values != null;
        }

        public boolean hasOptions() {
            return values != null;
        }

        public boolean hasCredentials() {
            return values != null && values.get("user") != null && values.get("password") != null;
        }

        public boolean hasKeys() {
            return false;
        }

        public String getUsername() {
            String user = values.get("user");
            // A missing user key yields an empty name rather than null.
            return user == null ? "" : user;
        }

        public ResolverConfig getConfig() {
            // Passes the file path, the account key and the whole settings map; the other
            // arguments are fixed.
            return new ResolverConfig(file.getPath(), values.get("account"), "file", "1", null, false,
                    null, null, null, null, null, null, values);
        }

        public AgentOptions getOptions() {
            return new AgentOptions(values);
        }

        public ResolverCredentials getCredentials() {
            return new ResolverCredentials(values.get("user"), values.get("password"), false);
        }

        public String[] getKeys() {
            return null;
        }
    }
}
