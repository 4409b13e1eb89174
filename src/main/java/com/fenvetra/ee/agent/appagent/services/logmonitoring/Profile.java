package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files of a log: the log's own name and its rolled-over copies, which begin with it.
 */
class Profile implements FilenameFilter {

    private final String logFileName;

    Profile(String logFileName) {
        this.logFileName = logFileName;
    }

    public boolean accept(File dir, String name) {
        return name.startsWith(logFileName);
    }
}
