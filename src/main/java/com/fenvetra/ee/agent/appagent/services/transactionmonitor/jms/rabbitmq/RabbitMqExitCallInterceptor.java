/*
 * Describes outgoing calls on a channel object as JMS exit points, through four properties: host,
 * port, routing key and exchange. From these it builds a cache key, runtime values and a display
 * name. Properties are gathered along two routes. generateIdentifyingProperties reads the invoked
 * object and its first two argument values. buildProperties reads the channel, exchange and
 * routing key stored on a WebServiceFastInterceptor exit call. getRuntimeValue caches the second
 * map on the exit call, while getOldFashionedCacheKey rebuilds it on each call. Reflection
 * failures are logged unless marked silent and leave partial maps or a fallback name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.CacheBuilder;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.RabbitMQExitCallConstants;
import com.fenvetra.ee.util.collections.ReferenceCache;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class RabbitMqExitCallInterceptor extends AbstractExitCallInterceptor {
  /**
   * Must stay above propertyNames: static fields initialize in textual order, and
   * buildPropertyNames reads this array. Indexes: [0], [1], [3] and [5] are property keys, [7] and
   * [8] field names, [6] a host placeholder, [10] and [11] cache settings, [14] the fallback
   * display name, and the rest log texts.
   */
  private static final String[] strings = {
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars("")),
          xorDecode(toXorChars(""))
  };

  private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));
  private static final String emptyString = "";
  /**
   * Created lazily by getInstance and shared by every caller afterwards.
   */
  private static RabbitMqExitCallInterceptor instance;
  /**
   * Maps each of the four RabbitMQExitCallConstants used here to a lowercased key; any other
   * constant maps to null.
   */
  private static final Map<RabbitMQExitCallConstants, String> propertyNames = buildPropertyNames();

  private static Map<RabbitMQExitCallConstants, String> buildPropertyNames() {
    Map<RabbitMQExitCallConstants,String> map =
            new HashMap<RabbitMQExitCallConstants, String>(
                RabbitMQExitCallConstants.values().length);
    map.put(RabbitMQExitCallConstants.HOST, strings[5].toLowerCase());
    map.put(RabbitMQExitCallConstants.PORT, strings[1].toLowerCase());
    map.put(RabbitMQExitCallConstants.ROUTING_KEY, strings[0].toLowerCase());
    map.put(RabbitMQExitCallConstants.EXCHANGE, strings[3].toLowerCase());
    return map;
  }

  /**
   * The unlocked null check skips synchronization once the instance exists. createInstance checks
   * again under the class lock, so two racing first calls still share one object.
   */
  public static RabbitMqExitCallInterceptor getInstance() {
    if (instance == null) {
      createInstance();
    }
    return instance;
  }

  private static synchronized RabbitMqExitCallInterceptor createInstance() {
    if (instance == null) {
      instance = new RabbitMqExitCallInterceptor();
    }
    return instance;
  }

  private RabbitMqExitCallInterceptor() {
    super(ExitPointRegistry.getLowercaseHandler());
  }

  /**
   * Keyed by connection object; buildDisplayName calls a connection's toString only on a cache
   * miss.
   */
  private final ReferenceCache<Object,String> nameCache = new CacheBuilder().withName(strings[11]).withType(strings[10]).build();

  @Override
  public String getOldFashionedCacheKey(ExitCall exitCall, Object returnValue) {
    // The cast comes before the try, so an exit call of another type throws ClassCastException to
    // the caller instead of returning null.
    WebServiceFastInterceptor webServiceExitCall = (WebServiceFastInterceptor) exitCall;
    StringBuilder cacheKey = null;
    try {
      Map<String,String> cacheKeyMap = buildProperties(webServiceExitCall);
      cacheKey = new StringBuilder();
      // Order is host, port, routing key, exchange. An absent entry is written as the text null,
      // because StringBuilder.append(String) does that for a null argument.
      cacheKey.append(cacheKeyMap.get(strings[5]))
              .append("");
      cacheKey.append(cacheKeyMap.get(strings[1]))
              .append("");
      cacheKey.append(cacheKeyMap.get(strings[0]))
              .append("");
      cacheKey.append(cacheKeyMap.get(strings[3]));
    } catch (Exception e) {
      logger.error(strings[2] + e.toString() + strings[4], e);
      return null;
    }
    return cacheKey.toString();
  }

  @Override
  protected String generateDisplayName(Object invokedObject, String params, String method, Object[] invokedObjectParameterValue, Throwable exception, Object throwable, ExitCall exitCall, Map<String,String> identifyingPropertyValues, Map<String,String> otherPropertyValues) {
    String displayName;
    try {
      // With matchState enabled, the name comes from the invoked object plus argument values 0 and
      // 1, so the argument array needs at least two entries.
      if (matchState.isEnabled()) {
        return buildDisplayName(invokedObject, invokedObjectParameterValue[0], invokedObjectParameterValue[1]);
      }

      BackendDiscovery discovery = exitCall.getBackendDiscovery();
      // Formatted identifying properties are returned directly unless AgentFlags.flowFlag is set;
      // in that case the backend discovery name replaces them.
      if (identifyingPropertyValues != null && !identifyingPropertyValues.isEmpty()) {
        displayName = formatDisplayName(identifierNames, identifierValues, identifyingPropertyValues, discovery);
        if (!AgentFlags.flowFlag) {
          return displayName;
        }
      }
      displayName = discovery.getName();
    } catch (ReflectionException2 e) {
      if (!e.isSilent()) {
        logger.error(strings[13], e);
      }
      displayName = strings[14];
    }
    return displayName;
  }

  private String buildDisplayName(Object channel, Object exchange, Object routingKey) throws ReflectionException2 {
    Object connection = ReflectionUtil.getFieldValue(channel, strings[8]);
    String name = nameCache.get(connection);
    // On a miss the connection's text is computed once and stored for later display names built on
    // the same connection.
    if (name == null) {
      name = connection.toString();
      nameCache.put(connection, name);
    }
    StringBuilder sb = new StringBuilder(name);
    // Blank values are skipped. For example, an exchange of "  " with routing key "k" yields the
    // connection text followed directly by "k".
    if (exchange != null && exchange.toString().trim().length() > 0) {
      sb.append(exchange)
              .append("");
    }
    if (routingKey != null && routingKey.toString().trim().length() > 0) {
      sb.append(routingKey);
    }
    return sb.toString();
  }

  @Override
  protected String getSeparator() {
    return emptyString;
  }

  @Override
  protected TransactionExitPointType getExitPointType() {
    // Every exit point reported by this interceptor is classed as JMS.
    return TransactionExitPointType.JMS;
  }

  @Override
  public String getRuntimeValue(ExitCallKey key, ExitCall exitCall, Object returnValue) {
    WebServiceFastInterceptor webServiceExitCall = (WebServiceFastInterceptor) exitCall;
    String propertyValue = null;
    try {
      // The first lookup on an exit call builds and stores the map. Later keys on the same exit
      // call reuse it, so their values reflect the state at that first lookup.
      Map<String,String> cacheMap = webServiceExitCall.getCachedProperties();
      if (cacheMap == null) {
        cacheMap = buildProperties(webServiceExitCall);
        webServiceExitCall.setCachedProperties(cacheMap);
      }
      // The key's name is used as-is, so it must equal one of the strings used as keys in
      // buildProperties; otherwise null is returned.
      propertyValue = cacheMap.get(key.getName());
    } catch (Exception e) {
      // On failure nothing is cached, so a later lookup on the same exit call tries to build the
      // map again.
      logger.error(strings[2] + e.toString() + strings[12] + key.getName(), e);
    }
    return propertyValue;
  }

  private Map<String,String> buildProperties(WebServiceFastInterceptor webServiceExitCall) throws Exception {
    Map<String,String> propertyValues = new HashMap<String, String>();
    Object channel = webServiceExitCall.getChannel();
    Object exchange = webServiceExitCall.getExchange();
    Object routingKey = webServiceExitCall.getRoutingKey();
    try {
      // With no channel or no connection, host and port are left out entirely;
      // generateIdentifyingProperties, by contrast, always writes a host entry.
      Object connection = (channel != null) ? ReflectionUtil.getFieldValue(channel, strings[8]) : null;
      if (connection != null) {
        Object port = ReflectionUtil.getFieldValue(connection, strings[7]);
        String ip;
        // A found host is stored, but with flowFlag set it is overwritten by the placeholder
        // strings[6], the same value used when no host is found.
        if ((ip = Profile.getHost(connection)) != null) {
          propertyValues.put(strings[5], ip);
          if (AgentFlags.flowFlag) {
            propertyValues.put(strings[5], strings[6]);
          }
        } else {
          propertyValues.put(strings[5], strings[6]);
        }
        if (port != null) {
          propertyValues.put(strings[1], port.toString());
        }
      }
      if (routingKey != null) {
        propertyValues.put(strings[0], routingKey.toString());
      }
      if (exchange != null) {
        propertyValues.put(strings[3], exchange.toString());
      }
    } catch (ReflectionException2 e) {
      if (!e.isSilent()) {
        logger.error(strings[9], e);
      }
    }
    return propertyValues;
  }

  @Override
  protected Map<String, String> generateIdentifyingProperties(
          Object invokedObject,
          String params,
          String method,
          Object[] invokedObjectParameterValue,
          Throwable invokedObjectParameterType,
          Object throwable,
          ExitCall exitCall) throws Exception {

    // Keys come from propertyName, so they are the lowercased forms built in buildPropertyNames.
    Map<String,String> propertyValues = new HashMap<String, String>();
    Object channel = invokedObject;
    try {
      Object connection = null, port = null;
      if (channel != null) {
        connection = ReflectionUtil.getFieldValue(channel, strings[8]);
        port = connection != null ? ReflectionUtil.getFieldValue(connection, strings[7]) : null;
      }
      // The argument order is exchange first, routing key second, the same order buildDisplayName
      // receives them in.
      Object exchange = invokedObjectParameterValue[0];
      Object routingKey = invokedObjectParameterValue[1];
      String ip;
      if ((ip = Profile.getHost(connection)) != null) {
        propertyValues.put(propertyName(RabbitMQExitCallConstants.HOST), ip);
        if (AgentFlags.flowFlag) {
          propertyValues.put(propertyName(RabbitMQExitCallConstants.HOST), strings[6]);
        }
      } else {
        propertyValues.put(propertyName(RabbitMQExitCallConstants.HOST), strings[6]);
      }
      if (port != null) {
        propertyValues.put(propertyName(RabbitMQExitCallConstants.PORT), port.toString());
      }
      if (routingKey != null) {
        propertyValues.put(propertyName(RabbitMQExitCallConstants.ROUTING_KEY), routingKey.toString());
      }
      if (exchange != null) {
        propertyValues.put(propertyName(RabbitMQExitCallConstants.EXCHANGE), exchange.toString());
      }
    } catch (ReflectionException2 e) {
      if (!e.isSilent()) {
        logger.error(strings[9], e);
      }
    }
    return propertyValues;
  }

  /**
   * Returns null for any constant other than HOST, PORT, ROUTING_KEY and EXCHANGE.
   */
  private static String propertyName(RabbitMQExitCallConstants prop) {
    return propertyNames.get(prop);
  }

  /**
   * Declared after propertyNames, so the four lookups here run once that map is filled.
   * identifierValues has the same length and is one static array shared by every formatDisplayName
   * call.
   */
  private static final String[] identifierNames = new String[]{
          xorDecode(toXorChars("")),
          propertyName(RabbitMQExitCallConstants.HOST),
          propertyName(RabbitMQExitCallConstants.PORT),
          propertyName(RabbitMQExitCallConstants.ROUTING_KEY),
          propertyName(RabbitMQExitCallConstants.EXCHANGE)
  };
  private static final String[] identifierValues = new String[identifierNames.length];

  /**
   * Gives other classes in this package the interceptor's logger.
   */
  static Logger getLogger() {
    return logger;
  }

  /**
   * Only a single-character input is changed here, by XOR with 0x55; other inputs pass through.
   */
  private static char[] toXorChars(String input) {
    char[] chars = input.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x55;
    }
    return chars;
  }

  // Decodes the XOR-encoded string constants.
  private static String xorDecode(char[] input) {
    // The mask repeats every five positions; index 6 gives 6 % 5 = 1, so mask 126.
    for (int i = 0, len = input.length; i < len; ++i) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 108;
          break;
        case 1:
          mask = 126;
          break;
        case 2:
          mask = 95;
          break;
        case 3:
          mask = 25;
          break;
        default:
          mask = 85;
          break;
      }
      input[i] ^= mask;
    }
    return new String(input).intern();
  }
}
