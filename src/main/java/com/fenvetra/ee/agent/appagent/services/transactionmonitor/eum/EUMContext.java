package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestAccessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpResponseWriter;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

/**
 * The EUM injection state of the request that a thread serves: opened when the request enters the
 * servlet (or the page filter), it tells whether the response takes the script and whether the
 * header, and then the footer, went into the page; the header is the configured script.
 */
public class EUMContext {
    private static final ThreadLocal<EUMContext> current = new ThreadLocal<EUMContext>() {
        protected EUMContext initialValue() {
            return new EUMContext();
        }
    };

    private EUMConstants.ContextInitType initType;
    private boolean valid;
    private Object request;
    private Object response;
    private HttpRequestAccessor accessor;
    private HttpResponseWriter writer;
    private boolean headerInjected;
    private boolean footerInjected;
    private String header;
    private String lastEUMHeader;

    /** The context of the calling thread. */
    public static EUMContext current() {
        return current.get();
    }

    /** The request URI without its path parameters (such as a session id after ';'). */
    public static String resolveName(String uri) {
        if (uri == null) {
            return null;
        }
        int semicolon = uri.indexOf(';');
        return semicolon < 0 ? uri : uri.substring(0, semicolon);
    }

    public void init(EUMConstants.ContextInitType type) {
        this.initType = type;
        this.valid = true;
        this.request = null;
        this.response = null;
        this.accessor = null;
        this.writer = null;
        this.headerInjected = false;
        this.footerInjected = false;
        this.header = null;
    }

    public void attach(Object request, Object response, HttpRequestAccessor accessor, HttpResponseWriter writer) {
        this.request = request;
        this.response = response;
        this.accessor = accessor;
        this.writer = writer;
    }

    public void end() {
        init(null);
        this.valid = false;
    }

    public boolean isValidTransaction() {
        return valid;
    }

    /** True unless the response is known to carry something other than HTML. */
    public boolean isInjectable() {
        if (response == null) {
            return true;
        }
        Object contentType;
        try {
            contentType = ReflectionUtil.invokeMethod(response, "getContentType");
        } catch (RuntimeException e) {
            return true;
        }
        return contentType == null || contentType.toString().toLowerCase().contains("html");
    }

    public boolean isHeaderInjected() {
        return headerInjected;
    }

    public boolean isFooterInjected() {
        return footerInjected;
    }

    /** Takes the script for a header that a writer will put into the page later. */
    public void prepareHeader() {
        if (header == null) {
            header = EumConfigManager.getInstance().getInjectedScript();
        }
    }

    /** The header to inject now; the page has its header from here on. */
    public String headerValue() {
        prepareHeader();
        headerInjected = true;
        lastEUMHeader = header;
        return header == null ? "" : header;
    }

    public void appendHeader(StringBuilder builder) {
        builder.append(headerValue());
    }

    /** The header given last on this thread. */
    public String getLastEUMHeader() {
        return lastEUMHeader;
    }

    public void finishFooter() {
        footerInjected = true;
    }

    /** Writes the footer that goes after the page; the agent keeps no footer content, so none is written. */
    public void appendFooter(StringBuilder builder) {
    }

    /** Writes the header into the page through the writer's write(String), once a page, when the page takes it. */
    public void injectHeader(Object writer) {
        if (valid && !headerInjected && isInjectable()) {
            new EUMStringInvoker().write(writer, "write", headerValue());
        }
    }

    /** Ends the page after its header went in, writing the footer (when there is one) through the writer. */
    public void injectFooter(Object writer) {
        if (valid && headerInjected && !footerInjected) {
            StringBuilder footer = new StringBuilder();
            appendFooter(footer);
            if (footer.length() > 0) {
                new EUMStringInvoker().write(writer, "write", footer.toString());
            }
            finishFooter();
        }
    }
}
