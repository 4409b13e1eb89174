/*
 * Checks the text that BtDetailsDescriber builds from BT protobuf messages against strings in
 * which each value sits directly beside the next, because the labels are empty. Both tests pass
 * null as the second argument and read the result through toString. The shared REGISTERED request
 * is reused in the details test, so its expected text appears there too.
 */
package com.appdynamics.ee.agent.proxy;

import static org.junit.Assert.assertEquals;

import appdynamics.pb.EPType;
import appdynamics.pb.PHPAgentProtobufs.BTDetails;
import appdynamics.pb.PHPAgentProtobufs.BTIdentifier;
import appdynamics.pb.PHPAgentProtobufs.BTInfo;
import appdynamics.pb.PHPAgentProtobufs.BTInfoRequest;
import appdynamics.pb.PHPAgentProtobufs.BTMetrics;
import appdynamics.pb.PHPAgentProtobufs.UnRegisteredBT;

import com.google.protobuf.ByteString;

import org.junit.Test;

/** The debug text of BT info requests and BT details; the labels of this build are empty. */
public class BtDetailsDescriberTest
{
    /**
     * Request id 7 and message id 3 come first, then the identifier kind and BT id, which is why
     * the expected text reads 73REGISTERED42.
     */
    private static final BTInfoRequest REGISTERED = BTInfoRequest.newBuilder().setRequestID(7).setMessageID(3)
            .setBtIdentifier(BTIdentifier.newBuilder().setType(BTIdentifier.Type.REGISTERED).setBtID(42)).build();

    @Test
    public void describesEachIdentifierByItsKind()
    {
        assertEquals("73REGISTERED42", BtDetailsDescriber.appendInfoRequest(REGISTERED, null).toString());
        BTIdentifier unregistered = BTIdentifier.newBuilder().setType(BTIdentifier.Type.UNREGISTERED).setBtID(42)
                .setUnregisteredBT(UnRegisteredBT.newBuilder().setBtInfo(BTInfo.newBuilder()
                        .setEntryPointType(EPType.EntryPointType.PYTHON_WEB)
                        .setInternalName(ByteString.copyFromUtf8("/checkout")))).build();
        // For an unregistered BT the text shows the entry-point type and internal name instead of
        // the id, so 42 does not appear.
        assertEquals("UNREGISTEREDPYTHON_WEB/checkout", BtDetailsDescriber.appendIdentifier(unregistered, null).toString());
    }

    @Test
    public void describesBtDetailsWithEachPartOnce()
    {
        BTDetails details = BTDetails.newBuilder().setBtInfoRequest(REGISTERED)
                .setBtMetrics(BTMetrics.newBuilder().setTimestamp(5).setTimeTaken(120)).build();
        // The metrics text follows the request text: timestamp 5, then false, 0 and 0 from metric
        // fields this builder leaves unset, then time taken 120.
        assertEquals("73REGISTERED42" + "5false00120", BtDetailsDescriber.appendDetails(details, null).toString());
    }
}
