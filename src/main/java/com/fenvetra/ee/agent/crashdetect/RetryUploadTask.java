/*
 * Holds one failed upload's target, files, attributes, crash command and timestamp, and on each
 * run hands them unchanged to the collector's retryUpload, so every run repeats the same upload
 * request.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Retries the upload of the crash files of a process.
 */
class RetryUploadTask implements CleanupHook {

  private final CrashReportCollector collector;
  private final CrashReportTarget target;
  private final List<File> files;
  private final Map<String, String> attributes;
  private final String crashCommand;
  private final long crashTimestamp;

  RetryUploadTask(CrashReportCollector collector, CrashReportTarget target, List<File> files,
                  Map<String, String> attributes, String crashCommand, long crashTimestamp) {
    this.collector = collector;
    this.target = target;
    this.files = files;
    this.attributes = attributes;
    this.crashCommand = crashCommand;
    this.crashTimestamp = crashTimestamp;
  }

  /**
   * The list and map are the ones given to the constructor, not copies, so changes made to them
   * before the run reach the retry.
   */
  public void run() {
    collector.retryUpload(target, files, attributes, crashCommand, crashTimestamp);
  }
}
