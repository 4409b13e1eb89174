package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * The maker of {@link ClassNameMatcher}s: the matcher's constructor takes it to show who may create one.
 */
final class ClassMatcherFactory {
}
