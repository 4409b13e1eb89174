package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

/**
 * What the page parser asks for the script that it injects after the page's head tag.
 */
public interface EUMHtmlParserHelper {

    /** The script to inject; null when none is to be injected. */
    String getScript();
}
