/*
 * Once protobuf has built the file descriptor, stores the file and its first ten message
 * descriptors in MessageDescriptors, each with an accessor table. The tables come from table,
 * which derives accessor names from each field's JSON name. Position in getMessageTypes decides
 * which setter receives which message, so the setters depend on the order in which messages are
 * declared in the file.
 */
package com.fenvetra.protocol;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;

import java.util.List;

/** Hands the descriptors of the built file to {@link MessageDescriptors}, one accessor table per message. */
final class DescriptorAssigner implements Descriptors.FileDescriptor.InternalDescriptorAssigner {

    public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
        MessageDescriptors.setFileDescriptor(root);
        List<Descriptors.Descriptor> types = root.getMessageTypes();
        // Indexes 0 through 9 are read by position: a file with fewer than ten message types
        // throws IndexOutOfBoundsException, and any message after the tenth is not stored.
        MessageDescriptors.setMessageDescriptor1(types.get(0));
        MessageDescriptors.setMessageTable1(table(types.get(0)));
        MessageDescriptors.setMessageDescriptor2(types.get(1));
        MessageDescriptors.setMessageTable2(table(types.get(1)));
        MessageDescriptors.setMessageDescriptor3(types.get(2));
        MessageDescriptors.setMessageTable3(table(types.get(2)));
        MessageDescriptors.setMessageDescriptor4(types.get(3));
        MessageDescriptors.setMessageTable4(table(types.get(3)));
        MessageDescriptors.setMessageDescriptor5(types.get(4));
        MessageDescriptors.setMessageTable5(table(types.get(4)));
        MessageDescriptors.setMessageDescriptor6(types.get(5));
        MessageDescriptors.setMessageTable6(table(types.get(5)));
        MessageDescriptors.setMessageDescriptor7(types.get(6));
        MessageDescriptors.setMessageTable7(table(types.get(6)));
        MessageDescriptors.setMessageDescriptor8(types.get(7));
        MessageDescriptors.setMessageTable8(table(types.get(7)));
        MessageDescriptors.setMessageDescriptor9(types.get(8));
        MessageDescriptors.setMessageTable9(table(types.get(8)));
        MessageDescriptors.setMessageDescriptor10(types.get(9));
        MessageDescriptors.setMessageTable10(table(types.get(9)));
        // Returns null, so no extension registry is handed back to protobuf.
        return null;
    }

    /** The accessor table of a message: its fields by their camel-case names, as generated code names them. */
    private static FieldAccessorTable table(Descriptors.Descriptor type) {
        List<Descriptors.FieldDescriptor> fields = type.getFields();
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            String json = fields.get(i).getJsonName();
            // The JSON name is already lower camel case, so only its first letter is raised: a
            // field order_id has JSON name orderId and becomes OrderId, the suffix the generated
            // getOrderId uses.
            names[i] = Character.toUpperCase(json.charAt(0)) + json.substring(1);
        }
        return new FieldAccessorTable(type, names);
    }
}
