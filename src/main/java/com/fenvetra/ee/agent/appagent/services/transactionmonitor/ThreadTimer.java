/*
 * Tracks one thread's timing within a transaction, holding the thread, its start time and its
 * TransactionContext3, and measuring paused time. pause records an instant from Clock.now only
 * when no pause is open and hands it out as a token. resume adds the time since that instant to
 * accumulatedTime only when it receives the same token, so with nested pause and resume calls,
 * only the outermost pair closes the pause. getElapsedTime reports accumulated paused time plus
 * any pause still open. Separate flags mark the timer as suspended and record whether a snapshot
 * was taken; of these, only snapshotTaken is volatile.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.Clock;

public class ThreadTimer {
    private final Thread thread;
    private long startTime;
    private final TransactionContext3 context;
    /**
     * Sum of closed pause intervals in Clock.now units; only resume adds to it.
     */
    private long accumulatedTime;
    /**
     * Instant when the open pause began, or null when none is open; the same value serves as the
     * token that pause returns.
     */
    private Long pauseStart;
    private boolean suspended = false;
    /**
     * Volatile, so a write on one thread is visible to readers on another without locking; the
     * other fields have no such guarantee.
     */
    private volatile boolean snapshotTaken;
    private static final String[] decodedStrings;

    static {
        // Builds the three toString fragments; each pass XORs a fresh char array with a key that
        // cycles every five positions, then interns the result.
        String[] arrstring = new String[3];
        char[] arrc = "".toCharArray();
        for (int i = 0; i < arrc.length; i++) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 69;
                    break;
                }
                case 1: {
                    key = 88;
                    break;
                }
                case 2: {
                    key = 48;
                    break;
                }
                case 3: {
                    key = 21;
                    break;
                }
                default: {
                    key = 38;
                }
            }
            arrc[i] = (char)(arrc[i] ^ key);
        }
        arrstring[0] = new String(arrc).intern();
        arrc = "".toCharArray();
        for (int i = 0; i < arrc.length; i++) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 69;
                    break;
                }
                case 1: {
                    key = 88;
                    break;
                }
                case 2: {
                    key = 48;
                    break;
                }
                case 3: {
                    key = 21;
                    break;
                }
                default: {
                    key = 38;
                }
            }
            arrc[i] = (char)(arrc[i] ^ key);
        }
        arrstring[1] = new String(arrc).intern();
        arrc = "".toCharArray();
        for (int i = 0; i < arrc.length; i++) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 69;
                    break;
                }
                case 1: {
                    key = 88;
                    break;
                }
                case 2: {
                    key = 48;
                    break;
                }
                case 3: {
                    key = 21;
                    break;
                }
                default: {
                    key = 38;
                }
            }
            arrc[i] = (char)(arrc[i] ^ key);
        }
        arrstring[2] = new String(arrc).intern();
        decodedStrings = arrstring;
    }

    /**
     * startTime is stored as given; no method here changes it afterward.
     */
    public ThreadTimer(Thread thread, long startTime, TransactionContext3 context) {
        this.thread = thread;
        this.startTime = startTime;
        this.context = context;
    }

    public Thread getThread() {
        return this.thread;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public TransactionContext3 getContext() {
        return this.context;
    }

    // Returns the pause token only when this call started the pause.
    public Long pause() {
        boolean started;
        if (this.pauseStart == null) {
            started = true;
            this.pauseStart = Clock.now();
        } else {
            started = false;
        }
        return (started ? 1 : 0) != 0 ? this.pauseStart : null;
    }

    public long getElapsedTime() {
        long total = this.accumulatedTime;
        // A pause start of 0 is treated like no open pause and adds nothing. Example:
        // accumulatedTime 30, with a pause opened at 1000 and now at 1012, gives 42.
        long running = this.pauseStart != null && this.pauseStart != 0 ? Clock.now() - this.pauseStart : 0;
        return total + running;
    }

    public void resume(Long token) {
        // equals compares Long values, so a null token or the null from a nested pause call is
        // ignored. Example: pause at 1000, then resume(1000) at 1025, adds 25 and clears
        // pauseStart; a later resume(1000) finds null and does nothing.
        if (this.pauseStart != null && this.pauseStart.equals(token)) {
            this.accumulatedTime += Clock.now() - this.pauseStart;
            this.pauseStart = null;
        }
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /** Whether the stall detection has taken the snapshot of this thread's transaction. */
    public boolean isSnapshotTaken() {
        return snapshotTaken;
    }

    public void setSnapshotTaken(boolean snapshotTaken) {
        this.snapshotTaken = snapshotTaken;
    }

    public boolean isSuspended() {
        return this.suspended;
    }

    @Override
    public String toString() {
        // Places the three fragments around startTime, thread and suspended in the order 2, 1, 0,
        // and ends with a closing brace.
        return decodedStrings[2] + this.startTime + decodedStrings[1] + this.thread + decodedStrings[0] + this.suspended + '}';
    }
}
