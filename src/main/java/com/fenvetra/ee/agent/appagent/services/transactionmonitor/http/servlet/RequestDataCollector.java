/*
 * Copies the parameters, attributes, headers and cookies of an HTTP request into a
 * SnapshotRequest, as one map per category. collectRequestData runs the four collectors in a fixed
 * order. Each collector builds a fresh HashMap, converts it with CollectionUtil.convertMap and
 * adds it under its own key from the static string table. Each collector catches and logs its own
 * exceptions, so a failure in one category still lets the later ones run. When
 * AgentFlags.breakFlag is set, every loop stops after its first entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetails;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class RequestDataCollector {

    /** logger */
    private static final Logger logger = Logger.getLogger(xorDecodeString(toCharArrayXor("")));
    
    /**
     * The table is used by index. Entries 4, 8, 1 and 2 are the snapshot keys for parameters,
     * attributes, headers and cookies. Entries 0, 5, 7 and 9 are warning messages, and entries 3
     * and 6 frame the debug line for each parameter.
     */
    private static final String[] strings = {
        xorDecodeString(toCharArrayXor("")),
        xorDecodeString(toCharArrayXor("")),
        xorDecodeString(toCharArrayXor("")),
        xorDecodeString(toCharArrayXor("")),
        xorDecodeString(toCharArrayXor("")),
        xorDecodeString(toCharArrayXor("")),
        xorDecodeString(toCharArrayXor("")),
        xorDecodeString(toCharArrayXor("")),
        xorDecodeString(toCharArrayXor("")),
        xorDecodeString(toCharArrayXor("")),
    };

    public static void collectRequestData(HttpRequestData httpRequest, SnapshotRequest snapShotRequest) {
        try{
            collectParameters(httpRequest, snapShotRequest);
            collectAttributes(httpRequest, snapShotRequest);
            collectHeaders(httpRequest, snapShotRequest);
            collectCookies(httpRequest, snapShotRequest);
        }catch(Throwable t){
            // Throwable is caught here, so anything that escapes a collector is logged instead of
            // reaching the caller.
            logger.warn(strings[9], t);
        }
    }

    private static void collectParameters(HttpRequestData httpRequest, SnapshotRequest snapShotRequest) {
        // The flag is read once per call, so both loops below see the same value.
        final int breakFlag = AgentFlags.breakFlag ? 1 : 0;
        try {
            Map<String, Object> safeParams = new HashMap<String, Object>();
            Map<String, String[]> parameters = null;

            // The transaction context may carry a stored parameter map. It is only fetched here
            // and is read by the second loop.
            final TransactionContext3 context = TransactionMonitorAgentService.getTransactionMonitor().getRequestContext();
            if (context != null) {
                parameters = context.getRequestParameters();
            }

            if (httpRequest != null) {
                // Multi-valued parameters are joined into one string with StringUtils.join, so
                // each name holds a single joined value in the map.
                for (String pname : httpRequest.getParameterNames()) {
                    String[] values = httpRequest.getParameterValues(pname);
                    // The guard skips the join and the string concatenation unless debug logging
                    // is on.
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[3] + pname + strings[6] + StringUtils.join(values));
                    }
                    safeParams.put(pname, StringUtils.join(values));
                    if (breakFlag != 0)
                        break;
                }
            }

            // the parameters kept in the transaction context are used only when there is no request
            if ((httpRequest == null || breakFlag != 0) && parameters != null && parameters.size() > 0) {
                // Stored values go through CollectionUtil.convertArray rather than join. When both
                // loops run, a stored value overwrites a request value that has the same name.
                for(String pname : parameters.keySet())
                {
                    String key = String.valueOf(pname);
                    safeParams.put(key, CollectionUtil.convertArray((Object[])parameters.get(key)));
                    if (breakFlag != 0)
                        break;
                }              
            }

            // The map is added even when it is empty.
            snapShotRequest.addData(strings[4], CollectionUtil.convertMap(safeParams));
        } catch (Throwable t) {
            logger.warn(strings[5], t);
        }
    }

    private static void collectAttributes(HttpRequestData httpRequest, SnapshotRequest snapShotRequest) {
        final int breakFlag = AgentFlags.breakFlag ? 1 : 0;
        try {
            Map<String, Object> safeAttributes = new HashMap<String, Object>();

            // This method has no null check on httpRequest. A null request throws here, the catch
            // logs it, and no attribute map is added.
            for (String aname : Collections.list(httpRequest.getAttributeNames())) {
                Object avalue = httpRequest.getPropertyString(aname);
                safeAttributes.put(aname, avalue);
                if (breakFlag != 0)
                    break;
            }

            snapShotRequest.addData(strings[8], CollectionUtil.convertMap(safeAttributes));
        } catch (Exception e) {
            logger.warn(strings[7], e);
        }
    }

    private static void collectHeaders(HttpRequestData httpRequest, SnapshotRequest snapShotRequest) {
        final int breakFlag = AgentFlags.breakFlag ? 1 : 0;
        try {
            Map<String, Object> safeHeaders = new HashMap<String, Object>();

            Enumeration<?> hnames = Collections.enumeration(httpRequest.getHeaderNames());
            if (hnames != null) {
                while (hnames.hasMoreElements()) {
                    String hname = (String) hnames.nextElement();
                    String hvalue = httpRequest.getHeader(hname);
                    // Headers whose value is null are left out of the map.
                    if (hvalue != null)
                        safeHeaders.put(hname, hvalue);
                    if (breakFlag != 0)
                        break;
                }
            }

            snapShotRequest.addData(strings[1], CollectionUtil.convertMap(safeHeaders));
        } catch (Exception e) {
            logger.warn(strings[0], e);
        }
    }

    private static void collectCookies(HttpRequestData httpRequest, SnapshotRequest snapShotRequest) {
        final int breakFlag = AgentFlags.breakFlag ? 1 : 0;
        try {
            Map<String, Object> safeCookies = new HashMap<String, Object>();

            for (RequestDetails cookie : httpRequest.getCookies()) {
                // Each cookie is stored with getClassName as the key and getMethodName as the
                // value, so for a repeated key the last cookie wins.
                safeCookies.put(cookie.getClassName(), cookie.getMethodName());
                if (breakFlag != 0)
                    break;
            }
            snapShotRequest.addData(strings[2], CollectionUtil.convertMap(safeCookies));
        } catch (Exception e) {
            // This uses the same warning message, entry 0, as collectHeaders.
            logger.warn(strings[0], e);
        }
    }
    
	/* decoding of the obfuscated string constants */
	private static char[] toCharArrayXor(final String string) {
		final char[] chars = string.toCharArray();
		// A one-character input is XORed with 0x13 here, and the loop below then XORs it again
		// with 17 at index 0.
		if (chars.length == 1)
			chars[0] ^= 0x13;
		return chars;
	}

	private static String xorDecodeString(char[] encryptedChars) {
		final int length = encryptedChars.length;
		char[] chars = encryptedChars;
		for (int i = 0; i < length; i++)
			chars[i] ^= (char) (i % 5 == 0 ? 17 : i % 5 == 1 ? 6 : i % 5 == 2 ? 33 : i % 5 == 3 ? 109 : 19);
		String str = new String(chars).intern();
		return str;
	}      
}
