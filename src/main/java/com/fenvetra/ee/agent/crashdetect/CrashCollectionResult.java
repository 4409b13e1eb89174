/*
 * Holds one collected crash: its timestamp and command, the attributes read for it, the reader of
 * its crash file and the dump files found. The values are fixed at construction and only read
 * back.
 */
package com.fenvetra.ee.agent.crashdetect;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The crash files found for a process, with what was read from them.
 */
public class CrashCollectionResult {

  private final long crashTimestamp;
  private final String crashCommand;
  private final Map<String, String> attributes;
  private final DumpFileReader dumpReader;
  private final List<File> dumpFiles;

  /**
   * The map and list are kept as passed, not copied, so changes the caller makes to them later
   * show through the getters.
   */
  public CrashCollectionResult(long crashTimestamp, String crashCommand, Map<String, String> attributes,
                               DumpFileReader dumpReader, List<File> dumpFiles) {
    this.crashTimestamp = crashTimestamp;
    this.crashCommand = crashCommand;
    this.attributes = attributes;
    this.dumpReader = dumpReader;
    this.dumpFiles = dumpFiles;
  }

  public long getCrashTimestamp() {
    return crashTimestamp;
  }

  public String getCrashCommand() {
    return crashCommand;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public DumpFileReader getDumpReader() {
    return dumpReader;
  }

  public List<File> getDumpFiles() {
    return dumpFiles;
  }
}
