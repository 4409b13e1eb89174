/*
 * Intercepts a web-service entry point call and, before it runs, collects endpoint names from the
 * incoming message. It scans a list field on the message by reflection. Each entry whose local
 * name equals a fixed value yields an endpoint object, and that object's name is added to the
 * agent-wide collection held by TransactionMonitorAgentService. All field and getter names come
 * from the messages table, which the static initializer builds once before onBeforeCall can run.
 * The call handler is one static instance shared by every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class CxfServiceInterceptor
extends WebServiceEntryPointHandler {
    private static final int interceptorId;
    private static final Logger log;
    private static final String name;
    private static final String description;
    private static final String typeName;
    private static CxfHandler handler;
    /**
     * Holds the reflective field and getter names and the log prefixes that onBeforeCall uses; the
     * static initializer fills all eleven slots.
     */
    private static final String[] messages;

    static {
        String[] strings = new String[11];
        typeName = unmask(toMaskedChars(""));
        description = unmask(toMaskedChars(""));
        name = unmask(toMaskedChars(""));
        strings[0] = unmask(toMaskedChars(""));
        strings[1] = unmask(toMaskedChars(""));
        strings[2] = unmask(toMaskedChars(""));
        strings[3] = unmask(toMaskedChars(""));
        strings[4] = unmask(toMaskedChars(""));
        strings[5] = unmask(toMaskedChars(""));
        strings[6] = unmask(toMaskedChars(""));
        strings[7] = unmask(toMaskedChars(""));
        strings[8] = unmask(toMaskedChars(""));
        strings[9] = unmask(toMaskedChars(""));
        strings[10] = unmask(toMaskedChars(""));
        messages = strings;
        // This is the ordinal of the registry enum constant, so its position in
        // FastInterceptorClassRegistry.Id fixes this id.
        interceptorId = FastInterceptorClassRegistry.Id.CXFServiceInterceptor.ordinal();
        log = Logger.getLogger(unmask(toMaskedChars("")));
        handler = new CxfHandler();
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected InterceptorDelegate createCallFactory() {
        return handler;
    }

    @Override
    protected void onBeforeCall(TransactionContext2 transactionContext, Object target, String className, String methodName, Object[] args) {
        boolean flag = AgentFlags.loopFlag != 0;
        // args must hold at least one element because args[0] is read without a length check. A
        // null message ends the call with nothing recorded.
        Object message = args[0];
        if (message != null) {
            try {
                // The method ignores messages of any other type and returns without reading
                // fields.
                if (ReflectionUtil.isLoadedInstanceOf(typeName, message)) {
                    Object value = ReflectionUtil.getFieldValue(message, messages[10]);
                    if (value != null) {
                        // A non-null field value is cast to List unchecked, so a value of another
                        // type raises ClassCastException, which neither catch handles.
                        List list = (List) value;
                        if (log.isDebugEnabled()) {
                            log.debug(messages[2] + list.size() + "");
                        }
                        int i = 0;
                        // The loop ends through the return once i reaches the list size. Null
                        // entries are passed over while loopFlag is zero.
                        do {
                            if (i >= list.size()) {
                                return;
                            }
                            Object element = list.get(i);
                            if (element != null || flag) {
                                String elementName = ObjectStringConverter.toLocalName(ReflectionUtil.getFieldValue(element, messages[0]));
                                if (log.isDebugEnabled()) {
                                    log.debug(messages[4] + elementName);
                                }
                                // Only an entry whose local name equals messages[1] leads to an
                                // endpoint lookup. An empty name is rejected first.
                                if (StringUtils.isNotEmpty(elementName) && elementName.equals(messages[1])) {
                                    Object endpoint = ReflectionUtil.invokeGetter(element, messages[8]);
                                    if (log.isDebugEnabled()) {
                                        log.debug(messages[3] + endpoint.getClass().getName() + "");
                                    }
                                    String endpointName = (String) ReflectionUtil.invokeGetter(endpoint, messages[7]);
                                    // Empty endpoint names are not recorded, so the shared
                                    // collection receives only non-empty strings.
                                    if (StringUtils.isNotEmpty(endpointName)) {
                                        TransactionMonitorAgentService.getInstance().getWebServiceEndpoints().add(endpointName);
                                        if (log.isDebugEnabled()) {
                                            log.debug(messages[6] + endpointName);
                                        }
                                    }
                                }
                            }
                            i++;
                        } while (!flag);
                    }
                    return;
                }
                return;
            } catch (ReflectionException2 e) {
                if (!e.isSuppressed()) {
                    log.error(messages[9], e);
                }
                return;
            } catch (ClassNotFoundException e) {
                if (log.isDebugEnabled()) {
                    log.debug(messages[5], e);
                }
                return;
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Converts a constant to chars. A one-character constant gets an extra XOR with 0x2a before
     * unmask applies its own key.
     */
    private static char[] toMaskedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2a;
        }
        return chars;
    }

    // Reverses the XOR masking applied to string constants.
    private static String unmask(char[] chars) {
        int length = chars.length;
        char[] buffer = chars;
        // The keys cycle every five positions. The XOR overwrites the passed array in place, and
        // the result is interned.
        for (int i = 0; (length = length) > i; i++) {
            char[] target = buffer;
            int index = i;
            char c = target[index];
            int key;
            switch (i % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 42;
                    break;
            }
            target[index] = (char) (c ^ key);
        }
        return new String(buffer).intern();
    }
}
