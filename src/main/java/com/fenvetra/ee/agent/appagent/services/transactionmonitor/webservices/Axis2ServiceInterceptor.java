/*
 * Defines a web-service entry point interceptor whose id, name, description and call handler are
 * all fixed in static state. The static initializer turns the character constants into the name
 * and description, takes the id from the registry enum and creates one call handler. Nothing
 * varies per instance, so every instance reports the same id, name and description and hands out
 * the same handler.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class Axis2ServiceInterceptor
extends WebServiceEntryPointHandler {
    private static final int interceptorId;
    private static final String name;
    private static final String description;
    private static Axis2CallHandler handler;

    static {
        // Name and description are stored XOR-masked.
        char[] nameChars = ""
                .toCharArray();
        int nameLength = nameChars.length;
        char[] nameBuffer = nameChars;
        // Each character is XORed in place with a key picked by its index modulo 5, so index 7
        // uses the same key as index 2. nameBuffer is the same array as nameChars, so the array is
        // overwritten rather than copied.
        for (int i = 0; (nameLength = nameLength) > i; i++) {
            char[] target = nameBuffer;
            int index = i;
            char c = target[index];
            int key;
            switch (i % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 100;
                    break;
            }
            target[index] = (char) (c ^ key);
        }
        // The result is interned, so equal text shares one String instance.
        String decodedName = new String(nameBuffer).intern();
        int decodedNameLength = nameLength;
        name = decodedName;
        char[] descriptionChars = "".toCharArray();
        int descriptionLength = descriptionChars.length;
        char[] descriptionBuffer = descriptionChars;
        for (int i = 0; (descriptionLength = descriptionLength) > i; i++) {
            char[] target = descriptionBuffer;
            int index = i;
            char c = target[index];
            int key;
            switch (i % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 100;
                    break;
            }
            target[index] = (char) (c ^ key);
        }
        String decodedDescription = new String(descriptionBuffer).intern();
        int decodedDescriptionLength = descriptionLength;
        description = decodedDescription;
        // The id is the enum constant's ordinal, so moving the constant within
        // FastInterceptorClassRegistry.Id changes the number this interceptor reports.
        interceptorId = FastInterceptorClassRegistry.Id.Axis2ServiceInterceptor.ordinal();
        handler = new Axis2CallHandler();
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected InterceptorDelegate createCallFactory() {
        // Returns the one handler built in the static initializer instead of a new delegate per
        // call, so any state it holds is shared by all calls.
        return handler;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
