package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumConfigManager;

/**
 * The injected filter's link to the agent: the EUM script of the configuration, while EUM is active.
 */
public class EUMFilterHelperImpl implements EUMHtmlParserHelper {

    public String getScript() {
        EumConfigManager config = EumConfigManager.getInstance();
        return config.isEumActive() ? config.getInjectedScript() : null;
    }
}
