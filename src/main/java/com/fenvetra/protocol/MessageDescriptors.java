/*
 * Holds the protobuf descriptors for one .proto file: a FileDescriptor plus ten message Descriptor
 * and FieldAccessorTable pairs, all kept in static fields. When the class loads, its static
 * initializer decodes three string parts in place and passes them to
 * Descriptors.FileDescriptor.internalBuildGeneratedFileFrom. That call also takes the RestProto
 * and Common file descriptors as dependencies and a DescriptorAssigner. The package-private
 * setters store values into the shared static fields, and the getters read them back with no
 * checks, so a getter returns null until its setter has run.
 */
package com.fenvetra.protocol;

import appdynamics.pb.Common;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;
import com.fenvetra.ee.rest.controller.RestProto;

/**
 * Final with a private constructor, so it is never instantiated and all of its state is static.
 */
public final class MessageDescriptors {
    private static Descriptors.Descriptor messageDescriptor1;
    private static GeneratedMessage.FieldAccessorTable messageTable1;
    private static Descriptors.Descriptor messageDescriptor2;
    private static GeneratedMessage.FieldAccessorTable messageTable2;
    private static Descriptors.Descriptor messageDescriptor3;
    private static GeneratedMessage.FieldAccessorTable messageTable3;
    private static Descriptors.Descriptor messageDescriptor4;
    private static GeneratedMessage.FieldAccessorTable messageTable4;
    private static Descriptors.Descriptor messageDescriptor5;
    private static GeneratedMessage.FieldAccessorTable messageTable5;
    private static Descriptors.Descriptor messageDescriptor6;
    private static GeneratedMessage.FieldAccessorTable messageTable6;
    private static Descriptors.Descriptor messageDescriptor7;
    private static GeneratedMessage.FieldAccessorTable messageTable7;
    private static Descriptors.Descriptor messageDescriptor8;
    private static GeneratedMessage.FieldAccessorTable messageTable8;
    private static Descriptors.Descriptor messageDescriptor9;
    private static GeneratedMessage.FieldAccessorTable messageTable9;
    private static Descriptors.Descriptor messageDescriptor10;
    private static GeneratedMessage.FieldAccessorTable messageTable10;
    /**
     * Set only through setFileDescriptor and returned unchanged by the public getFileDescriptor.
     */
    private static Descriptors.FileDescriptor fileDescriptor;

    private MessageDescriptors() {
    }

    /**
     * Adds nothing to the registry passed in; the argument is ignored.
     */
    public static void registerAllExtensions(ExtensionRegistry extensionRegistry) {
    }

    public static Descriptors.FileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }

    /**
     * Each numbered getter pairs with the setter of the same number below, and the Descriptor and
     * FieldAccessorTable sharing a number belong together.
     */
    static Descriptors.Descriptor getMessageDescriptor1() {
        return messageDescriptor1;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable1() {
        return messageTable1;
    }

    static Descriptors.Descriptor getMessageDescriptor2() {
        return messageDescriptor2;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable2() {
        return messageTable2;
    }

    static Descriptors.Descriptor getMessageDescriptor3() {
        return messageDescriptor3;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable3() {
        return messageTable3;
    }

    static Descriptors.Descriptor getMessageDescriptor4() {
        return messageDescriptor4;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable4() {
        return messageTable4;
    }

    static Descriptors.Descriptor getMessageDescriptor5() {
        return messageDescriptor5;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable5() {
        return messageTable5;
    }

    static Descriptors.Descriptor getMessageDescriptor6() {
        return messageDescriptor6;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable6() {
        return messageTable6;
    }

    static Descriptors.Descriptor getMessageDescriptor7() {
        return messageDescriptor7;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable7() {
        return messageTable7;
    }

    static Descriptors.Descriptor getMessageDescriptor8() {
        return messageDescriptor8;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable8() {
        return messageTable8;
    }

    static Descriptors.Descriptor getMessageDescriptor9() {
        return messageDescriptor9;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable9() {
        return messageTable9;
    }

    static Descriptors.Descriptor getMessageDescriptor10() {
        return messageDescriptor10;
    }

    static GeneratedMessage.FieldAccessorTable getMessageTable10() {
        return messageTable10;
    }

    /**
     * Returns its argument after storing it, so a caller can assign the field and use the value in
     * one expression; the same holds for every setter below.
     */
    static Descriptors.FileDescriptor setFileDescriptor(Descriptors.FileDescriptor descriptor) {
        fileDescriptor = descriptor;
        return descriptor;
    }

    /**
     * No null check or guard against reassignment: a later call simply overwrites the earlier
     * descriptor.
     */
    static Descriptors.Descriptor setMessageDescriptor1(Descriptors.Descriptor descriptor) {
        messageDescriptor1 = descriptor;
        return descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable1(GeneratedMessage.FieldAccessorTable table) {
        messageTable1 = table;
        return table;
    }

    static Descriptors.Descriptor setMessageDescriptor2(Descriptors.Descriptor descriptor) {
        messageDescriptor2 = descriptor;
        return descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable2(GeneratedMessage.FieldAccessorTable table) {
        messageTable2 = table;
        return table;
    }

    static Descriptors.Descriptor setMessageDescriptor3(Descriptors.Descriptor descriptor) {
        messageDescriptor3 = descriptor;
        return descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable3(GeneratedMessage.FieldAccessorTable table) {
        messageTable3 = table;
        return table;
    }

    static Descriptors.Descriptor setMessageDescriptor4(Descriptors.Descriptor descriptor) {
        messageDescriptor4 = descriptor;
        return descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable4(GeneratedMessage.FieldAccessorTable table) {
        messageTable4 = table;
        return table;
    }

    static Descriptors.Descriptor setMessageDescriptor5(Descriptors.Descriptor descriptor) {
        messageDescriptor5 = descriptor;
        return descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable5(GeneratedMessage.FieldAccessorTable table) {
        messageTable5 = table;
        return table;
    }

    static Descriptors.Descriptor setMessageDescriptor6(Descriptors.Descriptor descriptor) {
        messageDescriptor6 = descriptor;
        return descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable6(GeneratedMessage.FieldAccessorTable table) {
        messageTable6 = table;
        return table;
    }

    static Descriptors.Descriptor setMessageDescriptor7(Descriptors.Descriptor descriptor) {
        messageDescriptor7 = descriptor;
        return descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable7(GeneratedMessage.FieldAccessorTable table) {
        messageTable7 = table;
        return table;
    }

    static Descriptors.Descriptor setMessageDescriptor8(Descriptors.Descriptor descriptor) {
        messageDescriptor8 = descriptor;
        return descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable8(GeneratedMessage.FieldAccessorTable table) {
        messageTable8 = table;
        return table;
    }

    static Descriptors.Descriptor setMessageDescriptor9(Descriptors.Descriptor descriptor) {
        messageDescriptor9 = descriptor;
        return descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable9(GeneratedMessage.FieldAccessorTable table) {
        messageTable9 = table;
        return table;
    }

    static Descriptors.Descriptor setMessageDescriptor10(Descriptors.Descriptor descriptor) {
        messageDescriptor10 = descriptor;
        return descriptor;
    }

    static GeneratedMessage.FieldAccessorTable setMessageTable10(GeneratedMessage.FieldAccessorTable table) {
        messageTable10 = table;
        return table;
    }

    static {
        // The decoded output keeps the order of these parts, and internalBuildGeneratedFileFrom
        // joins its parts in array order before parsing them, so reordering the parts would
        // corrupt the descriptor data.
        String[] encodedParts = new String[]{"", "", ""};
        String[] descriptorDataParts = new String[3];
        // Each part is XOR-decoded with a repeating five-value key.
        for (int part = 0; part < encodedParts.length; part++) {
            // toCharArray returns a new array, so decoding in place leaves the source string
            // unchanged.
            char[] rawDescriptorData = encodedParts[part].toCharArray();
            for (int i = 0; i < rawDescriptorData.length; i++) {
                // The key position restarts every five characters. For example, i = 7 gives 7 % 5
                // = 2 and so key 122, while i = 5 gives position 0 and so key 76.
                int dl1 = i % 5;
                int x = (dl1 == 0) ? 76 : (
                        (dl1 == 1) ? 4 : (
                                (dl1 == 2) ? 122 : (
                                        (dl1 == 3) ? 81 : 49)));
                // Both operands fit in 16 bits, so the cast back to char loses nothing. XOR-ing
                // again with the same key at the same index would restore the original character.
                rawDescriptorData[i] = (char) (rawDescriptorData[i] ^ x);
            }
            // intern returns the pooled canonical instance of the decoded text. The result lands
            // at the same index as its source part.
            descriptorDataParts[part] = (new String(rawDescriptorData)).intern();
        }
        DescriptorAssigner assigner = new DescriptorAssigner();
        // The dependency descriptors are fetched first, which loads RestProto and Common before
        // this file is built. The library resolves this file's imports against that array, and
        // after building the FileDescriptor it hands it to the assigner. If the decoded bytes do
        // not parse as a valid file descriptor, the exception escapes the static initializer and
        // class loading fails.
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorDataParts, new Descriptors.FileDescriptor[]{RestProto.getDescriptor(), Common.getDescriptor()}, assigner);
    }
}
