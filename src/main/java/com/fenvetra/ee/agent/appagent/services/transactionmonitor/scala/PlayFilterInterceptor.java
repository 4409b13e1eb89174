package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * The Play entry point at a Play filter: a filter sees the request before its action does, so the
 * request starts its transaction there, as at the controller ({@link PlayEntryPointHandler}).
 */
public class PlayFilterInterceptor extends PlayEntryPointHandler {
}
