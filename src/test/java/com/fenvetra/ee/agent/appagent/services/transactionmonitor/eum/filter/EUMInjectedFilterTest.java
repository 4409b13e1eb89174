package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

import org.junit.Test;

import javax.servlet.FilterChain;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

/**
 * The page filter's injection: the script goes in once, right after the page's head tag, whatever the
 * case of the tag and however the page is split into writes; other tags, and pages that are not HTML,
 * pass unchanged.
 */
public class EUMInjectedFilterTest {

    private static String filtered(String contentType, final String... writes) throws Exception {
        return filtered(false, contentType, writes);
    }

    private static String filtered(final boolean bytes, String contentType, final String... writes) throws Exception {
        final StringWriter page = new StringWriter();
        final ByteArrayOutputStream pageBytes = new ByteArrayOutputStream();
        final ServletOutputStream stream = new ServletOutputStream() {
            public void write(int b) {
                pageBytes.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        };
        final String[] type = {contentType};
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(EUMInjectedFilterTest.class.getClassLoader(), new Class[]{HttpServletResponse.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getWriter": return new PrintWriter(page);
                        case "getOutputStream": return stream;
                        case "getContentType": return type[0];
                        default: return null;
                    }
                });
        EUMInjectedFilter.MyServletResponseWrapper wrapper = new EUMInjectedFilter.MyServletResponseWrapper(response, () -> "<script>eum</script>");
        FilterChain servlet = (req, resp) -> {
            for (String text : writes) {
                if (bytes) {
                    resp.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
                } else {
                    resp.getWriter().write(text);
                }
            }
        };
        servlet.doFilter(null, wrapper);
        wrapper.finish();
        return bytes ? new String(pageBytes.toByteArray(), StandardCharsets.UTF_8) : page.toString();
    }

    @Test
    public void scriptGoesInOnceAfterTheHeadTagOfAnHtmlPage() throws Exception {
        assertEquals("<html><HEAD lang=\"en\"><script>eum</script><title>t</title></head><head></html>",
                filtered("text/html;charset=UTF-8", "<html><HE", "AD lang=\"en\"><tit", "le>t</title></head><head></html>"));
        // a tag that only begins like the head tag, a '<' that starts the head tag after another, a page's end in a held-back tag
        assertEquals("<<header><head><script>eum</script>x<he", filtered("text/html", "<<header><head>x<he"));
        assertEquals("<head>plain", filtered("text/plain", "<head>plain"));
        // a page written as bytes: the script goes in the same way, the page's other bytes pass as they are
        assertEquals("<html><head><script>eum</script>\u00e9t\u00e9</html>", filtered(true, "text/html", "<html><he", "ad>\u00e9t\u00e9</html>"));
    }
}
