package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;

/**
 * Reads a crash report file of the process.
 */
public class ReportFileReader extends DumpFileReader {

  public ReportFileReader(File file, AgentLogger logger) {
    super(file, logger);
  }
}
