package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of the agent's service modules: it loads from the jars and directories added
 * to it, after its parent.
 */
public class ServiceClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    private final AgentLogger log;

    public ServiceClassLoader(ClassLoader parent, AgentLogger log) {
        super(new URL[0], parent);
        this.log = log;
    }

    private void add(File file) {
        try {
            addURL(file.toURI().toURL());
            if (log != null && log.isDebugEnabled()) {
                log.debug("Added " + file + " to the service class path");
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(file.toString(), e);
        }
    }

    public void addJar(String path) {
        add(new File(path));
    }

    /**
     * Adds a jar; a relative path is taken from the base directory unless absolute is set. A
     * required jar that does not exist is logged.
     */
    public void addJar(String path, boolean absolute, String baseDir, boolean required) {
        File file = absolute || new File(path).isAbsolute() ? new File(path) : new File(baseDir, path);
        if (required && !file.exists() && log != null) {
            log.warn("Service jar " + file + " does not exist");
        }
        add(file);
    }

    public void addDirectory(String path) {
        add(new File(path));
    }
}
