package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
public class HTTPRequestDataGathererConfig extends ADataGathererConfig {
}
