/*
 * Adapts an arbitrary request object to the RequestWrapper interface, so the transaction monitor
 * can read request details from it without a servlet type. wrap stores the request and URI on this
 * same instance and returns it, so one instance serves one request at a time. getHeader and
 * getRequestURI go through the accessor field, while the URL, server name and ports are read by
 * RequestInfoExtractor using this class's logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.AbstractRequestWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestWrapper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ObjectRequestWrapper extends AbstractRequestWrapper {

  private static final Logger logger = Logger.getLogger("".intern());

  public ObjectRequestWrapper() {
    super(DefaultRequestAccessor.getInstance(), TransactionMonitorAgentService.getTransactionMonitor());
  }

  @Override
  public RequestWrapper wrap(Object request, Object response, String uri) {
    // Only request and uri are replaced, and the response argument is not kept.
    this.request = request;
    this.uri = uri;
    return this;
  }

  @Override
  public String getRequestSimpleClassName() {
    return request.getClass().getSimpleName();
  }

  @Override
  public String getRequestClassName() {
    return request.getClass().getName();
  }

  @Override
  public String getHeader(String s) {
    return accessor.getHeader(request, s);
  }

  @Override
  public String getRequestURI() {
    return accessor.getRequestUri(request);
  }

  @Override
  public String getRequestURL() {
    // The URL is computed on the first call and cached in requestUrl, and a null result is
    // computed again on the next call.
    if (requestUrl == null) {
      requestUrl = RequestInfoExtractor.getRequestURL(logger, request);
    }
    return requestUrl;
  }

  @Override
  public String getQueryString() {
    // Always null, because no query string is extracted from the wrapped object.
    return null;
  }

  @Override
  public String getServerName() {
    return RequestInfoExtractor.getServerName(logger, request);
  }

  @Override
  public int getServerPort() {
    return RequestInfoExtractor.getServerPort(logger, request);
  }

  @Override
  public int getLocalPort() {
    return RequestInfoExtractor.getLocalPort(logger, request);
  }

  @Override
  public String[] getParameterValues(String name) {
    // Delegates unchanged to the inherited lookup.
    return super.getParameterValues(name);
  }

}
