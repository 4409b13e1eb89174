package com.fenvetra.ee.agent.appagent.services;

/**
 * The settings that a {@link ServiceFactory} creates its service with.
 */
interface ServiceDefaults {
}
