/*
 * Describes one exit call captured in a transaction snapshot. It keeps per-call values such as
 * time taken next to a count, a minimum and maximum time and an error count, which their setters
 * fill. Most members are plain accessors; the rest accumulate. Bind variables and hotspot indexes
 * are appended to lists that live as long as the object, and result-set rows and iteration time
 * are summed. A fresh instance has a count of 1, is valid, and has an empty property array and
 * empty lists; SnapshotExitCallUtils.mustCapture reads its error count and nested async calls.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/** An exit call of a transaction snapshot: its backend, detail, timing, errors and bind variables. */
public class SnapshotExitCall {
    /**
     * Both result-set totals start at 0 and only grow through the add methods, and nothing here
     * resets them; for example, adding 5 rows and then 7 rows leaves 12.
     */
    private long resultSetRowsCount;
    private long resultSetIterationTime;
    /**
     * A single hotspot index set by setHotspotIndex, held apart from the hotspotIndexes list that
     * addHotspotIndex appends to; neither updates the other.
     */
    private short hotspotIndex;
    private int addBatchCountForPS;

    /**
     * A shared zero-length array that callers can use instead of allocating a new empty one each
     * time.
     */
    public static final SnapshotExitCall[] EMPTY = new SnapshotExitCall[0];

    private TransactionExitPointType type;
    private String exitPointName;
    private String detailString;
    private String snapshotSequenceCounter;
    private String callingMethod;
    /**
     * Starts as the shared empty array, so containsProperty and getProperties see no properties
     * rather than null; setProperties(null) replaces it with null.
     */
    private NameValuePair[] properties = NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY;
    private String toComponentId;
    private long customExitPointId;
    private long base;
    private int timeTakenInMillis;
    private int timeTakenInNanos;
    private int minTimeTakenInMs;
    private int maxTimeTakenInMs;
    /**
     * Starts at 1, so an object on which setCount is never called counts as a single call.
     */
    private int count = 1;
    private int errorCount;
    private String errorDetails;
    private int queryDroppedCount;
    private boolean preparedStmtBatch;
    private boolean customActivity;
    /**
     * Starts true until setValid(false) is called.
     */
    private boolean valid = true;
    private boolean addedToCG;
    private CallElement callElement;
    /**
     * A raw List, and hasNestedAsyncCalls treats both null and an empty list as having no nested
     * calls.
     */
    private List nestedAsyncCalls;
    /**
     * Final and created with the object, so getBindVariables never returns null. It returns the
     * live list, so changes made through it show up here.
     */
    private final List<Object[]> bindVariables = new ArrayList<Object[]>();
    private final List<HotspotIndex> hotspotIndexes = new ArrayList<HotspotIndex>();

    /** Where in the hotspot data an exit call was made, and its time and errors. */
    private static final class HotspotIndex {
        private final short index;
        private final int timeTakenInMillis;
        private final String errorDetails;

        HotspotIndex(short index, int timeTakenInMillis, String errorDetails) {
            this.index = index;
            this.timeTakenInMillis = timeTakenInMillis;
            this.errorDetails = errorDetails;
        }
    }

    public TransactionExitPointType getType() {
        return type;
    }

    public void setType(TransactionExitPointType type) {
        this.type = type;
    }

    public String getExitPointName() {
        return exitPointName;
    }

    public void setExitPointName(String exitPointName) {
        this.exitPointName = exitPointName;
    }

    public String getDetailString() {
        return detailString;
    }

    public void setDetailString(String detailString) {
        this.detailString = detailString;
    }

    public void setSnapshotSequenceCounter(String snapshotSequenceCounter) {
        this.snapshotSequenceCounter = snapshotSequenceCounter;
    }

    public void setCallingMethod(String callingMethod) {
        this.callingMethod = callingMethod;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }

    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }

    /** Whether the exit call has a property of this name and value. */
    public boolean containsProperty(String name, String value) {
        // A null properties array makes the method return false without looping.
        if (properties != null) {
            for (NameValuePair property : properties) {
                // Builds a NameValuePair from the arguments on each pass, compares it using that
                // class's equals, and returns true at the first match, so duplicate entries make
                // no difference.
                if (property.equals(new NameValuePair(name, value))) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getToComponentId() {
        return toComponentId;
    }

    public void setToComponentId(String toComponentId) {
        this.toComponentId = toComponentId;
    }

    public long getCustomExitPointId() {
        return customExitPointId;
    }

    public void setCustomExitPointId(long customExitPointId) {
        this.customExitPointId = customExitPointId;
    }

    public void setBase(long base) {
        this.base = base;
    }

    public int getTimeTakenInMillis() {
        return timeTakenInMillis;
    }

    /** Sets the time of a single call, which is then also its minimum and maximum. */
    public void setTimeTakenInMillis(int timeTakenInMillis) {
        this.timeTakenInMillis = timeTakenInMillis;
        this.minTimeTakenInMs = timeTakenInMillis;
        this.maxTimeTakenInMs = timeTakenInMillis;
    }

    public void setTimeTakenInNanos(int timeTakenInNanos) {
        this.timeTakenInNanos = timeTakenInNanos;
    }

    public int getMinTimeTakenInMs() {
        return minTimeTakenInMs;
    }

    public int getMaxTimeTakenInMs() {
        return maxTimeTakenInMs;
    }

    public int getCount() {
        return count;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    public void setQueryDroppedCount(int queryDroppedCount) {
        this.queryDroppedCount = queryDroppedCount;
    }

    public void setPreparedStmtBatch(boolean preparedStmtBatch) {
        this.preparedStmtBatch = preparedStmtBatch;
    }

    public boolean isCustomActivity() {
        return customActivity;
    }

    public void setCustomActivity(boolean customActivity) {
        this.customActivity = customActivity;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setAddedToCG(boolean addedToCG) {
        this.addedToCG = addedToCG;
    }

    public CallElement getCallElement() {
        return callElement;
    }

    void setCallElement(CallElement callElement) {
        this.callElement = callElement;
    }

    public List getNestedAsyncCalls() {
        return nestedAsyncCalls;
    }

    public void setNestedAsyncCalls(List nestedAsyncCalls) {
        this.nestedAsyncCalls = nestedAsyncCalls;
    }

    public boolean hasNestedAsyncCalls() {
        return nestedAsyncCalls != null && !nestedAsyncCalls.isEmpty();
    }

    public List<Object[]> getBindVariables() {
        return bindVariables;
    }

    public void addBindVariables(Object[] values) {
        // Appends the array as one entry, storing the array itself rather than its elements.
        bindVariables.add(values);
    }

    public void addBindVariables(List<Object[]> batches) {
        // Appends each array of the list in order, and an empty list changes nothing.
        bindVariables.addAll(batches);
    }

    public void addHotspotIndex(short index, int timeTakenInMillis, String errorDetails) {
        // Each call adds a new entry, so an index added twice appears twice.
        hotspotIndexes.add(new HotspotIndex(index, timeTakenInMillis, errorDetails));
    }

    public void setAddBatchCountForPS(int addBatchCountForPS) {
        this.addBatchCountForPS = addBatchCountForPS;
    }

    public void setCount(int count) {
        // Replaces the default of 1 and does not change the minimum or maximum time.
        this.count = count;
    }

    public void setHotspotIndex(short hotspotIndex) {
        this.hotspotIndex = hotspotIndex;
    }

    public void addResultSetIterationTime(long time) {
        // Adds to the running total rather than replacing it.
        resultSetIterationTime += time;
    }

    public void addResultSetRowsCount(long rows) {
        resultSetRowsCount += rows;
    }
}
