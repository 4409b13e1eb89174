package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.rest.controller.request.RestRequest2;

import com.fenvetra.ee.agent.appagent.kernel.spi.ChannelListener;

/**
 * A listener registered with the configuration channel under a service's name, for that
 * service's configuration from the controller.
 */
public interface ConfigChangeListener extends ChannelListener {

    /** Adds what this listener asks of the controller to a configuration request; most ask nothing. */
    default void onRequestData(RestRequest2 configRequest) {
    }

    /** Applies what the controller's answer to a configuration request holds for this listener; most take nothing. */
    default void applyConfiguration(RestRequest2 configResponse) {
    }
}
