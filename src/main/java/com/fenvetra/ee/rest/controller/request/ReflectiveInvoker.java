/*
 * Builds one multipart/form-data body in memory from the name-value fields and the added files,
 * then posts it through RequestConfigurator to the fixed upload path on the given host and port.
 * Fields come first, in list order, followed by the files in the order addFile received them.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * An upload of files to the controller: one multipart form post of the given fields and files
 * (the crash collector sends the files of a crashed process this way).
 */
public class ReflectiveInvoker {
    /**
     * Computed once per class load, so every upload during one JVM run uses the same boundary.
     */
    private static final String BOUNDARY = "agent-upload-" + Long.toHexString(System.nanoTime());

    private final String uri;
    private final AgentLogger logger;
    private final List<NameValuePair> parameters;
    private final List<File> files = new ArrayList<File>();

    public ReflectiveInvoker(String host, int port, String protocol, AgentLogger logger, List<NameValuePair> parameters) {
        this.uri = protocol + "://" + host + ":" + port + "/controller/upload";
        this.logger = logger;
        this.parameters = parameters;
    }

    public void addFile(File file) {
        files.add(file);
    }

    /** Sends the fields and files, once, and returns the controller's answer. */
    public ControllerResponse execute() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (NameValuePair parameter : parameters) {
            part(body, "name=\"" + parameter.getName() + "\"");
            body.write(String.valueOf(parameter.getValue()).getBytes(StandardCharsets.UTF_8));
        }
        for (File file : files) {
            part(body, "name=\"file\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream");
            // Each file is read whole into memory; a file that cannot be read throws IOException
            // before anything is sent.
            body.write(Files.readAllBytes(file.toPath()));
        }
        // The closing delimiter, the boundary followed by two dashes, ends the last part.
        body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return RequestConfigurator.post(uri, body.toByteArray(), "multipart/form-data; boundary=" + BOUNDARY, logger);
    }

    private static void part(ByteArrayOutputStream body, String disposition) throws IOException {
        // Each part opens with a line break and the delimiter line, then its header, then the
        // blank line that separates the header from the content.
        body.write(("\r\n--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
    }
}
