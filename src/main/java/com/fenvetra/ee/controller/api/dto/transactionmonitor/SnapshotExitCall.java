package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import java.util.List;

/** TODO */
public class SnapshotExitCall {
    private int callElement;
    private int count;
    private long customExitPointId;
    private String detailString;
    private int errorCount;
    private String errorDetails;
    private String exitPointName;
    private int maxTimeTakenInMs;
    private int minTimeTakenInMs;
    private List nestedAsyncCalls;
    private NameValuePair[] properties;
    private int timeTakenInMillis;
    private long toComponentId;
    private TransactionExitPointType type;
    private boolean customActivity;
    private boolean valid;
    private boolean addedToCG;
    private long base;
    private String callingMethod;
    private boolean preparedStmtBatch;
    private int queryDroppedCount;
    private String snapshotSequenceCounter;
    private int timeTakenInNanos;

    public int getCallElement() {
        return callElement;
    }

    public int getCount() {
        return count;
    }

    public long getCustomExitPointId() {
        return customExitPointId;
    }

    public String getDetailString() {
        return detailString;
    }

    public void setDetailString(String detailString) {
        this.detailString = detailString;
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

    public String getExitPointName() {
        return exitPointName;
    }

    public void setExitPointName(String exitPointName) {
        this.exitPointName = exitPointName;
    }

    public int getMaxTimeTakenInMs() {
        return maxTimeTakenInMs;
    }

    public int getMinTimeTakenInMs() {
        return minTimeTakenInMs;
    }

    public List getNestedAsyncCalls() {
        return nestedAsyncCalls;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }

    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }

    public int getTimeTakenInMillis() {
        return timeTakenInMillis;
    }

    public void setTimeTakenInMillis(int timeTakenInMillis) {
        this.timeTakenInMillis = timeTakenInMillis;
    }

    public long getToComponentId() {
        return toComponentId;
    }

    public void setToComponentId(long toComponentId) {
        this.toComponentId = toComponentId;
    }

    public TransactionExitPointType getType() {
        return type;
    }

    public void setType(TransactionExitPointType type) {
        this.type = type;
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

    public void setBase(long base) {
        this.base = base;
    }

    public void setCallingMethod(String callingMethod) {
        this.callingMethod = callingMethod;
    }

    public void setPreparedStmtBatch(boolean preparedStmtBatch) {
        this.preparedStmtBatch = preparedStmtBatch;
    }

    public void setQueryDroppedCount(int queryDroppedCount) {
        this.queryDroppedCount = queryDroppedCount;
    }

    public void setSnapshotSequenceCounter(String snapshotSequenceCounter) {
        this.snapshotSequenceCounter = snapshotSequenceCounter;
    }

    public void setTimeTakenInNanos(int timeTakenInNanos) {
        this.timeTakenInNanos = timeTakenInNanos;
    }

    // OTHERS: [('addBindVariables', 'List<Object[]>'), ('addBindVariables', 'Object[]'), ('containsProperty', 'String,String'), ('hasNestedAsyncCalls', '')]
}
