package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * What a transaction definition of the agent's XML configuration says of the methods that one of its
 * bindings selects: how the transaction or backend is named there (a label and the number of name nodes,
 * custom naming, the name matched further down), its display name, depth and action.
 */
public class ExitCallDefinition {
    private String label;
    private int nodeCount;
    private boolean customNaming;
    private MatchedNameRef matchedNameRef;
    private String displayName;
    private int depth;
    private boolean enabled;
    private int action;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getNodeCount() {
        return nodeCount;
    }

    public void setNodeCount(int nodeCount) {
        this.nodeCount = nodeCount;
    }

    public boolean isCustomNaming() {
        return customNaming;
    }

    public void setCustomNaming(boolean customNaming) {
        this.customNaming = customNaming;
    }

    public void setMatchedNameRef(MatchedNameRef matchedNameRef) {
        this.matchedNameRef = matchedNameRef;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The action of the definition's exit point; 5 and 6 are the exit points whose backend name is corrected. */
    public int getAction() {
        return action;
    }

    @Override
    public String toString() {
        return "ExitCallDefinition[label=" + label + ", nodes=" + nodeCount + ", customNaming=" + customNaming
                + ", matched=" + matchedNameRef + ", displayName=" + displayName + ", depth=" + depth
                + ", enabled=" + enabled + "]";
    }
}
