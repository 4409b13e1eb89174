package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/**
 * The entries of the EUM metadata that a page gets with its script: the EUM settings of the
 * application and the ids that tie the browser's record to the business transaction.
 */
public enum EUMMetadataKey {
    APPLICATION_KEY, BEACON_URL, JS_URL, EXTERNAL_JS_URL, ACCOUNT_NAME, CORRELATION_ID, SNAPSHOT_GUID
}
