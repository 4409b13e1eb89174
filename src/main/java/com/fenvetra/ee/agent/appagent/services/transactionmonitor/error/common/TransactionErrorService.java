/*
 * Connects transaction error handling to the agent's configuration. The constructor builds the
 * HTTP status detector, the custom-logger hooks and an ErrorCollector2 that shares that detector.
 * It also registers for four config properties. applyConfiguration re-applies an
 * ErrorConfiguration only when its text differs from the last one applied. It pushes filters to
 * the collector and other registries, then publishes new HTTP error-code and redirect-rule arrays
 * and a status range. servicePropertyChanged adjusts single limits at runtime. Transaction start
 * and end events are forwarded to the collector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.StackTraceFormatter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.CustomLoggerHookConfigurer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggerNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpResponseErrorDetector;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.BoxedInt;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorRedirectPage;
import com.fenvetra.ee.controller.api.dto.HttpErrorReturnCode;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class TransactionErrorService implements TransactionMonitor2,
        ServicePropertyListener, TransactionListener {
    static Logger logger;
    private final CustomLoggerHookConfigurer customLoggerRegistry;
    final private ErrorCollector2 errorCollector;

    /**
     * Holds the error status range. It is shared with the collector, which receives it in the
     * constructor.
     */
    private final HttpResponseErrorDetector statusRange;
    private final StackTraceFormatter errorRegistry;
    /**
     * Replaced as a whole array, never edited in place, so a reader of getErrorCodes sees either
     * the old set or the new one.
     */
    private volatile HttpErrorCode[] errorCodes;
    private volatile ErrorRule[] redirectPages;

    /**
     * Defaults to true
     */
    private volatile boolean markAsError = true;

    /**
     * Indicates if any HttpErrorCode or the default range is enabled.
     * Recomputed by updateErrorCodeFlag.
     */
    private volatile boolean hasErrorCodes;
    /**
     * Starts at 50 and can be changed by the property named by strings[5].
     */
    private volatile int maxTraceCount = 50;
    /**
     * Starts null, so the first configuration with non-null text never equals it and is always
     * applied.
     */
    private volatile String lastConfigText;

    public static final String errorCodesKey;
    public static final String ignoreLoggerNamesKey;
    private static final String[] strings;

    static {
        // Sets the two public property keys first, then fills sixteen fixed strings used as
        // property names and log fragments.
        String[] values = new String[16];
        errorCodesKey = decodeString(decodeChars(""));
        ignoreLoggerNamesKey = decodeString(decodeChars(""));
        values[0] = decodeString(decodeChars(""));
        values[1] = decodeString(decodeChars(""));
        values[2] = decodeString(decodeChars(""));
        values[3] = decodeString(decodeChars(""));
        values[4] = decodeString(decodeChars(""));
        values[5] = decodeString(decodeChars(""));
        values[6] = decodeString(decodeChars(""));
        values[7] = decodeString(decodeChars(""));
        values[8] = decodeString(decodeChars(""));
        values[9] = decodeString(decodeChars(""));
        values[10] = decodeString(decodeChars(""));
        values[11] = decodeString(decodeChars(""));
        values[12] = decodeString(decodeChars(""));
        values[13] = decodeString(decodeChars(""));
        values[14] = decodeString(decodeChars(""));
        values[15] = decodeString(decodeChars(""));
        strings = values;
    }

    
    static {
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }

    /**
     * The detector is created first because ErrorCollector2 receives it. Hooks are registered
     * before any configuration arrives.
     */
    public TransactionErrorService(AgentContext context, IConfigManager configMngr, CommonServices commonServices, TransactionMonitor transactionRegistry, Scheduler scheduler) {
        this.statusRange = new HttpResponseErrorDetector(this, transactionRegistry);
        this.customLoggerRegistry = new CustomLoggerHookConfigurer(context, configMngr);
        this.customLoggerRegistry.registerHooks();
        // Both arrays start empty, so the getters return an empty array rather than null before
        // any configuration is applied.
        this.errorCodes = new HttpErrorCode[0];
        this.redirectPages = new ErrorRule[0];
        this.errorRegistry = StackTraceFormatter.getInstance();
        this.errorCollector = new ErrorCollector2(configMngr, commonServices, scheduler, transactionRegistry, this.statusRange);

        // All four registrations share the service path strings[7]. Changes to these properties
        // arrive in servicePropertyChanged.
        configMngr.registerConfigPropertyChangeListener(strings[7], ignoreLoggerNamesKey, this);
        configMngr.registerConfigPropertyChangeListener(strings[7], errorCodesKey, this);
        configMngr.registerConfigPropertyChangeListener(strings[7], strings[1], this);
        configMngr.registerConfigPropertyChangeListener(strings[7], strings[5], this);

        // Sets hasErrorCodes from the default range alone, since there are no codes yet.
        updateErrorCodeFlag();
    }

    private static void ignoreLoggerNames(String[] ignoreLoggerNames) {
        LoggerNameFilter.setIgnoredLoggerNames(ignoreLoggerNames);
    }

    public void start() {
        this.errorCollector.start();
    }

    public void stop() {
    }

    /**
     * A null details object is dropped here, while onTransactionEnd passes its argument through
     * unchecked.
     */
    public void onTransactionStart(ErrorDetails errorDetails) {
        if (errorDetails == null) return;
        this.errorCollector.onTransactionStart(errorDetails);
    }

    public void onTransactionEnd(ErrorDetails errorDetails) {
        this.errorCollector.onTransactionEnd(errorDetails);
    }

    public HttpResponseErrorDetector getStatusRange() {
        return statusRange;
    }

    public HttpErrorCode[] getErrorCodes() {
        return errorCodes;
    }

    public ErrorRule[] getRedirectPages() {
        return redirectPages;
    }

    /**
     * Uses the configuration's toString as a change fingerprint. An identical text skips all work,
     * so repeated delivery of the same configuration is cheap.
     */
    public void applyConfiguration(ErrorConfiguration ec) {
        if (ec == null) {
            return;
        }
        String curerntConfigText = ec.toString();
        if (!curerntConfigText.equals(lastConfigText)) {
            applyFilters(ec);
            buildErrorCodes(ec);
            buildRedirectPages(ec);
            // The text is recorded only after all three steps return. If one throws, the same
            // configuration is attempted again next time.
            lastConfigText = curerntConfigText;
        }

    }

    /**
     * Rebuilds the redirect rules from the pages that are not disabled.
     */
    private void buildRedirectPages(ErrorConfiguration ec) {
        int flag = AgentFlags.flowFlag ? 1 : 0;
        ErrorRedirectPage[] erps = ec.getErrorRedirectPages();
        // A null or empty page list returns early, so the previously published rules stay in
        // effect.
        if (erps == null || erps.length == 0) {
            return;
        }

        List<ErrorRule> rpList = new ArrayList<ErrorRule>();
        for (ErrorRedirectPage erp : erps) {
            if (!erp.isDisable()) {
                rpList.add(new ErrorRule(erp.getName(), erp.getMatch()));
            }
            if (flag != 0)
                break;
        }

        if (rpList.size() > 0) {
            logger.info(strings[8] + rpList);
        }
        // Published as a new array. Disabled pages never reach it.
        this.redirectPages = CollectionUtil.toArray(rpList, new ErrorRule[rpList.size()]);
    }

    /**
     * Publishes every code, including disabled ones, but widens the status range only with the
     * default range and the enabled codes. Example: default 400–599 enabled, 300–350 enabled and
     * 600–700 disabled give min 300 and max 599. With nothing enabled, both bounds stay null.
     */
    @SuppressWarnings("boxing")
    private void buildErrorCodes(ErrorConfiguration ec) {
        int flag = AgentFlags.flowFlag ? 1 : 0;
        HttpErrorReturnCode[] errorCodes = ec.getHttpErrorReturnCodes();
        TransactionMonitor tm = TransactionMonitorAgentService.getTransactionMonitor();

        BoxedInt min = null;
        BoxedInt max = null;

        if (HttpErrorCode.isDefaultEnabled()) {
            min = new BoxedInt(HttpErrorCode.getDefault().getLowerBound());
            max = new BoxedInt(HttpErrorCode.getDefault().getUpperBound());
        }

        List<HttpErrorCode> ecList = new ArrayList<HttpErrorCode>();
        if (errorCodes != null) {
            for (HttpErrorReturnCode erc : errorCodes) {
                // A disabled code skips the min/max update yet is still added to the list below.
                if (!erc.isDisable()) {
                    if (min == null || erc.getLowerBound() < min.getValue()) {
                        min = new BoxedInt(erc.getLowerBound());
                    }
                    if (max == null || erc.getUpperBound() > max.getValue()) {
                        max = new BoxedInt(erc.getUpperBound());
                    }
                }

                ecList.add(new HttpErrorCode(erc.getName(), erc.getLowerBound(), erc.getUpperBound(), erc.isDisable()));
                if (flag != 0)
                    break;
            }
        }
        // errorCodes must be assigned before updateErrorCodeFlag, which reads the field.
        this.errorCodes = CollectionUtil.toArray(ecList, new HttpErrorCode[ecList.size()]);
        // update min/max
        this.statusRange.setStatusRange(min, max);

        // has error codes
        updateErrorCodeFlag();
        if (ecList.size() > 0) {
            logger.info(strings[15] + ecList);
        }
    }

    /**
     * Pushes ignored exceptions and message patterns, root-cause frame and stack-line limits,
     * custom logger definitions and ignored logger names to their owners. The logger message
     * patterns are updated only when capturing logger error and fatal messages is enabled.
     */
    private void applyFilters(ErrorConfiguration ec) {
        String[] ige = ec.getIgnoreExceptions();
        String msg = CollectionUtil.arrayToString(ige);
        logger.info(strings[12] + msg);
        StringMatch[] igePatterns = ec.getIgnoreExceptionMsgPatterns();
        msg = CollectionUtil.arrayToString(igePatterns);
        logger.info(strings[11] + msg);
        this.errorCollector.setIgnoredExceptions(ige, igePatterns);

        int maxFramesInRootCause = ec.getMaxFramesInRootCause();
        RootCauseConfig.setMaxFramesInRootCause(maxFramesInRootCause);
        logger.info(strings[10] + maxFramesInRootCause);

        int stackTraceLineLimit = ec.getStackTraceLineLimit();
        this.errorRegistry.setMaxLines(stackTraceLineLimit);
        logger.info(strings[9] + stackTraceLineLimit);

        this.customLoggerRegistry.applyCustomLoggerDefinitions(ec.getCustomerLoggerDefinitions());

        String[] ignoreLoggerNames = ec.getIgnoreLoggerNames();
        msg = CollectionUtil.arrayToString(ignoreLoggerNames);
        logger.info(strings[14] + msg);
        ignoreLoggerNames(ignoreLoggerNames);

        ErrorConfigApplier.apply(ec);

        // When capture is off, the collector keeps whatever logger message patterns it had before.
        if (ec.isCaptureLoggerErrorAndFatalMessages()) {
            msg = CollectionUtil.arrayToString(ec.getIgnoreLoggerMsgPatterns());
            logger.info(strings[13] + msg);
            this.errorCollector.setIgnoredLoggerMsgPatterns(ec.getIgnoreLoggerMsgPatterns());
        }

        // Read back through isMarkAsError.
        this.markAsError = ec.isMarkTransactionAsErrorOnErrorMessageLog();
    }

    public ErrorCollector2 getErrorCollector() {
        return errorCollector;
    }

    /**
     * Handles one changed property. Each recognised name returns after its update, and names that
     * match none of the four branches reach the final warning.
     */
    public void servicePropertyChanged(String servicePath, String propertyName,
                                       String propertyValue) {
        int flag = AgentFlags.flowFlag ? 1 : 0;
        logger.info(strings[6] + propertyName
                + strings[4] + propertyValue + "");
        // The current line limit is passed as parseInt's second argument.
        if (propertyName.equals(ignoreLoggerNamesKey)) {
            this.errorRegistry.setMaxLines(StringUtils.parseInt(propertyValue, this.errorRegistry.getMaxLines()));
            if (flag == 0)
                return;
        }
        if (propertyName.equals(errorCodesKey)) {
            // A null or empty value leaves the default code unchanged.
            if (propertyValue == null || propertyValue.length() <= 0) {
                return;
            }
            String s = propertyValue;
            HttpErrorCode.setDefaultCode(StringUtils.parseInt(s, HttpErrorCode.getDefaultCode()));
            if (flag == 0)
                return;
        }
        if (propertyName.equals(strings[5])) {
            maxTraceCount = StringUtils.parseInt(propertyValue, this.maxTraceCount);
            if (flag == 0)
                return;
        }
        if (propertyName.equals(strings[1])) {
            if (StringUtils.isEmpty(propertyValue)) {
                return;
            }
            // 500 is passed as parseInt's second argument. A value that parses to zero or less is
            // rejected with a warning, and the current limit stays.
            int maxInstances = StringUtils.parseInt(propertyValue, 500);
            if (maxInstances <= 0) {
                logger.warn(strings[3]);
                return;
            }
            ErrorCollector.setMaxErrorCount(maxInstances);
            if (flag == 0)
                return;
        }
        logger.warn(strings[0] + propertyName
                + strings[2]);
    }

    public boolean isMarkAsError() {
        return this.markAsError;
    }

    /**
     * @return the maxTraceCount
     */

    public int getMaxTraceCount() {
        return maxTraceCount;
    }

    /**
     * @return the hasErrorCodes
     */

    public boolean hasErrorCodes() {
        return hasErrorCodes;
    }

    /**
     * Checks whether at least one error code or the default range is enabled.
     */
    private void updateErrorCodeFlag() {
        int flag = AgentFlags.flowFlag ? 1 : 0;
        // Example: with no enabled codes but an enabled default range, the flag becomes true
        // through the fallback below. It is false only when neither exists.
        boolean ec = false;
        if (this.errorCodes != null) {
            for (HttpErrorCode erc : this.errorCodes) {
                if (erc.isEnabled()) {
                    ec = true;
                    if (flag == 0)
                        break;
                }
            }
        }
        // The default range counts only if no configured code is enabled.
        if (!ec) {
            ec = HttpErrorCode.isDefaultEnabled();
        }
        this.hasErrorCodes = ec;
    }

    public HttpErrorDetails lookupError(int errorId) {
        return this.errorCollector.lookupError(errorId);
    }

    /**
     * @return the customLoggerRegistry
     */

    public CustomLoggerHookConfigurer getCustomLoggerRegistry() {
        return customLoggerRegistry;
    }


    /**
     * XORs a one-character input with a fixed constant. Inputs of any other length come back as
     * plain character arrays.
     */
    private static char[] decodeChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1)
            chars[0] = (char) (chars[0] ^ 0x69);
        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by its position modulo 5, then
     * interns the string.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, j = chars.length; i < j; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
