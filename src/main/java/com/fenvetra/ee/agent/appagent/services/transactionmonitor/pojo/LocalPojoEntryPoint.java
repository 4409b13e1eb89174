/*
 * Concrete local-POJO entry point that supplies identity for the inherited interception logic. Its
 * id is the ordinal of the LocalPOJOEntryPointInterceptor registry constant, its name and
 * description are fixed strings built once at class load, and its priority is 9900 - 1 = 9899.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

/**
 * Entry point interceptor for local POJO invocation.
 */
public final class LocalPojoEntryPoint
        extends AbstractPojoEntryPoint
{
  /**
   * An ordinal follows enum declaration order, so reordering the registry's Id constants changes
   * this id.
   */
  private static final int interceptorId = FastInterceptorClassRegistry.Id.LocalPOJOEntryPointInterceptor.ordinal();
  private static final String name = stringSwitch("".toCharArray());
  private static final String description = stringSwitch("".toCharArray());

  public int getInterceptorId()
  {
    return interceptorId;
  }

  public String getName()
  {
    return name;
  }

  public String getDescription()
  {
    return description;
  }

  @Override
  public int getPriority()
  {
    return super.getPriority() - 1;
  }

    /**
     * XORs each character in place with a key picked by index modulo 5, then interns the result.
     */
    private static String stringSwitch(char[] chars) {
        for (int i = 0, z = chars.length; i < z; i++) {
            switch (i % 5) {
                case 0: chars[i] ^= 21; break;
                case 1: chars[i] ^= 77; break;
                case 2: chars[i] ^= 109; break;
                case 3: chars[i] ^= 73; break;
                default: chars[i] ^= 2; break;
            }
        }
        return new String(chars).intern() ;
    }
}
