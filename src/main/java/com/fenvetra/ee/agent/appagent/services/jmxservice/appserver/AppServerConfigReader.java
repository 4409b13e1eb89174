/*
 * Builds application-server descriptions from two sources. getInstance caches one
 * WebSphereInstance made from the server, node and cell names held in JmxService. loadInstances
 * parses a configuration file under a given directory into one AppServerInstance per matching
 * element, and readConfigDocument does the file reading with a bounded retry. The static labels,
 * tag and attribute names are produced once at class load by toXorChars and decode. Both public
 * paths read the shared AgentFlags.toggle once at entry and branch on that captured value.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereInstance;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AppServerConfigReader {
    private static final Logger LOG;
    private static final String CONFIG_FILE_NAME;
    private static final String INSTANCE_TAG;
    private static final String NAME_ATTR;
    private static final String DOMAIN_ATTR;
    private static final String PATH_ATTR;
    private static final String HOME_ATTR;
    private static final String SECURE_ATTR;
    private static final String VERSION_ATTR;
    /**
     * Cached across calls and never cleared here, so once it is set, later calls return it
     * directly and reset both counters.
     */
    private static WebSphereInstance instance;
    /**
     * Counts calls that found no cached instance and drives the log throttle in getInstance.
     */
    private static int getFailures;
    /**
     * Counts exceptions caught in getInstance; it is throttled the same way as getFailures.
     */
    private static int errorCount;

    /**
     * Message texts used by the log calls below: entries 6 and 7 serve getInstance, 1 to 5 serve
     * readConfigDocument and 0 serves loadInstances.
     */
    private static final String[] DECODED_STRINGS = new String[] { decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")) };

    static {
        HOME_ATTR = decode(toXorChars(""));
        SECURE_ATTR = decode(toXorChars(""));
        INSTANCE_TAG = decode(toXorChars(""));
        CONFIG_FILE_NAME = decode(toXorChars(""));
        PATH_ATTR = decode(toXorChars(""));
        DOMAIN_ATTR = decode(toXorChars(""));
        NAME_ATTR = decode(toXorChars(""));
        VERSION_ATTR = decode(toXorChars(""));
        LOG = Logger.getLogger(decode(toXorChars("")));
        AppServerConfigReader.errorCount = 0;
    }

    /**
     * Returns the cached WebSphere instance, creating it from the JMX service settings when they are present.
     * Errors are logged once every 500 calls.
     */
    public static WebSphereInstance getInstance() {
        // Captured once so every branch in this call sees the same value, even though
        // AppServerInstance.toString can flip the shared flag.
        boolean b = AgentFlags.toggle;
        try {
            if (null == instance) {
                // Only a non-blank server name creates the instance; the node and cell names are
                // passed as they are, and the last two constructor arguments are null.
                if (!StringUtils.isBlank(JmxService.serverName)) {
                    instance = new WebSphereInstance(JmxService.serverName, JmxService.nodeName, JmxService.cellName, null, null);
                    // With the captured flag false, a newly built instance is returned at once and
                    // skips the failure counting below.
                    if (!b) {
                        return instance;
                    }
                }
                // With the flag false this throttles logging: at 0 the message is logged and the
                // counter becomes 1, calls at 1 to 499 only increment it, and at 500 it logs again
                // and drops back to 0.
                if (AppServerConfigReader.getFailures % 500 == 0){
                    LOG.error(DECODED_STRINGS[6]);
                    if (++AppServerConfigReader.getFailures <= 1) {
                        return instance;
                    }
                    AppServerConfigReader.getFailures = 0;
                    if (!b) {
                        return instance;
                    }
                }
                ++AppServerConfigReader.getFailures;
                // With the flag true both counters are zeroed after each miss, so the following
                // miss starts again from zero.
                if (b) {
                    AppServerConfigReader.getFailures = 0;
                    AppServerConfigReader.errorCount = 0;
                }
            }
            else {
                // A cached instance clears both counters, so throttling restarts at the next
                // failure.
                AppServerConfigReader.getFailures = 0;
                AppServerConfigReader.errorCount = 0;
            }
            return instance;
        }
        catch (Exception e) {
            // Applies the same throttle as above to errorCount; every path out of this handler
            // returns null.
            if (AppServerConfigReader.errorCount % 500 == 0){
                LOG.error(DECODED_STRINGS[7], e);
                if (++AppServerConfigReader.errorCount <= 1) {
                    return null;
                }
                AppServerConfigReader.errorCount = 0;
                if (!b) {
                    return null;
                }
            }
            ++AppServerConfigReader.errorCount;
            return null;
        }
    }

    
    /**
     * Parses the configuration file inside path and retries on IOException for up to five
     * attempts, pausing 500 ms between them. After the fifth failure it logs and rethrows, while
     * other exceptions from the parser propagate at once. With AgentFlags.toggle true it returns
     * null after the first failure instead of retrying.
     */
    private static Document readConfigDocument(String path) throws Exception {
        int attempts = 1;
        int maxAttempts = 5;
        File configFile = new File(path + File.separator + CONFIG_FILE_NAME);

        while (attempts <= maxAttempts) {
            try {
                return XmlUtil.parse(configFile);
            } catch (IOException e) {
                LOG.error(DECODED_STRINGS[3] + configFile + DECODED_STRINGS[4] + DECODED_STRINGS[5]);
                if (++attempts > maxAttempts) {
                    LOG.error(DECODED_STRINGS[1] + configFile + DECODED_STRINGS[2]);
                    throw e;
                } else {
                    try {
                        // An interrupt only ends the pause early; the loop goes on to the next
                        // attempt.
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {}
                    if (AgentFlags.toggle) { return null; }
                }
            }
        }
        return null;
    }

    /**
     * Reads the instances listed in the configuration file under the given directory.
     */
    static List<AppServerInstance> loadInstances(String dir) throws IOException {
        // Captured once; when it is true, only the first node is examined and the second attribute
        // is always read.
        boolean b = AgentFlags.toggle;
        List<AppServerInstance> instances = new ArrayList<AppServerInstance>();

        // Any exception, including an IOException rethrown by readConfigDocument, is logged with
        // the file path, and the list built so far is returned, so callers get an empty or partial
        // list rather than an exception.
        try {
            Document document = readConfigDocument(dir);

            if (null != document) {
                NodeList instanceNodes = document.getElementsByTagName(INSTANCE_TAG);

                if (instanceNodes.getLength() > 0) {
                    for (int i=0, l= instanceNodes.getLength(); i<l; i++) {
                        Node instanceNode = instanceNodes.item(i);

                        if (instanceNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element instanceElement = (Element) instanceNode;

                            String name = StringUtils.nullToDefault(instanceElement.getAttribute(NAME_ATTR), null);
                            String domain = StringUtils.nullToDefault(instanceElement.getAttribute(DOMAIN_ATTR), null);
                            String home = StringUtils.nullToDefault(instanceElement.getAttribute(HOME_ATTR), null);
                            String version = null;
                            boolean secure = false, enabled = false;

                            // The version variable is reused: it first holds the SECURE_ATTR
                            // value, and a non-blank value marks the entry secure.
                            version = instanceElement.getAttribute(SECURE_ATTR);
                            if (!StringUtils.isBlank(version)) {
                                secure = true;
                            }

                            // the second attribute is only read when the first one is blank
                            if (!secure || b) {
                                // When VERSION_ATTR is read its value replaces the held one, and a
                                // non-blank value sets enabled; when secure is set and the flag is
                                // false, enabled stays false and the SECURE_ATTR value is kept.
                                version = instanceElement.getAttribute(VERSION_ATTR);
                                if (!StringUtils.isBlank(version)) {
                                    enabled = true;
                                }
                            }

                            String binPath = StringUtils.nullToDefault(instanceElement.getAttribute(PATH_ATTR), null);
                            // Each element yields one entry, and the list keeps duplicates even
                            // though AppServerInstance equality compares names only.
                            AppServerInstance instance = new AppServerInstance(name, domain, home, version, binPath, secure, enabled);
                            instances.add(instance);
                        }
                        if (b) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.error(DECODED_STRINGS[0] + dir + File.separator + CONFIG_FILE_NAME, e);
        }

        return instances;
    }

    /**
     * A single-character string has its one character XORed with 0x6b before decode runs; empty
     * and longer strings pass through unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) chars[0] = (char) (chars[0] ^0x6b);
        return chars;
    }

    /**
     * XORs each character in place with one of five masks chosen by its position modulo 5; for
     * example, index 7 uses the position-2 mask 0x58. The array passed in is overwritten, and the
     * result is interned.
     */
    private static String decode(char[] chars) {
        int len = chars.length;
        for (int i=0; i<len; i++) {
            int mask;
            switch(i%5) {
                case 0:  mask = 0x28; break;
                case 1:  mask = 0x38; break;
                case 2:  mask = 0x58; break;
                case 3:  mask = 0x5a; break;
                default: mask = 0x6b; break;
            };
            chars[i] = (char)(chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
