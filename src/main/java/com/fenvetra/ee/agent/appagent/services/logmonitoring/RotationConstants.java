/*
 * Limits for file rotation, backups and retries, plus a directory name, added to LogConstants.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

public interface RotationConstants extends LogConstants {
    int MAX_FILES = 5;
    int MAX_BACKUPS = 10;

    String DIRECTORY_NAME = "".intern();

    int RETRY_LIMIT = 4;
}
