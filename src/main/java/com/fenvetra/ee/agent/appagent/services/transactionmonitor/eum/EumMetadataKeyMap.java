package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/**
 * The switch map of {@link EumMetadataFormatter}'s switch on an {@link EUMMetadataKey}: each key's case
 * number, the keys in their declared order numbered from 1.
 */
class EumMetadataKeyMap {

    static final int[] keyIndex = new int[EUMMetadataKey.values().length];

    static {
        for (EUMMetadataKey key : EUMMetadataKey.values()) {
            keyIndex[key.ordinal()] = key.ordinal() + 1;
        }
    }
}
