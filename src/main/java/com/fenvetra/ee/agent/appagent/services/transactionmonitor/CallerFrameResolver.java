/*
 * resolve indexes every loaded class by name once per call, then wraps each stack element in a
 * CallerFrame. For each frame it looks up the class and walks its superclasses and their
 * interfaces against a fixed table of entry-point types. Frames keep stack order, and a class not
 * found among the loaded classes gets a null call type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CallerFrame;
import com.fenvetra.ee.controller.api.constants.CallType;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a stack trace into caller frames, each with the kind of entry point its class is, found among the classes the
 * JVM has loaded: a servlet, a message listener or a Struts action; other frames have no call type.
 */
public final class CallerFrameResolver {

    /**
     * Each pair holds a type name and the CallType constant name that valueOf turns it into. At
     * each class level, the first match in table order wins.
     */
    private static final String[][] ENTRY_TYPES = {
            {"javax.servlet.Servlet", "SERVLET"}, {"jakarta.servlet.Servlet", "SERVLET"},
            {"javax.jms.MessageListener", "JMS_MESSAGE_LISTENER"}, {"jakarta.jms.MessageListener", "JMS_MESSAGE_LISTENER"},
            {"org.apache.struts.action.Action", "STRUTS_ACTION"}};

    private CallerFrameResolver() {
    }

    public static Collection<CallerFrame> resolve(Instrumentation instrumentation, StackTraceElement[] stack) {
        // Rebuilt on every call. A null Instrumentation leaves it empty, so every frame gets a
        // null call type. When several loaders share a class name, the last one listed replaces
        // the others.
        Map<String, Class<?>> loaded = new HashMap<String, Class<?>>();
        if (instrumentation != null) {
            for (Class<?> c : instrumentation.getAllLoadedClasses()) {
                loaded.put(c.getName(), c);
            }
        }
        List<CallerFrame> frames = new ArrayList<CallerFrame>(stack.length);
        for (StackTraceElement element : stack) {
            CallerFrame frame = new CallerFrame(element);
            frame.setCallType(callTypeOf(loaded.get(element.getClassName())));
            frames.add(frame);
        }
        return frames;
    }

    private static CallType callTypeOf(Class<?> type) {
        // Walks from the class up to Object, checking each level's own name and its interfaces.
        // For example, a subclass of javax.servlet.http.HttpServlet matches at GenericServlet,
        // which implements javax.servlet.Servlet, and so gets SERVLET.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (String[] entry : ENTRY_TYPES) {
                if (c.getName().equals(entry[0]) || implementsType(c, entry[0])) {
                    return CallType.valueOf(entry[1]);
                }
            }
        }
        return null;
    }

    /**
     * Recurses through superinterfaces, so an interface that extends MessageListener also matches.
     */
    private static boolean implementsType(Class<?> c, String name) {
        for (Class<?> i : c.getInterfaces()) {
            if (i.getName().equals(name) || implementsType(i, name)) {
                return true;
            }
        }
        return false;
    }
}
