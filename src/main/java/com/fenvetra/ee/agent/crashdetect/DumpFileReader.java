package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Reads a crash file of a process: whose it is, what happened and when.
 * A file of this base kind tells its process by the process id in its name.
 */
public class DumpFileReader {

  protected final File file;
  protected final AgentLogger logger;

  public DumpFileReader(File file, AgentLogger logger) {
    this.file = file;
    this.logger = logger;
  }

  public boolean matchesProcess(long processId) {
    return Pattern.compile("(?<!\\d)" + Pattern.quote(Long.toString(processId)) + "(?!\\d)")
        .matcher(file.getName()).find();
  }

  /** @return a short description of the crash, or null if the file gives none */
  public String getSummary() {
    return file.getName();
  }

  /** @return the time of the crash in milliseconds, or 0 if unknown */
  public long getCrashTime() {
    return file.lastModified();
  }
}
