/*
 * Wraps each HTTP response so that text written to it passes through an EUMHtmlParser, which adds
 * the EUM script after the page's head tag when the content type names HTML. The wrapper creates
 * its writer or output stream lazily. Both feed one OutputDelegate, which holds back possible
 * head-tag characters and sends the rest on to the real writer or stream. After the chain returns,
 * finish emits any held characters and flushes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The page filter that the agent adds to a web application: it hands the application a response
 * whose writer and output stream inject the EUM script into an HTML page through {@link EUMHtmlParser}.
 */
public class EUMInjectedFilter implements Filter {

    public void init(FilterConfig filterConfig) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // A response that is already a MyHttpServletResponse is passed on unchanged, so applying
        // the filter twice wraps and injects only once. Non-HTTP responses are never wrapped.
        if (!(response instanceof HttpServletResponse) || response instanceof MyHttpServletResponse) {
            chain.doFilter(request, response);
            return;
        }
        MyServletResponseWrapper wrapper = new MyServletResponseWrapper((HttpServletResponse) response, new EUMFilterHelperImpl());
        try {
            chain.doFilter(request, wrapper);
        } finally {
            // This sits in finally, so characters the parser held back still reach the client when
            // the chain throws.
            wrapper.finish();
        }
    }

    public void destroy() {
    }

    /** A response whose page this filter injects into already. */
    public interface MyHttpServletResponse {
    }

    /** Where the page goes: through the parser, when the page is HTML, to the response's writer or stream. */
    public static class OutputDelegate extends Writer {
        private final EUMHtmlParser parser;
        private final Writer writer;
        private final OutputStream stream;

        OutputDelegate(EUMHtmlParser parser, Writer writer, OutputStream stream) {
            this.parser = parser;
            this.writer = writer;
            this.stream = stream;
        }

        public void write(char[] chars, int offset, int length) throws IOException {
            for (int i = offset; i < offset + length; i++) {
                writeChar(chars[i]);
            }
        }

        /**
         * With no parser, the response is not HTML and each character goes straight through.
         * Otherwise the parser may return an empty string while holding a possible tag, or several
         * characters at once.
         */
        void writeChar(char c) throws IOException {
            emit(parser == null ? String.valueOf(c) : parser.parse(c));
        }

        private void emit(String text) throws IOException {
            if (writer != null) {
                writer.write(text);
            } else {
                // The stream path gets its characters from single bytes mapped to chars 0 to 255.
                // Encoding them back as ISO-8859-1 therefore reproduces the original bytes one for
                // one.
                stream.write(text.getBytes(StandardCharsets.ISO_8859_1));
            }
        }

        /**
         * Writes the characters still held by the parser, for example a trailing "<he" at the end
         * of the page. It does not flush or close the target.
         */
        void finish() throws IOException {
            if (parser != null) {
                emit(parser.flush());
            }
        }

        public void flush() throws IOException {
            if (writer != null) {
                writer.flush();
            } else {
                stream.flush();
            }
        }

        public void close() throws IOException {
            finish();
            if (writer != null) {
                writer.close();
            } else {
                stream.close();
            }
        }
    }

    public static class MyServletResponseWrapper extends HttpServletResponseWrapper implements MyHttpServletResponse {
        private final EUMHtmlParserHelper helper;
        private MyPrintWriter writer;
        private MyServletOutputStream stream;

        public MyServletResponseWrapper(HttpServletResponse response, EUMHtmlParserHelper helper) {
            super(response);
            this.helper = helper;
        }

        private EUMHtmlParser parserForPage() {
            String type = getContentType();
            // The content type is read at the moment of the call. It must therefore be set to an
            // HTML type before the writer or stream is first requested, or that page passes
            // through without injection.
            return type != null && type.toLowerCase().contains("html") ? new EUMHtmlParser(helper) : null;
        }

        public PrintWriter getWriter() throws IOException {
            if (writer == null) {
                // Created once and reused, so every getWriter call shares one parser and one
                // held-back buffer for the page.
                writer = new MyPrintWriter(new OutputDelegate(parserForPage(), super.getWriter(), null));
            }
            return writer;
        }

        public ServletOutputStream getOutputStream() throws IOException {
            if (stream == null) {
                ServletOutputStream target = super.getOutputStream();
                stream = new MyServletOutputStream(new OutputDelegate(parserForPage(), null, target), target);
            }
            return stream;
        }

        /** The page's length changes when the script goes in: an HTML page is sent without it. */
        public void setContentLength(int length) {
            // For an HTML page the declared length is dropped, because the injected script makes
            // the body longer than the application counted. For any other type the length is
            // passed on.
            if (parserForPage() == null) {
                super.setContentLength(length);
            }
        }

        public void setContentLengthLong(long length) {
            if (parserForPage() == null) {
                super.setContentLengthLong(length);
            }
        }

        /**
         * Only a writer or stream that the application actually requested is finished. Each one
         * emits its held characters first and then flushes, so the order of the page is kept.
         */
        void finish() throws IOException {
            if (writer != null) {
                writer.delegate.finish();
                writer.flush();
            }
            if (stream != null) {
                stream.delegate.finish();
                stream.flush();
            }
        }
    }

    public static class MyPrintWriter extends PrintWriter {
        final OutputDelegate delegate;

        MyPrintWriter(OutputDelegate delegate) {
            // PrintWriter writes through the delegate. The delegate is also kept here so finish
            // can reach it directly.
            super(delegate);
            this.delegate = delegate;
        }
    }

    public static class MyServletOutputStream extends ServletOutputStream {
        final OutputDelegate delegate;
        private final ServletOutputStream target;

        MyServletOutputStream(OutputDelegate delegate, ServletOutputStream target) {
            this.delegate = delegate;
            this.target = target;
        }

        /**
         * Masks the int to one byte, so for example -1 or 255 both become the char 255, which the
         * delegate's ISO-8859-1 encoding turns back into the same byte.
         */
        public void write(int b) throws IOException {
            delegate.writeChar((char) (b & 0xff));
        }

        public void flush() throws IOException {
            delegate.flush();
        }

        public void close() throws IOException {
            delegate.close();
        }

        /**
         * Readiness and the write listener of asynchronous output are answered by the underlying
         * container stream.
         */
        public boolean isReady() {
            return target.isReady();
        }

        public void setWriteListener(WriteListener listener) {
            target.setWriteListener(listener);
        }
    }
}
