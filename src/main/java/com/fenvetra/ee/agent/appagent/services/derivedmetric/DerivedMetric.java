package com.fenvetra.ee.agent.appagent.services.derivedmetric;

/**
 * An operand of a derived metric: a value read each time the metric is reported.
 */
public abstract class DerivedMetric {

    public abstract double getValue();
}
