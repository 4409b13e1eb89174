package com.fenvetra.ee.controller.api.dto.memory;

/** The memory-monitoring settings of the application. */
public class MemoryConfiguration {
}
