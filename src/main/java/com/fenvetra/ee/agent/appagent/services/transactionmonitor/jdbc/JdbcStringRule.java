/*
 * Pairs a pattern string with a StringMatch that does the actual matching: matches delegates
 * entirely to the matcher and never reads the stored pattern. The constructor leaves the matcher
 * null, so setMatcher must be called before matches. toString builds a description that ends in a
 * brace from three decoded labels, the pattern followed by a quote, and the matcher.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class JdbcStringRule
{
  private String pattern;
  private StringMatch matcher;
  /**
   * toString uses these in reverse order: index 2 first, then 1 before the pattern, then 0 before
   * the matcher.
   */
  private static final String[] labels;

  static
  {
    // All three labels are decoded once, when the class loads.
    labels = new String[] { decodeLabel(""), decodeLabel(""), decodeLabel("") };
  }

  public JdbcStringRule(String paramString)
  {
    this.pattern = paramString;
  }

  public String getPattern() {
    return this.pattern;
  }
  public boolean matches(String paramString) {
    return this.matcher.matchString(paramString);
  }
  public void setMatcher(StringMatch paramStringMatch) {
    this.matcher = paramStringMatch;
  }
  @Override
  public String toString() {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append(labels[2]);
    localStringBuilder.append(labels[1]).append(this.pattern).append('\'');
    localStringBuilder.append(labels[0]).append(this.matcher);
    localStringBuilder.append('}');
    return localStringBuilder.toString();
  }

  // labels are stored XOR-encoded with a five-value key
  private static String decodeLabel(String paramString) {
    // Decodes a fresh copy from toCharArray by positional XOR, then interns the result.
    char[] arrayOfChar = paramString.toCharArray();
    for (int i = 0; i < arrayOfChar.length; i++) {
      arrayOfChar[i] = ((char)(arrayOfChar[i] ^ (i % 5 == 0 ? 51 : i % 5 == 1 ? 114 : i % 5 == 2 ? 74 : i % 5 == 3 ? 124 : 111)));
    }
    return new String(arrayOfChar).intern();
  }
}
