/*
 * Creates a MethodInvocationGatherer interceptor from the XML element of a configuration source,
 * parsing it with ConfigParser into a MethodInvocationDataGathererConfig. A null source logs a
 * warning and a source without an element logs at debug level. Both cases return null, so callers
 * must cope with getting no gatherer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import org.w3c.dom.Element;
import com.fenvetra.protocol.ConfigParser;
import com.fenvetra.ee.agent.appagent.services.bciengine.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.GathererFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MethodInvocationGathererFactory implements GathererFactory {
    private static final String[] strings = {decode(toChars("")), decode(toChars(""))};
    private static final Logger logger = Logger.getLogger(decode(toChars("")));

    @Override // com.fenvetra.ee.agent.appagent.services.bciengine.GathererFactory
    public Interceptor createGatherer(ConfigSource configSrc) {
        if (configSrc == null) {
            logger.warn(strings[1]);
            return null;
        }
        Element tmConfig = configSrc.getConfigElement();
        if (tmConfig == null) {
            logger.debug(strings[0]);
            return null;
        }
        // Any exception from ConfigParser is not caught here and reaches the caller of
        // createGatherer.
        MethodInvocationDataGathererConfig cfg = ConfigParser.parseMethodInvocationConfig(tmConfig);
        return new MethodInvocationGatherer(cfg);
    }

    // Decodes an XOR-obfuscated string constant.
    private static String decode(char[] cArr) {
        // XORs each char in place with a key chosen by index mod 5; indexes 1 and 2 share 'A', and
        // index 4 uses 30. The result is interned.
        int length = cArr.length;
        int i = 0;
        char[] cArr2 = cArr;
        while (length > i) {
            char c = cArr2[i];
            int i2 = i % 5;
            char c2 = 30;
            switch (i2) {
                case 0:
                    c2 = '\t';
                    break;
                case 1:
                    c2 = 'A';
                    break;
                case 2:
                    c2 = 'A';
                    break;
                case 3:
                    c2 = 7;
                    break;
            }
            cArr2[i] = (char) (c ^ c2);
            i++;
        }
        return new String(cArr2).intern();
    }

    private static char[] toChars(String str) {
        // A one-char input is XORed with 30 here and again by decode at index 0 with '\t'.
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ 30);
        }
        return charArray;
    }
}
