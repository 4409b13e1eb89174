/*
 * Reports the name of the exit point being intercepted. It takes the identifier of the custom exit
 * point the transaction monitor currently holds, or the superclass's name when there is none. The
 * name, description and interceptor id are fixed once when the class loads and are returned
 * unchanged on every call. The priority is a constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class CustomExitPointInterceptorInfo extends CustomExitPointInterceptor {
    /**
     * Assigned only in the static initializer below, as are the other two fields, so they never
     * change after class loading.
     */
    private static final String name;
    
    private static final String description;
    
    private static final int interceptorId;


    @Override
    public String getExitPointName() {
        // The current exit point is cast to CustomExitPoint, so any other exit-point type at this
        // moment throws ClassCastException rather than falling through.
        CustomExitPoint customExitPointRef = (CustomExitPoint) TransactionMonitorAgentService.getTransactionMonitor().getCurrentExitPoint();
        if (customExitPointRef != null) {
            return customExitPointRef.getIdentifier();
        }
        // Reached only when no exit point is current.
        String superResult = super.getExitPointName();
        return superResult;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public int getPriority() {
        return 6001;
    }

    // XOR-decodes the embedded name and description with a five-value repeating key.
    static {
        char[] charArray = "".toCharArray();
        int n = charArray.length;
        int n2 = 0;
        char[] cArray = charArray;
        while (n > n2) {
            int key;
            block8 : {
                // The key depends on the index modulo 5. Positions 0 to 3 match a case, and
                // position 4 matches none. For example, index 7 gives 7 % 5 = 2, so key 124.
                switch (n2 % 5) {
                    case 0: {
                        key = 26;
                        break block8;
                    }
                    case 1: {
                        key = 55;
                        break block8;
                    }
                    case 2: {
                        key = 124;
                        break block8;
                    }
                    case 3: {
                        key = 12;
                        break block8;
                    }
                }
                // Reached only when no case broke out of the block, which means every fifth
                // character, for example index 9, is XORed with 63.
                key = 63;
            }
            cArray[n2] = (char)(charArray[n2] ^ key);
            n2 = ++n2;
        }
        String string = new String(cArray).intern();
        name = string;
        // The same loop and key sequence are reused for the description, restarting at index 0.
        charArray = "".toCharArray();
        n = charArray.length;
        n2 = 0;
        cArray = charArray;
        while (n > n2) {
            int key;
            block9 : {
                switch (n2 % 5) {
                    case 0: {
                        key = 26;
                        break block9;
                    }
                    case 1: {
                        key = 55;
                        break block9;
                    }
                    case 2: {
                        key = 124;
                        break block9;
                    }
                    case 3: {
                        key = 12;
                        break block9;
                    }
                }
                key = 63;
            }
            cArray[n2] = (char)(charArray[n2] ^ key);
            n2 = ++n2;
        }
        string = new String(cArray).intern();
        description = string;
        // The id is the enum constant's ordinal, so it shifts if constants are reordered or
        // inserted before it in the registry enum.
        interceptorId = FastInterceptorClassRegistry.Id.CustomOOTBExitPointInterceptor.ordinal();
    }
}
