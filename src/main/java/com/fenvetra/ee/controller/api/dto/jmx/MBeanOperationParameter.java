package com.fenvetra.ee.controller.api.dto.jmx;

/** TODO */
public class MBeanOperationParameter {
}
