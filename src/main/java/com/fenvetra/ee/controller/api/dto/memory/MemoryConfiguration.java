package com.fenvetra.ee.controller.api.dto.memory;

/** TODO */
public class MemoryConfiguration {
}
