package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;

/**
 * Makes the data gatherer that a configured interceptor carries.
 */
public interface GathererFactory {

    Interceptor createGatherer(ConfigSource configSource);
}
