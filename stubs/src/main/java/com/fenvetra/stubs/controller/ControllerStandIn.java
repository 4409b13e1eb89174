/*
 * Runs a small HTTP server on the loopback address that answers every request path with response
 * XML made of parameter elements, choosing the answer by the last path segment. The register,
 * btregistration and diagnosticregistration paths hand out ids from one shared counter, and
 * register returns the same id again for a key it has seen before, so repeated registrations get
 * stable ids. Arguments set through answer are appended to the reply for their segment, except on
 * btregistration and diagnosticregistration, which return only their own arguments. A body that
 * fails to parse gives status 400 with the error as a parameter. start must run before stop.
 */
package com.fenvetra.stubs.controller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the controller, the central server that the agent reports to (a server that cannot
 * be had here). It listens on localhost, answers node and business-transaction registration with ids,
 * answers config polls and accepts metric, event and snapshot uploads, printing one line for each request it gets.
 * Requests and answers are the agent's request XML: a root element holding
 * {@code <parameter name="" value=""/>} and {@code <argument name=""><param name="" value=""/></argument>}.
 * <p>
 * Usage: {@code java -cp stubs.jar com.fenvetra.stubs.controller.ControllerStandIn [port]} (default 8090).
 */
public class ControllerStandIn {
    private final AtomicLong ids = new AtomicLong();
    private final Map<String, Long> nodeIds = new LinkedHashMap<String, Long>();
    private final Map<String, String> extraAnswers = new java.util.concurrent.ConcurrentHashMap<String, String>();
    private final PrintStream out;
    private HttpServer server;

    public ControllerStandIn(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new ControllerStandIn(System.out).start(port);
    }

    /** Starts listening on the loopback address; port 0 picks a free port. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        out.println("controller stand-in listening on " + server.getAddress());
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Sets what the stand-in adds to its answers to one kind of request (the last segment of the request path, such as
     * {@code config}): {@code <argument>} elements in the request XML, standing for what the controller's UI would hold
     * (business-transaction rules, JMX rules, snapshot requests, ...).
     */
    public void answer(String what, String argumentsXml) {
        extraAnswers.put(what, argumentsXml);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> answer = new LinkedHashMap<String, String>();
        try {
            Element request = body.length == 0 ? null : parse(body);
            String what = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> params = parameters(request);
            answer.put("timestamp", String.valueOf(System.currentTimeMillis()));
            switch (what) {
                case "register":
                    long id = register(params.toString());
                    answer.put("nodeId", String.valueOf(id));
                    answer.put("componentId", String.valueOf(id + 1000));
                    answer.put("applicationId", "1");
                    answer.put("machineId", String.valueOf(id + 2000));
                    answer.put("accountGUID", "stand-in-account");
                    answer.put("controllerGUID", "stand-in-controller");
                    out.println("node registered: id " + id + " " + params);
                    break;
                case "btregistration":
                    StringBuilder discovered = new StringBuilder();
                    for (Map<String, String> bt : arguments(request, "businessTransaction")) {
                        bt.put("id", String.valueOf(register(bt.get("internalName") + "|" + bt.get("entryPointType") + "|" + bt.get("componentId"))));
                        discovered.append("<argument name=\"discovered\">");
                        for (Map.Entry<String, String> p : bt.entrySet()) {
                            discovered.append("<param name=\"").append(p.getKey()).append("\" value=\"").append(escape(p.getValue())).append("\"/>");
                        }
                        discovered.append("</argument>");
                    }
                    out.println("business transactions registered: " + discovered);
                    reply(exchange, 200, answer, discovered.toString());
                    return;
                case "diagnosticregistration":
                    StringBuilder ids = new StringBuilder();
                    for (Map<String, String> data : arguments(request, "diagnosticData")) {
                        ids.append("<argument name=\"registered\"><param name=\"key\" value=\"").append(escape(data.get("key")))
                                .append("\"/><param name=\"id\" value=\"").append(register(data.get("type") + "|" + data.get("key"))).append("\"/></argument>");
                    }
                    out.println("diagnostic data registered: " + ids);
                    reply(exchange, 200, answer, ids.toString());
                    return;
                case "config":
                    answer.put("nodePropertiesTimestamp", String.valueOf(System.currentTimeMillis()));
                    out.println("config polled: " + params);
                    break;
                case "metrics":
                case "events":
                case "snapshots":
                    out.println(what + " received: " + params + " " + arguments(request));
                    break;
                default:
                    out.println("request " + path + ": " + params + " " + arguments(request));
            }
            reply(exchange, 200, answer, extraAnswers.getOrDefault(what, ""));
        } catch (Exception e) {
            out.println("bad request " + path + ": " + e);
            answer.put("error", String.valueOf(e));
            reply(exchange, 400, answer);
        }
    }

    private synchronized long register(String key) {
        Long id = nodeIds.get(key);
        if (id == null) {
            id = ids.incrementAndGet();
            nodeIds.put(key, id);
        }
        return id;
    }

    private static Element parse(byte[] body) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
        return doc.getDocumentElement();
    }

    private static Map<String, String> parameters(Element root) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (root == null) {
            return params;
        }
        NodeList list = root.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i) instanceof Element && ((Element) list.item(i)).getTagName().equals("parameter")) {
                Element e = (Element) list.item(i);
                params.put(e.getAttribute("name"), e.getAttribute("value"));
            }
        }
        return params;
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace('"', '\'').replace('<', ' ');
    }

    /** @return the parameters of each argument of the given name */
    private static java.util.List<Map<String, String>> arguments(Element root, String name) {
        java.util.List<Map<String, String>> found = new java.util.ArrayList<Map<String, String>>();
        NodeList list = root == null ? null : root.getElementsByTagName("argument");
        for (int i = 0; list != null && i < list.getLength(); i++) {
            Element arg = (Element) list.item(i);
            if (name.equals(arg.getAttribute("name"))) {
                Map<String, String> values = new LinkedHashMap<String, String>();
                NodeList params = arg.getElementsByTagName("param");
                for (int j = 0; j < params.getLength(); j++) {
                    values.put(((Element) params.item(j)).getAttribute("name"), ((Element) params.item(j)).getAttribute("value"));
                }
                found.add(values);
            }
        }
        return found;
    }

    private static String arguments(Element root) {
        StringBuilder sb = new StringBuilder("[");
        NodeList list = root == null ? null : root.getElementsByTagName("argument");
        for (int i = 0; list != null && i < list.getLength(); i++) {
            Element arg = (Element) list.item(i);
            sb.append(i == 0 ? "" : ", ").append(arg.getAttribute("name"));
            NodeList params = arg.getElementsByTagName("param");
            Map<String, String> values = new LinkedHashMap<String, String>();
            for (int j = 0; j < params.getLength(); j++) {
                Element p = (Element) params.item(j);
                values.put(p.getAttribute("name"), p.getAttribute("value"));
            }
            sb.append(values);
        }
        return sb.append(']').toString();
    }

    private static void reply(HttpExchange exchange, int status, Map<String, String> answer) throws IOException {
        reply(exchange, status, answer, "");
    }

    private static void reply(HttpExchange exchange, int status, Map<String, String> answer, String arguments) throws IOException {
        StringBuilder xml = new StringBuilder("<response>");
        for (Map.Entry<String, String> e : answer.entrySet()) {
            xml.append("<parameter name=\"").append(e.getKey()).append("\" value=\"").append(escape(e.getValue())).append("\"/>");
        }
        byte[] bytes = xml.append(arguments).append("</response>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
