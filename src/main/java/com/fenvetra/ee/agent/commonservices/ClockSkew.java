package com.fenvetra.ee.agent.commonservices;

/**
 * The skew between this JVM's clock and the controller's: whether there is one, whether the controller is ahead, and
 * by how many milliseconds.
 */
public class ClockSkew {

    public final boolean enabled;
    public final boolean ahead;
    public final long offset;

    public ClockSkew(long serverMinusLocal) {
        this.enabled = serverMinusLocal != 0L;
        this.ahead = serverMinusLocal > 0L;
        this.offset = Math.abs(serverMinusLocal);
    }
}
