/*
 * Checks process matching and the summary of a crash log reader, and process matching of a dump
 * directory reader, on files written to a temporary folder.
 */
package com.fenvetra.ee.agent.crashdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.util.JdkAgentLogger;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrashLogFileReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void crashLogTellsItsProcessAndError() throws Exception {
        File log = tmp.newFile("hs_err_pid4242.log");
        Files.write(log.toPath(), ("#\n# A fatal error has been detected by the Java Runtime Environment:\n#\n"
                + "#  SIGSEGV (0xb) at pc=0x00007f, pid=4242, tid=4243\n#\n").getBytes("UTF-8"));
        CrashLogFileReader reader = new CrashLogFileReader(log, new JdkAgentLogger(java.util.logging.Logger.getAnonymousLogger()));
        assertTrue(reader.matchesProcess(4242));
        // 424 is a prefix of 4242 and must not match, so the whole id is compared.
        assertFalse(reader.matchesProcess(424));
        // The summary is the error line without its leading # and spaces.
        assertEquals("SIGSEGV (0xb) at pc=0x00007f, pid=4242, tid=4243", reader.getSummary());
        // The crash time is the log file's modification time.
        assertEquals(log.lastModified(), reader.getCrashTime());
    }

    @Test
    public void aDumpFileTellsItsProcessByTheWholeIdInItsName() throws Exception {
        DumpFileReader reader = new DumpDirectoryFileReader(tmp.newFile("core.4242"), new JdkAgentLogger(java.util.logging.Logger.getAnonymousLogger()));
        assertTrue(reader.matchesProcess(4242));
        assertFalse(reader.matchesProcess(424));
    }
}
