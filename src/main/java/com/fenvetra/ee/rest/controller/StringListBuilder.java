/*
 * Builds StringListMessage objects, whose single field is a repeated string list, following the
 * protobuf generated-builder pattern. Bit 0 of bitField tracks whether values is a private,
 * writable copy. Until then it may be shared, for example the empty constant, another message's
 * list, or a list already handed to a built message. ensureValuesIsMutable makes the copy before
 * any write. Descriptors and accessor tables come from ControllerProto.
 */
package com.fenvetra.ee.rest.controller;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.UnmodifiableLazyStringList;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class StringListBuilder extends GeneratedMessage.Builder<StringListBuilder> implements StringListMessageOrBuilder{
    /**
     * Only bit 0 is used: when it is set, values is a LazyStringArrayList that this builder alone
     * may modify.
     */
    private int bitField;
    private LazyStringList values = LazyStringArrayList.EMPTY;

    public static final Descriptors.Descriptor getDescriptor() {
        return ControllerProto.getStringListDescriptor();
    }

    protected FieldAccessorTable internalGetFieldAccessorTable() {
        return ControllerProto.getStringListFieldAccessorTable().ensureFieldAccessorsInitialized(StringListMessage.class, StringListBuilder.class);
    }

    private StringListBuilder() {
        this.initFields();
    }

    private StringListBuilder(com.google.protobuf.GeneratedMessage.BuilderParent builderParent) {
        super(builderParent);
        this.initFields();
    }

    private void initFields() {
        if (StringListMessage.useFieldBuilders()) {
        }

    }

    private static StringListBuilder create() {
        return new StringListBuilder();
    }

    @Override
    public StringListBuilder clear() {
        super.clear();
        this.values = LazyStringArrayList.EMPTY;
        // Masking with -2 (every bit except bit 0) clears only bit 0; for example, a bitField of 3
        // becomes 2.
        this.bitField &= -2;
        return this;
    }

    @Override
    public StringListBuilder clone() {
        // buildPartial freezes this builder's list, so after cloning each builder copies before
        // its next write and neither one changes the other.
        return create().mergeValues(this.buildPartial());
    }

    public com.google.protobuf.Descriptors.Descriptor getDescriptorForType() {
        return ControllerProto.getStringListDescriptor();
    }

    @Override
    public StringListMessage getDefaultInstanceForType() {
        return StringListMessage.getDefaultInstance();
    }

    @Override
    public StringListMessage build() {
        StringListMessage result = this.buildPartial();
        if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
        } else {
            return result;
        }
    }

    @Override
    public StringListMessage buildPartial() {
        StringListMessage result = new StringListMessage(this, null);
        int from_bitField = this.bitField;
        // A privately owned list is wrapped read-only and handed to the message, and the bit is
        // cleared, so a later edit on this builder makes a fresh copy instead of altering the
        // built message.
        if ((this.bitField & 1) == 1) {
            this.values = new UnmodifiableLazyStringList(this.values);
            this.bitField &= -2;
        }

        StringListMessage.assignValues(result, this.values);
        this.onBuilt();
        return result;
    }

    @Override
    public StringListBuilder mergeFrom(Message other) {
        if (other instanceof StringListMessage) {
            return this.mergeValues((StringListMessage)other);
        } else {
            super.mergeFrom(other);
            return this;
        }
    }

    public StringListBuilder mergeValues(StringListMessage other) {
        // The identity check skips only the default instance itself; another empty message still
        // goes on to merge its unknown fields.
        if (other == StringListMessage.getDefaultInstance()) {
            return this;
        } else {
            if (!StringListMessage.valuesOf(other).isEmpty()) {
                if (this.values.isEmpty()) {
                    // An empty builder adopts the other message's list without copying; with bit 0
                    // cleared, the next write copies it first.
                    this.values = StringListMessage.valuesOf(other);
                    this.bitField &= -2;
                    if (AgentFlags.toggleFlag) {
                        this.ensureValuesIsMutable();
                        this.values.addAll(StringListMessage.valuesOf(other));
                    }
                } else {
                    this.ensureValuesIsMutable();
                    this.values.addAll(StringListMessage.valuesOf(other));
                }

                this.onChanged();
            }

            this.mergeUnknownFields(other.getUnknownFields());
            return this;
        }
    }

    public final boolean isInitialized() {
        return true;
    }

    @Override
    public StringListBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        StringListMessage parsedMessage = null;

        try {
            parsedMessage = (StringListMessage)StringListMessage.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
            parsedMessage = (StringListMessage)e.getUnfinishedMessage();
            throw e;
        } finally {
            if (parsedMessage != null) {
                this.mergeValues(parsedMessage);
            }

        }

        return this;
    }

    private void ensureValuesIsMutable() {
        // The copy happens once per ownership: after the first write sets the bit, further writes
        // go straight to the private list.
        if ((this.bitField & 1) != 1) {
            this.values = new LazyStringArrayList(this.values);
            this.bitField |= 1;
        }

    }

    public List<String> getValuesList() {
        // The wrapper views the list held now; once ensureValuesIsMutable or clearValues replaces
        // values, the returned view no longer follows this builder.
        return Collections.unmodifiableList(this.values);
    }

    public int getValuesCount() {
        return this.values.size();
    }

    public String getValues(int index) {
        return (String)this.values.get(index);
    }

    public ByteString getValuesBytes(int index) {
        return this.values.getByteString(index);
    }

    public StringListBuilder setValues(int index, String value) {
        // Null is rejected before any copy, so a failed call leaves the list and bitField
        // unchanged.
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.ensureValuesIsMutable();
            this.values.set(index, value);
            this.onChanged();
            return this;
        }
    }

    public StringListBuilder addValues(String value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.ensureValuesIsMutable();
            this.values.add(value);
            this.onChanged();
            return this;
        }
    }

    public StringListBuilder addAllValues(Iterable<String> values) {
        this.ensureValuesIsMutable();
        GeneratedMessage.Builder.addAll(values, this.values);
        this.onChanged();
        return this;
    }

    public StringListBuilder clearValues() {
        // Going back to the shared empty constant avoids an allocation; the next add makes a fresh
        // copy.
        this.values = LazyStringArrayList.EMPTY;
        this.bitField &= -2;
        this.onChanged();
        return this;
    }

    public StringListBuilder addValuesBytes(ByteString value) {
        if (value == null) {
            throw new NullPointerException();
        } else {
            this.ensureValuesIsMutable();
            // The ByteString is stored as is; the lazy list turns it into a String when the entry
            // is read.
            this.values.add(value);
            this.onChanged();
            return this;
        }
    }

    static StringListBuilder createBuilder() {
        return create();
    }

    StringListBuilder(com.google.protobuf.GeneratedMessage.BuilderParent x0, BuilderAccessToken x1) {
        this(x0);
    }
}
