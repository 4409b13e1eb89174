/*
 * Finds the crash files of one process and uploads them to a controller, then hands the collected
 * attributes to a CrashReportTarget. buildCrashInfo first checks a persisted process record
 * against this process and the target. It then tries three sources in turn: a crash log file, a
 * dump file and a report file, keeping the first one that is recent enough. runCollection uploads
 * what was found and submits the report; when the upload fails, scheduleRetry registers a
 * RetryUploadTask that calls retryUpload every 60 seconds. The static failureTracker is shared by
 * all instances and caps the number of pending retries. restartProcess relaunches the stored
 * command through one ProcessBuilder shared by all instances.
 */
package com.fenvetra.ee.agent.crashdetect;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.resolver.NodeResolver;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.controller.request.ReflectiveInvoker;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CrashReportCollector {

  /**
   * The instance initializer reads messages after the static block has assigned it, so the array
   * is already filled when any instance is built.
   */
  private final String ipPattern = messages[2];

  /**
   * Pairs of regular expression and replacement that expandPath applies to a crash log path in
   * table order, so each pair sees the output of the pairs before it.
   */
  private static final String[][] pathReplacements;

  /**
   * Row and column of the pathReplacements slot that expandPath overwrites with the process id;
   * {1, 1} is the replacement side of the second row, which the static table fills with
   * messages[57].
   */
  private static final int[] replacementIndex;

  /**
   * Pairs of literal text and replacement that escapeValue applies in order to the node, tier,
   * application and runtime values sent with an upload.
   */
  private static String[][] valueReplacements;

  private static final String primaryFileFormat;
  private static final String secondaryFileFormat;
  /**
   * Both formats receive the process id through String.format in findDumpFile, giving the dump
   * file names to look for.
   */
  private static final String[] fileNameFormats;
  /**
   * Prefix of a command-line argument whose remainder is the crash log path; findPathArgument
   * checks it against the trimmed argument.
   */
  private static final String pathArgPrefix;
  /**
   * Prefix of a command-line argument whose remainder is the dump directory; findDumpDirArgument
   * checks it against the argument without trimming.
   */
  private static final String dumpArgPrefix;
  /**
   * Environment key whose value names the dump directory; it takes precedence over the
   * command-line argument.
   */
  private static final String dumpDirVariable;

  /**
   * Join timeout in milliseconds, used when timeoutProperty is unset or does not parse to a
   * non-negative number.
   */
  private static final long defaultTimeout = 5000L;
  /**
   * System property giving the join timeout in whole seconds.
   */
  private static final String timeoutProperty;
  /**
   * System property giving the initial delay in whole seconds.
   */
  private static final String delayProperty;
  private final long processId;
  /**
   * Not final, because buildCrashInfo replaces it with the working directory from the persisted
   * record when the two differ.
   */
  private String workDir;
  private final String[] commandArgs;
  /**
   * Filled from the persisted record by buildCrashInfo when the constructor received null.
   */
  private Map<String, String> environment;
  /**
   * Created once and reused by every restartProcess call; its command list and environment are
   * cleared and refilled under a lock on each use.
   */
  private static ProcessBuilder processBuilder;
  private static ThreadGroup threadGroup;
  private static List<String> processCommand;
  final AgentLogger logger;
  private String agentNodeName;
  private String agentTierName;
  private String agentAppName;
  private String runtimeVersion;
  /**
   * Found once by buildCrashInfo and cached; setPersistenceFile can set it beforehand.
   */
  private JVMProcessPersistenceFile persistenceFile;
  private final String persistenceDir;

  /**
   * A value of 0 makes the search threads be joined without a time limit.
   */
  static long joinTimeoutMillis;
  /**
   * Delay in milliseconds read from delayProperty; it is 0 when the property is unset, invalid or
   * negative.
   */
  static long initialDelayMillis;

  /**
   * Counts the retries currently scheduled across all instances; scheduleRetry increments it and
   * retryUpload decrements it when a retry finishes.
   */
  static final ConfigurationChangeEvent failureTracker;
  /**
   * At most five retries may be pending at once; a sixth failure logs a warning and is neither
   * retried nor reported.
   */
  private static final int MAX_FAILURES = 5;
  /**
   * failureCount starts at 1 and is incremented on each failed retry, so the 59th failed retry
   * reaches 60 and ends retrying, which is about an hour at the 60 second period.
   */
  private static final int RETRY_LIMIT = 60;

  private ScheduledTask scheduledTask;
  /**
   * Volatile so that a value written by one thread is seen by whichever thread runs retryUpload
   * next.
   */
  private volatile int failureCount;
  /**
   * Files whose last-modified time is before this value are treated as leftovers and ignored.
   */
  private final long minLastModified;

  /**
   * Table of 61 format strings, keys and patterns, referred to by index throughout the class.
   */
  private static final String[] messages;

  static {
    String[] strings = new String[61];
    timeoutProperty = xorDecodeToString(toXorCharArray(""));
    primaryFileFormat = xorDecodeToString(toXorCharArray(""));
    dumpArgPrefix = xorDecodeToString(toXorCharArray(""));
    pathArgPrefix = xorDecodeToString(toXorCharArray(""));
    secondaryFileFormat = xorDecodeToString(toXorCharArray(""));
    delayProperty = xorDecodeToString(toXorCharArray(""));
    dumpDirVariable = xorDecodeToString(toXorCharArray(""));

    strings[0] = xorDecodeToString(toXorCharArray(""));
    strings[1] = xorDecodeToString(toXorCharArray(""));
    strings[2] = xorDecodeToString(toXorCharArray(""));
    strings[3] = xorDecodeToString(toXorCharArray(""));
    strings[4] = xorDecodeToString(toXorCharArray(""));
    strings[5] = xorDecodeToString(toXorCharArray(""));
    strings[6] = xorDecodeToString(toXorCharArray(""));
    strings[7] = xorDecodeToString(toXorCharArray(""));
    strings[8] = xorDecodeToString(toXorCharArray(""));
    strings[9] = xorDecodeToString(toXorCharArray(""));
    strings[10] = xorDecodeToString(toXorCharArray(""));
    strings[11] = xorDecodeToString(toXorCharArray(""));
    strings[12] = xorDecodeToString(toXorCharArray(""));
    strings[13] = xorDecodeToString(toXorCharArray(""));
    strings[14] = xorDecodeToString(toXorCharArray(""));
    strings[15] = xorDecodeToString(toXorCharArray(""));
    strings[16] = xorDecodeToString(toXorCharArray(""));
    strings[17] = xorDecodeToString(toXorCharArray(""));
    strings[18] = xorDecodeToString(toXorCharArray(""));
    strings[19] = xorDecodeToString(toXorCharArray(""));
    strings[20] = xorDecodeToString(toXorCharArray(""));
    strings[21] = xorDecodeToString(toXorCharArray(""));
    strings[22] = xorDecodeToString(toXorCharArray(""));
    strings[23] = xorDecodeToString(toXorCharArray(""));
    strings[24] = xorDecodeToString(toXorCharArray(""));
    strings[25] = xorDecodeToString(toXorCharArray(""));
    strings[26] = xorDecodeToString(toXorCharArray(""));
    strings[27] = xorDecodeToString(toXorCharArray(""));
    strings[28] = xorDecodeToString(toXorCharArray(""));
    strings[29] = xorDecodeToString(toXorCharArray(""));
    strings[30] = xorDecodeToString(toXorCharArray(""));
    strings[31] = xorDecodeToString(toXorCharArray(""));
    strings[32] = xorDecodeToString(toXorCharArray(""));
    strings[33] = xorDecodeToString(toXorCharArray(""));
    strings[34] = xorDecodeToString(toXorCharArray(""));
    strings[35] = xorDecodeToString(toXorCharArray(""));
    strings[36] = xorDecodeToString(toXorCharArray(""));
    strings[37] = xorDecodeToString(toXorCharArray(""));
    strings[38] = xorDecodeToString(toXorCharArray(""));
    strings[39] = xorDecodeToString(toXorCharArray(""));
    strings[40] = xorDecodeToString(toXorCharArray(""));
    strings[41] = xorDecodeToString(toXorCharArray(""));
    strings[42] = xorDecodeToString(toXorCharArray(""));
    strings[43] = xorDecodeToString(toXorCharArray(""));
    strings[44] = xorDecodeToString(toXorCharArray(""));
    strings[45] = xorDecodeToString(toXorCharArray(""));
    strings[46] = xorDecodeToString(toXorCharArray(""));
    strings[47] = xorDecodeToString(toXorCharArray(""));
    strings[48] = xorDecodeToString(toXorCharArray(""));
    strings[49] = xorDecodeToString(toXorCharArray(""));
    strings[50] = xorDecodeToString(toXorCharArray(""));
    strings[51] = xorDecodeToString(toXorCharArray(""));
    strings[52] = xorDecodeToString(toXorCharArray(""));
    strings[53] = xorDecodeToString(toXorCharArray(""));
    strings[54] = xorDecodeToString(toXorCharArray(""));
    strings[55] = xorDecodeToString(toXorCharArray(""));
    strings[56] = xorDecodeToString(toXorCharArray(""));
    strings[57] = xorDecodeToString(toXorCharArray(""));
    strings[58] = xorDecodeToString(toXorCharArray(""));
    strings[59] = xorDecodeToString(toXorCharArray(""));
    strings[60] = xorDecodeToString(toXorCharArray(""));
    // messages must be assigned here, before pathReplacements, because the second row of that
    // table reads messages[57].
    messages = strings;

    pathReplacements = new String[][] {
            {
                    xorDecodeToString(toXorCharArray("")),
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    xorDecodeToString(toXorCharArray("")),
                    messages[57]
            },
            {
                    xorDecodeToString(toXorCharArray("")),
                    ""
            }
    };

    replacementIndex = new int[] {
            1, 1
    };

    valueReplacements = new String[][] {
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    " ",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            },
            {
                    "",
                    xorDecodeToString(toXorCharArray(""))
            }
    };

    // Both formats are assigned at the top of the block, so neither entry of this array is null.
    fileNameFormats = new String[] {primaryFileFormat, secondaryFileFormat};
    // Depends on timeoutProperty and delayProperty being assigned earlier in the block, because
    // System.getProperty throws on a null key.
    joinTimeoutMillis = readJoinTimeout();
    initialDelayMillis = readInitialDelay();
    failureTracker = new ConfigurationChangeEvent();
  }

  /**
   * Returns the timeout in milliseconds. For example, "3" gives 3000 and "0" gives 0, which means
   * an unbounded join. Text that does not parse, and negative numbers, keep the 5000 ms default.
   */
  private static long readJoinTimeout() {
    long joinTimeout = defaultTimeout;
    String value = System.getProperty(timeoutProperty);
    if (value != null) {
      int nonDefaultTimeout = StringUtils.parseInt(value, -1);
      if (nonDefaultTimeout >= 0) {
        // The multiplication by 1000L is done in long arithmetic, so large second counts do not
        // overflow int.
        joinTimeout = nonDefaultTimeout * 1000L;
      }
    }

    return joinTimeout;
  }

  /**
   * Returns the delay in milliseconds. For example, "10" gives 10000. Text that does not parse
   * falls back to 0, and negative numbers also leave 0.
   */
  private static long readInitialDelay() {
    long initialDelay = 0L;
    String value = System.getProperty(delayProperty);
    if (value != null) {
      int nonDefaultDelay = StringUtils.parseInt(value, 0);
      if (nonDefaultDelay >= 0) {
        initialDelay = nonDefaultDelay * 1000L;
      }
    }

    return initialDelay;
  }

  /**
   * The node, tier and application names from the resolver are only defaults; buildCrashInfo
   * overwrites them from the persisted record. When the resolver is null, agentAppName stays null,
   * and buildCrashInfo then skips the persisted record altogether.
   */
  public CrashReportCollector(long processId, String persistenceDirectory, String workDir, String[] commandArgs,
                              Map<String, String> environment, NodeResolver resolver,
                              long minLastModifiedTimestamp, AgentLogger logger) {
    this.processId = processId;
    persistenceDir = persistenceDirectory;
    this.workDir = workDir;
    this.commandArgs = commandArgs;
    this.environment = environment;
    this.logger = logger;
    minLastModified = minLastModifiedTimestamp;

    if (resolver != null) {
      agentNodeName = resolver.getNodeName();
      agentTierName = resolver.getComponentName();
      agentAppName = resolver.getApplicationName();
    }
  }

  /**
   * Looks up the crash files of the process and uploads them. When the upload fails, a retry is scheduled.
   *
   * @param target The collection target
   *
   * @return true, if crash files were found. false, otherwise
   */
  public boolean runCollection(CrashReportTarget target) {
	  // The method returns false only when no crash file was found. It returns true even when the
	  // upload failed and a retry was scheduled instead.
	  boolean collectionAttempted = false;
    logger.info(String.format(messages[29], processId));

    CrashCollectionResult collectionResult = buildCrashInfo(target.getHost(), target.getTierName(), target.getAppName());
    if (collectionResult == null || collectionResult.getDumpFiles().isEmpty()) {
      return collectionAttempted;
    }
    Map<String, String> crashArchives = null;
    boolean collectionSuccessful = true;

    if (collectionResult.getDumpReader() != null) {
      try {
        // uploadFiles also adds the stored names to the attributes map, so the submitted report
        // carries them.
        crashArchives = uploadFiles(collectionResult.getDumpFiles(), collectionResult.getAttributes(), target);

      } catch (CrashCollectionException cce) {
        // The report is not submitted now. The retry task receives the same attributes map and
        // file list, and it submits the report once the upload succeeds or the retry limit is
        // reached.
        scheduleRetry(target, collectionResult.getDumpFiles(), collectionResult.getAttributes(),
            collectionResult.getCrashCommand(), collectionResult.getCrashTimestamp());
        collectionSuccessful = false;
      }
    }
    if (collectionSuccessful) {
      submitReport(target, collectionResult.getAttributes(), crashArchives, collectionResult.getCrashCommand(),
          collectionResult.getCrashTimestamp());
      logger.info(messages[60]);
    }
    
    collectionAttempted = true;

    return collectionAttempted;
  }

  /**
   * Runs the same search as runCollection but uploads nothing. It returns null instead of a result
   * with no files, so callers only need a null check.
   */
  public CrashCollectionResult lookupCrashInfo(String nodeName, String tierName, String appName) {
    logger.info(String.format(messages[29], processId));

    CrashCollectionResult collectionResult = buildCrashInfo(nodeName, tierName, appName);

    if (collectionResult == null || collectionResult.getDumpFiles().isEmpty()) {
      return null;
    }

    return collectionResult;
  }

  /**
   * Reads the persisted process state, then searches the known locations for crash files of the process.
   */
  private CrashCollectionResult buildCrashInfo(final String nodeName, final String tierName,
                                               final String appName) {
    int flags = AgentFlags.flowFlag ? 1 : 0;
    long crashTimestamp = 0L;
    String crashCommand = null;
    // The persisted record is consulted only when both its directory and the application name are
    // known; otherwise the crash timestamp stays 0 and the crash command stays null.
    if (persistenceDir != null && agentAppName != null) {
      if (persistenceFile == null) {
        persistenceFile = JVMProcessPersistenceFile.find(persistenceDir, agentAppName, logger);
      }
      if (persistenceFile != null) {

        // A record written for a different process id stops the search, which makes runCollection
        // return false.
        if (persistenceFile.getProcessId() != processId) {
          logger.info(String.format(messages[46], persistenceFile));

          return null;
        }

        if (environment == null) {
          environment = persistenceFile.getEnvironment();
        }

        String persistenceWorkDirectory = persistenceFile.getWorkingDirectory();
        if (persistenceWorkDirectory != null) {
          // The persisted working directory wins over the one given to the constructor, and the
          // later file searches use it.
          if (!persistenceWorkDirectory.equals(workDir)) {
            logger.info(String.format(messages[55], persistenceWorkDirectory, processId,
                workDir != null ? workDir : messages[58]));
            workDir = persistenceWorkDirectory;
          }
        }
        String persistenceNodeName = persistenceFile.getHostName();
        // The persisted tier name is kept in runtimeVersion; it must equal the tierName argument,
        // and upload later sends it as an extra parameter.
        runtimeVersion = persistenceFile.getTierName();

        // Host names are compared through resolveHostAddress, so a host name and the address it
        // resolves to count as the same host.
        if ((persistenceNodeName != null && !resolveHostAddress(persistenceNodeName).equals(resolveHostAddress(nodeName))) ||
            (runtimeVersion != null && !runtimeVersion.equals(tierName))) {
          logger.info(String.format(messages[53], persistenceFile));

          return null;
        }

        String persistenceAppName = persistenceFile.getAppName();
        String targetAppName = appName;

        // Application names are compared only when both are present; if either is missing, the
        // check passes.
        if (persistenceAppName != null
            && targetAppName != null && !persistenceAppName.equals(targetAppName)) {
          logger.info(String.format(messages[51], persistenceFile, targetAppName));
          return null;
        }

        crashTimestamp = persistenceFile.getCrashTimestamp();
        crashCommand = persistenceFile.getCrashCommand();
        // The agent names from the record replace those from the resolver, and both the attributes
        // and the upload parameters use them.
        agentNodeName = persistenceFile.getAgentNodeName();
        agentTierName = persistenceFile.getAgentTierName();
        agentAppName = persistenceFile.getAgentAppName();

        // update() is called only after every consistency check above has passed.
        persistenceFile.update();

        logger.info(String.format(messages[41], persistenceFile));
      }
    }

    DumpFileReader dumpReader = null;
    Map<String, String> attributes = new HashMap<>();
    List<File> dumpFiles = new ArrayList<>();
    // The sources are tried in order: crash log, then dump file, then report file. A later source
    // is consulted only while no file has been accepted. A file that is stale or belongs to
    // another process is not added, so the search moves on to the next source.
    File crashLogFile = findCrashLogFile();
    if (crashLogFile != null) {
      logger.info(String.format(messages[54], crashLogFile));
      if (isRecentEnough(crashLogFile)) {
        dumpReader = new CrashLogFileReader(crashLogFile, logger);
        // A file written by another process is logged and left out of dumpFiles.
        if (!dumpReader.matchesProcess(processId)) {
          logger.info(String.format(messages[42], crashLogFile, processId));
          if (flags != 0) {
            dumpFiles.add(crashLogFile);
          }
        } else {
          dumpFiles.add(crashLogFile);
        }
      }
    }
    if (dumpFiles.isEmpty()) {
      File dumpFile = findDumpFile();
      if (dumpFile != null) {
        logger.info(String.format(messages[49], dumpFile));
        if (isRecentEnough(dumpFile)) {
          dumpReader = new DumpDirectoryFileReader(dumpFile, logger);
          if (!dumpReader.matchesProcess(processId)) {
            logger.info(String.format(messages[38], dumpFile, processId));
            if (flags != 0) {
              dumpFiles.add(dumpFile);
            }
          } else {
            dumpFiles.add(dumpFile);
          }
        }
      }
      if (dumpFiles.isEmpty()) {
        File reportFile = findReportFile();
        if (reportFile != null) {
          logger.info(String.format(messages[43], reportFile));
          if (isRecentEnough(reportFile)) {
            dumpReader = new ReportFileReader(reportFile, logger);
            if (!dumpReader.matchesProcess(processId)) {
              logger.info(String.format(messages[38], reportFile, processId));
              if (flags != 0) {
                dumpFiles.add(reportFile);
              }
            } else {
              dumpFiles.add(reportFile);
            }
          }
        }
      }
    }
    // Attributes are filled only when a file was accepted. Otherwise the result has an empty file
    // list, which both public callers treat as nothing found.
    if (!dumpFiles.isEmpty() && dumpReader != null) {
      String summary = dumpReader.getSummary();
      if (summary != null) {
        attributes.put(messages[44], summary);
      }
      long crashTime = dumpReader.getCrashTime();
      if (crashTime > 0L) {
        attributes.put(messages[48], new Date(crashTime).toString());
      }
      attributes.put(messages[57], Long.toString(processId));
      if (agentNodeName != null) {
        attributes.put(messages[50], agentNodeName);
      }
      if (agentTierName != null) {
        attributes.put(messages[56], agentTierName);
      }
      if (agentAppName != null) {
        attributes.put(messages[45], agentAppName);
      }
      attributes.put(messages[40], buildCommandLine());
      // A failed local host lookup is only logged; the attributes gathered so far are kept.
      try {
        attributes.put(messages[52], InetAddress.getLocalHost().getHostAddress());
        attributes.put(messages[47], PropertyUtil.getLocalHostName());
      } catch (UnknownHostException e) {
        logger.warn(messages[39] + e.toString(), e);
      }
    }
    return new CrashCollectionResult(crashTimestamp, crashCommand, attributes, dumpReader, dumpFiles);
  }

  /**
   * uploadedFiles is null when no upload took place, for example when the retry limit was reached
   * or every file disappeared before a retry.
   */
  private void submitReport(CrashReportTarget target, Map<String, String> attributes, Map<String, String> uploadedFiles,
                            String crashCommand, long crashTimestamp) {
    target.handleResult(this, attributes, uploadedFiles, crashCommand, crashTimestamp);
    logger.info(messages[0]);
  }

  /**
   * Uploads the files and writes each stored name into the shared attributes map under messages[6]
   * followed by a running index, for example suffixes 0, 1 and 2 for three files. The index
   * follows HashMap iteration order, not the order of the file list.
   */
  private Map<String, String> uploadFiles(List<File> files, Map<String, String> attributes, CrashReportTarget target)
      throws CrashCollectionException {
    int flags = AgentFlags.flowFlag ? 1 : 0;
    Map<String, String> uploaded = upload(files, target);
    int index = 0;
    for (String key : uploaded.keySet()) {
      attributes.put(messages[6] + Integer.toString(index++), key);
      if (flags != 0) {
        break;
      }
    }
    return uploaded;
  }

  /**
   * The counter is incremented first and then checked. With five retries already pending, a sixth
   * call raises it to 6, which is more than MAX_FAILURES, so it is decremented back to 5 and the
   * method returns without a retry.
   */
  private void scheduleRetry(CrashReportTarget target, List<File> files, Map<String, String> attributes,
                             String crashCommand, long crashTimestamp) {
    int flags = AgentFlags.flowFlag ? 1 : 0;
    if (failureTracker.incrementAndGet() > MAX_FAILURES) {
      failureTracker.decrementAndGet();
      logger.warn(String.format(messages[37], processId));
      if (flags == 0) {
        return;
      }
    }
    Scheduler scheduler = target.getScheduler();
    if (scheduler != null) {
      // The initial failure counts as the first attempt toward RETRY_LIMIT.
      failureCount = 1;
      // The first retry runs 60 seconds after scheduling and then every 60 seconds until
      // retryUpload cancels the task.
      scheduledTask = scheduler.schedule(new RetryUploadTask(this, target, files, attributes, crashCommand, crashTimestamp),
          60L, 60L, AgentTimeUnit.SECONDS);
      if (flags == 0) {
        return;
      }
    }
    // Reached when the target has no scheduler; the slot taken above is released, because no retry
    // will run.
    failureTracker.decrementAndGet();
    logger.warn(String.format(messages[36], processId));
  }

  /**
   * Called by the retry task. It needs the scheduledTask set by scheduleRetry, because a finished
   * run cancels that task. If every file has disappeared, the method submits the report with no
   * uploaded files.
   */
  void retryUpload(CrashReportTarget target, List<File> files, Map<String, String> attributes,
                   String crashCommand, long crashTimestamp) {
    boolean finished = true;
    Map<String, String> uploaded = null;
    removeMissingFiles(files);
    retry: {
      if (files.size() > 0) {
        try {
          uploaded = uploadFiles(files, attributes, target);
        } catch (CrashCollectionException cce) {
          // past the retry limit the report is submitted without the uploaded files
          if (++failureCount >= RETRY_LIMIT) {
            logger.warn(String.format(messages[15], processId));
            if (!AgentFlags.flowFlag) {
              break retry;
            }
          }
          // Keeping finished false leaves the task scheduled, so it runs again after the next
          // period.
          finished = false;
          if (logger.isDebugEnabled()) {
            logger.debug(String.format(messages[16], processId), cce);
          }
        }
      }
    }
    // A report is submitted exactly once, either after a successful upload or after giving up.
    // cancel(false) lets the current run complete, and decrementing the counter frees the retry
    // slot.
    if (finished) {
      submitReport(target, attributes, uploaded, crashCommand, crashTimestamp);
      scheduledTask.cancel(false);
      scheduledTask = null;
      failureTracker.decrementAndGet();
    }
  }

  /**
   * Removes vanished files from the caller's list in place, so upload never attaches a missing
   * file.
   */
  private void removeMissingFiles(List<File> files) {
    int flags = AgentFlags.flowFlag ? 1 : 0;
    Iterator<File> iterator = files.iterator();
    while (iterator.hasNext()) {
      File file = iterator.next();
      if (!file.exists()) {
        logger.warn(String.format(messages[17], file));
        iterator.remove();
      }
      if (flags != 0) {
        break;
      }
    }
  }

  /**
   * A path from the command line takes precedence but is rejected if it does not exist or is a
   * directory. The final check also covers the result of the default search.
   */
  private File findCrashLogFile() {
    File file = null;
    String path = findPathArgument();
    if (path != null) {
      file = expandPath(path);
      if (file != null && (!file.exists() || file.isDirectory())) {
        file = null;
      }
    }
    if (file == null) {
      file = findDefaultCrashLog();
    }
    if (file != null && !file.exists()) {
      file = null;
    }
    return file;
  }

  /**
   * Returns the remainder of the first argument that starts with the prefix once trimmed, or null
   * when there is none.
   */
  private String findPathArgument() {
    String result = null;
    if (commandArgs != null) {
      for (String arg : commandArgs) {
        String trimmed = arg.trim();
        if (trimmed.startsWith(pathArgPrefix)) {
          return trimmed.substring(pathArgPrefix.length());
        }
      }
      return result;
    }
    return result;
  }

  /**
   * Applies the path replacements, with the process id put into the replacement slot.
   */
  private File expandPath(String path) {
    int flags = AgentFlags.flowFlag ? 1 : 0;
    String[][] replacements = new String[pathReplacements.length][pathReplacements[0].length];
    System.arraycopy(pathReplacements, 0, replacements, 0, pathReplacements.length);
    replacements[replacementIndex[0]][replacementIndex[1]] = Long.toString(processId);
    for (String[] replacement : replacements) {
      path = path.replaceAll(replacement[0], replacement[1]);
      if (flags != 0) {
        break;
      }
    }
    return new File(path);
  }

  /**
   * The file name is the process id formatted into messages[5]. The search tries the working
   * directory, then the default search directory, then the directory named by system property
   * messages[4], and it accepts a directory only when it holds exactly one match.
   */
  private File findDefaultCrashLog() {
    File file = null;
    String fileName = String.format(messages[5], processId);
    if (workDir != null) {
      file = findSingleMatch(new File(workDir), fileName);
    }
    if (file == null) {
      File searchDirectory = getDefaultSearchDirectory();
      if (searchDirectory != null) {
        file = findSingleMatch(searchDirectory, fileName);
      }
    }
    if (file == null) {
      String value = System.getProperty(messages[4]);
      if (value != null) {
        file = findSingleMatch(new File(value), fileName);
      }
    }
    return file;
  }

  /**
   * The directories are not fallbacks for each other: once the environment names a dump directory,
   * only that directory is searched, even if it holds no match. The argument is used only when the
   * variable is absent, and the working directory only when both are absent.
   */
  private File findDumpFile() {
    int flags = AgentFlags.flowFlag ? 1 : 0;
    File file = null;
    String[] fileNames = new String[fileNameFormats.length];
    for (int i = 0; i < fileNames.length; i++) {
      fileNames[i] = String.format(fileNameFormats[i], processId);
      if (flags != 0) {
        break;
      }
    }
    String dumpDirectory = environment != null ? environment.get(dumpDirVariable) : null;
    if (dumpDirectory != null) {
      file = findNewestMatch(new File(dumpDirectory), fileNames);
    } else {
      String argDirectory = findDumpDirArgument();
      if (argDirectory != null) {
        file = findNewestMatch(new File(argDirectory), fileNames);
      } else if (workDir != null) {
        file = findNewestMatch(new File(workDir), fileNames);
      }
    }
    return file;
  }

  /**
   * Unlike findPathArgument, this checks the prefix against the untrimmed argument, so an argument
   * with leading spaces does not match.
   */
  private String findDumpDirArgument() {
    String result = null;
    if (commandArgs != null) {
      for (String arg : commandArgs) {
        if (arg.startsWith(dumpArgPrefix)) {
          return arg.substring(dumpArgPrefix.length());
        }
      }
      return result;
    }
    return result;
  }

  /**
   * With several matches, Arrays.sort orders the File objects by abstract pathname, and the last
   * one, the lexicographically greatest path, is chosen; for names ending in 1 and 2, the one
   * ending in 2 wins.
   */
  private File findNewestMatch(File directory, String[] fileNames) {
    File match = null;
    if (directory != null && directory.isDirectory()) {
      File[] found = findMatches(directory, fileNames);
      if (found != null && found.length > 0) {
        if (found != null && found.length == 1) {
          match = found[0];
        } else {
          Arrays.sort(found);
          match = found[found.length - 1];
        }
      }
    }
    return match;
  }

  /**
   * Checks for the formatted file name directly, with no search thread: first in the directory
   * named by the environment key messages[28], then in the working directory.
   */
  private File findReportFile() {
    File file = null;
    String fileName = String.format(messages[1], processId);
    String reportDirectory = getReportDirectory();
    if (reportDirectory != null) {
      file = new File(new File(reportDirectory), fileName);
      if (!file.exists()) {
        file = null;
      }
    }
    if (file == null && workDir != null) {
      file = new File(new File(workDir), fileName);
      if (!file.exists()) {
        file = null;
      }
    }
    return file;
  }

  private String getReportDirectory() {
    return environment != null ? environment.get(messages[28]) : null;
  }

  /**
   * Searches the directory on a separate thread, which is stopped once the join timeout passes.
   */
  private File findSingleMatch(File directory, String fileName) {
    int flags = AgentFlags.flowFlag ? 1 : 0;
    File match = null;
    FileSearchThread searcher = new FileSearchThread(this, directory, fileName);
    searcher.start();
    try {
      if (joinTimeoutMillis > 0L) {
        searcher.join(joinTimeoutMillis);
        if (flags != 0) {
          searcher.join();
        }
      } else {
        searcher.join();
      }
      if (searcher.isAlive()) {
        // Thread.stop ends the search thread forcibly, so a slow directory cannot block the
        // collection past the timeout.
        searcher.stop();
        if (flags == 0) {
          return match;
        }
      }
      File[] found = searcher.getResults();
      if (found != null && found.length == 1) {
        match = found[0];
      }
    } catch (InterruptedException e) {
      logger.error(e.toString(), e);
    }
    return match;
  }

  /**
   * Same waiting rules as findSingleMatch, but every match is returned. The result is null when
   * the thread had to be stopped or the wait was interrupted.
   */
  private File[] findMatches(File directory, String[] fileNames) {
    int flags = AgentFlags.flowFlag ? 1 : 0;
    File[] found = null;
    FileSearchThread searcher = new FileSearchThread(this, directory, fileNames);
    searcher.start();
    try {
      if (joinTimeoutMillis > 0L) {
        searcher.join(joinTimeoutMillis);
        if (flags != 0) {
          searcher.join();
        }
      } else {
        searcher.join();
      }
      if (searcher.isAlive()) {
        searcher.stop();
        if (flags == 0) {
          return found;
        }
      }
      found = searcher.getResults();
    } catch (InterruptedException e) {
      logger.error(e.toString(), e);
    }
    return found;
  }

  /**
   * When system property messages[32] starts with messages[34], the directory comes from the
   * environment key messages[35], falling back to messages[33]; otherwise it is the fixed path
   * messages[31]. Either way it is dropped unless it is an existing directory.
   */
  private File getDefaultSearchDirectory() {
    File directory = null;
    if (System.getProperty(messages[32]).startsWith(messages[34])) {
      if (environment != null) {
        String value = environment.get(messages[35]);
        if (value == null) {
          value = environment.get(messages[33]);
        }
        if (value != null) {
          directory = new File(value);
        }
      }
    } else {
      directory = new File(messages[31]);
    }
    if (directory != null && (!directory.exists() || !directory.isDirectory())) {
      directory = null;
    }
    return directory;
  }

  /**
   * Builds the request parameters: a fixed pair, the escaped node, tier and application names
   * (messages[20] replaces any null), the process id and, when present, the runtime version. It
   * then attaches the files and runs one request.
   */
  private Map<String, String> upload(List<File> files, CrashReportTarget target) throws CrashCollectionException {
    int flags = AgentFlags.flowFlag ? 1 : 0;
    List<NameValuePair> parameters = new ArrayList<>();
    parameters.add(new NameValuePair(messages[26], messages[24]));
    parameters.add(new NameValuePair(messages[18], escapeValue(agentNodeName != null ? agentNodeName : messages[20])));
    parameters.add(new NameValuePair(messages[23], escapeValue(agentTierName != null ? agentTierName : messages[20])));
    parameters.add(new NameValuePair(messages[25], escapeValue(agentAppName != null ? agentAppName : messages[20])));
    parameters.add(new NameValuePair(messages[21], Long.toString(processId)));
    if (!StringUtils.isEmpty(runtimeVersion)) {
      parameters.add(new NameValuePair(messages[27], escapeValue(runtimeVersion)));
    }
    try {
      ReflectiveInvoker request = new ReflectiveInvoker(target.getHost(), target.getPort(), target.getProtocol(),
          logger, parameters);
      for (File file : files) {
        request.addFile(file);
        if (flags != 0) {
          break;
        }
      }
      ControllerResponse response = request.execute();
      // Only a response that is neither an error nor a failure is parsed; any other response
      // becomes a CrashCollectionException.
      if (!response.isError() && !response.isFailed()) {
        for (File file : files) {
          logger.info(String.format(messages[22], file));
          if (flags != 0) {
            break;
          }
        }
        return parseUploadResponse(response.getBody());
      }
      String message = String.format(messages[19], response.getErrorMessage());
      logger.error(message);
      throw new CrashCollectionException(message, null);
    } catch (CrashCollectionException cce) {
      throw cce;
    } catch (Throwable t) {
      String message = String.format(messages[19], t.toString());
      logger.error(message);
      throw new CrashCollectionException(message, t);
    }
  }

  /**
   * The response must contain exactly one element with the tag messages[11], or the map stays
   * empty. Each child element named messages[7] adds one entry: the key is the base path, a
   * separator and attribute messages[9], and the value is attribute messages[8]. For example, base
   * path "dir" and name "a" give "dir/a" on a system whose separator is a slash.
   */
  private Map<String, String> parseUploadResponse(String response) {
    int flags = AgentFlags.flowFlag ? 1 : 0;
    Map<String, String> uploaded = new HashMap<>();
    try {
      NodeList elementsByTagName = XmlUtil.parse(response).getElementsByTagName(messages[11]);
      if (elementsByTagName != null && elementsByTagName.getLength() == 1) {
        Node node = elementsByTagName.item(0);
        String basePath = null;
        if (node instanceof Element) {
          basePath = ((Element) node).getAttribute(messages[12]);
        }
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
          Node child = childNodes.item(i);
          if (child instanceof Element) {
            Element element = (Element) child;
            if (element.getNodeName().equals(messages[7])) {
              String name = (basePath != null ? basePath + File.separator : "") + element.getAttribute(messages[9]);
              String attribute = element.getAttribute(messages[8]);
              if (name != null && attribute != null) {
                uploaded.put(name, attribute);
              }
            }
          }
          if (flags != 0) {
            break;
          }
        }
      }
    } catch (Throwable t) {
      // Parse errors are only logged, so upload still returns an empty or partial map as a
      // success.
      logger.error(messages[10] + t.toString(), t);
    }
    return uploaded;
  }

  /**
   * Applies each literal pair with String.replace in table order. The value must not be null;
   * upload substitutes messages[20] for a missing name before calling this.
   */
  private static String escapeValue(String value) {
    int flags = AgentFlags.flowFlag ? 1 : 0;
    String escaped = value;
    for (String[] replacement : valueReplacements) {
      escaped = escaped.replace(replacement[0], replacement[1]);
      if (flags != 0) {
        break;
      }
    }
    return escaped;
  }

  /**
   * Presetting the record lets buildCrashInfo skip its own lookup, although the record is read
   * only while agentAppName is non-null.
   */
  void setPersistenceFile(JVMProcessPersistenceFile file) {
    persistenceFile = file;
  }

  /**
   * Joins the arguments with single spaces, for example {"a", "b"} gives "a b"; it returns an
   * empty string when there are no arguments.
   */
  private String buildCommandLine() {
    int flags = AgentFlags.flowFlag ? 1 : 0;
    StringBuilder builder = new StringBuilder();
    if (commandArgs != null) {
      for (String arg : commandArgs) {
        if (builder.length() > 0) {
          builder.append(' ');
        }
        builder.append(arg);
        if (flags != 0) {
          break;
        }
      }
    }
    return builder.toString();
  }

  /**
   * Resolves a host name to its IP address, unless it already looks like one.
   * If the address cannot be resolved, the original host name is returned.
   */
  private String resolveHostAddress(String hostName) {
    String effectiveHostName = hostName;
    if (!hostName.matches(messages[2])) {
      try {
        effectiveHostName = InetAddress.getByName(hostName).getHostAddress();
      } catch (UnknownHostException e) {
        logger.warn(String.format(messages[3], e.toString(), hostName));
      }
    }
    return effectiveHostName;
  }

  /**
   * File.lastModified returns 0 for a missing file, so such a file counts as stale whenever
   * minLastModified is positive. A time exactly equal to the limit counts as recent.
   */
  private boolean isRecentEnough(File file) {
    boolean recent = true;
    if (file.lastModified() < minLastModified) {
      logger.info(String.format(messages[30], file));
      recent = false;
    }
    return recent;
  }

  /**
   * Holds the lock on the shared builder while the command, directory and environment are
   * rewritten, so concurrent restarts cannot mix each other's settings. Both the command and the
   * environment are cleared first, so the child gets exactly the stored values; a null environment
   * leaves it empty. Any Throwable is logged and turns into false.
   */
  public boolean restartProcess() {
    boolean started = false;
    try {
      ProcessBuilder builder = getProcessBuilder();
      ThreadGroup group = getThreadGroup();
      synchronized (builder) {
        List<String> command = builder.command();
        command.clear();
        if (commandArgs != null) {
          command.addAll(Arrays.asList(commandArgs));
        }
        // A null directory makes the child inherit the working directory of the current process.
        builder.directory(workDir != null ? new File(workDir) : null);
        Map<String, String> processEnvironment = builder.environment();
        processEnvironment.clear();
        if (environment != null) {
          processEnvironment.putAll(environment);
        }
        startOutputReader(builder.start(), group);
        started = true;
      }
    } catch (Throwable t) {
      logger.error(messages[14] + t.toString(), t);
    }
    return started;
  }

  /**
   * Synchronized so that concurrent first calls create a single builder. Merging the error stream
   * into the output stream lets one reader thread drain both.
   */
  private static synchronized ProcessBuilder getProcessBuilder() {
    if (processBuilder == null) {
      processCommand = new ArrayList<>();
      processBuilder = new ProcessBuilder(processCommand);
      processBuilder.redirectErrorStream(true);
    }
    return processBuilder;
  }

  /**
   * The group is created on the first call, as a child of the calling thread's group, and every
   * later call reuses it.
   */
  private static synchronized ThreadGroup getThreadGroup() {
    if (threadGroup == null) {
      threadGroup = new ThreadGroup(Thread.currentThread().getThreadGroup(), messages[59]);
    }
    return threadGroup;
  }

  /**
   * The reader runs as a daemon thread, so it never keeps the JVM alive after the rest of the
   * program ends.
   */
  private void startOutputReader(Process process, ThreadGroup group) {
    Thread thread = new ProcessOutputThread(this, group, String.format(messages[13], process), process);
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Only a string of exactly one character is changed: it is XORed with 0x2c. Longer or empty
   * strings are returned unchanged as a char array.
   */
  private static char[] toXorCharArray(String value) {
    char[] chars = value.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x2c;
    }
    return chars;
  }

  /**
   * XORs each character with a key chosen by its position modulo 5; position 7, for example, uses
   * the key for case 2, which is 79. The result is interned, so equal strings share one instance.
   */
  private static String xorDecodeToString(char[] chars) {
    int length = chars.length;
    for (int i = 0; i < length; i++) {
      char current = chars[i];
      int key;
      switch (i % 5) {
        case 0:
          key = 94;
          break;
        case 1:
          key = 105;
          break;
        case 2:
          key = 79;
          break;
        case 3:
          key = 100;
          break;
        default:
          key = 44;
          break;
      }
      chars[i] = (char) (current ^ key);
    }
    return new String(chars).intern();
  }
}
