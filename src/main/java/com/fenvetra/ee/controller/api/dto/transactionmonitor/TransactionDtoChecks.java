package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import java.lang.reflect.Array;
import java.util.Collection;

/** Rules on the values of transaction DTOs. */
public class TransactionDtoChecks {

    /** Whether a value is its type's default: null, zero, false or empty; such values are not sent. */
    public static boolean isDefault(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0;
        }
        if (value instanceof Boolean) {
            return !((Boolean) value);
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }
}
