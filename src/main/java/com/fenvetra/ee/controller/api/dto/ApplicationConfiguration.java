/*
 * Bundles the application settings the agent receives: default business-transaction settings for
 * ordinary and background work, call-graph capture, error detection, end-user monitoring, the
 * instrumentation level, an async-activity flag and the last modification time. Each
 * sub-configuration starts as null and is filled through a setter.
 * CallGraphConfiguration.getJavaAgentDefaultValue, ErrorConfiguration.getDefaultValue and
 * EUMConfiguration.getDefaultValue each return a fresh all-default object, which a caller can pass
 * in instead of leaving null.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.InstrumentationLevel;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransactionConfiguration;

/** The configuration of the application that the controller sends to the agent. */
public class ApplicationConfiguration {
    private BusinessTransactionConfiguration defaultBackgroundTransactionConfiguration;
    private BusinessTransactionConfiguration defaultTransactionConfiguration;
    private CallGraphConfiguration callGraphConfiguration;
    private ErrorConfiguration errorConfig;
    private EUMConfiguration eumConfiguration;
    private InstrumentationLevel instrumentationLevel;
    /**
     * A plain long with a getter and a setter; it is 0 until set, so a reader cannot tell an unset
     * time from a zero one.
     */
    private long lastModificationTimestamp;
    private boolean asyncActivitySupported;

    public CallGraphConfiguration getCallGraphConfiguration() {
        return callGraphConfiguration;
    }

    public ErrorConfiguration getErrorConfig() {
        return errorConfig;
    }

    public EUMConfiguration getEumConfiguration() {
        return eumConfiguration;
    }

    /**
     * No setter is shown for the level, so it stays null unless the object is filled by other
     * means.
     */
    public InstrumentationLevel getInstrumentationLevel() {
        return instrumentationLevel;
    }

    public long getLastModificationTimestamp() {
        return lastModificationTimestamp;
    }

    public void setLastModificationTimestamp(long lastModificationTimestamp) {
        this.lastModificationTimestamp = lastModificationTimestamp;
    }

    public void setAsyncActivitySupported(boolean asyncActivitySupported) {
        this.asyncActivitySupported = asyncActivitySupported;
    }

    public void setCallGraphConfiguration(CallGraphConfiguration callGraphConfiguration) {
        this.callGraphConfiguration = callGraphConfiguration;
    }

    public void setErrorConfig(ErrorConfiguration errorConfig) {
        this.errorConfig = errorConfig;
    }

    public void setDefaultTransactionConfiguration(BusinessTransactionConfiguration defaultTransactionConfiguration) {
        this.defaultTransactionConfiguration = defaultTransactionConfiguration;
    }

    public void setDefaultBackgroundTransactionConfiguration(BusinessTransactionConfiguration defaultBackgroundTransactionConfiguration) {
        this.defaultBackgroundTransactionConfiguration = defaultBackgroundTransactionConfiguration;
    }

    public void setEumConfiguration(EUMConfiguration eumConfiguration) {
        this.eumConfiguration = eumConfiguration;
    }
}
