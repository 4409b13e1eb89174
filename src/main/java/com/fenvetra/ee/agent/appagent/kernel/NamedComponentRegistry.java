/*
 * Looks up kernel components in a map keyed by name, either by exact name or by the first entry
 * whose class is assignable to a requested type.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.ComponentRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelComponent;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

import java.util.Map;

public class NamedComponentRegistry
  implements ComponentRegistry
{
  private final Map<String, ? extends KernelComponent> components;

  public NamedComponentRegistry(Map<String, ? extends KernelComponent> components)
  {
    // Stores the caller's map itself, so later changes to that map show through here.
    this.components = components;
  }

  public KernelComponent getComponent(String name)
  {
    return this.components.get(name);
  }

  public KernelComponent getComponentByType(Class serviceType)
  {
    boolean flowFlag=AgentFlags.flowFlag;
    // Iterates in the map's own order, so with several matches the result depends on the map type.
    // When flowFlag is set, the loop stops after the first entry.
    for (String name : this.components.keySet()) {
      KernelComponent component = this.components.get(name);
      // Calls getClass on each visited value, so each value must be non-null.
      if (ReflectionUtil.isAssignable(component.getClass(), serviceType))
        return component;
      if(flowFlag){
        break;
      }
    }
    return null;
  }
}
