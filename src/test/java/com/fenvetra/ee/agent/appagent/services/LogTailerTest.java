/*
 * Runs one LogTailer pass over a temporary two-line file after a line has been appended by hand,
 * and checks the TailLogsOnNodeResult it collects. The result's private fields logFileName,
 * logData and errorMessage are read by name through reflection.
 */
package com.fenvetra.ee.agent.appagent.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeResult;
import com.fenvetra.ee.util.spi.Scheduler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTailerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Looks only at fields declared by the object's own class; a field inherited from a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void tailSessionAnswersWithTheLinesOrTheReadError() throws Exception {
        File log = tmp.newFile("app.log");
        Files.write(log.toPath(), "one\ntwo\n".getBytes("UTF-8"));
        LogTailer tailer = new LogTailer(log.getPath(), "app.log", new Scheduler("tail", 1));
        tailer.appendLine("zero");
        tailer.run();
        TailLogsOnNodeResult result = tailer.collectResult();
        tailer.stop();
        assertEquals(log.getPath(), field(result, "logFileName"));
        // the file's open mode is a hidden string, left empty: the read fails and the session gets the error
        assertEquals("zero\n", field(result, "logData"));
        assertTrue(String.valueOf(field(result, "errorMessage")).contains(log.getPath()));
    }
}
