package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Map;

/**
 * Where the crash files of a process are uploaded, and who is told the result.
 */
public interface CrashReportTarget {

  String getHost();

  int getPort();

  String getProtocol();

  String getTierName();

  String getAppName();

  /** @return the scheduler for upload retries, or null when failed uploads are not retried */
  Scheduler getScheduler();

  void handleResult(CrashReportCollector collector, Map<String, String> attributes, Map<String, String> uploadedFiles,
                    String crashCommand, long crashTimestamp);
}
