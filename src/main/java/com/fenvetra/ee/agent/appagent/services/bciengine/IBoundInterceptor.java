package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * An interceptor that instrumented code reaches through the static entry points of its delegator
 * class on the boot class path, rather than through the begin and end dispatch.
 */
public interface IBoundInterceptor {

    Class getDelegator();
}
