/*
 * Builds a controller request whose agent identity and application configuration are filled in
 * locally from built-in defaults, and whose response handling always yields an empty, unsuccessful
 * handler. The constructor taking a ControllerResponse runs initialize. That sets host, account,
 * application, tier, node, agent type and version, then calls applyDefaultConfiguration to
 * assemble default error, call graph, transaction and EUM settings. Labels used for names and
 * logging come from a static table built once per class load. Each read of the application
 * configuration stamps the async flag, read once from a system property, onto the stored object.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.CallGraphConfiguration;
import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;
import com.fenvetra.ee.controller.api.dto.EUMConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransactionConfiguration;
import com.fenvetra.ee.util.spi.ControllerResponse;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AppAgentConfigurator extends com.fenvetra.ee.rest.controller.request.AbstractControllerRequest {
    private ControllerResponse resultSink;
    /**
     * Set by Boolean.getBoolean, so it is true only when the named system property exists and
     * equals "true" ignoring case; it never changes after class load.
     */
    private static final boolean asyncActivitySupported;
    /**
     * Per instance, not static, so the one-time block in initialize runs on the first initialize
     * call of each new instance.
     */
    AtomicInteger initCounter = new AtomicInteger(0);
    private static final String[] encodedLabels;

    static {
        // Built before asyncActivitySupported and before any constructor runs, since both
        // constructors name their logger with entry 0.
        encodedLabels = new String[]{
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))
        };
        asyncActivitySupported = Boolean.getBoolean(decodeString(decodeChars("")));
    }

    /**
     * Unlike the ControllerResponse constructor, this one takes controller settings from the
     * kernel's node info and does not run initialize.
     */
    public AppAgentConfigurator() {
        super(new com.fenvetra.ee.agent.util.Log4jAdapter(com.fenvetra.util.org.apache.log4j.Logger.getLogger(encodedLabels[0])));
        super.setControllerSettings(AgentKernel.getInstance().getNodeInfo());
    }

    public static String getVersionString() {
        String version = AgentKernel.getInstance().getVersionNumber();
        // The first argument is a regular expression, so every match of entry 7 in the kernel
        // version is replaced by entry 8.
        return version.replaceAll(encodedLabels[7], encodedLabels[8]).replace("", "");
    }

    /**
     * Some call in the try declares IOException; if it is thrown, the steps after it are skipped
     * and the exception is dropped, leaving the request partly set.
     */
    private void initialize() {
        try {
            // one-time setup on the first call only
            if (this.initCounter.incrementAndGet() == 1) {
                setHostInfo(null, encodedLabels[3], false);
                setAccountInfo("", "", "", "");
                setApplicationName(encodedLabels[1]);
                setTierName(encodedLabels[5]);
                setNodeName(encodedLabels[2]);
            }
            // Agent type, version and defaults are applied on every call, outside the one-time
            // block.
            setAgentType(encodedLabels[4]);
            setAgentVersion(getVersionString());
            applyDefaultConfiguration();
        } catch (IOException localIOException) {
        }
    }

    protected void applyDefaultConfiguration() {
        // Read before any work, so the counter bump at the end depends on the flag's value at
        // entry.
        int flagValue = AgentFlags.state;
        ApplicationConfiguration config = new ApplicationConfiguration();
        // Prints entry 6 followed by the new object's hash code to standard output.
        System.out.println(encodedLabels[6] + config.hashCode());
        config.setErrorConfig(com.fenvetra.ee.controller.api.dto.ErrorConfiguration.getDefaultValue());
        config.setCallGraphConfiguration(CallGraphConfiguration.getJavaAgentDefaultValue());
        config.setDefaultTransactionConfiguration(com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransactionConfiguration
                .getDefaultValue());
        config.setDefaultBackgroundTransactionConfiguration(BusinessTransactionConfiguration.getDefaultBackgroundValue());
        // Stamped with the current wall-clock time in milliseconds.
        config.setLastModificationTimestamp(System.currentTimeMillis());
        // Must follow setErrorConfig, because getErrorConfig returns the default error
        // configuration set just above; the empty array leaves no custom loggers.
        config.getErrorConfig().setCustomerLoggerDefinitions(new CustomLoggerDefinition[0]);
        super.setApplicationConfiguration(config);
        super.setEumConfiguration(EUMConfiguration.getDefaultValue());
        // The counter advances by one on each run in which the state flag was nonzero at entry.
        if (flagValue != 0) AgentFlags.counter = 1 + AgentFlags.counter;
    }

    public AppAgentConfigurator(ControllerResponse controllerResponse) {
        super(new com.fenvetra.ee.agent.util.Log4jAdapter(com.fenvetra.util.org.apache.log4j.Logger.getLogger(encodedLabels[0])));
        // Captured before initialize; if the counter is nonzero afterward, state becomes this
        // entry value plus one, e.g. state 2 at entry gives 3.
        int flagValue = AgentFlags.state;
        initialize();
        // Stored after initialize, so the defaults are already in place when the response is kept.
        this.resultSink = controllerResponse;
        if (AgentFlags.counter != 0) {
            flagValue++;
            AgentFlags.state = flagValue;
        }
    }

    @Override
    public com.fenvetra.ee.util.httpclient.ResponseHandler createResponseHandler() {
        // A new handler on each call; it has no body or result, reports no success and is not
        // retryable.
        return new NullResponseHandler();
    }

    @Override
    public ApplicationConfiguration getApplicationConfiguration() {
        // The async flag is written onto the object super returns on every call, so callers see it
        // even though applyDefaultConfiguration never sets it.
        ApplicationConfiguration r = super.getApplicationConfiguration();
        r.setAsyncActivitySupported(asyncActivitySupported);
        return r;
    }

    @Override
    public com.fenvetra.ee.util.httpclient.ResponseHandler getControllerResponse() {
        // Delegates, so both methods hand out the same kind of handler.
        return createResponseHandler();
    }

    // first step of the string literal decoding
    private static char[] decodeChars(String encodedLabel) {
        char[] arr = encodedLabel.toCharArray();
        // Only a one-char input is changed here; that char at index 0 is XORed again with 0x5C in
        // decodeString, a net XOR of 0x6D. Longer or empty inputs pass through unchanged.
        if (arr.length == 1) {
            arr[0] ^= 0x31;
        }
        return arr;
    }

    // XORs each char with a five-value repeating key
    private static String decodeString(char[] arr) {
        int len = arr.length;
        for (int i = 0; len > i; i++) {
            char ch = arr[i];
            char key;
            switch (i % 5) {
                case 0:
                    key = 0x5C;
                    break;
                case 1:
                    key = 0x11;
                    break;
                case 2:
                    key = 0x7E;
                    break;
                case 3:
                    key = 0x47;
                    break;
                default:
                    key = 0x31;
            }
            arr[i] = (char) (ch ^ key);
        }
        // Interned, so equal results share one String instance.
        return new String(arr).intern();
    }
}
