package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** A data gatherer on HTTP requests. */
public class HTTPRequestDataGathererConfig extends ADataGathererConfig {
}
