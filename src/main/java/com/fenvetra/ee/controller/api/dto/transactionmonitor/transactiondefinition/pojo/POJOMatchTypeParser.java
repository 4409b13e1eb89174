package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

import java.util.Locale;

/** Reads a {@link POJOMatchType} from its name in a configuration file. */
public class POJOMatchTypeParser {

    public static POJOMatchType parse(String name) {
        return POJOMatchType.valueOf(name.trim().toUpperCase(Locale.ROOT));
    }
}
