package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

/**
 * A framework's own request object seen as a servlet request: wrapped once per request, then
 * read through the request accessor of its framework.
 */
public interface RequestWrapper {

    RequestWrapper wrap(Object request, Object response, String uri);

    String getRequestSimpleClassName();

    String getRequestClassName();

    String getRequestURI();

    String getRequestURL();
}
