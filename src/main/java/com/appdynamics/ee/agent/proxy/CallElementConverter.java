/*
 * Converts the protobuf call elements and allocation elements a PHP agent sends into controller
 * call-graph and allocation DTOs. buildQueue turns each protobuf call element into a CallElement,
 * builds an exit call for it when it has one, and links children to parents by position. Every
 * exit call it builds is also added to a shared SnapshotExitCallSummary that getCallData returns.
 * applySnapshot only has an effect after buildQueue, because it dates the first element of the
 * queue that buildQueue last built. The two constructors fill different source lists: the
 * one-argument form supplies allocation elements and the two-argument form supplies call elements.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotExitCallSummary;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement;
import com.fenvetra.ee.util.collections.ElementQueue;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CallElementConverter {
    /**
     * STRINGS[0] goes between the class and the method in toCallString, and STRINGS[1] comes
     * before the file name.
     */
    private static final String[] STRINGS = { decode(toChars("")), decode(toChars("")) };
    static final Logger logger = Logger.getLogger(decode(toChars("")));
    /**
     * This is the source list for convertAllocationElements. The one-argument constructor sets it,
     * and the two-argument constructor passes null through this(null).
     */
    private final List<PHPAgentProtobufs.AllocationElement> allocationElements;

    CallElementConverter(List<PHPAgentProtobufs.AllocationElement> allocationElements) {
        this.allocationElements = allocationElements;
    }

    /**
     * The input list of buildQueue, in the order the agent sent it; buildQueue also reads it by
     * index to find each element's child count.
     */
    private List<PHPAgentProtobufs.CallElement> callElements;
    /**
     * Replaced on every buildQueue call; applySnapshot reads it.
     */
    private ElementQueue<CallElement> callQueue;
    /**
     * Collects every exit call toExitCall builds, across all calls to buildQueue on this
     * converter.
     */
    private final SnapshotExitCallSummary exitCalls = new SnapshotExitCallSummary();

    /** A converter of the call elements of a snapshot, of that transaction (null for a process snapshot). */
    CallElementConverter(List<PHPAgentProtobufs.CallElement> callElements, TransactionContext4 transaction) {
        // Chaining to the allocation constructor leaves allocationElements null on this path.
        this(null);
        this.callElements = callElements;
    }

    /**
     * The call elements in the order the agent sent them, level by level: the roots first, then the
     * children of each element in turn, each element holding its children. The exit calls of a
     * transaction's snapshot are kept for it; those of a process snapshot belong to no transaction.
     */
    public ElementQueue<CallElement> buildQueue(boolean processSnapshot) {
        // A fresh queue on each call, so applySnapshot dates the roots of the most recent build
        // only.
        callQueue = new ElementQueue<CallElement>();
        int children = 0;
        for (PHPAgentProtobufs.CallElement catElem : callElements) {
            CallElement element = new CallElement();
            element.setClassName(toCallString(catElem));
            element.setMethodName(catElem.getMethod().toStringUtf8());
            element.setLineNumber(catElem.getLineNumber());
            element.setTimeSpentInMilliSec(catElem.getTimeTaken());
            if (catElem.hasExitCall() && !processSnapshot) {
                element.addExitCall(toExitCall(catElem));
            }
            callQueue.add(element);
            // Adds up the child counts the agent declared, so the number of roots can be found
            // afterwards.
            children += catElem.getNumChildren();
        }
        // Every element except the roots is someone's child, so the first non-root sits at size
        // minus total children. For example, with [A(2 children), B, C], children is 2 and size is
        // 3, so next is 1 and A takes B and C.
        int next = callQueue.size() - children;
        for (int i = 0; i < callQueue.size(); i++) {
            // Children are handed out in queue order, so the children of element i directly follow
            // those of element i-1. The next < size bound stops linking once the elements run out,
            // even if declared counts are larger.
            for (int c = 0; c < callElements.get(i).getNumChildren() && next < callQueue.size(); c++) {
                callQueue.get(i).addChild(callQueue.get(next++));
            }
        }
        return callQueue;
    }

    /**
     * Builds one exit call from the element's backend identifier, using the element's own time as
     * the exit call's time.
     */
    private SnapshotExitCall toExitCall(PHPAgentProtobufs.CallElement catElem) {
        PHPAgentProtobufs.BackendIdentifier identifier = catElem.getExitCall();
        AbstractExitInterceptor backend = toBackend(identifier);
        SnapshotExitCall exitCall = new SnapshotExitCall();
        exitCall.setType(PythonErrorConfigMapper.toExitPointType(identifier));
        // If no backend resolves, the exit call keeps its type but gets a null exit point name.
        exitCall.setExitPointName(backend == null ? null : backend.name);
        exitCall.setTimeTakenInMillis(catElem.getTimeTaken());
        // The same object is both returned for the element and kept in the summary.
        exitCalls.add(exitCall);
        return exitCall;
    }

    /** Dates the call graph's root at the start of the snapshot. */
    public void applySnapshot(PHPAgentProtobufs.Snapshot snapshot) {
        // Before buildQueue runs, or when the agent sent no elements, this does nothing.
        if (callQueue != null && !callQueue.isEmpty()) {
            callQueue.get(0).setStartTimeInMilliSecs(snapshot.getTimestamp());
        }
    }

    /** The exit calls that the snapshot's call elements made. */
    public SnapshotExitCallSummary getCallData() {
        return exitCalls;
    }

    /**
     * Produces one AllocationElement per input element, in input order, without linking them into
     * a tree.
     */
    public ElementQueue<AllocationElement> convertAllocationElements() {
        ElementQueue<AllocationElement> children = new ElementQueue<AllocationElement>();

        for (PHPAgentProtobufs.AllocationElement catElem : allocationElements) {
            children.add(toAllocationElement(catElem));
            if (AgentFlags.mode != 0) break;
        }

        return children;
    }

    /**
     * Only JS maps to its own CallType; every other protobuf type becomes UNDEFINED.
     */
    private CallType toCallType(PHPAgentProtobufs.AllocationElement.Type type) {
        switch (type) {
            case JS: return CallType.JS;
            default: return CallType.UNDEFINED;

        }
    }

    public AllocationElement toAllocationElement(PHPAgentProtobufs.AllocationElement catElem) {
        AllocationElement cat3 = new AllocationElement();
        cat3.setKlass(catElem.getKlass().toStringUtf8());
        cat3.setLineNumber(catElem.getLineNumber());
        cat3.setMethod(catElem.getMethod().toStringUtf8());
        cat3.setType(toCallType(catElem.getType()));
        cat3.setCount(catElem.getCount());
        cat3.setFileName(catElem.getFileName().toStringUtf8());
        // The declared child count is carried over, but children are set to null, so any tree has
        // to be built from numChildren elsewhere.
        cat3.setNumChildren(catElem.getNumChildren());
        cat3.setSize(catElem.getSize());
        cat3.setChildren(null);
        return cat3;
    }

    /**
     * Registered backends resolve from the identifier alone, while unregistered ones also pass an
     * ExitCallInfo converted from the agent's data.
     */
    private AbstractExitInterceptor toBackend(PHPAgentProtobufs.BackendIdentifier cat2) {
        boolean registered = cat2.getType() == PHPAgentProtobufs.BackendIdentifier.Type.REGISTERED;
        ExitCallInfo exitCallInfo = null;
        if (!registered) {
            exitCallInfo = PythonErrorConfigMapper.toExitCallInfo(cat2.getUnregisteredBackend().getExitCallInfo());
        }
        return AgentProxyService.resolveBackend(registered, cat2, false, exitCallInfo);
    }

    /**
     * Builds class plus separator, then method, then a second separator and the formatted file
     * name; the second separator is appended even when the class, method and file are absent.
     */
    private String toCallString(PHPAgentProtobufs.CallElement catElem) {
        StringBuilder call = new StringBuilder();
        if (catElem.hasKlass())
            call.append(catElem.getKlass().toStringUtf8()).append(STRINGS[0]);
        if (catElem.hasMethod())
            call.append(catElem.getMethod().toStringUtf8());
        call.append(STRINGS[1]);
        if (catElem.hasFileName())
            call.append(PythonErrorConfigMapper.formatFileName(catElem.getFileName().toStringUtf8()));
        return call.toString();
    }

    /**
     * A one-character input gets an extra XOR with 0x49 before decode. That matches decode's
     * position-0 key of 73, so the two cancel and a single character comes back unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x49;
        }
        return chars;
    }

    /**
     * XORs each character with a key picked by its position mod 5, then interns the string so
     * equal results share one instance.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
