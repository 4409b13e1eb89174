/*
 * Renders BT protobuf messages (identifiers, info requests, metrics, snapshot info, full details,
 * and details paired with a response) as labelled text appended to a StringBuilder. Every append
 * method first passes its builder through orNewBuilder, so a caller may pass null but must then
 * use the returned builder. The composite methods hand one builder down to the smaller ones, so
 * appendDetails writes header, request ids, identifier, metrics and optional snapshot text into a
 * single buffer. Label text comes from the static lookupStrings table, which the static
 * initializer fills once at class load, before any method can run.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.util.AgentFlags;

public class BtDetailsDescriber
{
    /**
     * Appends the identifier type and, for UNREGISTERED identifiers, the entry point type and the
     * internal name from the embedded BT info, with the name's bytes decoded as UTF-8. Registered
     * identifiers always get the numeric BT id appended. Unregistered ones get it only when
     * AgentFlags.skipFlag is nonzero; when the flag is 0 the method returns right after the name.
     */
    public static StringBuilder appendIdentifier(PHPAgentProtobufs.BTIdentifier id, StringBuilder out) {
        out = orNewBuilder(out);
        out.append(lookupStrings[ 3 ] + id.getType());
        if (id.getType().equals(PHPAgentProtobufs.BTIdentifier.Type.UNREGISTERED)) {
            out.append(lookupStrings[ 4 ]);
            out.append(lookupStrings[ 2 ] + id.getUnregisteredBT().getBtInfo().getEntryPointType());
            out.append(lookupStrings[ 1 ] + id.getUnregisteredBT().getBtInfo().getInternalName().toStringUtf8());
            if (AgentFlags.skipFlag == 0) {
                return out;
            }
        }
        out.append(lookupStrings[ 0 ] + id.getBtID());
        return out;
    }
    
    /**
     * Lets every append method accept a null builder: the given builder is returned unchanged, or
     * a fresh one is created, so callers must keep the return value rather than rely on their own
     * reference.
     */
    private static StringBuilder orNewBuilder(StringBuilder out) {
        if (out == null) {
            out = new StringBuilder();
        }
        return out;
    }
    
    /**
     * The order of output is header, request ids, identifier (through appendInfoRequest), metrics,
     * then snapshot info if present; each helper writes into the same builder, so nothing is lost
     * between the calls.
     */
    public static StringBuilder appendDetails(PHPAgentProtobufs.BTDetails details, StringBuilder out) {
        out = orNewBuilder(out);
        out.append(lookupStrings[ 11 ]);
        appendInfoRequest(details.getBtInfoRequest(), out);
        appendMetrics(details.getBtMetrics(), out);
        // The snapshot section is written only when the field is set; a protobuf getter on an
        // unset message field yields a default instance, so without the check empty default values
        // would be printed.
        if (details.hasSnapshotInfo()) {
            appendSnapshotInfo(details.getSnapshotInfo(), out);
        }
        return out;
    }
    
    /**
     * Writes the snapshot trigger and the GUID of the nested snapshot; the caller is expected to
     * have checked that snapshot info is set.
     */
    private static StringBuilder appendSnapshotInfo(PHPAgentProtobufs.SnapshotInfo snapshotInfo, StringBuilder out) {
        out = orNewBuilder(out);
        out.append(lookupStrings[ 6 ]);
        out.append(lookupStrings[ 7 ] + snapshotInfo.getTrigger());
        out.append(lookupStrings[ 5 ] + snapshotInfo.getSnapshot().getSnapshotGUID());
        return out;
    }
    
    /**
     * Writes the request id and message id, then delegates to appendIdentifier with the same
     * builder, so identifier text always follows the two ids.
     */
    public static StringBuilder appendInfoRequest(PHPAgentProtobufs.BTInfoRequest request, StringBuilder out) {
        out = orNewBuilder(out);
        out.append(lookupStrings[ 14 ]);
        out.append(lookupStrings[ 13 ] + request.getRequestID());
        out.append(lookupStrings[ 12 ] + request.getMessageID());
        appendIdentifier(request.getBtIdentifier(), out);
        return out;
    }
    
    /**
     * Only the count of backend metrics is written, not their contents; the other four values are
     * scalar fields of the metrics message.
     */
    private static StringBuilder appendMetrics(PHPAgentProtobufs.BTMetrics metrics, StringBuilder out) {
        out = orNewBuilder(out);
        out.append(lookupStrings[ 15 ]);
        out.append(lookupStrings[ 18 ] + metrics.getTimestamp());
        out.append(lookupStrings[ 17 ] + metrics.getIsError());
        out.append(lookupStrings[ 16 ] + metrics.getBackendMetricsCount());
        out.append(lookupStrings[ 20 ] + metrics.getMaxRequestMemorySize());
        out.append(lookupStrings[ 19 ] + metrics.getTimeTaken());
        return out;
    }
    
    /**
     * Writes a one-line summary that sets a BT's details against the response received for it,
     * including a computed reason code. details and response are dereferenced before the builder
     * is checked, so both must be non-null; a null builder is still replaced. txIdStr and added
     * are only printed, so a null txIdStr appears as the text "null".
     */
    public static StringBuilder appendDetailsWithResponse(PHPAgentProtobufs.BTDetails details, StringBuilder out, PHPAgentProtobufs.BTInfoResponse response, boolean added, String txIdStr) {
        final int skip = AgentFlags.skipFlag;
        // -1 means neither case below matched; the two cases cannot both hold, because one needs
        // snapshot info present and the other needs it absent.
        int reason = -1;
        // Case 1: the details carry snapshot info although the response sets no slow threshold,
        // does not require a snapshot and does not ask for one on error.
        if (!response.hasCurrentSlowThreshold() && !response.getIsSnapshotRequired() && !response.getSendSnapshotIfError() && details.hasSnapshotInfo()) {
            reason = 1;
        }
        // Case 2: no snapshot info, yet the time taken exceeds the response's slow threshold.
        // Example: threshold 500, time taken 800, no snapshot gives reason 2; time taken equal to
        // 500 does not, since the test is strictly greater.
        if (!details.hasSnapshotInfo() && response.hasCurrentSlowThreshold() && details.getBtMetrics().getTimeTaken() > response.getCurrentSlowThreshold()) {
            reason = 2;
        }
        out = orNewBuilder(out);
        out.append(lookupStrings[ 23 ]);
        out.append(lookupStrings[ 24 ] + details.getBtInfoRequest().getBtIdentifier().getBtID());
        // Printed as a boolean that is true exactly when one of the two cases set a positive
        // reason.
        out.append(lookupStrings[ 32 ] + (reason > 0));
        out.append(lookupStrings[ 28 ] + reason);
        out.append(lookupStrings[ 22 ] + details.hasSnapshotInfo());
        out.append(lookupStrings[ 29 ] + details.getBtMetrics().getTimeTaken());
        // When the response has no slow threshold, a label from the table is printed in place of a
        // number, so an unset threshold is not shown as a default 0.
        out.append(lookupStrings[ 21 ] + (response.hasCurrentSlowThreshold() ? Long.valueOf(response.getCurrentSlowThreshold()) : lookupStrings[ 31 ]));
        out.append(lookupStrings[ 27 ] + response.getIsSnapshotRequired());
        out.append(lookupStrings[ 17 ] + details.getBtMetrics().getIsError());
        out.append(lookupStrings[ 25 ] + response.getSendSnapshotIfError());
        out.append(lookupStrings[ 26 ] + txIdStr);
        out.append(lookupStrings[ 30 ] + added);
        // The appended text is the same on both paths; a nonzero AgentFlags.skipFlag only adds an
        // increment of the shared AgentFlags.flagCounter before returning.
        if (skip == 0) {
            return out;
        }
        final int count = AgentFlags.flagCounter;
        AgentFlags.flagCounter = count + 1;
        return out;
    }
    
    /**
     * Joins the four strings with three separators from the table (entries 9, 8 and 10, in that
     * order). StringBuilder(String) throws NullPointerException for a null a, while a null b, c or
     * d is appended as the text "null".
     */
    public static String concatFour(String a, String b, String c, String d) {
        StringBuilder buf = new StringBuilder(a);
        buf.append(lookupStrings[ 9 ]).append(b).append(lookupStrings[ 8 ]).append(c).append(lookupStrings[ 10 ]).append(d);
        return buf.toString();
    }
    
    /**
     * Holds 33 entries; the static initializer assigns every index from 0 through 32 exactly once,
     * and the methods above read them only by fixed index.
     */
    private static final String[] lookupStrings;
    
    // Decodes the XOR-masked string table used by the describe methods.
    static {
        String data;
        int idx;
        String[] strings;
        int seed;
        lookupStrings = new String[33];
        strings = lookupStrings;
        // Starting at -1 sends the first pass to the default case, which stores index 0; every
        // later pass is chosen by the seed that the previous case set.
        seed = -1;
        data = "";
        idx = 0;
        decode:
        while (true) {
            char[] chars = data.toCharArray();
            int len = chars.length;
            int pos = 0;
            // Each character is XORed with a key picked by its position modulo 5, so the key
            // sequence repeats every five characters; for example, positions 0 and 5 share the
            // same key.
            while (len > pos) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 71;
                        break;
                    case 1:
                        key = 81;
                        break;
                    case 2:
                        key = 62;
                        break;
                    case 3:
                        key = 125;
                        break;
                    default:
                        key = 101;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos = pos + 1;
            }
            // Interning makes each table entry the canonical instance for its text.
            String s = (new String(chars)).intern();
            // Each case stores the string just decoded at the current index, then sets the next
            // index, the next input and the next seed; seed k stores index k+1, so the passes fill
            // indices 0 to 32 in order.
            switch (seed) {
                case 0:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 2;
                    data = "";
                    seed = 1;
                    break;
                case 1:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 3;
                    data = "";
                    seed = 2;
                    break;
                case 2:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 4;
                    data = "";
                    seed = 3;
                    break;
                case 3:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 5;
                    data = "";
                    seed = 4;
                    break;
                case 4:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 6;
                    data = "";
                    seed = 5;
                    break;
                case 5:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 7;
                    data = "";
                    seed = 6;
                    break;
                case 6:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 8;
                    data = "";
                    seed = 7;
                    break;
                case 7:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 9;
                    data = "";
                    seed = 8;
                    break;
                case 8:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 10;
                    data = "";
                    seed = 9;
                    break;
                case 9:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 11;
                    data = "";
                    seed = 10;
                    break;
                case 10:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 12;
                    data = "";
                    seed = 11;
                    break;
                case 11:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 13;
                    data = "";
                    seed = 12;
                    break;
                case 12:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 14;
                    data = "";
                    seed = 13;
                    break;
                case 13:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 15;
                    data = "";
                    seed = 14;
                    break;
                case 14:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 16;
                    data = "";
                    seed = 15;
                    break;
                case 15:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 17;
                    data = "";
                    seed = 16;
                    break;
                case 16:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 18;
                    data = "";
                    seed = 17;
                    break;
                case 17:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 19;
                    data = "";
                    seed = 18;
                    break;
                case 18:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 20;
                    data = "";
                    seed = 19;
                    break;
                case 19:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 21;
                    data = "";
                    seed = 20;
                    break;
                case 20:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 22;
                    data = "";
                    seed = 21;
                    break;
                case 21:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 23;
                    data = "";
                    seed = 22;
                    break;
                case 22:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 24;
                    data = "";
                    seed = 23;
                    break;
                case 23:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 25;
                    data = "";
                    seed = 24;
                    break;
                case 24:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 26;
                    data = "";
                    seed = 25;
                    break;
                case 25:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 27;
                    data = "";
                    seed = 26;
                    break;
                case 26:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 28;
                    data = "";
                    seed = 27;
                    break;
                case 27:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 29;
                    data = "";
                    seed = 28;
                    break;
                case 28:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 30;
                    data = "";
                    seed = 29;
                    break;
                case 29:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 31;
                    data = "";
                    seed = 30;
                    break;
                case 30:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 32;
                    data = "";
                    seed = 31;
                    break;
                // The final pass stores index 32 and leaves the outer loop through the label,
                // ending initialization.
                case 31:
                    strings[idx] = s;
                    break decode;
                // Reached only on the first pass, with seed -1, to fill index 0 and start the
                // chain at seed 0.
                default:
                    strings[idx] = s;
                    strings = lookupStrings;
                    idx = 1;
                    data = "";
                    seed = 0;
                    break;
            }
        }
    }
}
