package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** Holder of exit-point subtype constants (static String fields), read by reflection; none are defined here. */
public class ExitPointConstants {
}
