/*
 * Describes one rule for writing the EUM header into an intercepted object, and keeps a
 * process-wide table of registered rules. A rule is built from an EUMParserRule or from an XML
 * mapping element. Both paths set the interceptor context, the invoke target and the match rule,
 * whose matcher text picks matchType. createInterceptor registers the rule and passes its table
 * index to a RuleInterceptor, and getRule maps that index back to the rule. At run time
 * invokeWithParam or invokeWithBuilder gets the header from the current transaction's EUM context
 * and writes it through the invoker that matchType selects.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.MethodMatcherFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.EUMParserRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;

public class InjectionRule implements Interceptor {
    private static final Logger logger;
    private InterceptorRule injectionContext;
    /**
     * Index into interceptors, set by setMatchRule; 1 selects BytesFieldWriter and 3 selects
     * BytesAndStringFieldWriter.
     */
    private int matchType;
    private int[] paramIndexes;
    private String headerPrefix;
    /**
     * Holds the method name the selected invoker calls on the target, as passed to setMatchRule,
     * with all spaces removed.
     */
    private String className;
    /**
     * Set by setInvokeTarget from its invokeClass argument.
     */
    private String writeMethodName;
    private String invokeMethodName;
    private Class<? extends Interceptor> interceptorClass;
    /**
     * matchType indexes this array directly, so reordering it changes which writer every rule
     * uses; all rules share it.
     */
    static final EUMInvoker[] interceptors = new EUMInvoker[]{new EUMStringInvoker(), new BytesFieldWriter(), new EUMBytesInvoker(), new BytesAndStringFieldWriter()};
    /**
     * Copy-on-write table: registerRule replaces the whole array under a lock, and the volatile
     * field lets getRule read the current array without locking.
     */
    static volatile InjectionRule[] registeredRules = new InjectionRule[0];
    public static final Class<? extends byte[]> byteArrayClass = new byte[0].getClass();
    public static final Class[] stringParamTypes = new Class[]{String.class};
    public static final Class[] bytesAndStringParamTypes = new Class[]{byteArrayClass, String.class};
    public static final Class[] stringAndBytesParamTypes = new Class[]{String.class, byteArrayClass};
    public static final Class[] bytesParamTypes = new Class[]{byteArrayClass};
    private static final String ruleElementTag;
    private static final String paramsElementTag;
    private static final String invokeClassTag;
    private static final String invokeMethodTag;
    private static final String paramIndexesTag;
    private static final String writeMethodTag;
    private static final String writeParamsTag;
    private static final String[] messages;

    public void appendTo(StringBuilder sb) {
        // Writes a one-line description of the rule for logging; toString adds the context
        // afterwards.
        sb.append(messages[6]).
                append(this.matchType).append(messages[7]).
                append(this.className).append('\'').append(messages[8]).
                append(StringUtils.arrayToString(this.paramIndexes)).append(messages[10]).
                append(this.invokeMethodName).append('\'').append(messages[9]).
                append(this.writeMethodName).append('\'').append("");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendTo(sb);
        // Appends the interceptor context, in its own string form, after the rule fields.
        sb.
                append(this.injectionContext);
        return sb.toString();
    }

    public int[] getParamIndexes() {
        return this.paramIndexes;
    }

    public String getInvokeMethodName() {
        return this.invokeMethodName;
    }

    public String getWriteMethodName() {
        return this.writeMethodName;
    }


    /**
     * Builds the matcher for the intercepted method from the rule's POJO definition, then copies
     * the header prefix, the invoke target and the write-method settings.
     */
    public static InjectionRule fromParserRule(EUMParserRule rule) {
        InjectionRule injectionRule = new InjectionRule();
        POJOMethodDefinition injectionPojo = rule.getMethodDefinition();
        injectionRule.setContext(MethodMatcherFactory.createRule(injectionPojo.getMatchType(), injectionPojo.getClassName(), injectionPojo.getMethodName(), Arrays.asList(injectionPojo.getMethodParameterTypes()), false, null, logger));

        injectionRule.setHeaderPrefix(rule.getHeaderPrefix());
        // Dotted class names are turned into slash form, so a.b.C becomes a/b/C.
        injectionRule.setInvokeTarget(rule.getInvokeClassName().replace('.', '/'), rule.getInvokeMethodName(), rule.getParamIndexes());
        injectionRule.setMatchRule(rule.getWriteMethodName(), rule.getWriteMethodParams());
        return injectionRule;
    }
    public static InjectionRule fromXml(Element mappingEl, InterceptorRule ruleContext) {
        // The flag is read once at entry; when it is set, AgentFlags.counter is incremented after
        // the rule is built.
        boolean altFlow = AgentFlags.flowFlag;
        InjectionRule injectionRule = new InjectionRule();
        injectionRule.setContext(ruleContext);
        Element ruleEl = XmlUtil.getChildElement(mappingEl, ruleElementTag);
        // Index text that does not parse yields -1, which setInvokeTarget treats as no index.
        injectionRule.setInvokeTarget(XmlUtil.getChildElement(ruleEl, invokeClassTag).getTextContent(), XmlUtil.getChildElement(ruleEl, invokeMethodTag).getTextContent(), StringUtils.parseInt(XmlUtil.getChildElement(ruleEl, paramIndexesTag).getTextContent(), -1));
        Element echo = XmlUtil.getChildElement(mappingEl, paramsElementTag);
        injectionRule.setMatchRule(XmlUtil.getChildElement(echo, writeMethodTag).getTextContent(), XmlUtil.getChildElement(echo, writeParamsTag).getTextContent());
        if (logger.isDebugEnabled())
            logger.debug(messages[0] + injectionRule);
        if (altFlow)
            AgentFlags.counter++;
        return injectionRule;
    }


    public void setContext(InterceptorRule ruleContext) {
        this.injectionContext = ruleContext;
    }


    public void setMatchRule(String className, String matcher) {
        boolean altFlow = AgentFlags.flowFlag;
        // If either the class name or the matcher is null, both are replaced with defaults; the
        // default matcher is the one that maps to matchType 0.
        if ((className == null) || (matcher == null)) {
            className = messages[1];
            matcher = messages[4];
        }
        matcher = matcher.trim().replace(" ", "");
        if (matcher.equals(messages[3])) {
            this.matchType = 3;
            // Normally the first match stores the class name and returns. With flowFlag set,
            // control falls through to the later checks and the final assignment, which stores the
            // same trimmed name.
            if (!altFlow) {
                this.className = className.trim().replace(" ", "");
                return;
            }
        }
        if (matcher.equals(messages[5])) {
            this.matchType = 2;
            if (!altFlow) {
                this.className = className.trim().replace(" ", "");
                return;
            }
        }
        if (matcher.equals(messages[2])) {
            this.matchType = 1;
            if (!altFlow) {
                this.className = className.trim().replace(" ", "");
                return;
            }
        }
        // A matcher that matches none of the texts leaves matchType unchanged, which is 0 on a
        // fresh rule.
        if (matcher.equals(messages[4]))
            this.matchType = 0;
        this.className = className.trim().replace(" ", "");
    }


    public void setInvokeTarget(String invokeClass, String invokeMethod, int paramIndex) {
        // The invoke class is stored in writeMethodName.
        this.writeMethodName = invokeClass;
        this.invokeMethodName = invokeMethod;
        // -1 means no index, and paramIndexes keeps its prior value (null on a fresh rule); any
        // other value becomes a one-element array.
        if (paramIndex != -1)
            this.paramIndexes = new int[]{paramIndex};

    }


    public RuleInterceptor createInterceptor() {
        // Registration happens on each call; the returned table index is what lets getRule find
        // this rule again.
        return new RuleInterceptor(this.injectionContext, JspServiceMarkerInterceptor.class, registerRule(this), this.interceptorClass);
    }


    /**
     * Returns the index of rule in registeredRules and appends the rule when it is not found.
     * equals is not overridden in this class, so only the same instance is found again. Example:
     * with two rules registered, a new instance goes to index 2 and the array grows to three. With
     * flowFlag set, only the first entry is compared.
     */
    private static synchronized int registerRule(InjectionRule rule) {
        boolean altFlow = AgentFlags.flowFlag;
        int pos = -1;
        int i = 0;
        for (; i < registeredRules.length; i++) {
            InjectionRule nextRule = registeredRules[i];
            if (nextRule.equals(rule))
                pos = i;
            if (altFlow)
                break;
        }
        if (pos == -1) {
            InjectionRule[] tmp = new InjectionRule[registeredRules.length + 1];
            System.arraycopy(registeredRules, 0, tmp, 0, registeredRules.length);
            tmp[(tmp.length - 1)] = rule;
            pos = tmp.length - 1;
            registeredRules = tmp;
        }
        return pos;
    }


    public static InjectionRule getRule(int pos) {
        // An index past the end gives null; a negative index throws
        // ArrayIndexOutOfBoundsException.
        if (pos < registeredRules.length) {
            return registeredRules[pos];
        }
        return null;
    }


    public void invokeWithParam(Object invocationTarget, String param) {
        // A param that StringUtils reports as empty is skipped, but the last EUM header is always
        // written, so a non-empty param leads to two writes on the same target.
        if (StringUtils.isNotEmpty(param))
            interceptors[this.matchType].write(invocationTarget, this.className, param);
        TransactionMonitor tm = TransactionMonitorAgentService.getTransactionMonitor();
        String lastEUMHeader = tm.getEumContext().getLastEUMHeader();
        interceptors[this.matchType].write(invocationTarget, this.className, lastEUMHeader);
    }


    public void invokeWithBuilder(Object invocationTarget, String builderPrefix) {
        TransactionMonitor tm = TransactionMonitorAgentService.getTransactionMonitor();
        EUMContext eumContext = tm.getEumContext();
        StringBuilder headerBuilder = new StringBuilder();
        // The header is the optional prefix followed by whatever the EUM context appends, written
        // in a single call.
        if (StringUtils.isNotEmpty(builderPrefix)) {
            headerBuilder.append(builderPrefix);
        }
        eumContext.appendHeader(headerBuilder);
        interceptors[this.matchType].write(invocationTarget, this.className, headerBuilder.toString());
    }


    /**
     * Calls a one-String method by name and returns its result; unlike the invokers, it lets
     * reflection failures propagate to the caller.
     */
    public static Object invokeReflective(Object header, String builder, String object) throws ReflectionException2 {
        return ReflectionUtil.invokeMethod(header, builder, stringParamTypes, new String[]{object});
    }


    public void setInterceptorClass(Class<? extends Interceptor> interceptorClass) {
        this.interceptorClass = interceptorClass;
    }


    public String getHeaderPrefix() {
        return this.headerPrefix;
    }


    public void setHeaderPrefix(String headerPrefix) {
        this.headerPrefix = headerPrefix;
    }


    static Logger getLogger() {
        return logger;
    }


    static {
        ruleElementTag = decodeString(decodeChars(""));
        paramsElementTag = decodeString(decodeChars(""));
        paramIndexesTag = decodeString(decodeChars(""));
        writeMethodTag = decodeString(decodeChars(""));
        invokeClassTag = decodeString(decodeChars(""));
        invokeMethodTag = decodeString(decodeChars(""));
        writeParamsTag = decodeString(decodeChars(""));
        // Eleven messages: fromXml uses index 0, setMatchRule uses 1 to 5, and appendTo uses 6 to
        // 10.
        String[] _tmp = new String[11];
        _tmp[0] = decodeString(decodeChars(""));
        _tmp[1] = decodeString(decodeChars(""));
        _tmp[2] = decodeString(decodeChars(""));
        _tmp[3] = decodeString(decodeChars(""));
        _tmp[4] = decodeString(decodeChars(""));
        _tmp[5] = decodeString(decodeChars(""));
        _tmp[6] = decodeString(decodeChars(""));
        _tmp[7] = decodeString(decodeChars(""));
        _tmp[8] = decodeString(decodeChars(""));
        _tmp[9] = decodeString(decodeChars(""));
        _tmp[10] = decodeString(decodeChars(""));
        messages = _tmp;

        logger = Logger.getLogger(decodeString(decodeChars("")));
    }

    private static char[] decodeChars(String yq) {
        char[] irrNameArr = yq.toCharArray();
        int len2 = irrNameArr.length;
        // Single-char strings get one extra XOR before decodeString; longer ones pass through
        // unchanged.
        if (len2 == 1)
            irrNameArr[0] = (char)(irrNameArr[0] ^ 0x7B);
        return irrNameArr;
    }

    private static String decodeString(char[] irrNameArr) {
        int len2 = irrNameArr.length;
        // XOR with a key that cycles every five chars, then interned so that equal results share
        // one instance.
        for (int i2 = 0; i2 < len2; i2++) {
            int key;
            switch (i2 % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 123;
                    break;
            }
            irrNameArr[i2] = (char)(irrNameArr[i2] ^ key);
        }
        return new String(irrNameArr).intern();
    }
}
