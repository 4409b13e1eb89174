package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.HotspotInterceptorDelegatorBoot;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

/**
 * Instruments the methods bound to an interceptor with direct calls to the hotspot entry points:
 * at entry the start of the method's transformation id, and at every exit, normal or by a
 * throwable, its end when the start was recorded. The interceptor decides for each method.
 */
public class InlineTransformer {
    private static final Type DELEGATOR = Type.getType(HotspotInterceptorDelegatorBoot.class);
    private static final Method START = Method.getMethod("int methodStart(int, int)");
    private static final Method END = Method.getMethod("void methodEnd(int, int)");
    private static final Type THROWABLE = Type.getType(Throwable.class);

    private final AbstractInterceptor interceptor;

    InlineTransformer(AbstractInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * The transformation id of the method, or 0 when it is not to be instrumented; the interceptor
     * is asked with the negated id and two hashes of the method's descriptor.
     */
    public int getTransformationId(String className, String methodName, String descriptor, Iterable<String> supertypes) {
        long hash1 = descriptor.hashCode();
        long hash2 = 0xcbf29ce484222325L;
        for (int i = 0; i < descriptor.length(); i++) {
            hash2 = (hash2 ^ descriptor.charAt(i)) * 0x100000001b3L;
        }
        int id = HotspotDirectory.getTransformationId(className, methodName, supertypes, hash1, hash2);
        if (id == 0 || !interceptor.shouldTransformationOccur(-id, -1, hash1, hash2, className, methodName, descriptor)) {
            return 0;
        }
        return id;
    }

    public MethodVisitor transform(MethodVisitor visitor, int access, String name, String descriptor, int transformationId) {
        return new HotspotAdapter(visitor, access, name, descriptor, transformationId);
    }

    private static class HotspotAdapter extends AdviceAdapter {
        private final int id;
        private final Label tryStart = new Label();
        private int startedLocal;

        HotspotAdapter(MethodVisitor visitor, int access, String name, String descriptor, int id) {
            super(Opcodes.ASM9, visitor, access, name, descriptor);
            this.id = id;
        }

        protected void onMethodEnter() {
            push(id);
            push(id);
            invokeStatic(DELEGATOR, START);
            startedLocal = newLocal(Type.INT_TYPE);
            storeLocal(startedLocal);
            visitLabel(tryStart);
        }

        protected void onMethodExit(int opcode) {
            if (opcode != ATHROW) {
                callEnd();
            }
        }

        public void visitMaxs(int maxStack, int maxLocals) {
            Label handler = new Label();
            visitTryCatchBlock(tryStart, handler, handler, THROWABLE.getInternalName());
            visitLabel(handler);
            callEnd();
            throwException();
            super.visitMaxs(maxStack, maxLocals);
        }

        private void callEnd() {
            Label skip = new Label();
            loadLocal(startedLocal);
            ifZCmp(EQ, skip);
            push(-id);
            push(id);
            invokeStatic(DELEGATOR, END);
            visitLabel(skip);
        }
    }
}
