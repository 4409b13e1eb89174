package com.fenvetra.ee.agent.crashdetect;

import java.io.IOException;
import java.io.InputStream;

/**
 * Drains the output of a restarted process, so that it never blocks on a full pipe.
 */
class ProcessOutputThread extends Thread {

  private final CrashReportCollector collector;
  private final Process process;

  ProcessOutputThread(CrashReportCollector collector, ThreadGroup group, String name, Process process) {
    super(group, name);
    this.collector = collector;
    this.process = process;
  }

  @Override
  public void run() {
    byte[] buffer = new byte[4096];
    try (InputStream in = process.getInputStream()) {
      while (in.read(buffer) >= 0) {
        // discard
      }
    } catch (IOException e) {
      collector.logger.warn("Output of " + process + " closed: " + e, e);
    }
  }
}
