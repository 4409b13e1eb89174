/*
 * Holds snapshot requests in an array of SnapshotSlot objects shaped by a SnapshotLayout. The
 * first layout.buckets slots are built with layout.depth, and the next layout.size slots with
 * layout.slotSize. accepts maps each request key to a slot index through keyToSlot, handing out
 * indices in order up to layout.maxKeys. selectSnapshots polls the slots and then starts a new
 * cycle through drainRange. With autoResize on, it records the key count of each non-empty cycle
 * and, after twelve, rebuilds the layout from the largest count. accepts, selectSnapshots and
 * clear synchronize on the instance.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.agent.util.LruMap;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class PooledSnapshotCache extends AbstractSnapshotCollector {
    private static final Logger logger;
    public static final int DEFAULT_BUCKETS = 30;
    public static final int DEFAULT_SIZE = 170;
    public static final int DEFAULT_DEPTH = 3;
    public static final int DEFAULT_SLOT_SIZE = 1;
    public static final boolean DEFAULT_AUTO_RESIZE = true;

    private static final String[] strings = xorDecodeAll();

    /**
     * Maps a request key to a slot index. It is emptied by drainRange and clear, so a key keeps
     * its slot for one selection cycle only.
     */
    Map<Long, Integer> keyToSlot = new LruMap(500, strings[1], strings[0]);
    SnapshotSlot[] slots;
    private int nextSlot = 0;
    private int bypassCount = 0;
    private int hitCount = 0;
    private boolean autoResize = false;
    /**
     * primaryLayout keeps the constructor values, and resize measures against it or copies it.
     * layout is what allocateSlots builds from, and resize may replace it.
     */
    private final SnapshotLayout primaryLayout;
    SnapshotLayout layout;

    public PooledSnapshotCache() {
        this(DEFAULT_BUCKETS, DEFAULT_DEPTH, DEFAULT_SIZE, DEFAULT_SLOT_SIZE, true);
    }

    /**
     * The two layouts are built as separate objects from the same arguments, so a later resize can
     * change layout while the starting values stay in primaryLayout.
     */
    public PooledSnapshotCache(int buckets, int depth, int size, int slotSize, boolean autoResizeFlag) {
        super(logger);
        int flowFlag = AgentCounters.flowFlag;
        this.primaryLayout = new SnapshotLayout(this, buckets, depth, size, slotSize);
        this.layout = new SnapshotLayout(this, buckets, depth, size, slotSize);
        this.autoResize = autoResizeFlag;
        // allocateSlots reads layout, so layout must be assigned before this call.
        allocateSlots();
        if (flowFlag != 0) {
            AgentCounters.flagCounter++;
        }
    }

    private void allocateSlots() {
        int flowFlag = AgentCounters.flowFlag;
        logger.info(strings[5] + layout);
        // The new array replaces the old one, and any requests the old slots held are dropped.
        // With the defaults, 30 + 170 gives 200 slots: 30 built with depth 3 and 170 with slot
        // size 1.
        this.slots = new SnapshotSlot[layout.buckets + layout.size];

        for (int i = 0; i < layout.buckets; ++i) {
            this.slots[i] = new SnapshotSlot(this, layout.depth);
            if (flowFlag != 0) {
                break;
            }
        }

        for (int i = layout.buckets; i < layout.buckets + layout.size; ++i) {
            this.slots[i] = new SnapshotSlot(this, layout.slotSize);
            if (flowFlag != 0) {
                break;
            }
        }
    }

    SnapshotSlot[] getSlots() {
        return this.slots;
    }

    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();

        if (chars.length == 1) {
            chars[0] ^= 0x72;
        }

        return chars;
    }

    // Decodes an obfuscated literal with a repeating five-value XOR key.
    private static String xorDecode(char[] chars) {
        for (int i = 0; chars.length > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static String[] xorDecodeAll() {
        return new String[] {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
        };
    }

    @Override
    public boolean accepts(SnapshotRequest snapshotRequest) {
        int flowFlag = AgentCounters.flowFlag;
        boolean singleSuccessFlag;

        synchronized(this) {
            
            boolean successFlag;
            boolean slotAllocSuccessFlag = true;

            long key = snapshotRequest.getKey();

            // A key already in the map reuses its slot, so repeated requests with one key go to
            // the same slot until offer returns false.
            Integer slotIndex = this.keyToSlot.get(key);

            if (slotIndex == null) {
                // New keys take the next index while nextSlot is below layout.maxKeys. Once that
                // limit is reached, new keys are refused. Example: with maxKeys 3, keys A, B and C
                // get 0, 1 and 2, and key D is refused.
                if (this.nextSlot < this.layout.maxKeys) {
                    slotIndex = this.nextSlot++;
                    this.keyToSlot.put(key, slotIndex);
                    if (flowFlag != 0) {
                        slotAllocSuccessFlag = false;
                    }
                } else {
                    slotAllocSuccessFlag = false;
                }
            }

            // The short-circuit matters because slotIndex is still null when no slot was assigned.
            // Evaluating offer would unbox that null.
            successFlag = slotAllocSuccessFlag && this.slots[slotIndex].offer(snapshotRequest);

            if (successFlag == true) {

                ++this.hitCount;
                
                if (flowFlag != 0) {
                    ++this.bypassCount;
                    recordSample(snapshotRequest, false);
                }
    
            } else {
                
                // Each refusal counts as a bypass and records a sample with cond false. When
                // HotspotSettings.enabled is set, that raises the owner's rejected counter.
                ++this.bypassCount;
                
                recordSample(snapshotRequest, false);
    
            }

            if (logger.isDebugEnabled()) {
                logger.debug(
                
                strings[12] 
                + successFlag 
                + strings[11] 
                + key
                + strings[10]
                + snapshotRequest.getName()
                
                + "");
            }

            singleSuccessFlag = successFlag;
        }

        return singleSuccessFlag;
    }

    @Override
    public ArrayList<SnapshotRequest> selectSnapshots(int maxRequests) {
        int flowFlag = AgentCounters.flowFlag;
        ArrayList<SnapshotRequest> list = new ArrayList<>(maxRequests);
        SnapshotRequest request = null;
        SnapshotLayout layout;
        SnapshotSlot[] slots;
        int drained;
        synchronized (this) {

            // Each round polls one request from each of the first min(maxRequests, slots.length)
            // slots, for up to layout.depth rounds. The size check runs only before each round, so
            // a round already started finishes. Example: maxRequests 5 and depth 3 read slots 0 to
            // 4 up to three times each.
            for (int i = 0; (list.size() < maxRequests)
                    && (i < this.layout.depth); i++) {
                    
                for (int j = 0; j < (maxRequests > this.slots.length ? this.slots.length : maxRequests); j++) {

                    request = this.slots[j].poll();

                    if (request != null)
                        list.add(request);

                    if (flowFlag != 0)
                        break;

                }

                if (flowFlag != 0)
                    break;

            }

            // The key count is taken here, before drainRange clears keyToSlot.
            int requestCount = this.keyToSlot.size();
            layout = this.layout;
            slots = this.slots;

            // recordSize runs only when autoResize is on, so the size history is not kept
            // otherwise.
            if (this.autoResize && recordSize(requestCount)) {
                logger.info(strings[9]
                        + StringUtils.arrayToString(this.recentSizes));
                resize(maxRecentSize());
            }

            // drainRange gets the layout and array captured before any resize, so it works on the
            // old slots even when resize has just replaced this.slots. Requests it offers again
            // through accepts land in the current slots.
            drained = drainRange(maxRequests, layout, slots);
        }
        if ((drained > 0) && (logger.isDebugEnabled())) {
            logger.debug(strings[6] + list.size()
                    + strings[7] + drained + strings[8]);
        }
        return list;
    }

    /**
     * Starts a new cycle by clearing keyToSlot, nextSlot and the hit and bypass counters, then
     * clearing the first min(maxRequests, slots.length) slots. From index maxRequests up to
     * layout.maxKeys, it takes one request from each slot, clears that slot and offers the request
     * again through accepts, which assigns it a slot in the emptied key map. accepts locks this
     * again, which is allowed because the caller already holds the lock. The walk stops at the
     * first empty slot, and the method returns how many requests were offered again.
     */
    int drainRange(int maxRequests, SnapshotLayout layout, SnapshotSlot[] slots) {
        int flowFlag = AgentCounters.flowFlag;
        int drained = 0;

        this.keyToSlot.clear();
        this.nextSlot = 0;
        this.hitCount = 0;
        this.bypassCount = 0;

        int j = 0;

        while (j < (maxRequests > slots.length ? slots.length : maxRequests)) {
            
            slots[j].clear();
            j++;

            if (flowFlag != 0) {
                break;
            }

        }
        
        SnapshotRequest request;

        int i = maxRequests;

        while (i < layout.maxKeys) {
            
            request = slots[i].poll();

            if (request == null && flowFlag == 0) {
    
                break;
    
            }
    
                slots[i].clear();
                accepts(request);
    
                drained++;
                i++;

            if (flowFlag != 0) {
                break;
            }
    
        }

        // Bucket slots after the stopping index, up to layout.buckets, are cleared as well.
        for (int k = i + 1; k < layout.buckets; k++) {
            
            slots[k].clear();

            if (flowFlag != 0) {
                break;
            }
            
        }
        return drained;
    }

    /**
     * The size history is reset first, so twelve more cycles must be recorded before the next
     * resize. A count of zero keeps the current layout. Otherwise the count, raised to at least
     * 10, becomes the bucket count, and depth is (primary capacity - 10) / buckets. With flowFlag
     * zero, a depth below the primary depth selects a copy of the primary layout, and so does a
     * count above the primary bucket count. Example with capacity 200 and count 20: depth 9,
     * giving 20 buckets of depth 9 and size 200 - 180 = 20 at slot size 1.
     */
    void resize(int maxRecentRequests) {
        SnapshotLayout layout;
        Arrays.fill(this.recentSizes, -1);
        this.recentIndex = 0;
        this.recentFilled = 0;
        if (maxRecentRequests == 0)
            return;
        if (maxRecentRequests < 10)
            maxRecentRequests = 10;
        int bucketCount = maxRecentRequests;
        int depth = (this.primaryLayout.capacity - 10) / bucketCount;

        resolve: {
            if (depth < this.primaryLayout.depth) {
                layout = this.primaryLayout.copy();
                if (AgentCounters.flowFlag == 0) {
                    break resolve;
                }
            }

            layout = new SnapshotLayout(this, bucketCount, depth, this.primaryLayout.capacity
                    - bucketCount * depth, 1);

            if (maxRecentRequests > this.primaryLayout.buckets) {
                layout = this.primaryLayout.copy();
            }
        }
        // Slots are rebuilt only when the chosen layout is not equal to the current one. An
        // unchanged result keeps the existing slots and their requests.
        if ((layout != null) && (!layout.equals(this.layout))) {
            logger.info(strings[4] + this.layout
                    + strings[3] + layout);
            this.layout = layout;
            allocateSlots();
        }
    }

    @Override
    public synchronized void clear() {
        for (SnapshotSlot slot : this.slots) {
            slot.clear();
        }
        this.keyToSlot.clear();
        this.nextSlot = 0;
    }

    /**
     * A ring buffer of key counts from the last twelve non-empty cycles. recentIndex is the next
     * write position, and recentFilled counts the valid entries, up to 12.
     */
    private final int[] recentSizes = new int[12];

    private int recentIndex = 0;

    private int recentFilled = 0;

    /**
     * Zero counts are not stored. Returns true once all twelve entries hold counts, and resize
     * then resets recentFilled to zero.
     */
    private boolean recordSize(int keyCount) {
        if (keyCount == 0)
            return false;
        this.recentSizes[(this.recentIndex++)] = keyCount;
        if (this.recentIndex >= this.recentSizes.length)
            this.recentIndex = 0;
        if (this.recentFilled < this.recentSizes.length)
            this.recentFilled += 1;
        logger.debug(strings[2]
                + this.recentFilled);
        return this.recentFilled >= this.recentSizes.length;
    }

    /**
     * resize fills the buffer with -1. This method is reached only after recordSize reports all
     * twelve entries filled with non-zero key counts.
     */
    private int maxRecentSize() {
        int flowFlag = AgentCounters.flowFlag;
        int maxSize = this.recentSizes[0];
        for (int i = 1; i < this.recentSizes.length; i++) {
            if (maxSize < this.recentSizes[i])
                maxSize = this.recentSizes[i];
            if (flowFlag != 0)
                break;
        }
        return maxSize;
    }

    static {
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }
}
