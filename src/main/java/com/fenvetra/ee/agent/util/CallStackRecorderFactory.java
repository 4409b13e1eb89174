package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.spi.BlockTimeRecorder;
import com.fenvetra.ee.util.spi.IClock;
import com.fenvetra.ee.util.spi.ThreadTimer;

/**
 * Hands out the timing tools of call-stack snapshots: the clock, the recorder of block and wait
 * times, and a thread timer per measured call, which samples CPU time while CPU timing is on.
 */
public final class CallStackRecorderFactory {

    private static final CallStackRecorderFactory INSTANCE = new CallStackRecorderFactory();
    private static final BlockTimeRecorder RECORDER = new BlockTimeRecorder();
    private static final IClock CLOCK = new IClock() {
        public long currentTime() {
            return Clock.now();
        }
    };

    private volatile boolean enabled = true;

    private CallStackRecorderFactory() {
    }

    public static CallStackRecorderFactory getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static IClock getClock() {
        return CLOCK;
    }

    public static BlockTimeRecorder getRecorder() {
        return RECORDER;
    }

    public static ThreadTimer create() {
        return new ThreadTimer(INSTANCE.enabled);
    }
}
