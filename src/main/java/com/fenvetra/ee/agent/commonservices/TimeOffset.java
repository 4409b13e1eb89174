package com.fenvetra.ee.agent.commonservices;

/**
 * A configured shift of the agent's clock: added when positive, else subtracted, while enabled.
 */
public class TimeOffset {
    public boolean enabled;
    public boolean positive;
    public long offset;
}
