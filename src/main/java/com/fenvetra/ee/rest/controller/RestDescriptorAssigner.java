/*
 * Protobuf calls this back while it builds the RestProto file descriptor. It stores the root in
 * RestProto, takes the first message type and that message's first nested type, and builds a field
 * accessor table for each from the names in constants.
 */
package com.fenvetra.ee.rest.controller;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;
import com.fenvetra.ee.agent.util.AgentFlags;

final class RestDescriptorAssigner implements com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner {

    public ExtensionRegistry assignDescriptors(com.google.protobuf.Descriptors.FileDescriptor root) {
        boolean flag = AgentFlags.toggleFlag;
        RestProto.setDescriptor(root);
        // Order matters: each step reads, through RestProto's getters, the descriptor set by the
        // step before it.
        RestProto.setMessageDescriptor(RestProto.getDescriptor().getMessageTypes().get(0));
        RestProto.setMessageFieldAccessorTable(new FieldAccessorTable(
                RestProto.getMessageDescriptor(), new String[]{constants[0]}));
        RestProto.setNestedDescriptor(RestProto.getMessageDescriptor().getNestedTypes().get(0));
        RestProto.setNestedFieldAccessorTable(new FieldAccessorTable(
                RestProto.getNestedDescriptor(), new String[]{constants[2], constants[1]}));
        if (AgentFlags.toggleMode != 0) {
            AgentFlags.toggleFlag = !flag;
        }
        // Returning null tells the protobuf runtime that there is no extension registry to
        // re-parse the descriptor with.
        return null;
    }

    private static final String[] constants = new String[]{""
            .intern(),
            ""
            .intern(),
            ""
            .intern()};
}
