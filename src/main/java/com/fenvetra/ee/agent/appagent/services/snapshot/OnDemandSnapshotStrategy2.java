/*
 * Supplies the on-demand snapshot policy: evaluate returns one shared snapshot-enabled config when
 * a snapshot was requested and the time argument is positive, and the shared default config
 * otherwise. The enabled config is built once at class load, after the policy name is decoded.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

public class OnDemandSnapshotStrategy2
  implements SnapshotStrategy
{
  private static final SnapshotConfig2 config;
  private static final String policyName;
  
  static {
    // XOR-decodes the policy name with a five-value rotating key.
    char[] cs = "".toCharArray();
    int length = cs.length;
    char[] cs1 = cs;
    for (int i = 0; (length = length) > i; i++) {
      char[] cs2 = cs1;
      int i1 = i;
      char c = cs2[i1];
      int i2;
      switch (i % 5) {
        case 0:
          i2 = 56;
          break;
        case 1:
          i2 = 33;
          break;
        case 2:
          i2 = 59;
          break;
        case 3:
          i2 = 63;
          break;
        default:
          i2 = 12;
          break;
      }
      cs2[i1] = (char) (c ^ i2);
    }
    String s = new String(cs1).intern();
    int i = length;
    policyName = s;
    // Must follow the assignment of policyName, which the config captures when it is built.
    config = new SnapshotConfig2(true, policyName);
  }

  public SnapshotPolicy getPolicy()
  {
    return SnapshotPolicy.ON_DEMAND;
  }

  public void updateConfigurations(BTConfigurations btConfigurations) {
  }

  public SnapshotConfig2 evaluate(TransactionContext4 ctx, long time) {
    SnapshotConfig2 ret;
    // Time is tested first, so ctx is only read when time is above zero; a zero or negative time
    // gives the default config even when a snapshot was requested.
    if ((time > 0L) && (ctx.isSnapshotRequested())) {
      ret = config;
    } else {
      ret = SnapshotConfig2.defaultInstance;
    }
    return ret;
  }
}
