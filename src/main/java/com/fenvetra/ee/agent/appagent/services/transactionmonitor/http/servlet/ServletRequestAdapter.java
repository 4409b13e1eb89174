/*
 * Adapts a request object of unknown type to the HttpRequestData interface by reading its members
 * reflectively. init must run before any getter: it stores the target whose members are read, the
 * request with its class and key, and a ValueResolver that supplies path and path info. Field
 * reads go through getField and getValue, and parameter reads go through readProperty. Both return
 * null when reflection fails and log only failures not marked expected. reset clears this
 * adapter's own references before the base reset, so one instance can be reused.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestDetails;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.reflect.ClassLoaders;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServletRequestAdapter extends HttpRequestData
{
  private static final String[] STRINGS = { decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };
  
  private static final Logger logger = Logger.getLogger(decode(toChars("")));
  
  /**
   * The object read by every getter; set by init and cleared by reset.
   */
  private Object target;
  
  private ValueResolver resolver;
  
  /**
   * targetClass is taken from the request object, not from the target.
   */
  public void init(Object targetObject, Object requestObject, String name, ValueResolver valueResolver)
  {
    target = targetObject;
    request = requestObject;
    targetClass = request.getClass();
    requestKey = name;
    resolver = valueResolver;
  }
  
  @Override
  public void reset()
  {
    target = null;
    resolver = null;
    super.reset();
  }
  
  @Override
  public String getTypeName()
  {
    return ClassLoaders.getShortName(target.getClass());
  }
  
  @Override
  public String getClassName()
  {
    return target.getClass().getName();
  }
  
  @Override
  public Object getTarget()
  {
    return target;
  }
  
  @Override
  public String getDisplayType()
  {
    return getTypeName();
  }
  
  /**
   * Common read path for fields: any ReflectionException2 becomes a null result, and it is logged
   * only when isExpected is false.
   */
  private Object getValue(Object source, String member)
  {
    try
    {
      return ReflectionUtil.readMember(source, member);
    }
    catch (ReflectionException2 exception)
    {
      if (!exception.isExpected()) {
        logger.error(STRINGS[5], exception);
      }
    }
    return null;
  }
  
  private Object getField(String member)
  {
    return getValue(target, member);
  }
  
  @Override
  public String getRequestUri()
  {
    return (String)getField(STRINGS[17]);
  }
  
  @Override
  public String getPath()
  {
    return resolver.resolve(target);
  }
  
  @Override
  public String getPathInfo()
  {
    return resolver.evaluate(target);
  }
  
  @Override
  public String getQueryString()
  {
    return (String)getField(STRINGS[4]);
  }
  
  @Override
  public String getAuthType()
  {
    return null;
  }
  
  /**
   * Splits the host header at its first colon, so "shop:8080" gives "shop". A header with no
   * colon, or with a colon at index 0, yields null rather than the whole header.
   */
  @Override
  public String getServerName()
  {
    String hostHeader = getParameter(STRINGS[3]);
    if (hostHeader != null)
    {
      int i = hostHeader.indexOf(':');
      if (i > 0) {
        return hostHeader.substring(0, i);
      }
    }
    return null;
  }
  
  /**
   * Uses the same split as getServerName, so "shop:8080" gives 8080; without a colon after the
   * first character the port is 0.
   */
  @Override
  public int getServerPort()
  {
    String hostHeader = getParameter(STRINGS[3]);
    if (hostHeader != null)
    {
      int i = hostHeader.indexOf(':');
      if (i > 0) {
        return StringUtils.parseInt(hostHeader.substring(i + 1));
      }
    }
    return 0;
  }
  
  /**
   * A missing or unparsable length falls back to the default of 0.
   */
  @Override
  public int getContentLength()
  {
    return StringUtils.parseIntOrDefault(getParameter(STRINGS[11]), 0);
  }
  
  @Override
  public String getParameter(String name)
  {
    return readProperty(target, name);
  }
  
  /**
   * Invokes a single-step path built from a fixed prefix and the given name. It is static, so it
   * uses no adapter state beyond the source passed in.
   */
  protected static String readProperty(Object source, String name)
  {
    try
    {
      return (String)ReflectionUtil.invokePath(source, new String[] { STRINGS[1] + name + "" });
    }
    catch (ReflectionException2 exception)
    {
      if (!exception.isExpected()) {
        logger.error(STRINGS[0], exception);
      }
    }
    return null;
  }
  
  /**
   * A null or empty list gives an empty array, while a reflection failure gives null, so callers
   * can tell the two apart.
   */
  @Override
  public String[] getParameterValues(String name)
  {
    try
    {
      List values = (List)ReflectionUtil.invokePath(target, new String[] { STRINGS[10] + name + "" });
      if ((values == null) || (values.size() == 0)) {
        return StringUtils.EMPTY_STRING_ARRAY;
      }
      return (String[])values.toArray(new String[values.size()]);
    }
    catch (ReflectionException2 exception)
    {
      if (!exception.isExpected()) {
        logger.error(STRINGS[9], exception);
      }
    }
    return null;
  }
  
  @Override
  public String getRemoteUser()
  {
    return null;
  }
  
  @Override
  public String getContextPath()
  {
    return null;
  }
  
  @Override
  public String getRemoteAddr()
  {
    return (String)getField(STRINGS[2]);
  }
  
  @Override
  public String getHttpMethod()
  {
    return (String)getField(STRINGS[7]);
  }
  
  /**
   * Delegates to getRemoteAddr, so both return the same field.
   */
  @Override
  public String getClientAddress()
  {
    return getRemoteAddr();
  }
  
  /**
   * Each cookie becomes a RequestDetails built from three members read reflectively. A null cookie
   * list returns null, not an empty list.
   */
  @Override
  public List<RequestDetails> getCookies()
  {
    boolean singlePass = AgentFlags.singlePass;
    List<?> cookies = (List)getField(STRINGS[15]);
    if (cookies != null)
    {
      List<RequestDetails> details = new ArrayList();
      for (Object cookie : cookies)
      {
        String first = (String)getValue(cookie, STRINGS[13]);
        String second = (String)getValue(cookie, STRINGS[12]);
        String third = (String)getValue(cookie, STRINGS[14]);
        details.add(new RequestDetails(first, second, third));
        // Under the single-pass flag, only the first cookie is converted.
        if (singlePass) {
          break;
        }
      }
      return details;
    }
    return null;
  }
  
  @Override
  public String getHeader(String name)
  {
    return (String)getField(STRINGS[8]);
  }
  
  @Override
  public Enumeration<String> getAttributeNames()
  {
    return Collections.enumeration((List<String>)getField(STRINGS[16]));
  }
  
  @Override
  public void setProperty(String name, Object value) {}
  
  @Override
  public String getHeaders(String name)
  {
    return null;
  }
  
  @Override
  public String getDateHeader(String name)
  {
    return null;
  }
  
  @Override
  public String getIntHeader(String name)
  {
    return null;
  }
  
  @Override
  public Enumeration<String> getHeaderNameEnumeration()
  {
    return null;
  }
  
  /**
   * Copying into a HashSet drops duplicate names; a null list gives null.
   */
  @Override
  public Set<String> getParameterNames()
  {
    List names = (List)getField(STRINGS[6]);
    if (names != null)
    {
      HashSet nameSet = new HashSet();
      nameSet.addAll(names);
      return nameSet;
    }
    return null;
  }
  
  // First step of string decoding: single-character strings get an extra XOR.
  private static char[] toChars(String encoded)
  {
    char[] chars = encoded.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x30;
    }
    return chars;
  }
  
  // Second step of string decoding: XOR with a repeating five-value key.
  private static String decode(char[] chars)
  {
    for (int k = 0; k < chars.length; k++)
    {
      int key;
      switch (k % 5)
      {
      case 0: 
        key = 68;
        break;
      case 1: 
        key = 48;
        break;
      case 2: 
        key = 32;
        break;
      case 3: 
        key = 40;
        break;
      default: 
        key = 48;
      }
      chars[k] = ((char)(chars[k] ^ key));
    }
    return new String(chars).intern();
  }
}
