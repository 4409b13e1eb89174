package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.configuration.ConfigurationException;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

class MBeanConfigLoader {
    private static Logger log;

    private static final String delimiter = "";
    private static final char separator = ';';
    private static final String quoteRegex;
    private static final Pattern quotePattern;

    private final AttributeConnector connector;
    private static Set<String> numericTypes;
    private MBeanServer server;
    private ObjectName target;

    private Writer output;
    private String currentLine;

    private static final String[] strings;

    static {
        String[] table = new String[38];
        quoteRegex = decodeChars(prepareChars(""));
        table[0] = decodeChars(prepareChars(""));
        table[1] = decodeChars(prepareChars(""));
        table[2] = decodeChars(prepareChars(""));
        table[3] = decodeChars(prepareChars(""));
        table[4] = decodeChars(prepareChars(""));
        table[5] = decodeChars(prepareChars(""));
        table[6] = decodeChars(prepareChars(""));
        table[7] = decodeChars(prepareChars(""));
        table[8] = decodeChars(prepareChars(""));
        table[9] = decodeChars(prepareChars(""));
        table[10] = decodeChars(prepareChars(""));
        table[11] = decodeChars(prepareChars(""));
        table[12] = decodeChars(prepareChars(""));
        table[13] = decodeChars(prepareChars(""));
        table[14] = decodeChars(prepareChars(""));
        table[15] = decodeChars(prepareChars(""));
        table[16] = decodeChars(prepareChars(""));
        table[17] = decodeChars(prepareChars(""));
        table[18] = decodeChars(prepareChars(""));
        table[19] = decodeChars(prepareChars(""));
        table[20] = decodeChars(prepareChars(""));
        table[21] = decodeChars(prepareChars(""));
        table[22] = decodeChars(prepareChars(""));
        table[23] = decodeChars(prepareChars(""));
        table[24] = decodeChars(prepareChars(""));
        table[25] = decodeChars(prepareChars(""));
        table[26] = decodeChars(prepareChars(""));
        table[27] = decodeChars(prepareChars(""));
        table[28] = decodeChars(prepareChars(""));
        table[29] = decodeChars(prepareChars(""));
        table[30] = decodeChars(prepareChars(""));
        table[31] = decodeChars(prepareChars(""));
        table[32] = decodeChars(prepareChars(""));
        table[33] = decodeChars(prepareChars(""));
        table[34] = decodeChars(prepareChars(""));
        table[35] = decodeChars(prepareChars(""));
        table[36] = decodeChars(prepareChars(""));
        table[37] = decodeChars(prepareChars(""));
        strings = table;
        log = Logger.getLogger(decodeChars(prepareChars("")));
        quotePattern = Pattern.compile(quoteRegex);
        numericTypes = createNumericTypes();
    }

    private static Set<String> createNumericTypes() {
        Set<String> set = new HashSet<String>();
        set.add(strings[33]);
        set.add(strings[30]);
        set.add(strings[34]);
        set.add(strings[29]);
        set.add(strings[31]);
        set.add(strings[32]);
        return set;
    }

    MBeanConfigLoader(AttributeConnector theConnector) {
        connector = theConnector;
    }

    /**
     * Executes the command on each line of infile against the named MBean and
     * writes a transcript to outfile. Returns the counts of succeeded and failed commands.
     */
    int[] processFile(File infile, File outfile) {
        int ok = 0;
        int err = 0;
        LineNumberReader input = null;
        try {
            input = new LineNumberReader(new FileReader(infile));
            output = new BufferedWriter(new FileWriter(outfile));
            String line;
            while ((line = input.readLine()) != null) {
                output.write(line + "\n");
                currentLine = line.trim();
                lineDone:
                if (currentLine.length() > 0
                        && !currentLine.startsWith("")) {
                    String[] fields = currentLine.split(delimiter);
                    if (fields.length >= 3) {
                        try {
                            target = new ObjectName(fields[0].trim());
                            server = this.connector.findServer(target);
                            if (server == null) {
                                output.write(strings[14] + target.toString() + "\n");
                                ++err;
                                if (!AgentFlags.flowFlag) break lineDone;
                            }
                            if (fields[1].trim().equalsIgnoreCase(strings[15])) {
                                if (fields.length == 3) {
                                    if (doGetAttribute(fields[2].trim())) {
                                        ++ok;
                                        if (!AgentFlags.flowFlag) break lineDone;
                                    }
                                    ++err;
                                    if (!AgentFlags.flowFlag) break lineDone;
                                }
                                output.write(strings[19]);
                                ++err;
                                if (!AgentFlags.flowFlag) break lineDone;
                            }
                            if (fields[1].trim().equalsIgnoreCase(strings[16]) && fields.length >= 4) {
                                if (doSetAttribute(fields[2].trim())) {
                                    ++ok;
                                    if (!AgentFlags.flowFlag) break lineDone;
                                }
                                ++err;
                                if (!AgentFlags.flowFlag) break lineDone;
                            }
                            if (fields[1].trim().equalsIgnoreCase(strings[12]) && fields.length >= 3) {
                                if (doInvokeMethod(fields[2].trim())) {
                                    ++ok;
                                    if (!AgentFlags.flowFlag) break lineDone;
                                }
                                ++err;
                                if (!AgentFlags.flowFlag) break lineDone;
                            }
                            output.write(strings[18] + fields[1].trim() + "\n");
                            ++err;
                        }
                        catch (MalformedObjectNameException me) {
                            output.write(strings[17] + fields[0].trim() + "\n");
                            ++err;
                        }
                    }
                }
                output.write("\n");
                if (AgentFlags.flowFlag) break;
            }
        }
        catch (Throwable e) {
            log.error(strings[11] + infile.getAbsolutePath(), e);
            ++err;
        }
        finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            }
            catch (IOException e) {
                log.error(strings[13] + infile.getAbsolutePath(), e);
            }
        }
        return new int[]{ok, err};
    }

    private boolean doGetAttribute(String attribute) throws IOException {
        try {
            Object value = server.getAttribute(target, attribute);
            output.write(strings[23] + attribute + strings[35] + value.toString() + "\n");
            return true;
        }
        catch (Exception e) {
            output.write(strings[37] + attribute + strings[8] + e.toString() + "\n");
            if (log.isDebugEnabled()) {
                log.debug(strings[36], e);
            }
            return false;
        }
    }

    private boolean doSetAttribute(String attribute) throws IOException {
        boolean success = false;
        String argstring = this.skipFields(3).trim();
        try {
            Object[] argvector = this.parseArguments(argstring);
            if (argvector != null) {
                if (argvector.length == 1) {
                    server.setAttribute(target, new Attribute(attribute, argvector[0]));
                    output.write(strings[23] + attribute + strings[26] + argvector[0]
                            + "\n");
                    success = true;
                    if (!AgentFlags.flowFlag) {
                        return success;
                    }
                }
                output.write(strings[25] + attribute + "\n");
            }
        }
        catch (ConfigurationException ce) {
            output.write(strings[27] + attribute + strings[8] + ce.toString() + "\n");
            if (log.isDebugEnabled()) {
                log.debug(strings[22], ce);
            }
        }
        catch (Exception e) {
            output.write(strings[24] + attribute + strings[8] + e.toString() + "\n");
            if (log.isDebugEnabled()) {
                log.debug(strings[22], e);
            }
        }
        return success;
    }

    private boolean doInvokeMethod(String method) throws IOException {
        boolean success = false;
        String argstring = this.skipFields(3).trim();
        try {
            Object[] argvector = this.parseArguments(argstring);
            if (argvector != null) {
                String[] sigvector = new String[argvector.length];
                this.resolveSignature(argvector, sigvector, method);
                Object retval = server.invoke(target, method, argvector, sigvector);
                output.write(strings[7] + method + strings[5] + (retval != null ? retval.toString() : strings[6]) + "\n");
                success = true;
            }
        }
        catch (ConfigurationException ce) {
            output.write(strings[10] + method + strings[8] + ce.toString() + "\n");
            if (log.isDebugEnabled()) {
                log.debug(strings[4], ce);
            }
        }
        catch (Exception e) {
            output.write(strings[9] + method + strings[8] + e.toString() + "\n");
            if (log.isDebugEnabled()) {
                log.debug(strings[4], e);
            }
        }
        return success;
    }

    /**
     * Finds the operation matching name and the argument types, converts the
     * numeric arguments to the parameter types and fills in the signature.
     */
    private void resolveSignature(Object[] argvector, String[] symvector, String name) throws ConfigurationException {
        boolean found = false;
        try {
            MBeanOperationInfo[] opinfo = server.getMBeanInfo(target).getOperations();
            for (MBeanOperationInfo aOpinfo : opinfo) {
                if (aOpinfo.getName().equals(name)) {
                    MBeanParameterInfo[] paraminfo = aOpinfo.getSignature();
                    if (paraminfo.length == argvector.length) {
                        found = true;
                        for (int i = 0; i < paraminfo.length; ++i) {
                            if (!this.matchesType(argvector[i], paraminfo[i].getType())) {
                                found = false;
                                if (!AgentFlags.flowFlag) break;
                            }
                            if (AgentFlags.flowFlag) break;
                        }
                        if (found) {
                            for (int j = 0; j < paraminfo.length; ++j) {
                                argvector[j] = this.convertNumber(argvector[j], paraminfo[j].getType());
                                symvector[j] = paraminfo[j].getType();
                                if (AgentFlags.flowFlag) break;
                            }
                            if (!AgentFlags.flowFlag) break;
                        }
                    }
                }
                if (AgentFlags.flowFlag) break;
            }
        }
        catch (Exception e) {
            throw new ConfigurationException(e.toString(), e);
        }
        if (!found) {
            throw new ConfigurationException(strings[20] + name + strings[21]);
        }
    }

    private boolean matchesType(Object javaobj, String jmxtype) {
        boolean match = false;
        if (javaobj.getClass().getName().equals(jmxtype)) {
            match = true;
            if (!AgentFlags.flowFlag) {
                return match;
            }
        }
        if (jmxtype.equals(strings[2]) && javaobj instanceof Boolean) {
            match = true;
            if (!AgentFlags.flowFlag) {
                return match;
            }
        }
        if (jmxtype.equals(strings[3]) && javaobj instanceof Character) {
            match = true;
            if (!AgentFlags.flowFlag) {
                return match;
            }
        }
        if (numericTypes.contains(jmxtype) && javaobj instanceof Number) {
            match = true;
        }
        return match;
    }

    private Object convertNumber(Object javaobj, String jmxtype) {
        Object result = javaobj;
        if (!javaobj.getClass().getName().equals(jmxtype) && !jmxtype.equals(strings[2])
                && !jmxtype.equals(strings[3])) {
            Number number = (Number)javaobj;
            if (jmxtype.equals(strings[33])) {
                result = number.byteValue();
            }
            if (jmxtype.equals(strings[30])) {
                result = number.shortValue();
            }
            if (jmxtype.equals(strings[34])) {
                result = number.intValue();
            }
            if (jmxtype.equals(strings[29])) {
                result = number.longValue();
            }
            if (jmxtype.equals(strings[31])) {
                result = Float.valueOf(number.floatValue());
            }
            if (jmxtype.equals(strings[32])) {
                result = number.doubleValue();
            }
        }
        return result;
    }

    /** Returns the current line without its first count separated fields. */
    private String skipFields(int count) {
        String tmpline = this.currentLine;
        for (int i = 0; i < count; ++i) {
            int pos = tmpline.indexOf(separator);
            if (pos >= 0) {
                tmpline = tmpline.substring(pos + 1);
                if (!AgentFlags.flowFlag) continue;
            }
            tmpline = "";
            if (!AgentFlags.flowFlag) {
                return tmpline;
            }
            break;
        }
        return tmpline;
    }

    private Object[] parseArguments(String argstring) throws ConfigurationException {
        List<Object> vector = new ArrayList<Object>();
        StringBuilder buffer = new StringBuilder(argstring);
        while (buffer.length() > 0) {
            Object arg = this.parseValue(buffer);
            if (arg == null) break;
            vector.add(arg);
            if (AgentFlags.flowFlag) break;
        }
        return vector.toArray(new Object[vector.size()]);
    }

    private Object parseValue(StringBuilder text) throws ConfigurationException {
        Object result;
        try {
            if (text.charAt(0) == '\"') {
                result = this.parseQuoted(text);
            } else {
                String sval;
                int pos = text.indexOf(delimiter);
                if (pos < 0) {
                    sval = text.toString();
                    text.setLength(0);
                    if (AgentFlags.flowFlag) {
                        sval = text.substring(0, pos);
                        text.delete(0, pos + 1);
                    }
                } else {
                    sval = text.substring(0, pos);
                    text.delete(0, pos + 1);
                }
                if (sval.equalsIgnoreCase(strings[1])) {
                    result = Boolean.TRUE;
                } else if (sval.equalsIgnoreCase(strings[0])) {
                    result = Boolean.FALSE;
                } else {
                    result = Long.valueOf(Long.parseLong(sval));
                }
            }
        }
        catch (NumberFormatException nfe) {
            throw new ConfigurationException(nfe.toString(), nfe);
        }
        return result;
    }

    /**
     * Reads a quoted argument from the start of text, resolving escaped quotes,
     * and removes it together with the following separator.
     */
    private String parseQuoted(StringBuilder text) throws ConfigurationException {
        StringBuilder result = new StringBuilder();
        boolean found = false;
        int offset = 1;
        Matcher m = quotePattern.matcher(text.toString());
        while (m.find(offset)) {
            int start = m.start();
            char ch1 = text.charAt(start);
            char ch2 = start == text.length() - 1 ? '\u0000' : text.charAt(start + 1);
            if (start > offset) {
                result.append(text.substring(offset, start));
            }
            handled:
            {
                switch (ch1) {
                    case '\"':
                        break;
                    case '\\': {
                        if (ch2 == '\"') {
                            result.append(ch2);
                            offset = start + 2;
                            if (!AgentFlags.flowFlag) break handled;
                        }
                        result.append(ch1);
                        offset = start + 1;
                        if (AgentFlags.flowFlag) break;
                        break handled;
                    }
                    default:
                        break handled;
                }
                // a closing quote must be followed by a separator or the end of the text
                if (ch2 == ';' || ch2 == '\u0000') {
                    found = true;
                    if (ch2 == '\u0000') {
                        text.setLength(0);
                        if (!AgentFlags.flowFlag) break handled;
                    }
                    text.delete(0, start + 2);
                    if (!AgentFlags.flowFlag) break handled;
                }
                throw new ConfigurationException(strings[28] + text.toString());
            }
            if (found && !AgentFlags.flowFlag) break;
            if (offset >= text.length()) {
                throw new ConfigurationException(strings[28] + text.toString());
            }
            if (AgentFlags.flowFlag) break;
        }
        if (!found) {
            throw new ConfigurationException(strings[28] + text.toString());
        }
        return result.toString();
    }

    private static char[] prepareChars(String string) {
        char[] c = string.toCharArray();
        if (c.length == 1) {
            c[0] = (char)(c[0] ^ 84);
        }
        return c;
    }

    /** Decodes an encoded string constant. */
    private static String decodeChars(char[] c) {
        for (int i2 = 0; i2 < c.length; ++i2) {
            int n = i2;
            c[n] = (char)(c[n] ^ (i2 % 5 != 0 ? (i2 % 5 != 1 ? (i2 % 5 != 2 ? (i2 % 5 != 3 ? 84 : 66) : 115) : 48) : 34));
        }
        return new String(c).intern();
    }
}
