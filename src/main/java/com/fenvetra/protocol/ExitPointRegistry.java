package com.fenvetra.protocol;

import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The fallback exit points that apply before the controller sends its own, as views of class name to
 * definitions: the regular ones and the turbo ones. No fallback definitions ship with this build.
 */
public class ExitPointRegistry {

    public static List<Map<String, List<CustomExitPointDefinition>>> getExitPoints() {
        return Collections.emptyList();
    }

    public static List<Map<String, List<CustomExitPointDefinition>>> getTurboExitPoints() {
        return Collections.emptyList();
    }
}
