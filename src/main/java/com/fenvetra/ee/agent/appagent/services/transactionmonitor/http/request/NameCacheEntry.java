package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

/**
 * The display name found for one class of request objects, kept once looked up.
 */
class NameCacheEntry {
    volatile String cachedName;
}
