/*
 * A ResponseHandler that holds no response. Its getters return null, false or zero. The snapshot
 * and segment callbacks and setNodeId discard what they receive. loadFromBytes throws
 * UnsupportedOperationException with a message decoded once at class load.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.controller.request.ResponseHandler;
import com.fenvetra.ee.util.spi.ControllerResponse;

import java.util.Collection;

public class NullResponseHandler2 implements ResponseHandler
{

    /**
     * The message for the exception in loadFromBytes, set once by the static block.
     */
    private static final String unsupportedMessage;

    static {
        // Each character is XORed with a key picked by its index mod 5, and the result is
        // interned.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        unsupportedMessage = new String(chars).intern();
    }

    public NullResponseHandler2()
    {
    }

    public StringBuilder describeError(Throwable throwable)
    {
        // Returns null rather than a builder, so a caller that appends to the result gets a
        // NullPointerException.
        return null;
    }

	@Override
	public ResponsePiggyBackObject getPiggyBack() {
		return null;
	}

	@Override
	public boolean hasPiggyBack() {
		// Agrees with getPiggyBack returning null.
		return false;
	}

	public void loadFromBytes(byte[] resBytes)
    {
        // Every call fails, whatever bytes are passed.
        throw new UnsupportedOperationException(unsupportedMessage);
    }
    @Override
    public ControllerResponse getResponseStatus() {
        // A null status means a caller reading isFailed on it gets a NullPointerException.
        return null;
    }

    public String getResponseBody()
    {
        return null;
    }

    public boolean isSuccessful()
    {
        // Reports failure, and getErrorMessage below gives no detail.
        return false;
    }

    public String getNodeId()
    {
        return null;
    }

    public String getErrorMessage()
    {
        return null;
    }

    public long getTimestamp()
    {
        return 0L;
    }

	public void onProcessSnapshots(
			Collection<ProcessSnapshotData> processSnapshotDatas) {
	}

	public void onRequestSegments(Collection<RequestSegmentData> requestSegmentDatas) {
	}

    @Override
    public void setNodeId(String uniqueGlobalAgentID) {
    }
}
