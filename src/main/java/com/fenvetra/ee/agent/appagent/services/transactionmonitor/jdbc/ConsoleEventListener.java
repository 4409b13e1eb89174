/*
 * Listens for class events and prints each reported one to standard output as a fixed prefix
 * followed by the event's name. Handled method calls are ignored. The prefix is built once when
 * the class loads and is shared by every instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;

class ConsoleEventListener
  implements CallListener
{
  private static final String MESSAGE_PREFIX;

  /**
   * Each character is XORed with one of five keys chosen by its position modulo 5, so the sixth
   * character reuses the first key, and the interned result becomes the prefix.
   */
  static
  {
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 117;
          break;
        case 1:
          key = 26;
          break;
        case 2:
          key = 51;
          break;
        case 3:
          key = 101;
          break;
        default:
          key = 9;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    MESSAGE_PREFIX = new String(chars).intern();
  }

  public void reportEvent(ClassEvent event, CallKey callKey)
  {
    System.out.println(MESSAGE_PREFIX + event.getName() + "");
  }

  /**
   * Nothing is done per method call; only reportEvent produces output.
   */
  public void handleEvent(ClassEvent event, CallInfo callInfo, MethodDescriptor methodEvent, CallKey callKey)
  {
  }
}
