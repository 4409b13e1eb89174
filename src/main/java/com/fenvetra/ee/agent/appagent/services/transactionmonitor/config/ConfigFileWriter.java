/*
 * Writes a DOM element, the agent's configuration, either through the kernel's redirect path or to
 * a file at a fixed path. When the file is written, ConfigDirectoryCreator first creates missing
 * parent directories, reading this writer's path and logger. A ConfigException is logged and
 * swallowed, while an IOException reaches the caller. When the method returns normally, it returns
 * the element it was given, so it can be used as a pass-through.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.XmlConfigWriter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.protocol.ConfigProcessor;
import com.fenvetra.ee.util.ConfigException;
import com.fenvetra.ee.util.DomPrinter;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.IOException;

public class ConfigFileWriter implements ConfigProcessor {
    /**
     * Package-private and static so ConfigDirectoryCreator can log through the same logger.
     */
    static Logger logger;
    /**
     * Set once by the constructor. ConfigDirectoryCreator reads it directly to find the parent
     * directory.
     */
    String filePath;
    /**
     * Entry 0 is the warning logged with a ConfigException, and entry 1 is the prefix for the file
     * path in the info log.
     */
    private static final String[] messages = {decode(createChars("")),
            decode(createChars(""))};

    static {
        logger = Logger.getLogger(decode(createChars("")));
    }

    public ConfigFileWriter(String filePath) {
        this.filePath = filePath;
    }

    public Element writeElementToFile(Element element) throws ConfigException, IOException {

        try {
            // When the kernel reports a redirect, the element is serialized to XML and handed to
            // XmlConfigWriter instead of the file. The file is not touched unless
            // AgentFlags.skipRest is true, in which case control goes on to the file write as
            // well.
            if (AgentKernel.getInstance().isConfigWriteRedirected())
            {
                String child = DomPrinter.toXmlString(element);
                XmlConfigWriter.write(child);
                if (!AgentFlags.skipRest)
                    return element;
            }
            logger.info(messages[1] + this.filePath);

            // Must run before writeToFile, because writing into a directory that does not exist
            // would fail.
            ConfigDirectoryCreator.createParentDirectories(this);

            DomPrinter.writeToFile(element, this.filePath);
        }
        catch (ConfigException localConfigException) {
            logger.warn(messages[0], localConfigException);
        }
        return element;
    }

    /**
     * Only a one-character input is XORed with 'B' here; empty or longer inputs pass through
     * unchanged. Either way, the result goes on to decode, so a single character is XORed twice:
     * once with 'B' and then with '6' at index 0.
     */
    private static char[] createChars(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ 'B');
        }
        return charArray;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(char[] c) {
        // Changes the passed array in place. Each index uses one of five keys, chosen by index
        // modulo 5.
        char[] result = c;
        int resultLength = result.length;
        for (int i = 0; i < resultLength; i++) {
            switch (i % 5) {
                case 0:
                    result[i] = (char) (result[i] ^ '6');
                    break;
                case 1:
                    result[i] = (char) (result[i] ^ '-');
                    break;
                case 2:
                    result[i] = (char) (result[i] ^ '\n');
                    break;
                case 3:
                    result[i] = (char) (result[i] ^ 'B');
                    break;
                default:
                    result[i] = (char) (result[i] ^ 'B');
                    break;
            }
        }
        return new String(result).intern();
    }
}
