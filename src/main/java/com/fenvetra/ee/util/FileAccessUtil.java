package com.fenvetra.ee.util;

import java.io.File;
import java.io.IOException;

/**
 * Checks of the files and directories the agent reads and writes, failing with a message that
 * names the path.
 */
public final class FileAccessUtil {

    private FileAccessUtil() {
    }

    /** Fails unless the file exists and can be read and, if asked, written. */
    public static void checkFile(File file, boolean readable, boolean writable) throws IOException {
        if (!file.isFile()) {
            throw new IOException("File " + file.getAbsolutePath() + " does not exist");
        }
        if (readable && !file.canRead()) {
            throw new IOException("File " + file.getAbsolutePath() + " cannot be read");
        }
        if (writable && !file.canWrite()) {
            throw new IOException("File " + file.getAbsolutePath() + " cannot be written");
        }
    }

    /** Creates the directory if asked and it is missing; fails unless it exists and, if asked, is writable. */
    public static void checkDirectory(File dir, boolean create, boolean writable) throws IOException {
        if (!dir.exists() && create && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Directory " + dir.getAbsolutePath() + " cannot be created");
        }
        if (!dir.isDirectory()) {
            throw new IOException("Directory " + dir.getAbsolutePath() + " does not exist");
        }
        if (writable && !dir.canWrite()) {
            throw new IOException("Directory " + dir.getAbsolutePath() + " cannot be written");
        }
    }

    public static void checkDirectory(String dir, boolean create, boolean writable) throws IOException {
        checkDirectory(new File(dir), create, writable);
    }
}
