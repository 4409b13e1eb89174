/*
 * Builds a request path from a template. The constructor splits the template into segments, and
 * expand resolves each segment against a source object through ValueResolver.accessProperty and
 * joins the results into one string. The resolver is stored once and used for every lookup, and
 * toString reports the segments together with the decoded strings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.Arrays;

public class PathTemplate
{
  /**
   * Split once at construction and read by every expand call; never modified afterwards.
   */
  private final String[] segments;
  final ValueResolver resolver;
  private static final String[] STRINGS;
  
  // Strings are stored XOR-encoded and decoded once when the class loads.
  static
  {
    String[] encoded = { "", "" };
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++)
    {
      char[] chars = encoded[n].toCharArray();
      for (int k = 0; k < chars.length; k++)
      {
        int key;
        switch (k % 5)
        {
        case 0: 
          key = 29;
          break;
        case 1: 
          key = 14;
          break;
        case 2: 
          key = 11;
          break;
        case 3: 
          key = 116;
          break;
        default: 
          key = 25;
        }
        chars[k] = ((char)(chars[k] ^ key));
      }
      decoded[n] = new String(chars).intern();
    }
    STRINGS = decoded;
  }
  
  public PathTemplate(ValueResolver valueResolver, String template)
  {
    resolver = valueResolver;
    segments = template.split("");
  }
  
  /**
   * Returns null if there are no segments, or if any segment resolves to null or an empty string,
   * even when earlier segments were already appended. Example: segments resolving to "/api" and
   * "/v1" give "/api/v1"; if the second resolved to an empty value the whole result would be null.
   */
  public String expand(Object source)
  {
    boolean singlePass = AgentFlags.singlePass;
    StringBuilder builder = null;
    
    String[] parts = segments;int i = parts.length;
    for (int j = 0; j < i; j++)
    {
      String segment = parts[j];
      Object value = ValueResolver.accessProperty(resolver, source, segment);
      if ((value == null) || (StringUtils.isEmpty(String.valueOf(value)))) {
        return null;
      }
      if (builder == null) {
        builder = new StringBuilder();
      }
      // Reading the first character cannot fail here, because empty values were rejected above; a
      // value without a leading slash gets a prefix appended before it.
      if (String.valueOf(value).charAt(0) != '/') {
        builder.append("");
      }
      builder.append(value);
      // With the agent's single-pass flag set, only the first segment is used.
      if (singlePass) {
        break;
      }
    }
    if (builder != null) {
      return builder.toString();
    }
    return null;
  }
  
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder(STRINGS[1]);
    builder.append(STRINGS[0]).append(Arrays.toString(segments));
    builder.append('}');
    return builder.toString();
  }
}
