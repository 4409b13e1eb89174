/*
 * Checks that the archiver takes two log files through writeSection and one path that does not
 * exist through addFiles. It must report that path as missing and not be truncated, and after
 * finish the zip on disk must hold three entries.
 */
package com.fenvetra.ee.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipArchiverTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void archivesTheLogFilesAndTheReport() throws Exception {
        File a = dir.newFile("x-a.log");
        File b = dir.newFile("x-b.log");
        Files.write(a.toPath(), "first".getBytes());
        Files.write(b.toPath(), "second".getBytes());
        File zip = new File(dir.getRoot(), "diag.zip");
        ZipArchiver archiver = new ZipArchiver(zip.getPath(), new StringBuilder(), new Log4jAdapter(Logger.getLogger("test")));
        archiver.writeSection(new File[] { a, b }, 1 << 20, "x");
        // The path is never created, so addFiles is expected to return it as the only element of
        // its list of missing paths.
        List<String> missing = archiver.addFiles(new String[] { new File(dir.getRoot(), "none.log").getPath() }, 1 << 20);
        // finish comes before the zip is opened below, because the entry count is read back from
        // the file on disk.
        archiver.finish();
        assertEquals(Collections.singletonList(new File(dir.getRoot(), "none.log").getPath()), missing);
        assertFalse(archiver.isTruncated());
        try (ZipFile z = new ZipFile(zip)) {
            assertEquals(3, z.size());
        }
    }
}
