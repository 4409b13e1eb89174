package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager3;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.util.org.apache.log4j.Logger;

public final class RequestResponseCache {

    static final Logger log;
    
    static
    {
        String[] cmnArr = new String[4];
        String[] tmp = cmnArr;
        unchecked: {
            int i1 = -1;
            int i2 = 0;
            String itemStr = "";
            while (true) {
                String itemStrFixed = decode(preprocess(itemStr));
                switch (i1) {
                    case 0:
                        tmp[i2] = itemStrFixed;
                        i1 = 1;
                        i2 = 2;
                        tmp = cmnArr;
                        itemStr = "";
                        continue;
                    case 1:
                        tmp[i2] = itemStrFixed;
                        i1 = 2;
                        i2 = 3;
                        tmp = cmnArr;
                        itemStr = "";
                        continue;
                    case 2:
                        tmp[i2] = itemStrFixed;
                        break unchecked;
                    default:
                        break;
                }
                tmp[i2] = itemStrFixed;
                i1 = 0;
                i2 = 1;
                tmp = cmnArr;
                itemStr = "";
            }
        }
        strings = cmnArr;
        
        log = Logger.getLogger(decode(preprocess("")));
        responseCache = new ProxyCache<ComponentId, SnapshotState>(AgentConfiguration.getInstance(), 60000L, 60000L);
        pendingKeys = new BoundedCache<String, String>(20, 200);
        
    }
    
    private static final ProxyCache<ComponentId, SnapshotState> responseCache; 
    private static final BoundedCache<String, String> pendingKeys;
    
    private static SnapshotManager3 snapshotService;
    
    public static void setSnapshotService(SnapshotManager3 snapshotService) {
        RequestResponseCache.snapshotService = snapshotService;
    }

    public static BoundedCache<String, String> getPendingKeys()
    {
        return pendingKeys;
    } 
    
    public static SnapshotState getResponse(long id)
    {
        return responseCache.get(new ComponentId(id));
    }
    
    public static void putResponse(long id, SnapshotState response)
    {
        responseCache.put(new ComponentId(id), response);
    }

    public static SnapshotState lookupResponse(long id)
    {
        return resolveResponse(new ComponentId(id));
    }

    // Returns the cached state, or null after registering a new enabled state for the id.
    public static SnapshotState resolveResponse(ComponentId id) {
        boolean bool = com.fenvetra.ee.agent.util.AgentFlags.fallThrough;
        if (log.isDebugEnabled()) {
            log.debug(strings[0] + id.getId());
        }
        SnapshotState response = responseCache.find(id);
        if (response == null) {
            SnapshotState created = new SnapshotState();
            created.setEnabled(true);
            putResponse(id.getId(), created);
            if (bool) {
                com.fenvetra.ee.agent.util.AgentFlags.checkCount++;
                processResponse(response);
            }
        } else {
            processResponse(response);
        }
        pendingKeys.remove(String.valueOf(id.getId()));
        return response;
    }

    public static void processResponse(SnapshotState response) {
        boolean bool = com.fenvetra.ee.agent.util.AgentFlags.fallThrough;
        if (log.isDebugEnabled()) {
            log.debug(strings[1]);
        }
        handled: {
            if ((SnapshotState.isActive(response)) && (!SnapshotState.isReported(response))) {
                snapshotService.storeSnapshot(SnapshotState.isSampled(response));
                if (!bool) {
                    break handled;
                }
            }
            if (log.isDebugEnabled()) {
                PHPAgentProtobufs.BTInfoResponse btInfo = response.getBtInfoResponse();
                long requestId = 0;
                if (btInfo != null) {
                    requestId = btInfo.getRequestID();
                }
                if (!SnapshotState.isActive(response)) {
                    log.debug(strings[2]+requestId);
                    if (!bool) {
                        break handled;
                    }
                }
                if (SnapshotState.isReported(response)) {
                    log.debug(strings[3]+requestId);
                }
            }
        }
        if (com.fenvetra.ee.agent.util.AgentFlags.checkCount != 0) {
            com.fenvetra.ee.agent.util.AgentFlags.fallThrough = !bool;
        }
    }

    static SnapshotManager3 getSnapshotService() {
        return snapshotService;
    }

    /** Forgets the request ids that requests wait on, once a diagnostic session's requests are done. */
    public static void resetCache() {
        pendingKeys.clear();
    }

    private static final String[] strings;

	// Applies the single-character key step before decoding.
	private static String preprocess(String str) {
		return new String(prepare(str.toCharArray())).intern();
	}

	private static char[] prepare(char[] source) {
		if (source.length == 1) {
			source[0] = (char) (source[0] ^ 'a');
		}
		return source;
	}

	// Decodes an obfuscated string constant with a repeating five-character XOR key.
	private static String decode(String str) {
		char[] src = str.toCharArray();
		for (int i = 0, len = src.length; i < len; ++i) {
			int j = i % 5;
			src[i] = (char) (
				src[i] ^ 
				( j == 0 ? '\t' :
				  j == 1 ? 'O' :
				  j == 2 ? '\u0005' :
				  j == 3 ? 'B' : 
				  				  'a'
				)
			);
		}

		return new String(src).intern();
	}
}
