package com.fenvetra.protocol;

/** TODO */
public class ConfigParser {

    // OTHERS: [('parseConfig', 'Element'), ('parseDataGathererConfig', 'Element'), ('parseMethodInvocationConfig', 'Element')]
}
