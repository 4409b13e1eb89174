/*
 * Each test builds a configuration answer in the controller's compressed form, applies it through
 * ExitCallManager2, and reads the result back from the ExitCallRegistry it writes to. Machine
 * resolutions are a map from component id to backend id to resolution infos, sent together with a
 * timestamp. The registry keeps that timestamp as its counter, and the manager echoes it on the
 * next outgoing request. App-agent resolutions are arrays of UnresolvedBackendCallInfo, sent as a
 * local set and a separate cross-application set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.rest.controller.request.AppAgentExitCallInfo;
import com.fenvetra.ee.rest.controller.request.ExitCallInfo;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.Deflater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The controller's backend resolutions in a configuration answer, as the exit-call config handler hands them to the
 * exit-call manager (as the REST layer reads them from the answer's arguments): the machine and the
 * application-agent resolvers restore the exit-call registry from them.
 */
public class ExitCallResolversTest {
    /**
     * JUnit 4 creates a new test instance for each test method, so every test starts with an empty
     * registry and a manager wired to it.
     */
    private final ExitCallRegistry registry = new ExitCallRegistry(null, null);
    private final ExitCallManager2 manager = new ExitCallManager2(registry, null);

    private final Log4jAdapter log = new Log4jAdapter(Logger.getLogger(ExitCallResolversTest.class));

    /**
     * Each call returns a new request with no arguments; the tests fill it as the answer to be
     * applied.
     */
    private RestRequest2 answer() {
        return new RestRequest2("localhost", 1, "/config", log);
    }

    /** The controller's form: a Java-serialized object, deflated; {original length, compressed length} and bytes. */
    private static Object[] compress(Object value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(value);
        out.close();
        byte[] original = bytes.toByteArray();
        Deflater deflater = new Deflater();
        deflater.setInput(original);
        deflater.finish();
        // The buffer has 64 bytes of headroom so one deflate call can hold the whole output, since
        // deflating poorly compressible data can produce slightly more bytes than the input.
        byte[] compressed = new byte[original.length + 64];
        // deflate returns the number of bytes it wrote; the zero-filled tail after them is still
        // sent, and the compressed length tells the reader where to stop.
        int length = deflater.deflate(compressed);
        // The lengths are boxed as Integer, which the third test relies on when it casts them
        // back.
        return new Object[] {original.length, length, compressed};
    }

    private static NodeResolutionInfo cache(String host) {
        return new NodeResolutionInfo(TransactionExitPointType.CACHE, null, new NameValuePair[] {new NameValuePair("HOST", host)});
    }

    /**
     * Sets the three ids by reflection with access forced. A zero in any of them lets the second
     * test check which entries are rejected.
     */
    private static UnresolvedBackendCallInfo call(long backendId, long componentId, long destinationAppId, String host) {
        UnresolvedBackendCallInfo call = new UnresolvedBackendCallInfo();
        ReflectionUtil.setFieldValue(call, "id", backendId, true);
        ReflectionUtil.setFieldValue(call, "applicationComponentId", componentId, true);
        ReflectionUtil.setFieldValue(call, "destinationApplicationId", destinationAppId, true);
        call.setResolutionInfo(cache(host));
        return call;
    }

    @Test
    public void machineResolutionsMapBackendsToComponentsAndKeepTheirTimestamp() throws Exception {
        Map<Long, Map<Long, NodeResolutionInfo[]>> byComponent = new HashMap<Long, Map<Long, NodeResolutionInfo[]>>();
        // Component 7 owns backend 41, resolved as a cache on host db1.
        byComponent.put(7L, Collections.singletonMap(41L, new NodeResolutionInfo[] {cache("db1")}));
        Object[] data = compress(byComponent);
        Map<String, String> argument = new HashMap<String, String>();
        argument.put("nodeName", "node1");
        argument.put("timestamp", "1234");
        // The lengths are sent as decimal strings and the payload as Base64, the form in which the
        // REST layer reads them from the argument.
        argument.put("originalLength", String.valueOf(data[0]));
        argument.put("compressedLength", String.valueOf(data[1]));
        argument.put("resolutionInfo", Base64.getEncoder().encodeToString((byte[]) data[2]));
        RestRequest2 answer = answer();
        answer.addArgument(RestRequest2.MACHINES_IP_PORT_CONFIG, argument);

        // RestRequest2.read parses the raw argument into the typed answer before the manager
        // applies it.
        manager.applyConfiguration(RestRequest2.read(answer, log));

        BackendState state = registry.getBackendState(new ComponentId(41L));
        assertEquals(7L, state.getComponentId().getId());
        assertFalse(state.isDestination());
        // The answer's timestamp of 1234 becomes the registry counter.
        assertEquals(1234L, registry.getCounter());
        RestRequest2 next = answer();
        // The next request must carry the counter back as machinesIPPortConfigTimestamp.
        manager.onRequestData(next);
        assertEquals("1234", next.getParameter("machinesIPPortConfigTimestamp"));
    }

    @Test
    public void appAgentResolutionsMapCrossAppCallsToTheirApplicationAndSkipInvalidOnes() throws Exception {
        // Backend 51 under component 7 is valid, backend id 0 is missing, and backend 52 has
        // component id 0.
        Object[] local = compress(new UnresolvedBackendCallInfo[] {call(51L, 7L, 0L, "db2"), call(0L, 7L, 0L, "db3"), call(52L, 0L, 0L, "db4")});
        // The cross-application call has no component id (0) but names destination application 9.
        Object[] crossApp = compress(new UnresolvedBackendCallInfo[] {call(53L, 0L, 9L, "svc")});
        Map<String, String> argument = new HashMap<String, String>();
        argument.put("originalLength", String.valueOf(local[0]));
        argument.put("compressedLength", String.valueOf(local[1]));
        argument.put("resolutionInfo", Base64.getEncoder().encodeToString((byte[]) local[2]));
        argument.put("crossAppOriginalLength", String.valueOf(crossApp[0]));
        argument.put("crossAppCompressedLength", String.valueOf(crossApp[1]));
        argument.put("crossAppResolutionInfo", Base64.getEncoder().encodeToString((byte[]) crossApp[2]));
        RestRequest2 answer = answer();
        answer.addArgument(RestRequest2.APP_AGENT_EXIT_CALL_INFO, argument);

        manager.applyConfiguration(RestRequest2.read(answer, log));

        assertEquals(7L, registry.getBackendState(new ComponentId(51L)).getComponentId().getId());
        // Backend 53 is kept despite its zero component id, because a cross-application entry is
        // keyed by its destination application and marked as a destination.
        assertTrue(registry.getBackendState(new ComponentId(53L)).isDestination());
        assertEquals(9L, registry.getBackendState(new ComponentId(53L)).getComponentId().getId());
        // The entries with backend id 0 and component id 0 are both dropped.
        assertNull(registry.getBackendState(new ComponentId(0L)));
        assertNull(registry.getBackendState(new ComponentId(52L)));
    }

    @Test
    public void anAnswerWithoutResolutionsLeavesTheRegistryAndDeletedBackendsAreDropped() throws Exception {
        Object[] data = compress(new UnresolvedBackendCallInfo[] {call(61L, 8L, 0L, "db5")});
        RestRequest2 answer = answer();
        // Sets the typed exit-call info directly, bypassing read, so the first apply fills the
        // registry with backend 61 under component 8.
        answer.setAppAgentExitCallInfo(new AppAgentExitCallInfo(new ExitCallInfo((Integer) data[0], (Integer) data[1], (byte[]) data[2])));
        manager.applyConfiguration(answer);

        // An answer carrying no resolutions leaves the registry as it was.
        manager.applyConfiguration(answer());
        assertFalse(registry.getResolvedExitCallMap().isEmpty());
        assertEquals(8L, registry.getBackendState(new ComponentId(61L)).getComponentId().getId());

        RestRequest2 deleted = answer();
        // Deleted ids are keyed by the name of EntityType.BACKEND. The cast to Set<Long> makes
        // singletonMap infer Map<String, Set<Long>>.
        deleted.setDeletedEntityIds(Collections.singletonMap(EntityType.BACKEND.toString(), (java.util.Set<Long>) new HashSet<Long>(Collections.singleton(61L))));
        manager.applyConfiguration(deleted);
        assertTrue(registry.getResolvedExitCallMap().isEmpty());
    }
}
