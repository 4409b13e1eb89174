/*
 * Static holder for a protobuf file descriptor and for the descriptors and field accessor tables
 * of one message and its nested type. Class initialization runs the static block, which asks the
 * protobuf runtime to build the file descriptor with no dependencies. The runtime passes the
 * result to RestDescriptorAssigner, which fills the static fields through the package-private
 * setters. Callers outside the package reach only getDescriptor and registerAllExtensions; the
 * other getters serve generated code in this package.
 */
package com.fenvetra.ee.rest.controller;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;

public final class RestProto {

    private RestProto() {
    }

    /**
     * The body is empty, so nothing is added to the given registry.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    static com.google.protobuf.Descriptors.Descriptor getMessageDescriptor() {
        return messageDescriptor;
    }

    static FieldAccessorTable getMessageFieldAccessorTable() {
        return messageFieldAccessorTable;
    }

    static com.google.protobuf.Descriptors.Descriptor getNestedDescriptor() {
        return nestedDescriptor;
    }

    static FieldAccessorTable getNestedFieldAccessorTable() {
        return nestedFieldAccessorTable;
    }

    /**
     * Each setter returns the value it assigns, so the assignment can be used as an expression.
     */
    static com.google.protobuf.Descriptors.FileDescriptor setDescriptor(com.google.protobuf.Descriptors.FileDescriptor argValue) {
        return descriptor = argValue;
    }

    static com.google.protobuf.Descriptors.Descriptor setMessageDescriptor(com.google.protobuf.Descriptors.Descriptor argValue) {
        return messageDescriptor = argValue;
    }

    static FieldAccessorTable setMessageFieldAccessorTable(FieldAccessorTable argValue) {
        return messageFieldAccessorTable = argValue;
    }

    static com.google.protobuf.Descriptors.Descriptor setNestedDescriptor(com.google.protobuf.Descriptors.Descriptor argValue) {
        return nestedDescriptor = argValue;
    }

    static FieldAccessorTable setNestedFieldAccessorTable(FieldAccessorTable argValue) {
        return nestedFieldAccessorTable = argValue;
    }

    private static com.google.protobuf.Descriptors.Descriptor messageDescriptor;
    private static FieldAccessorTable messageFieldAccessorTable;
    private static com.google.protobuf.Descriptors.Descriptor nestedDescriptor;
    private static FieldAccessorTable nestedFieldAccessorTable;
    private static com.google.protobuf.Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = new String[]{""};
        com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new RestDescriptorAssigner();
        // The empty dependency array means the descriptor may refer to no other file descriptor;
        // the runtime calls assigner.assignDescriptors on the built result before returning.
        com.google.protobuf.Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new com.google.protobuf.Descriptors.FileDescriptor[0], assigner);
    }
}
