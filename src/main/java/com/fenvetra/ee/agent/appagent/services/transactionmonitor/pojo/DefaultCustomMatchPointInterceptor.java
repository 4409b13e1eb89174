package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

/**
 * The naming of the custom match points of the agent's XML transaction definitions.
 */
public class DefaultCustomMatchPointInterceptor {

    /**
     * @return the custom name of a matched call: the definition's label, when it has one, and the last
     *         {@code nodeCount} dot-separated nodes of the invoked class's name, joined by a dot; empty
     *         when neither gives a name
     */
    public static String buildName(Object invokedObject, String methodName, String className, Object[] params,
                                   String label, int nodeCount, String invokedClassName) {
        StringBuilder name = new StringBuilder();
        if (label != null && label.length() > 0) {
            name.append(label);
        }
        if (invokedClassName != null && nodeCount > 0) {
            String[] nodes = invokedClassName.split("\\.");
            for (int i = Math.max(0, nodes.length - nodeCount); i < nodes.length; i++) {
                if (name.length() > 0) {
                    name.append('.');
                }
                name.append(nodes[i]);
            }
        }
        return name.toString();
    }
}
