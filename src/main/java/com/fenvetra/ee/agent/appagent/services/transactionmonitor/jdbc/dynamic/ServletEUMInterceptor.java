/*
 * Prepared-statement id interceptor whose id is the JdbcPreparedStatementIdInterceptor enum
 * ordinal. Its name is built once at class load and serves as name, description and logger name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServletEUMInterceptor extends AbstractEUMInterceptor {


    private static final String name;
    private static final Logger logger;
    private static final int interceptorId;

    public ServletEUMInterceptor() {
    }
    
    static {
        // XOR-decode the name
        char[] ar = "".toCharArray();
        // Each char is XORed with a key chosen by position mod 5, cycling 40, 33, 15, 116, 85.
        for (int a = 0; a < ar.length; a++) {
            int sub;
            switch(a % 5) {
                case 0: sub = 40;
                    break;
                case 1: sub = 33;
                    break;
                case 2: sub = 15;
                    break;
                case 3: sub = 116;
                    break;
                default: sub = 85;
            }
            ar[a] = (char)(ar[a] ^ sub);
        }
        name = new String(ar).intern();
        logger = Logger.getLogger(name);
        // The id follows the enum's declaration order, so reordering that enum changes the value
        // returned here.
        interceptorId = FastInterceptorClassRegistry.Id.JdbcPreparedStatementIdInterceptor.ordinal();
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        // description is same as name
        return name;
    }
}
