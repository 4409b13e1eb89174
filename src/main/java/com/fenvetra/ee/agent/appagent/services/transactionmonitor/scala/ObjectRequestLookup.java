package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * Picks the key/value pair of a request's list that carries the request field.
 */
final class ObjectRequestLookup extends ValueMatcher {

    ObjectRequestLookup() {
        super(RequestInfoExtractor.REQUEST_FIELD_NAME);
    }
}
