/*
 * Builds interceptor bindings from XML transaction settings and applies them through an
 * InstrumentationSession. The expected order is loadFromConfig, which keeps the matching XML
 * child, then initialize, which creates the session and parses that XML once; after that,
 * applyDefinitions opens the session, instruments each binding and closes it. setDefinitions is
 * another path that supplies a ready TransactionConfig. Each valid snapshot element yields two
 * bindings that share one ExitCallDefinition. Property changes add prefix patterns, reapply them
 * and schedule a DefaultTransaction on the agent scheduler.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfigDataTypes;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.CustomMatchPointInterceptor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.DomPrinter;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Deprecated
public class TimerRegistry implements ServicePropertyListener {
    private static Logger logger = Logger.getLogger(decodeString(encodeChars("")));

    static {
        // Runs once at class load, registering an instance of each interceptor class that
        // parseDefinitions binds, before any instance method here can build or apply a binding.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ForkingThreadInstanceTrackerInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ContinuingForkInterceptor());

    }

    /**
     * Null until initialize or setDefinitions runs; applyDefinitions and reset dereference it, so
     * one of those must come first.
     */
    private InstrumentationSession registrar;

    /**
     * Holds unparsed XML between setXmlConfig and loadDefinitions; it is reset to null after
     * parsing, so the same XML is parsed only once.
     */
    private Element configXml;

    private TransactionConfig definitionSet;

    private AgentContext bciContext;

    private boolean dynamicLoading;

    public TimerRegistry() {
    }

    public void onConfigUpdate(AgentConfigData config, IConfigManager mgr) {
    }

    public void initialize(AgentContext bciContext, boolean dynamicLoading) {
        this.bciContext = bciContext;
        this.dynamicLoading = dynamicLoading;
        registrar = new InstrumentationSession(logger, bciContext);

        // Without XML from an earlier loadFromConfig, nothing is parsed and an error is logged;
        // definitions can still arrive later through setDefinitions.
        if (configXml != null) {
            loadDefinitions();
        } else {
            logger.error(strings[27]);
        }
    }

    void loadDefinitions() {
        if (configXml != null) {
            definitionSet = parseDefinitions(configXml, dynamicLoading);
            // With configXml cleared, a second call does nothing until new XML is set.
            configXml = null;
            reloadDefinitions();
        }
    }

    public void reloadDefinitions() {
        applyDefinitions(false);
    }

    public void applyDefinitions(boolean force) {
        if (definitionSet == null) return;
        // A disabled kernel skips instrumentation unless force is true, as in forceReload; begin
        // and end still run when hasPatterns is false, so the session is opened and closed with
        // nothing instrumented.
        if (force || !AgentKernel.getInstance().isDisabled()) {
            try {
                registrar.begin();
                if (definitionSet.hasPatterns()) {
                    for (InterceptorBinding entry : definitionSet.getEntries()) {
                        logger.info(strings[29] + entry);
                        registrar.instrument(entry);
                    }
                }
                registrar.end();
            } catch (InstrumentationException e) {
                // A failure in begin, any instrument call or end skips the remaining entries; the
                // exception logs itself with this class's simple name as prefix.
                e.logTo(logger, this.getClass().getSimpleName() + strings[28]);
            }
        }
    }

    public void loadFromConfig(AgentConfigData config) {
        // A null config or null source leaves any XML stored earlier untouched.
        if (config != null && config.getConfigSource() != null) {
            setXmlConfig(config.getConfigSource());
        }
    }

    void setXmlConfig(ConfigDataSource source) {
        // Only XML sources are used: the data is cast to a DOM Element and its named child kept;
        // other source types are ignored.
        if (source.getType() == ServiceConfigDataTypes.XML) {
            configXml = XmlUtil.getChildElement((Element) source.getData(), strings[20]);
        }
    }

    private TransactionConfig parseDefinitions(Element transactionConfig, boolean dynamicLoading) {
        // Three passes collect patterns: class patterns from one child element name, method
        // patterns from a second, extra method patterns from a third. StringMatchType.valueOf
        // throws on a null or unknown type attribute, which aborts the whole parse.
        final List<StringMatch> classPatterns = new ArrayList<>();
        final List<StringMatch> methodPatterns = new ArrayList<>();
        for (Element ignoreEntry : XmlUtil.getChildElements(transactionConfig, strings[17])) {
            Map<String, String> ignoreMap = XmlUtil.getAttributes(ignoreEntry);
            classPatterns.add(new StringMatch(StringMatchType.valueOf(ignoreMap.get(strings[2])), ignoreMap.get(strings[0])));
        }
        for (Element ignoreEntry : XmlUtil.getChildElements(transactionConfig, strings[1])) {
            Map<String, String> ignoreMap = XmlUtil.getAttributes(ignoreEntry);
            methodPatterns.add(new StringMatch(StringMatchType.valueOf(ignoreMap.get(strings[2])), ignoreMap.get(strings[0])));
        }
        for (Element ignoreEntry : XmlUtil.getChildElements(transactionConfig, strings[4])) {
            Map<String, String> ignoreMap = XmlUtil.getAttributes(ignoreEntry);
            // Each piece is trimmed and blank pieces are dropped before becoming a method pattern
            // with the entry's match type.
            for (String name : ignoreMap.get(strings[0]).split("")) {
                name = name.trim();
                if (StringUtils.hasText(name)) {
                    methodPatterns.add(new StringMatch(StringMatchType.valueOf(ignoreMap.get(strings[2])), name));
                }
            }
        }


        TransactionConfig definitionSet =
            new TransactionConfig(dynamicLoading, classPatterns, methodPatterns);
        // Each element of this kind describes one snapshot point and is turned into two bindings
        // below.
        List<Element> snapshotDefs = XmlUtil.getChildElements(transactionConfig, strings[5]);


        for (Element snapshotDef : snapshotDefs) {

            String methodNameMatchType = null;
            String methodNameMatchPattern = null;
            String className = null;

            Element classMatchType = null;
            Element methodNameMatch = null;
            Element displayNameEntry = null;

            // className is the class element's strings[13] attribute; the class and method
            // elements are then each replaced by their own strings[10] child, whose type and value
            // attributes give the two matches.
            classMatchType = XmlUtil.getChildElement(snapshotDef, strings[7]);
            className =
                XmlUtil.getAttributes(classMatchType).get(strings[13]);
            methodNameMatch =
                XmlUtil.getChildElement(snapshotDef, strings[8]);
            classMatchType =
                XmlUtil.getChildElement(classMatchType, strings[10]);
            methodNameMatch =
                XmlUtil.getChildElement(methodNameMatch, strings[10]);
            Map<String, String> classMatchTypeAttr = XmlUtil.getAttributes(classMatchType);
            Map<String, String> methodNameMatchAttr = XmlUtil.getAttributes(methodNameMatch);

            // Despite the variable names, this type and pattern come from the class element's
            // child and filter classes; the method element's attributes are read directly in the
            // checks below.
            methodNameMatchType = classMatchTypeAttr.get(strings[2]);
            methodNameMatchPattern =
                classMatchTypeAttr.get(strings[0]);
            // Depth is 4 when no display element exists; when one does, depth comes from
            // parseIntOr with fallback 0, and displayName from another attribute.
            int depth = 4;
            String displayName = null;

            displayNameEntry = XmlUtil.getChildElement(snapshotDef, strings[12]);
            if (displayNameEntry != null) {
                String depthEntry = displayNameEntry.getAttribute(strings[13]);
                depth = StringUtils.parseIntOr(depthEntry, 0);
                displayName = displayNameEntry.getAttribute(strings[16]);
            }
            // Fixed EQUALS match on strings[18], used only in the second rule of each pair.
            StringMatch methodNameMatch1 =
                new StringMatch(StringMatchType.EQUALS,
                    strings[18]);
            // All five values must be present, or the snapshot is logged as XML and skipped;
            // StringMatchType.valueOf can still throw for an unknown type name.
            if (className != null && methodNameMatchType != null && methodNameMatchPattern != null &&
                methodNameMatchAttr.get(strings[2]) != null && methodNameMatchAttr.get(strings[0]) != null) {
                StringMatch methodFilterTerm =
                    new StringMatch(StringMatchType.valueOf(methodNameMatchType),
                        methodNameMatchPattern);

                InterceptorRule nameMatcher = null;
                InterceptorRule nameMatcher1 = null;
                // className picks one of four rule classes, each built twice: with only the class
                // filter, and with the class filter plus the fixed match; any other value leaves
                // nameMatcher null and falls to the warning below.
                if (className.equals(strings[6])) {
                    nameMatcher = new ClassMatchRule(methodFilterTerm);
                    nameMatcher1 = new ClassMatchRule(methodFilterTerm, methodNameMatch1);
                } else if (className.equals(strings[14])) {
                    nameMatcher = new ClassMatchRule3(methodFilterTerm);
                    nameMatcher1 =
                        new ClassMatchRule3(methodFilterTerm, methodNameMatch1);
                } else if (className.equals(strings[11])) {
                    nameMatcher = new ClassMatchRule4(methodFilterTerm);
                    nameMatcher1 =
                        new ClassMatchRule4(methodFilterTerm, methodNameMatch1);
                } else if (className.equals(strings[15])) {
                    nameMatcher = new ClassNameMatcher(methodFilterTerm);
                    nameMatcher1 =
                        new ClassNameMatcher(methodFilterTerm, methodNameMatch1);
                }

                if (nameMatcher != null) {
                    // Only the class-only rule gets the configured method matcher; both rules
                    // receive the config's definition.
                    nameMatcher.setMethodMatcher(CustomMatchPointInterceptor.createStringMatcher(
                        new StringMatch(StringMatchType.valueOf(methodNameMatchAttr.get(strings[2])),
                            methodNameMatchAttr.get(strings[0]))));
                    nameMatcher.setDefinition(definitionSet.getDefinition());
                    nameMatcher1.setDefinition(definitionSet.getDefinition());
                    // One enabled ExitCallDefinition is shared by both bindings, so a change to it
                    // affects both.
                    ExitCallDefinition cd = new ExitCallDefinition();
                    cd.setDisplayName(displayName);
                    cd.setDepth(depth);
                    cd.setEnabled(true);
                    // The rule with the fixed match goes to
                    // ForkingThreadInstanceTrackerInterceptor and the class-only rule to
                    // ContinuingForkInterceptor, added in that order.
                    InterceptorBinding binding2 =
                        new InterceptorBinding(nameMatcher1, ForkingThreadInstanceTrackerInterceptor.class);
                    binding2.setDefinition(cd);
                    definitionSet.addEntry(binding2);
                    InterceptorBinding binding3 =
                        new InterceptorBinding(nameMatcher, ContinuingForkInterceptor.class);
                    binding3.setDefinition(cd);
                    definitionSet.addEntry(binding3);


                } else {
                    logger.warn(strings[9] + DomPrinter.toText(snapshotDef));
                }
            } else {
                logger.warn(strings[3] + DomPrinter.toText(snapshotDef));
            }
        }
        return definitionSet;
    }

    private void scheduleReload() {
        logger.info(strings[19]);
        // Zero delay in seconds, so DefaultTransaction runs as soon as the scheduler picks it up.
        AgentConfiguration.getScheduler()
                          .schedule(new DefaultTransaction(this), 0L, AgentTimeUnit.SECONDS);
    }

    public void servicePropertyChanged(String service, String key, String value) {
        logger.info(strings[22] + key + strings[25] + value + strings[24] +
            AgentKernel.getInstance().isDisabled());
        boolean reloadRequired = false;
        // Each element from splitToList becomes a STARTSWITH match (two elements give two prefix
        // matches); they are added and applied at once. definitionSet must already exist, or this
        // dereference throws.
        if (key.equals(strings[21])) {
            List<String> splits = StringUtils.splitToList(value);
            List<StringMatch> stringMatches = new ArrayList<>(splits.size());
            for (String pattern : splits) {
                stringMatches.add(new StringMatch(StringMatchType.STARTSWITH, pattern));
            }
            definitionSet.addClassPatterns(stringMatches);
            reloadDefinitions();
            reloadRequired = true;
        }
        if (key.equals(strings[23])) {
            List<String> splits = StringUtils.splitToList(value);
            List<StringMatch> stringMatches = new ArrayList<>(splits.size());
            for (String pattern : splits) {
                stringMatches.add(new StringMatch(StringMatchType.STARTSWITH, pattern));
            }
            // The boolean returned by addMethodPatterns is passed as force, so when it is true the
            // new patterns are applied even with the kernel disabled.
            applyDefinitions(definitionSet.addMethodPatterns(stringMatches));
            reloadRequired = true;
        }
        // Either recognized key also schedules a follow-up run, but only while the kernel is
        // enabled; other keys only produce the log line.
        if (reloadRequired && !AgentKernel.getInstance().isDisabled()) {
            scheduleReload();
        }
    }

    public TransactionConfig getDefinitions() {
        return definitionSet;
    }

    /**
     * Opens and closes the session with nothing instrumented; needs registrar from initialize or
     * setDefinitions.
     */
    public void reset() {
        try {
            registrar.begin();
            registrar.end();
        } catch (InstrumentationException e) {
            e.logTo(logger, this.getClass().getSimpleName() + strings[26]);
        }
    }

    /**
     * Skips XML parsing: installs the given config, then a fresh session for the given context,
     * then applies without force.
     */
    public void setDefinitions(TransactionConfig definitions, AgentContext context) {
        this.definitionSet = definitions;
        this.bciContext = context;
        this.registrar = new InstrumentationSession(logger, context);
        reloadDefinitions();
    }

    public void forceReload() {
        applyDefinitions(true);
    }

    /**
     * Static, package-private access to the context stored by initialize or setDefinitions; null
     * before either runs.
     */
    static AgentContext getContext(TimerRegistry registry) {
        return registry.bciContext;
    }

    /**
     * Attribute names, element names and log texts used above by index; each index is fixed by its
     * call sites.
     */
    private static final String[] strings = {

        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")), decodeString(encodeChars("")),
        decodeString(encodeChars("")), decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")), decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")), decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")), decodeString(encodeChars("")),
        decodeString(encodeChars("")), decodeString(encodeChars("")),
        decodeString(encodeChars("")), decodeString(encodeChars("")),
        decodeString(encodeChars("")), decodeString(encodeChars(""))};

    private static char[] encodeChars(String str) {
        char[] cArr = str.toCharArray();
        // Only single-character input is XORed, here with 31 (0x1F); empty or longer input passes
        // through.
        if (cArr.length == 1) {
            cArr[0] ^= '\u001F';
        }
        return cArr;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decodeString(char[] cArr) {
        // XORs each char in place with 51, 23, 35, 47 or 31, chosen by index % 5, so index 5
        // cycles back to 51; the result is interned.
        char[] cArr2 = cArr;
        int i = cArr2.length;
        int i2 = 0;
        while (i > i2) {
            int i3;
            switch (i2 % 5) {
                case 0:
                    i3 = 51;
                    break;
                case 1:
                    i3 = 23;
                    break;
                case 2:
                    i3 = 35;
                    break;
                case 3:
                    i3 = 47;
                    break;
                default:
                    i3 = 31;
                    break;
            }

            cArr2[i2] = (char) (cArr2[i2] ^ i3);
            i2++;
        }
        return (new String(cArr2)).intern();
    }
}
