/*
 * Records hotspot timings straight into preallocated arrays of the thread's BootHotspotData.
 * methodStart pushes an entry holding the start time, the current data pointer and the exit flag,
 * and reserves three runData slots. methodEnd pops that entry, writes the end offset and the start
 * and end times into the reserved slots, and releases them again when the call was shorter than
 * the trim threshold. Calls must pair up in stack order on one thread; failures mark the data
 * corrupted instead of throwing, and the Object-based callbacks are unsupported.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.HotspotInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.bciengine.IBoundInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

public class BoundHotspotInterceptor extends AFastMethodInterceptor implements IBoundInterceptor, IHotspotInterceptor, DoNotObfuscate {

    public BoundHotspotInterceptor() {
    }

    @Override
    public int methodStart(int methodId, int hotspotId, BootHotspotData hsData) {
        try {
            // Wall-clock time is read from a shared field, or the thread's CPU time when
            // collectCPU is set; either is stored as an int offset from txnStartTime.
            long time = BootHotspotData.currentTime;
            if (hsData.collectCPU) {
                time = BootHotspotData.threadCPUGetter.getCPUTimeForCurrentThread();
            }
            int stackPtr = hsData.stackPtr;
            hsData.startTime[stackPtr] = (int) (time - hsData.txnStartTime);
            // The entry keeps the dataPtr value at start, so methodEnd knows which three runData
            // slots belong to this call.
            hsData.stack[stackPtr] = hsData.dataPtr;
            hsData.isExitPoint[stackPtr] = HotspotDirectory.isExitArray[hotspotId];
            hsData.callCount++; // number of hotspots traversed
            // Reserves slots dataPtr to dataPtr+2: with dataPtr 6 this call owns slots 6 to 8 and
            // the next nested call starts at 9.
            hsData.dataPtr += 3;
            hsData.stackPtr++;
            // 1 signals a recorded start; 0 below means the start failed and hsData was marked
            // corrupted.
            return 1;
        } catch (Throwable t) {
            hsData.corrupted = true;
            BootHotspotData.gotException(t, strings[0]);
        }
        return 0;
    }

    @Override
    public void methodEnd(int methodEndOffset, int hotspotId, BootHotspotData hsData) {
        try {
            long startTime;
            long time = BootHotspotData.currentTime;
            ;
            if (hsData.collectCPU) {
                time = BootHotspotData.threadCPUGetter.getCPUTimeForCurrentThread();
            }
            int curStackElementIndex = hsData.stackPtr - 1;
            // The low 15 bits hold the runData index and the sign bit holds a flag, so a flagged
            // entry of 0x8006 still resolves to index 6.
            short runDataIndex = (short) (hsData.stack[curStackElementIndex] & 0x7FFF);
            hsData.stackPtr = curStackElementIndex;
            startTime = hsData.startTime[curStackElementIndex];
            // Both times are offsets from txnStartTime, so their difference is the call's duration
            // in the same unit that methodStart used.
            long endTime = (int) (time - hsData.txnStartTime);
            int duration = (int) (endTime - startTime);
            hsData.runData[runDataIndex + 0] = methodEndOffset;
            hsData.runData[runDataIndex + 1] = (int) startTime;
            hsData.runData[runDataIndex + 2] = (int) endTime;
            // Short calls are trimmed: a flagged entry with a parent passes its flag up and keeps
            // its data, otherwise dataPtr moves back by 3 so the next call overwrites these slots;
            // a negative duration also marks the data corrupted.
            if (duration < hsData.HOTSPOT_TRIM_THRESHOLD_MS) {
                // collected data for this hotspot is not important, so trim it
                hsData.corrupted |= duration < 0;
                if (hsData.stack[curStackElementIndex] < 0 && curStackElementIndex > 0) {
                    // propagate the flag to the parent stack entry
                    hsData.stack[curStackElementIndex - 1] = (short) (hsData.stack[curStackElementIndex - 1] | 0xFFFF8000);
                } else {
                    hsData.dataPtr = hsData.dataPtr - 3;
                }
            }
        } catch (IndexOutOfBoundsException t) {
            // ignore this *only* if stack corruption is tolerated, otherwise handle it
            if (!hsData.tolerateStackCorruption) {
                hsData.corrupted = true;
                BootHotspotData.gotException(t, strings[1]);
            }
        } catch (Throwable t) {
            hsData.corrupted = true;
            BootHotspotData.gotException(t, strings[1]);
        }
    }

    private static final String NAME;
    private static final String DESCRIPTION;
    private static final FastInterceptorClassRegistry.Id ID;

    /**
     * Messages passed to gotException: entry 0 for start failures and entry 1 for end failures.
     */
    private static final String[] strings = new String[] {
            xorToString(toXorChars("")),
            xorToString(toXorChars("")) };

    private static final FastInterceptorClassRegistry.Id id() {
        return FastInterceptorClassRegistry.Id.BoundHotspotInterceptor;
    }

    @Override
    public Class getDelegator() {
        return HotspotInterceptorDelegatorBoot.class;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public int getInterceptorId() {
        return ID.ordinal();
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }
    
   

    @Override
    public int getPriority() {
        return 2000;
    }

    @Override
    public Object onMethodBegin(Object instance, String className, String methodName, Object[] params, int hotspotIndex) {
        // Only the int-based methodStart and methodEnd path is supported; both generic callbacks
        // always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onMethodEnd(Object instance, Object returnValue, String className, String methodName, Object[] params, Throwable thrown, Object state,
            int hotspotIndex) {
        throw new UnsupportedOperationException();
    }

    /*****************************
     * Initialization Block
     ****************************************/
    static {
        // Each final field is assigned once here; ID comes from id(), so getInterceptorId reports
        // the ordinal of the BoundHotspotInterceptor registry entry.
        NAME = xorToString(toXorChars(""));
        DESCRIPTION = xorToString(toXorChars(""));
        ID = id();
    }

    /******************************
     * De-Obfuscation Utility Methods
     *****************************/
    private static char[] toXorChars(final String str) {
        // Returns the characters unchanged; all transformation happens in xorToString.
        return str.toCharArray();
    }

    private static int getKey(int i) {
        switch (i % 5) {
            case 0:
                return 77;
            case 1:
                return 70;
            case 2:
                return 21;
            case 3:
                return 27;
            default:
                return 127;
        }
    }

    private static String xorToString(final char[] chars) {
        // The same in-place XOR as the base class, using this class's own five-entry key cycle;
        // the result is interned.
        for (int i = 0, length = chars.length; i < length; ++i) {
            chars[i] = (char) (chars[i] ^ getKey(i));
        }
        return new String(chars).intern();
    }
}
