package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Reads the fatal error log that the JVM writes when it crashes. Its header lines start with '#';
 * the one naming the signal or error also gives "pid=" of the process.
 */
public class CrashLogFileReader extends DumpFileReader {

  private static final String PID = "pid=";

  private String errorLine;

  public CrashLogFileReader(File file, AgentLogger logger) {
    super(file, logger);
    try {
      List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
      for (String line : lines) {
        if (line.startsWith("#") && line.contains(PID)) {
          errorLine = line.substring(1).trim();
          break;
        }
      }
    } catch (IOException e) {
      logger.warn("Could not read crash log " + file + ": " + e, e);
    }
  }

  @Override
  public boolean matchesProcess(long processId) {
    if (errorLine == null) {
      return super.matchesProcess(processId);
    }
    int at = errorLine.indexOf(PID) + PID.length();
    int end = at;
    while (end < errorLine.length() && Character.isDigit(errorLine.charAt(end))) {
      end++;
    }
    return errorLine.substring(at, end).equals(Long.toString(processId));
  }

  @Override
  public String getSummary() {
    return errorLine;
  }
}
