/*
 * Takes the protobuf file descriptor once the library has built it. It publishes the descriptor,
 * each of the file's first 49 top-level message types, and a field accessor table for each type
 * through MessageDescriptors setters. The k-th setter pair takes the message at index k-1, in the
 * order the file declares its messages, so reordering or inserting messages in the file shifts
 * every later pairing. table derives, from each field's JSON name, the names the reflection
 * accessors use.
 */
package com.appdynamics.rest.api;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;

import java.util.List;

/** Hands the descriptors of the built file to {@link MessageDescriptors}, one accessor table per message. */
final class DescriptorAssigner implements Descriptors.FileDescriptor.InternalDescriptorAssigner {

    /**
     * The protobuf library calls this while building the file descriptor; by then root's message
     * types are resolved, so every setter below can read them.
     */
    public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
        // The root is stored first; every message descriptor below is read from it.
        MessageDescriptors.setFileDescriptor(root);
        // getMessageTypes lists only top-level messages, not nested ones, in declaration order.
        // With fewer than 49, the first missing index throws IndexOutOfBoundsException, and the
        // setters after it do not run.
        List<Descriptors.Descriptor> types = root.getMessageTypes();
        // Descriptor and table are set as a pair, so each accessor table wraps the same descriptor
        // stored beside it; table builds a new table on every call.
        MessageDescriptors.setMessageDescriptor1(types.get(0));
        MessageDescriptors.setMessageAccessorTable1(table(types.get(0)));
        MessageDescriptors.setMessageDescriptor2(types.get(1));
        MessageDescriptors.setMessageAccessorTable2(table(types.get(1)));
        MessageDescriptors.setMessageDescriptor3(types.get(2));
        MessageDescriptors.setMessageAccessorTable3(table(types.get(2)));
        MessageDescriptors.setMessageDescriptor4(types.get(3));
        MessageDescriptors.setMessageAccessorTable4(table(types.get(3)));
        MessageDescriptors.setMessageDescriptor5(types.get(4));
        MessageDescriptors.setMessageAccessorTable5(table(types.get(4)));
        MessageDescriptors.setMessageDescriptor6(types.get(5));
        MessageDescriptors.setMessageAccessorTable6(table(types.get(5)));
        MessageDescriptors.setMessageDescriptor7(types.get(6));
        MessageDescriptors.setMessageAccessorTable7(table(types.get(6)));
        MessageDescriptors.setMessageDescriptor8(types.get(7));
        MessageDescriptors.setMessageAccessorTable8(table(types.get(7)));
        MessageDescriptors.setMessageDescriptor9(types.get(8));
        MessageDescriptors.setMessageAccessorTable9(table(types.get(8)));
        MessageDescriptors.setMessageDescriptor10(types.get(9));
        MessageDescriptors.setMessageAccessorTable10(table(types.get(9)));
        MessageDescriptors.setMessageDescriptor11(types.get(10));
        MessageDescriptors.setMessageAccessorTable11(table(types.get(10)));
        MessageDescriptors.setMessageDescriptor12(types.get(11));
        MessageDescriptors.setMessageAccessorTable12(table(types.get(11)));
        MessageDescriptors.setMessageDescriptor13(types.get(12));
        MessageDescriptors.setMessageAccessorTable13(table(types.get(12)));
        // Setter numbers run one ahead of the list index: setter 14 takes index 13, the fourteenth
        // message.
        MessageDescriptors.setMessageDescriptor14(types.get(13));
        MessageDescriptors.setMessageAccessorTable14(table(types.get(13)));
        MessageDescriptors.setMessageDescriptor15(types.get(14));
        MessageDescriptors.setMessageAccessorTable15(table(types.get(14)));
        MessageDescriptors.setMessageDescriptor16(types.get(15));
        MessageDescriptors.setMessageAccessorTable16(table(types.get(15)));
        MessageDescriptors.setMessageDescriptor17(types.get(16));
        MessageDescriptors.setMessageAccessorTable17(table(types.get(16)));
        MessageDescriptors.setMessageDescriptor18(types.get(17));
        MessageDescriptors.setMessageAccessorTable18(table(types.get(17)));
        MessageDescriptors.setMessageDescriptor19(types.get(18));
        MessageDescriptors.setMessageAccessorTable19(table(types.get(18)));
        MessageDescriptors.setMessageDescriptor20(types.get(19));
        MessageDescriptors.setMessageAccessorTable20(table(types.get(19)));
        MessageDescriptors.setMessageDescriptor21(types.get(20));
        MessageDescriptors.setMessageAccessorTable21(table(types.get(20)));
        MessageDescriptors.setMessageDescriptor22(types.get(21));
        MessageDescriptors.setMessageAccessorTable22(table(types.get(21)));
        MessageDescriptors.setMessageDescriptor23(types.get(22));
        MessageDescriptors.setMessageAccessorTable23(table(types.get(22)));
        MessageDescriptors.setMessageDescriptor24(types.get(23));
        MessageDescriptors.setMessageAccessorTable24(table(types.get(23)));
        MessageDescriptors.setMessageDescriptor25(types.get(24));
        MessageDescriptors.setMessageAccessorTable25(table(types.get(24)));
        MessageDescriptors.setMessageDescriptor26(types.get(25));
        MessageDescriptors.setMessageAccessorTable26(table(types.get(25)));
        MessageDescriptors.setMessageDescriptor27(types.get(26));
        MessageDescriptors.setMessageAccessorTable27(table(types.get(26)));
        MessageDescriptors.setMessageDescriptor28(types.get(27));
        MessageDescriptors.setMessageAccessorTable28(table(types.get(27)));
        MessageDescriptors.setMessageDescriptor29(types.get(28));
        MessageDescriptors.setMessageAccessorTable29(table(types.get(28)));
        MessageDescriptors.setMessageDescriptor30(types.get(29));
        MessageDescriptors.setMessageAccessorTable30(table(types.get(29)));
        MessageDescriptors.setMessageDescriptor31(types.get(30));
        MessageDescriptors.setMessageAccessorTable31(table(types.get(30)));
        // Setter 32 takes index 31; the same offset holds for every pair in the method.
        MessageDescriptors.setMessageDescriptor32(types.get(31));
        MessageDescriptors.setMessageAccessorTable32(table(types.get(31)));
        MessageDescriptors.setMessageDescriptor33(types.get(32));
        MessageDescriptors.setMessageAccessorTable33(table(types.get(32)));
        MessageDescriptors.setMessageDescriptor34(types.get(33));
        MessageDescriptors.setMessageAccessorTable34(table(types.get(33)));
        MessageDescriptors.setMessageDescriptor35(types.get(34));
        MessageDescriptors.setMessageAccessorTable35(table(types.get(34)));
        MessageDescriptors.setMessageDescriptor36(types.get(35));
        MessageDescriptors.setMessageAccessorTable36(table(types.get(35)));
        MessageDescriptors.setMessageDescriptor37(types.get(36));
        MessageDescriptors.setMessageAccessorTable37(table(types.get(36)));
        MessageDescriptors.setMessageDescriptor38(types.get(37));
        MessageDescriptors.setMessageAccessorTable38(table(types.get(37)));
        MessageDescriptors.setMessageDescriptor39(types.get(38));
        MessageDescriptors.setMessageAccessorTable39(table(types.get(38)));
        MessageDescriptors.setMessageDescriptor40(types.get(39));
        MessageDescriptors.setMessageAccessorTable40(table(types.get(39)));
        MessageDescriptors.setMessageDescriptor41(types.get(40));
        MessageDescriptors.setMessageAccessorTable41(table(types.get(40)));
        MessageDescriptors.setMessageDescriptor42(types.get(41));
        MessageDescriptors.setMessageAccessorTable42(table(types.get(41)));
        MessageDescriptors.setMessageDescriptor43(types.get(42));
        MessageDescriptors.setMessageAccessorTable43(table(types.get(42)));
        MessageDescriptors.setMessageDescriptor44(types.get(43));
        MessageDescriptors.setMessageAccessorTable44(table(types.get(43)));
        MessageDescriptors.setMessageDescriptor45(types.get(44));
        MessageDescriptors.setMessageAccessorTable45(table(types.get(44)));
        MessageDescriptors.setMessageDescriptor46(types.get(45));
        MessageDescriptors.setMessageAccessorTable46(table(types.get(45)));
        MessageDescriptors.setMessageDescriptor47(types.get(46));
        MessageDescriptors.setMessageAccessorTable47(table(types.get(46)));
        MessageDescriptors.setMessageDescriptor48(types.get(47));
        MessageDescriptors.setMessageAccessorTable48(table(types.get(47)));
        // The last pair takes index 48, the 49th message. Any messages past it in the file get no
        // descriptor or table here.
        MessageDescriptors.setMessageDescriptor49(types.get(48));
        MessageDescriptors.setMessageAccessorTable49(table(types.get(48)));
        // Null supplies no extension registry, so the library does not re-read the file's options
        // with one.
        return null;
    }

    /** The accessor table of a message: its fields by their camel-case names, as generated code names them. */
    private static FieldAccessorTable table(Descriptors.Descriptor type) {
        // Fields come in declaration order, and the table pairs the i-th name with the i-th field,
        // so the names must keep that order.
        List<Descriptors.FieldDescriptor> fields = type.getFields();
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            // The JSON name is the field name in lower camel case; for example, request_id gives
            // requestId.
            String json = fields.get(i).getJsonName();
            // Upper-casing the first letter turns requestId into RequestId, the form found in
            // generated accessor names such as getRequestId and hasRequestId.
            names[i] = Character.toUpperCase(json.charAt(0)) + json.substring(1);
        }
        // The table only records the names here. The protobuf library resolves them against the
        // message and builder classes later, when ensureFieldAccessorsInitialized is called.
        return new FieldAccessorTable(type, names);
    }
}
