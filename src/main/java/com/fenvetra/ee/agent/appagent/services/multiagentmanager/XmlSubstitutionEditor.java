package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * Replaces every occurrence of one text by another in the agent configuration XML. The pair is
 * given as {@code text|replacement}.
 */
class XmlSubstitutionEditor implements XmlEditor {

    private final String text;

    private final String replacement;

    /**
     * @throws IllegalArgumentException if the pair has no '|' or an empty text
     */
    XmlSubstitutionEditor(String pair) {
        int at = pair.indexOf('|');
        if (at <= 0) {
            throw new IllegalArgumentException("Not a substitution pair: " + pair);
        }
        text = pair.substring(0, at);
        replacement = pair.substring(at + 1);
    }

    public String edit(String line) {
        return line.replace(text, replacement);
    }
}
