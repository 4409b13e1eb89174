/*
 * Converts RequestDetails to and from a URL-encoded query string of key/value pairs. encodeQuery
 * writes the class name as a key with the method name as its value, then optional port, label and
 * secure-flag entries. parseQuery splits a decoded string into pairs and folds each class/method
 * pair, together with the attribute pairs that follow it, into one RequestDetails keyed by class
 * name. The two sides stay compatible only while they share the separator and attribute-key
 * constants declared at the bottom.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetails;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class QueryStringCodec
{

    public static String encodeQuery(final RequestDetails toEncode)
    {
        // A null input yields null, not an empty string.
        if(toEncode != null)
        {
            final StringBuilder buffer = new StringBuilder();
            appendPair(buffer, toEncode.getClassName(), toEncode.getMethodName());

            // An index of -1 means no port; concatenating blankValue turns the int into a String
            // for appendPair.
            if(toEncode.getIndex() >-1)
            {
             appendPair(buffer, portKey, toEncode.getIndex() + blankValue);
            }
            if(toEncode.getLabel()!=null)
            {
                appendPair(buffer, textKey,toEncode.getLabel());
            }
            if(toEncode.getFlag())
            {
                // The secure flag is written as a bare key followed only by the pair separator,
                // with no key/value separator or value.
                buffer.append(secureKey).append(pairSeparator);
            }
            //remove the final separator
            if(buffer.length()>0)
            {
                buffer.setLength(buffer.length() - pairPartCount);
            }
            return buffer.toString();
        }
        return null;
    }

    public static Map<String, RequestDetails> parseQuery(String query)
    {
        // Snapshot of the shared counter. When it is nonzero, attribute keys no longer leave the
        // entry block early, and the loop stops after its first pass.
        int counter = AgentFlags.queryCounter;
        final List<String> keys = new ArrayList<String>();
        final List<String> values = new ArrayList<String>();
        tokenizePairs(query, keys, values);
        // Input with no well-formed pair gives an immutable empty map.
        if (keys.isEmpty() || values.isEmpty()) return Collections.emptyMap();
        Map<String, RequestDetails> encodings = new HashMap<String, RequestDetails>();
        boolean isSecure = false;
        String label = null;
        int port = -1;
        // The first pair is always treated as a class/method pair, even if its key matches an
        // attribute name.
        String key = keys.get(0);
        String value = values.get(0);
        for (int i = 1; i < keys.size(); i++)
        {
            String currKey = keys.get(i);
            String currVal = values.get(i);
            entry:
            {
                // Attribute keys match regardless of case and only update the pending entry; with
                // a zero counter each one skips the flush below.
                if (secureKey.equalsIgnoreCase(currKey))
                {
                    isSecure = true;
                    if (counter == 0) break entry;
                }
                if (textKey.equalsIgnoreCase(currKey))
                {
                    label = currVal;
                    if (counter == 0) break entry;
                }
                if (portKey.equalsIgnoreCase(currKey))
                {
                    // A non-numeric port value throws NumberFormatException out of parseQuery.
                    port = Integer.parseInt(currVal);
                    if (counter == 0) break entry;
                }
                // a key that is no attribute starts the next entry
                encodings.put(key, buildParams(key, value, label, port, isSecure));
                // Clears the attributes so they never carry over. Example with pairs (A,m),
                // (portKey,8), (B,n): A gets index 8, and B gets index -1 and no label.
                isSecure = false;
                label = null;
                port = -1;
                key = currKey;
                value = currVal;
            }
            if (counter != 0) break;
        }
        // Flushes the last pending entry; a repeated class name replaces the earlier entry in the
        // map.
        encodings.put(key, buildParams(key, value, label, port, isSecure));
        // The counter is written back, raised by one, only while AgentFlags.active is nonzero.
        if (AgentFlags.active != 0)
        {
            counter++;
            AgentFlags.queryCounter = counter;
        }
        return encodings;
    }

    private static void appendPair(final StringBuilder buffer, final String key, final String val)
    {
        // Uses the platform-default-charset URLEncoder overload for both the key and the value.
        buffer.append(URLEncoder.encode(key)).append(keyValueSeparator);
        buffer.append(URLEncoder.encode(val)).append(pairSeparator);
    }

    private static void tokenizePairs(String requestStr, List<String> keyList, List<String> valList)
    {
        int counter = AgentFlags.queryCounter;
        // Null or empty input leaves both lists empty.
        if (!StringUtils.isNotEmpty(requestStr)) return;
        // The whole string is decoded before tokenizing, so delimiters and separators are found in
        // the decoded text.
        requestStr = URLDecoder.decode(requestStr);
        final StringTokenizer tokenizer = new StringTokenizer(requestStr, pairDelimiter);
        while (tokenizer.hasMoreTokens())
        {
            // Splitting with limit pairPartCount keeps any later separators inside the value; a
            // token without a separator gives one part and is skipped.
            String[] pair = tokenizer.nextToken().split(keyValueSeparator, pairPartCount);
            if (pair != null && pair.length == pairPartCount)
            {
                keyList.add(pair[0].trim());
                valList.add(pair[1].trim());
            }
            // A nonzero counter stops tokenizing after the first token, so at most one pair is
            // collected.
            if (counter != 0) return;
        }
    }

    private static RequestDetails buildParams(final String className, final String methdName, final String label, final int port, final boolean flag)
    {
        // The class name and method name go to the constructor, and the port is stored as the
        // index.
        RequestDetails params = new RequestDetails(className, methdName);
        params.setIndex(port);
        params.setLabel(label);
        params.setFlag(flag);
        return params;
    }

    // Decodes an obfuscated string constant with a rotating XOR key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static String blankValue = "";

    private static final String keyValueSeparator = "";

    private static final String pairDelimiter = "";
    private static final String pairSeparator = decode("");
    /**
     * Also the number of characters encodeQuery trims from the end of its output.
     */
    private static  int pairPartCount = 2; // 2 = "key+value"

    private static final String portKey = decode("");
    private static final String textKey = decode("");
    private static final String secureKey = decode("");
}
