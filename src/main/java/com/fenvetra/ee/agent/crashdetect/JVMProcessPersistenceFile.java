package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The state of a monitored JVM process that its agent keeps on disk, so that a crash of the
 * process can be matched to it afterwards: a properties file named after the application, in
 * the persistence directory. Keys: pid, workDir, hostName, tierName, appName, crashTimestamp,
 * crashCommand, agentNodeName, agentTierName, agentAppName, and env.NAME for each variable of the
 * process environment. {@link #update} records that the crash was collected.
 */
public class JVMProcessPersistenceFile {

  static final String SUFFIX = ".process";
  static final String ENV = "env.";

  private final File file;
  private final Properties properties;
  private final AgentLogger logger;

  JVMProcessPersistenceFile(File file, Properties properties, AgentLogger logger) {
    this.file = file;
    this.properties = properties;
    this.logger = logger;
  }

  /** @return the persisted state of the application's process, or null if there is none or it can't be read */
  public static JVMProcessPersistenceFile find(String directory, String appName, AgentLogger logger) {
    File file = new File(directory, appName + SUFFIX);
    if (!file.isFile()) {
      return null;
    }
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      properties.load(in);
    } catch (IOException e) {
      logger.warn("Could not read " + file + ": " + e, e);
      return null;
    }
    return new JVMProcessPersistenceFile(file, properties, logger);
  }

  public long getProcessId() {
    return Long.parseLong(properties.getProperty("pid", "-1"));
  }

  public Map<String, String> getEnvironment() {
    Map<String, String> environment = new HashMap<>();
    for (String key : properties.stringPropertyNames()) {
      if (key.startsWith(ENV)) {
        environment.put(key.substring(ENV.length()), properties.getProperty(key));
      }
    }
    return environment;
  }

  public String getWorkingDirectory() {
    return properties.getProperty("workDir");
  }

  public String getHostName() {
    return properties.getProperty("hostName");
  }

  public String getTierName() {
    return properties.getProperty("tierName");
  }

  public String getAppName() {
    return properties.getProperty("appName");
  }

  public long getCrashTimestamp() {
    return Long.parseLong(properties.getProperty("crashTimestamp", "0"));
  }

  public String getCrashCommand() {
    return properties.getProperty("crashCommand");
  }

  public String getAgentNodeName() {
    return properties.getProperty("agentNodeName");
  }

  public String getAgentTierName() {
    return properties.getProperty("agentTierName");
  }

  public String getAgentAppName() {
    return properties.getProperty("agentAppName");
  }

  /** Records the time the crash was collected, and saves the file. */
  public void update() {
    properties.setProperty("collectedTimestamp", Long.toString(System.currentTimeMillis()));
    try (OutputStream out = new FileOutputStream(file)) {
      properties.store(out, null);
    } catch (IOException e) {
      logger.warn("Could not update " + file + ": " + e, e);
    }
  }

  @Override
  public String toString() {
    return file + " " + properties;
  }
}
