/*
 * Receives hotspot events through recordEvent. Each call logs the class name, method name, method
 * descriptor and count with a format string built once in the static initializer. It then passes
 * the class name, method name and count to the shared HotspotManager through recordHotspot.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SnapshotHook;

class HotspotEventListener
implements SnapshotHook,
Interceptor {
    private final HotspotManager cache;
    private static final String logFormat;

    public HotspotEventListener(HotspotManager manager) {
        this.cache = manager;
    }

    public void recordEvent(InterceptorBinding binding, String className, MethodDescriptor method, int count) {
        String format = logFormat;
        HotspotMethodRegistry.getLogger().info(String.format(format, className, method.getMethodName(), method.getDescriptor(), count));
        // Logging comes before the manager update, so the log line is written even if
        // recordHotspot throws.
        this.cache.recordHotspot(className, method.getMethodName(), count);
    }

    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        while (length > index) {
            int key;
            char[] target = chars;
            int pos = index;
            // Each char is XORed with one of five values chosen by its index modulo 5, so the key
            // pattern repeats every five characters.
            target[pos] = (char)(target[pos] ^ ((key = index % 5) < 3 ? (key == 0 ? 16 : (key == 1 ? 97 : 65)) : (key == 3 ? 98 : 33)));
            ++index;
        }
        logFormat = new String(chars).intern();
    }
}
