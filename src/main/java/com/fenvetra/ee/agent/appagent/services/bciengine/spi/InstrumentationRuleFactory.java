package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;

/**
 * Method selectors built from signatures.
 */
public class InstrumentationRuleFactory {

    /** Selects a method when any of the signatures does. */
    public static BaseInterceptor fromSignatures(List<MethodSignature> signatures) {
        return new ClassMatchRule.AnyOf(signatures);
    }

    /** Selects the methods that the signature selects. */
    public static BaseInterceptor createInterceptor(MethodSignature signature) {
        return signature;
    }

    /** Selects the methods whose name meets the condition. */
    public static BaseInterceptor forMethodName(StringMatch nameMatch) {
        return new ClassMatchRule.MethodNameMatch(nameMatch);
    }

    /** The rule of the methods that the signature selects. */
    public static InstrumentationRule create(MethodSignature signature) {
        return new InstrumentationRule(signature);
    }

    public static BaseInterceptor createRule(MethodSignature signature) {
        return createInterceptor(signature);
    }

    public static BaseInterceptor forMethod(MethodSignature signature) {
        return createInterceptor(signature);
    }
}
