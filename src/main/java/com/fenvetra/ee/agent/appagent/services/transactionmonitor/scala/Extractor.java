package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * Maps one element of a Scala collection to the value the agent keeps of it; null drops the element.
 */
interface Extractor<T, R> {
    R extract(T element);
}
