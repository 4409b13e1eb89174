/*
 * Runs a line-oriented console on standard input that passes each typed command to MBeanQueries
 * for one or several MBean servers. run prints a prompt and reads a line, then sends each
 * non-blank line through processLine to executeCommand, which splits it on spaces and makes either
 * one call per server or one call across all servers. The loop ends at end of input or when a
 * trimmed line equals the first lookup string, ignoring case. When AgentFlags.singlePass is set,
 * it ends after one pass instead. The reader and output stream are static, so every instance
 * shares standard input and standard output.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.MBeanServer;

@Deprecated
public class MBeanConsole
{

    /**
     * Static, so all console instances write to the same stream.
     */
    private static PrintStream out;
    /**
     * Static and created once in the static block, so every instance reads from the same standard
     * input.
     */
    private static BufferedReader reader;
    private StringBuffer buffer = new StringBuffer();
    private static Logger logger;
    private MBeanServer server;
    private Set<MBeanServer> servers;
    private static final String[] lookupStrings = {decodeString(toCharArray("")), decodeString(toCharArray("")),
            decodeString(toCharArray(""))};

    static
    {
        out = System.out;
        reader = new BufferedReader(new InputStreamReader(System.in));
        logger = Logger.getLogger(decodeString(toCharArray("")));
    }

    public MBeanConsole(MBeanServer server)
    {
        this.server = server;
        // Wrapping the single server in a set lets executeCommand loop over servers the same way
        // for both constructors.
        this.servers = Collections.singleton(server);
    }

    public MBeanConsole(Set<MBeanServer> servers)
    {
        // With this constructor the server field stays null; only the servers set is used when
        // commands run.
        this.servers = servers;
    }

    public void run() throws IOException
    {
        boolean singlePass = AgentFlags.singlePass;
        onStart();
        printPrompt();

        String input = reader.readLine();

        // readLine returns null at end of input, which ends the loop even when no exit line was
        // typed.
        while (input != null && (!input.trim().equalsIgnoreCase(lookupStrings[0]) || singlePass))
        {
            try
            {
                if (!input.trim().equals(""))
                    processLine(input);
            }
            catch (Throwable e)
            {
                // A failing command is only printed, so one bad line does not end the console
                // session.
                e.printStackTrace();
            }

            printPrompt();
            input = reader.readLine();
            if (singlePass)
                break;
        }
    }

    protected void onStart()
    {
    }

    /**
     * Subclasses can override this to pre-process or reroute a line; the default just trims it and
     * executes it.
     */
    protected void processLine(String line) throws Exception
    {
        executeCommand(line.trim());
    }

    private void executeCommand(String command) throws Exception
    {
        boolean singlePass = AgentFlags.singlePass;
        // countTokens reports the tokens not yet consumed, so the checks below depend on how many
        // tokens earlier branches already took.
        StringTokenizer st = new StringTokenizer(command, " ");
        String internalCommand = "";
        String subCommand = "";

        // One token gives a command with an empty subcommand, and two tokens give a command and a
        // subcommand. With three tokens, as in "a b c", "a" is dropped and runCommandOnAll
        // receives "c" then "b". Four or more tokens match no branch, so runCommand is called with
        // two empty strings.
        TOKENS:
        {
            if (st.countTokens() == 1)
            {
                internalCommand = st.nextToken();
                if (!singlePass)
                    break TOKENS;
            }
            if (st.countTokens() == 2)
            {
                internalCommand = st.nextToken();
                subCommand = st.nextToken();
                if (!singlePass)
                    break TOKENS;
            }
            if (st.countTokens() == 3)
            {
                System.out.println(lookupStrings[1]);
                StringTokenizer mbs = st;
                mbs.nextToken();

                String mbsc = st.nextToken();
                String other = st.nextToken();
                try
                {
                    MBeanQueries.runCommandOnAll(servers, other, mbsc);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
                return;
            }
        }
        // Each server gets the same command in turn; an exception from one server ends the loop
        // and reaches the catch in run.
        for (MBeanServer msvr : servers)
        {
            MBeanQueries.runCommand(msvr, internalCommand, subCommand);
            if (singlePass)
                break;
        }
    }

    public void printLine(String text)
    {
        out.println(text);
    }

    protected void printPrompt()
    {
        out.print(lookupStrings[2]);
    }

    /**
     * Only a one-character string is changed, by flipping bits against 0x35; longer strings pass
     * through unchanged.
     */
    private static char[] toCharArray(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] = (char) (cs[0] ^ 0x35);
        }
        return cs;
    }

    /**
     * Each character is XORed, in place, with a key chosen by its index modulo 5, so the key
     * pattern repeats every five characters; the result is interned.
     */
    private static String decodeString(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 3;
                break;
            case 1:
                key = 80;
                break;
            case 2:
                key = 27;
                break;
            case 3:
                key = 85;
                break;
            default:
                key = 53;
                break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
