/*
 * Builds the parent directory chain for a config writer's target file before that file is written,
 * and logs the outcome. It reads the file path from the ConfigFileWriter it is given and writes to
 * that writer's shared logger, so it only works alongside that class in this package. The three
 * log message fragments are built once, when the class initializes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.File;

public class ConfigDirectoryCreator
{
    /**
     * Message fragments: entries 0 and 1 wrap the directory path after mkdirs succeeds, and entry
     * 2 is the prefix for the path when mkdirs fails or when the flag lets control fall through.
     */
    private static final String[] strings;

    static
    {
        strings = new String[3];
        strings[0] = decode("".toCharArray());
        strings[1] = decode("".toCharArray());
        strings[2] = decode("".toCharArray());
    }

    /**
     * Uses the package-private filePath field and static logger of ConfigFileWriter. If the parent
     * directory already exists, nothing is created or logged.
     */
    static void createParentDirectories(ConfigFileWriter writer)
    {
        File configFile = new File(writer.filePath);

        if (!configFile.getParentFile().exists()) {
            boolean parentCreated = configFile.getParentFile().mkdirs();
            // mkdirs returns false if it could not create the directories, so that case skips the
            // first message and logs only the entry-2 message. After a success,
            // AgentFlags.skipRest decides whether the method returns or also logs the second
            // message.
            if (parentCreated) {
                ConfigFileWriter.logger.info(strings[0] + configFile.getParentFile().getAbsolutePath() + strings[1]);
                if (!AgentFlags.skipRest) return;
            }
            ConfigFileWriter.logger.info(strings[2] + configFile.getParentFile().getAbsolutePath() + "");
        }
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(char[] c) {
        // result is the same array as c, so the caller's array is changed in place. The key cycles
        // with the index modulo 5; for example, index 7 gives 7 % 5 = 2 and uses the ')' key.
        char[] result = c;
        int resultLength = result.length;
        for (int i = 0; i < resultLength; i++) {
            switch (i % 5) {
                case 0:
                    result[i] = (char) (result[i] ^ 0x5);
                    break;
                case 1:
                    result[i] = (char) (result[i] ^ 0x2c);
                    break;
                case 2:
                    result[i] = (char) (result[i] ^ ')');
                    break;
                case 3:
                    result[i] = (char) (result[i] ^ 'f');
                    break;
                default:
                    result[i] = (char) (result[i] ^ '3');
                    break;
            }
        }
        // Interning means equal decoded texts share one String instance.
        return new String(result).intern();
    }
}
