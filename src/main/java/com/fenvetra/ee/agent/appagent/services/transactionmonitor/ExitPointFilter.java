package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConstantKeys;

import java.util.EnumSet;
import java.util.Set;

/**
 * Tells which exit points are named by their subtype (the name their rule gives them) rather than by their type: those
 * of the custom exit point types. Their backends are found by the detector of the subtype, and their metrics and
 * correlation carry the subtype.
 */
public class ExitPointFilter {

    private final Set<TransactionExitPointType> namedBySubType =
            EnumSet.of(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM_ASYNC);

    public boolean isSubTypeAllowed(TransactionExitPointType exitPointType, String subType) {
        return subType != null && subType.length() > 0 && namedBySubType.contains(exitPointType);
    }

    public boolean usesDynamicDetector(TransactionExitPointType exitPointType, String subType) {
        return isSubTypeAllowed(exitPointType, subType);
    }

    public boolean matches(TransactionExitPointType exitPointType, String name) {
        return isSubTypeAllowed(exitPointType, name);
    }

    /** @return the subtype where it names the exit point, else the name of the type */
    public String resolveName(TransactionExitPointType exitPointType, String subType) {
        return isSubTypeAllowed(exitPointType, subType) ? subType : ConstantKeys.nameOf(exitPointType, exitPointType);
    }
}
