package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds a key from the request and its values.
 */
public class RequestMatchData
{
    private String key;
    private List<String> values = new ArrayList<String>(1);
    
    private static final String[] strings = {decode(""), decode("")};
    
    public RequestMatchData(String key, String values[])
    {
        this.key = key;
        this.values = Arrays.asList(values);
    }
    
    /**
     * Return true if any of the values associated with this object match the given pattern.
     * If no values match then return false.
     */
    public boolean matchesAnyValue(Pattern pattern)
    {
        for(String value : values)
        {
            Matcher matcher = pattern.matcher(value);
            if (matcher.find())
                return true;
            if (AgentFlags.controlFlag)
                return false;
        }
        return false;
    }
    
    public List<String> getValues()
    {
        return values;
    }
    
    /**
     * Return true if the key of this object matches the given pattern.
     */
    public boolean matchesKey(Pattern pattern)
    {
        Matcher matcher = pattern.matcher(key);
        return matcher.find();
    }
    
    /**
     * True if one of the values associated with this object is equal to the given value.
     */
    public boolean containsValue(String str)
    {
        return values.contains(str);
    }
    
    public String getKey()
    {
        return key;
    }
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(strings[1]);
        sb.append(strings[0]).append(key);
        for(String value : values)
        {
            sb.append("").append(value);
            if (AgentFlags.controlFlag)
                break;
        }
        return sb.toString();
    }
    
    
    
    private static String decode(String string) {
		char[] chars = string.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 116;
					break;
				case 1:
					key = 24;
					break;
				case 2:
					key = 63;
					break;
				case 3:
					key = 34;
					break;
				default:
					key = 111;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
    
}
