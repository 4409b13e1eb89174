/*
 * Builds two reusable instances of a properties class and hands one back in place of a caller's
 * object. Both are made once per context through the class's public 14-argument constructor, and
 * each gets this context's own HashMap in a reflected map field, so later map edits change those
 * instances directly. resolve compares the target with a static field value captured at
 * construction. On a match it returns the secondary instance carrying the destination name;
 * otherwise it copies the named fields and the map entries of the target into the primary instance
 * and returns that.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RequestContext
{
  private static final String[] strings = { decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };

  private static final Logger log = Logger.getLogger(decode(toChars("")));

  // Names of the fields copied from the original properties object.
  private static final String[] names = { decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };
  private final WeakReference<Object> targetRef;
  private final Object primary;
  private final Object secondary;
  private final HashMap<String, Object> primaryProps = new HashMap();
  private final HashMap<String, Object> secondaryProps = new HashMap();

  public RequestContext(Class type) throws Exception { boolean q = AgentFlags.flowFlag;
    // getConstructor needs a public constructor with exactly these 14 parameter types, in this
    // order; if none exists the exception propagates out of this constructor.
    Constructor ctor = type.getConstructor(new Class[] { String.class, String.class, Map.class, Integer.class, Integer.class, String.class, String.class, String.class, String.class, Date.class, String.class, String.class, String.class, String.class });

    // Fourteen nulls, one per parameter; the real values arrive later through field copies and the
    // shared maps.
    this.primary = ctor.newInstance(new Object[] { null, null, null, null, null, null, null, null, null, null, null, null, null, null });

    this.secondary = ctor.newInstance(new Object[] { null, null, null, null, null, null, null, null, null, null, null, null, null, null });

    // Installing the context's maps means primaryProps.clear and put act on the instance's own
    // properties.
    ReflectionUtil.setFieldValue(this.primary, strings[5], this.primaryProps, false);

    ReflectionUtil.setFieldValue(this.secondary, strings[5], this.secondaryProps, false);

    Object target = ReflectionUtil.getStaticFieldValue(strings[4], type.getClassLoader(), strings[6]);

    // Held weakly, so once that object is collected get() returns null and a non-null target
    // always takes the bindTarget path.
    this.targetRef = new WeakReference(target);
    if (q) {
      AgentFlags.flowCounter += 1;
    } }

  public Object resolve(Object target, String destName) throws ReflectionException {
    // Identity comparison, not equals.
    if (target == this.targetRef.get()) {
      return markName(destName);
    }
    return bindTarget(target, destName);
  }

  public void reset(Object newTarget)
  {
    // Any object other than this context's primary is ignored; copied fields stay as they are and
    // only the map is emptied.
    if (this.primary == newTarget) {
      this.primaryProps.clear();
      if (log.isDebugEnabled())
        log.debug(strings[3]);
    }
  }

  private void copyProperty(String fieldName, Object from, Object to)
    throws ReflectionException
  {
    Object val = ReflectionUtil.getFieldValue(from, fieldName);
    // Null values are skipped, so a field copied from an earlier target keeps its old value when
    // the new target's field is null.
    if (val != null)
      ReflectionUtil.setFieldValue(to, fieldName, val, false);
  }

  private Object markName(String destName)
  {
    // Only this one key is written, so the secondary map keeps nothing else.
    this.secondaryProps.put(strings[2], destName);
    if (log.isDebugEnabled()) {
      log.debug(strings[0] + destName + strings[1]);
    }

    return this.secondary;
  }

  private Object bindTarget(Object target, String destName) throws ReflectionException
  {
    boolean q = AgentFlags.flowFlag;
    // Copies up to 13 named fields; with the flag set the loop stops after the first.
    int i = 0; for (int len = names.length; i < len; i++) {
      copyProperty(names[i], target, this.primary);
      if (q)
        break;
    }
    Map props = (Map)ReflectionUtil.getFieldValue(target, strings[5]);

    // Entries from earlier calls stay unless a key is overwritten here or reset clears the map; a
    // null map adds nothing.
    if (props != null)
      this.primaryProps.putAll(props);
    // Put after putAll so the destination name wins over any entry under the same key from the
    // target.
    this.primaryProps.put(strings[2], destName);
    if (log.isDebugEnabled()) {
      log.debug(strings[0] + destName + strings[7]);
    }

    return this.primary;
  }

  private static char[] toChars(String s) {
    char[] b = s.toCharArray();
    if (b.length == 1) {
      // Only a one-character input is changed, by XOR with 0x16.
      b[0] = ((char)(b[0] ^ 0x16));
    }
    return b;
  }

  // Decodes an obfuscated string constant with a repeating five-value XOR key.
  private static String decode(char[] b) {
    int len = b.length;
    for (int i = 0; len > i; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 90;
          break;
        case 1:
          key = 97;
          break;
        case 2:
          key = 95;
          break;
        case 3:
          key = 72;
          break;
        default:
          key = 22;
          break;
      }
      // Example: i = 6 gives 6 % 5 = 1 and key 97.
      b[i] = ((char)(b[i] ^ key));
    }
    return new String(b).intern();
  }
}
