package com.fenvetra.ee.agent.crashdetect;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Looks for files of given names in a directory, on its own thread, so that a slow or hung
 * file system cannot stall the collector.
 */
class FileSearchThread extends Thread {

  private final File directory;
  private final List<String> fileNames;
  private volatile File[] results;

  FileSearchThread(CrashReportCollector collector, File directory, String fileName) {
    this(collector, directory, new String[] {fileName});
  }

  FileSearchThread(CrashReportCollector collector, File directory, String[] fileNames) {
    this.directory = directory;
    this.fileNames = Arrays.asList(fileNames);
    setDaemon(true);
  }

  @Override
  public void run() {
    results = directory.listFiles(f -> f.isFile() && fileNames.contains(f.getName()));
  }

  /** @return the files found, or null if the directory could not be listed */
  File[] getResults() {
    return results;
  }
}
