/*
 * Describes one custom activity: where it is instrumented, its exit point definition, a validator
 * setting, and flags for producer, demarcator, async, in-process, loop, split-exit, POJO-entry and
 * multithreaded start and end. Only getters exist, so within this class the flags stay false and
 * the references null.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/** A custom activity: where it is produced and consumed, and how it is correlated. */
public class ActivityProducerConsumerConfiguration {
    /**
     * Of the same type as its owner, linking one configuration to the one it correlates with; a
     * null link ends any walk along that chain.
     */
    private ActivityProducerConsumerConfiguration correlationConfiguration;
    private CustomExitPointDefinition exitPointDefinition;
    private POJOMethodDefinition instrumentationConfig;
    /**
     * A plain string rather than a structured object, and this class does not parse it.
     */
    private String instrumentationPointValidatorConfig;
    private boolean activityDemarcator;
    private boolean activityProcessedInLoop;
    private boolean activityProducer;
    private boolean async;
    private boolean endMultithreadedTransaction;
    private boolean inProcess;
    private boolean pojoEntry;
    private boolean splitExit;
    private boolean startMultithreadedTransaction;

    public ActivityProducerConsumerConfiguration getCorrelationConfiguration() {
        return correlationConfiguration;
    }

    public CustomExitPointDefinition getExitPointDefinition() {
        return exitPointDefinition;
    }

    public POJOMethodDefinition getInstrumentationConfig() {
        return instrumentationConfig;
    }

    public String getInstrumentationPointValidatorConfig() {
        return instrumentationPointValidatorConfig;
    }

    public boolean isActivityDemarcator() {
        return activityDemarcator;
    }

    public boolean isActivityProcessedInLoop() {
        return activityProcessedInLoop;
    }

    public boolean isActivityProducer() {
        return activityProducer;
    }

    public boolean isAsync() {
        return async;
    }

    public boolean isEndMultithreadedTransaction() {
        return endMultithreadedTransaction;
    }

    public boolean isInProcess() {
        return inProcess;
    }

    public boolean isPojoEntry() {
        return pojoEntry;
    }

    public boolean isSplitExit() {
        return splitExit;
    }

    public boolean isStartMultithreadedTransaction() {
        return startMultithreadedTransaction;
    }
}
