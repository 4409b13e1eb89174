package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;

/**
 * Reads a dump file that the JVM wrote into its dump directory.
 */
public class DumpDirectoryFileReader extends DumpFileReader {

  public DumpDirectoryFileReader(File file, AgentLogger logger) {
    super(file, logger);
  }
}
