/*
 * Keeps per-request data in three maps keyed by the request object: named parameter values,
 * collected results, and results that a match rule selected. The maps are weak-keyed, so an entry
 * goes once the request object is no longer strongly reachable, and each single map call is
 * synchronized.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The EUM data of requests: the parameters written for a request and the request data segments
 * collected for it, and those of them that a match rule selected.
 */
public class EumRequestAccessor {

    private final Map<Object, Map<String, String>> parameters = Collections.synchronizedMap(new WeakHashMap<Object, Map<String, String>>());
    private final Map<Object, List<RequestResult>> results = Collections.synchronizedMap(new WeakHashMap<Object, List<RequestResult>>());
    private final Map<Object, List<RequestResult>> matchedResults = Collections.synchronizedMap(new WeakHashMap<Object, List<RequestResult>>());

    public void setParameter(Object request, String name, String value) {
        // A request's first parameter creates its inner map; a repeated name overwrites the
        // earlier value.
        Map<String, String> values = parameters.get(request);
        if (values == null) {
            values = new HashMap<String, String>();
            parameters.put(request, values);
        }
        values.put(name, value);
    }

    public void addResult(Object request, RequestResult result) {
        listOf(results, request).add(result);
    }

    public void addMatchedResult(Object request, RequestResult result) {
        listOf(matchedResults, request).add(result);
    }

    public List<RequestResult> getResults(Object request) {
        return listOf(results, request);
    }

    /**
     * Creates and stores an empty list on first use, so getResults never returns null and a
     * caller's adds on the returned list land in the map.
     */
    private static List<RequestResult> listOf(Map<Object, List<RequestResult>> map, Object request) {
        List<RequestResult> list = map.get(request);
        if (list == null) {
            list = new ArrayList<RequestResult>();
            map.put(request, list);
        }
        return list;
    }
}
