package com.fenvetra.ee.agent;

import com.fenvetra.ee.util.AgentException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders the script that the agent injects into pages from the template the controller sends:
 * each {@code ${name}} of the template is replaced by the value of that name (applicationKey,
 * beaconUrl, jsUrl, externalJsFetchUrl, scriptTag).
 */
public final class AgentHelper {

    private static final AgentHelper INSTANCE = new AgentHelper();
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}");
    private static final String TEMPLATE = "template";

    private AgentHelper() {
    }

    public static AgentHelper getInstance() {
        return INSTANCE;
    }

    /** The template and the values that its placeholders name. */
    public Map<String, String> buildConfig(String template, String applicationKey, String beaconUrl, String jsUrl,
                                           String externalJsFetchUrl, String scriptTag) {
        Map<String, String> config = new LinkedHashMap<String, String>();
        config.put(TEMPLATE, template);
        config.put("applicationKey", applicationKey);
        config.put("beaconUrl", beaconUrl);
        config.put("jsUrl", jsUrl);
        config.put("externalJsFetchUrl", externalJsFetchUrl);
        config.put("scriptTag", scriptTag);
        return config;
    }

    /** The template with its placeholders replaced; a placeholder of no known name is an error. */
    public String render(Map<String, String> config) throws AgentException {
        String template = config.get(TEMPLATE);
        if (template == null) {
            throw new AgentException("No script template");
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            if (TEMPLATE.equals(name) || !config.containsKey(name)) {
                throw new AgentException("Unknown placeholder in the script template: " + name);
            }
            String value = config.get(name);
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
