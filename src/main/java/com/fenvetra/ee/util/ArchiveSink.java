package com.fenvetra.ee.util;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Collects the agent's files into a diagnostic archive, with a text report of what it holds.
 */
public interface ArchiveSink {

    String NEWLINE = System.getProperty("line.separator");

    /** Adds the files grouped by the part of their name after the header, each group up to the size. */
    void writeSection(File[] files, int maxSizePerGroup, String header);

    /** Adds the files grouped by the day they were last changed, each group up to the size. */
    void writeDatedSection(File[] files, int maxSizePerGroup, String header, SimpleDateFormat dateFormat);
}
