/*
 * Holds, in static slots, a protobuf file descriptor and forty-nine numbered pairs of message
 * descriptor and field accessor table, all filled in while the class initializes. The static
 * initializer at the end decodes a set of string chunks with decodeString and hands them to the
 * protobuf runtime, which builds a FileDescriptor with no dependencies and then calls back a
 * DescriptorAssigner with the result. The package-private setters are the only way to write the
 * slots, and each stores its argument and returns it unchanged. The public getFileDescriptor and
 * the package-private getters only read the slots. Any call to them first forces class
 * initialization, so they normally see the values stored during that one-time build.
 */
package com.appdynamics.rest.api;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;

/**
 * Final with a private constructor, so it is never instantiated or subclassed. All state is
 * static, meaning there is one set of descriptors for each loaded copy of this class, shared by
 * every caller that reaches it.
 */
public final class MessageDescriptors {

	/**
	 * Slot pair 1 is a message descriptor and its accessor table, kept side by side under the same
	 * number. Within this class the number is the only link between a descriptor and its table, so
	 * the getter and setter with the matching digit must be used together.
	 */
	private static Descriptor messageDescriptor1;
	/**
	 * In the protobuf runtime a FieldAccessorTable maps a message descriptor's fields to the
	 * accessor methods of a generated class. This table is therefore only meaningful next to
	 * messageDescriptor1, not on its own.
	 */
	private static FieldAccessorTable messageAccessorTable1;

	/**
	 * Pairs 2 through 49 follow the same layout as pair 1, with each descriptor field directly
	 * above the accessor table that carries the same number.
	 */
	private static Descriptor messageDescriptor2;
	private static FieldAccessorTable messageAccessorTable2;

	private static Descriptor messageDescriptor3;
	private static FieldAccessorTable messageAccessorTable3;

	private static Descriptor messageDescriptor4;
	private static FieldAccessorTable messageAccessorTable4;

	private static Descriptor messageDescriptor5;
	private static FieldAccessorTable messageAccessorTable5;

	private static Descriptor messageDescriptor6;
	private static FieldAccessorTable messageAccessorTable6;

	private static Descriptor messageDescriptor7;
	private static FieldAccessorTable messageAccessorTable7;

	private static Descriptor messageDescriptor8;
	private static FieldAccessorTable messageAccessorTable8;

	private static Descriptor messageDescriptor9;
	private static FieldAccessorTable messageAccessorTable9;

	private static Descriptor messageDescriptor10;
	private static FieldAccessorTable messageAccessorTable10;

	private static Descriptor messageDescriptor11;
	private static FieldAccessorTable messageAccessorTable11;

	private static Descriptor messageDescriptor12;
	private static FieldAccessorTable messageAccessorTable12;

	private static Descriptor messageDescriptor13;
	private static FieldAccessorTable messageAccessorTable13;

	private static Descriptor messageDescriptor14;
	private static FieldAccessorTable messageAccessorTable14;

	private static Descriptor messageDescriptor15;
	private static FieldAccessorTable messageAccessorTable15;

	private static Descriptor messageDescriptor16;
	private static FieldAccessorTable messageAccessorTable16;

	private static Descriptor messageDescriptor17;
	private static FieldAccessorTable messageAccessorTable17;

	private static Descriptor messageDescriptor18;
	private static FieldAccessorTable messageAccessorTable18;

	private static Descriptor messageDescriptor19;
	private static FieldAccessorTable messageAccessorTable19;

	private static Descriptor messageDescriptor20;
	private static FieldAccessorTable messageAccessorTable20;

	private static Descriptor messageDescriptor21;
	private static FieldAccessorTable messageAccessorTable21;

	private static Descriptor messageDescriptor22;
	private static FieldAccessorTable messageAccessorTable22;

	private static Descriptor messageDescriptor23;
	private static FieldAccessorTable messageAccessorTable23;

	private static Descriptor messageDescriptor24;
	private static FieldAccessorTable messageAccessorTable24;

	private static Descriptor messageDescriptor25;
	private static FieldAccessorTable messageAccessorTable25;

	private static Descriptor messageDescriptor26;
	private static FieldAccessorTable messageAccessorTable26;

	private static Descriptor messageDescriptor27;
	private static FieldAccessorTable messageAccessorTable27;

	private static Descriptor messageDescriptor28;
	private static FieldAccessorTable messageAccessorTable28;

	private static Descriptor messageDescriptor29;
	private static FieldAccessorTable messageAccessorTable29;

	private static Descriptor messageDescriptor30;
	private static FieldAccessorTable messageAccessorTable30;

	private static Descriptor messageDescriptor31;
	private static FieldAccessorTable messageAccessorTable31;

	private static Descriptor messageDescriptor32;
	private static FieldAccessorTable messageAccessorTable32;

	private static Descriptor messageDescriptor33;
	private static FieldAccessorTable messageAccessorTable33;

	private static Descriptor messageDescriptor34;
	private static FieldAccessorTable messageAccessorTable34;

	private static Descriptor messageDescriptor35;
	private static FieldAccessorTable messageAccessorTable35;

	private static Descriptor messageDescriptor36;
	private static FieldAccessorTable messageAccessorTable36;

	private static Descriptor messageDescriptor37;
	private static FieldAccessorTable messageAccessorTable37;

	private static Descriptor messageDescriptor38;
	private static FieldAccessorTable messageAccessorTable38;

	private static Descriptor messageDescriptor39;
	private static FieldAccessorTable messageAccessorTable39;

	private static Descriptor messageDescriptor40;
	private static FieldAccessorTable messageAccessorTable40;

	private static Descriptor messageDescriptor41;
	private static FieldAccessorTable messageAccessorTable41;

	private static Descriptor messageDescriptor42;
	private static FieldAccessorTable messageAccessorTable42;

	private static Descriptor messageDescriptor43;
	private static FieldAccessorTable messageAccessorTable43;

	private static Descriptor messageDescriptor44;
	private static FieldAccessorTable messageAccessorTable44;

	private static Descriptor messageDescriptor45;
	private static FieldAccessorTable messageAccessorTable45;

	private static Descriptor messageDescriptor46;
	private static FieldAccessorTable messageAccessorTable46;

	private static Descriptor messageDescriptor47;
	private static FieldAccessorTable messageAccessorTable47;

	private static Descriptor messageDescriptor48;
	private static FieldAccessorTable messageAccessorTable48;

	/**
	 * Pair 49 is the last. The getters and setters below are written out one by one for each pair,
	 * so a slot is chosen only by the digit in a method name and the slots cannot be looped over.
	 */
	private static Descriptor messageDescriptor49;
	private static FieldAccessorTable messageAccessorTable49;


	/**
	 * Written only through setFileDescriptor and read by getFileDescriptor. It holds null until
	 * that setter runs.
	 */
	private static FileDescriptor fileDescriptor;



	/**
	 * Private and empty, so the only way to use this class is through its static methods.
	 */
	private MessageDescriptors() {
	}

	/**
	 * The body is empty, so the registry is left exactly as passed, and a null argument causes no
	 * error because it is never dereferenced.
	 */
	public static void registerAllExtensions(
      final ExtensionRegistry registry) {
   }

	/**
	 * The public way to get the built file descriptor. Calling it forces class initialization
	 * first, which runs the static block and so the build. The result is whatever
	 * setFileDescriptor last stored, or null if that setter was never called.
	 */
	public static FileDescriptor getFileDescriptor() {
		return fileDescriptor;
	}

	/**
	 * Package-private, so only classes in this package can read slot 1. It returns the stored
	 * reference as it is, with no null check and no lazy build. Code that runs inside the static
	 * initializer before setMessageDescriptor1 is called would get null here.
	 */
	static Descriptor getMessageDescriptor1() {
		return messageDescriptor1;
	}

	/**
	 * Returns the table stored for slot 1. The JVM publishes everything the static initializer
	 * stored once class initialization completes, so a thread reading this after the class is
	 * ready sees that value without extra synchronization.
	 */
	static FieldAccessorTable getMessageAccessorTable1() {
		return messageAccessorTable1;
	}

	/**
	 * Each getter reads a plain static field, so repeated calls return the same reference until a
	 * setter replaces it. A caller that kept the earlier reference still holds it after the slot
	 * changes.
	 */
	static Descriptor getMessageDescriptor2() {
		return messageDescriptor2;
	}

	static FieldAccessorTable getMessageAccessorTable2() {
		return messageAccessorTable2;
	}

	static Descriptor getMessageDescriptor3() {
		return messageDescriptor3;
	}

	static FieldAccessorTable getMessageAccessorTable3() {
		return messageAccessorTable3;
	}

	static Descriptor getMessageDescriptor4() {
		return messageDescriptor4;
	}

	static FieldAccessorTable getMessageAccessorTable4() {
		return messageAccessorTable4;
	}

	static Descriptor getMessageDescriptor5() {
		return messageDescriptor5;
	}

	static FieldAccessorTable getMessageAccessorTable5() {
		return messageAccessorTable5;
	}

	static Descriptor getMessageDescriptor6() {
		return messageDescriptor6;
	}

	static FieldAccessorTable getMessageAccessorTable6() {
		return messageAccessorTable6;
	}

	static Descriptor getMessageDescriptor7() {
		return messageDescriptor7;
	}

	static FieldAccessorTable getMessageAccessorTable7() {
		return messageAccessorTable7;
	}

	static Descriptor getMessageDescriptor8() {
		return messageDescriptor8;
	}

	static FieldAccessorTable getMessageAccessorTable8() {
		return messageAccessorTable8;
	}

	static Descriptor getMessageDescriptor9() {
		return messageDescriptor9;
	}

	static FieldAccessorTable getMessageAccessorTable9() {
		return messageAccessorTable9;
	}

	static Descriptor getMessageDescriptor10() {
		return messageDescriptor10;
	}

	static FieldAccessorTable getMessageAccessorTable10() {
		return messageAccessorTable10;
	}

	static Descriptor getMessageDescriptor11() {
		return messageDescriptor11;
	}

	static FieldAccessorTable getMessageAccessorTable11() {
		return messageAccessorTable11;
	}

	static Descriptor getMessageDescriptor12() {
		return messageDescriptor12;
	}

	static FieldAccessorTable getMessageAccessorTable12() {
		return messageAccessorTable12;
	}

	static Descriptor getMessageDescriptor13() {
		return messageDescriptor13;
	}

	static FieldAccessorTable getMessageAccessorTable13() {
		return messageAccessorTable13;
	}

	static Descriptor getMessageDescriptor14() {
		return messageDescriptor14;
	}

	static FieldAccessorTable getMessageAccessorTable14() {
		return messageAccessorTable14;
	}

	static Descriptor getMessageDescriptor15() {
		return messageDescriptor15;
	}

	static FieldAccessorTable getMessageAccessorTable15() {
		return messageAccessorTable15;
	}

	static Descriptor getMessageDescriptor16() {
		return messageDescriptor16;
	}

	static FieldAccessorTable getMessageAccessorTable16() {
		return messageAccessorTable16;
	}

	static Descriptor getMessageDescriptor17() {
		return messageDescriptor17;
	}

	static FieldAccessorTable getMessageAccessorTable17() {
		return messageAccessorTable17;
	}

	static Descriptor getMessageDescriptor18() {
		return messageDescriptor18;
	}

	static FieldAccessorTable getMessageAccessorTable18() {
		return messageAccessorTable18;
	}

	static Descriptor getMessageDescriptor19() {
		return messageDescriptor19;
	}

	static FieldAccessorTable getMessageAccessorTable19() {
		return messageAccessorTable19;
	}

	static Descriptor getMessageDescriptor20() {
		return messageDescriptor20;
	}

	static FieldAccessorTable getMessageAccessorTable20() {
		return messageAccessorTable20;
	}

	static Descriptor getMessageDescriptor21() {
		return messageDescriptor21;
	}

	static FieldAccessorTable getMessageAccessorTable21() {
		return messageAccessorTable21;
	}

	static Descriptor getMessageDescriptor22() {
		return messageDescriptor22;
	}

	static FieldAccessorTable getMessageAccessorTable22() {
		return messageAccessorTable22;
	}

	static Descriptor getMessageDescriptor23() {
		return messageDescriptor23;
	}

	static FieldAccessorTable getMessageAccessorTable23() {
		return messageAccessorTable23;
	}

	static Descriptor getMessageDescriptor24() {
		return messageDescriptor24;
	}

	static FieldAccessorTable getMessageAccessorTable24() {
		return messageAccessorTable24;
	}

	static Descriptor getMessageDescriptor25() {
		return messageDescriptor25;
	}

	static FieldAccessorTable getMessageAccessorTable25() {
		return messageAccessorTable25;
	}

	static Descriptor getMessageDescriptor26() {
		return messageDescriptor26;
	}

	static FieldAccessorTable getMessageAccessorTable26() {
		return messageAccessorTable26;
	}

	static Descriptor getMessageDescriptor27() {
		return messageDescriptor27;
	}

	static FieldAccessorTable getMessageAccessorTable27() {
		return messageAccessorTable27;
	}

	static Descriptor getMessageDescriptor28() {
		return messageDescriptor28;
	}

	static FieldAccessorTable getMessageAccessorTable28() {
		return messageAccessorTable28;
	}

	static Descriptor getMessageDescriptor29() {
		return messageDescriptor29;
	}

	static FieldAccessorTable getMessageAccessorTable29() {
		return messageAccessorTable29;
	}

	static Descriptor getMessageDescriptor30() {
		return messageDescriptor30;
	}

	static FieldAccessorTable getMessageAccessorTable30() {
		return messageAccessorTable30;
	}

	static Descriptor getMessageDescriptor31() {
		return messageDescriptor31;
	}

	static FieldAccessorTable getMessageAccessorTable31() {
		return messageAccessorTable31;
	}

	static Descriptor getMessageDescriptor32() {
		return messageDescriptor32;
	}

	static FieldAccessorTable getMessageAccessorTable32() {
		return messageAccessorTable32;
	}

	static Descriptor getMessageDescriptor33() {
		return messageDescriptor33;
	}

	static FieldAccessorTable getMessageAccessorTable33() {
		return messageAccessorTable33;
	}

	static Descriptor getMessageDescriptor34() {
		return messageDescriptor34;
	}

	static FieldAccessorTable getMessageAccessorTable34() {
		return messageAccessorTable34;
	}

	static Descriptor getMessageDescriptor35() {
		return messageDescriptor35;
	}

	static FieldAccessorTable getMessageAccessorTable35() {
		return messageAccessorTable35;
	}

	static Descriptor getMessageDescriptor36() {
		return messageDescriptor36;
	}

	static FieldAccessorTable getMessageAccessorTable36() {
		return messageAccessorTable36;
	}

	static Descriptor getMessageDescriptor37() {
		return messageDescriptor37;
	}

	static FieldAccessorTable getMessageAccessorTable37() {
		return messageAccessorTable37;
	}

	static Descriptor getMessageDescriptor38() {
		return messageDescriptor38;
	}

	static FieldAccessorTable getMessageAccessorTable38() {
		return messageAccessorTable38;
	}

	static Descriptor getMessageDescriptor39() {
		return messageDescriptor39;
	}

	static FieldAccessorTable getMessageAccessorTable39() {
		return messageAccessorTable39;
	}

	static Descriptor getMessageDescriptor40() {
		return messageDescriptor40;
	}

	static FieldAccessorTable getMessageAccessorTable40() {
		return messageAccessorTable40;
	}

	static Descriptor getMessageDescriptor41() {
		return messageDescriptor41;
	}

	static FieldAccessorTable getMessageAccessorTable41() {
		return messageAccessorTable41;
	}

	static Descriptor getMessageDescriptor42() {
		return messageDescriptor42;
	}

	static FieldAccessorTable getMessageAccessorTable42() {
		return messageAccessorTable42;
	}

	static Descriptor getMessageDescriptor43() {
		return messageDescriptor43;
	}

	static FieldAccessorTable getMessageAccessorTable43() {
		return messageAccessorTable43;
	}

	static Descriptor getMessageDescriptor44() {
		return messageDescriptor44;
	}

	static FieldAccessorTable getMessageAccessorTable44() {
		return messageAccessorTable44;
	}

	static Descriptor getMessageDescriptor45() {
		return messageDescriptor45;
	}

	static FieldAccessorTable getMessageAccessorTable45() {
		return messageAccessorTable45;
	}

	static Descriptor getMessageDescriptor46() {
		return messageDescriptor46;
	}

	static FieldAccessorTable getMessageAccessorTable46() {
		return messageAccessorTable46;
	}

	static Descriptor getMessageDescriptor47() {
		return messageDescriptor47;
	}

	static FieldAccessorTable getMessageAccessorTable47() {
		return messageAccessorTable47;
	}

	static Descriptor getMessageDescriptor48() {
		return messageDescriptor48;
	}

	static FieldAccessorTable getMessageAccessorTable48() {
		return messageAccessorTable48;
	}

	/**
	 * Highest-numbered descriptor getter; there is no slot 50. Adding a message means adding a
	 * field pair, a getter pair and a setter pair together, all with the new number.
	 */
	static Descriptor getMessageDescriptor49() {
		return messageDescriptor49;
	}

	/**
	 * The field is returned directly without a copy, so every caller receives the same table
	 * object.
	 */
	static FieldAccessorTable getMessageAccessorTable49() {
		return messageAccessorTable49;
	}


	/**
	 * Writes the shared static slot and returns the same argument, so a caller can store the
	 * descriptor and use it in one expression.
	 */
	static FileDescriptor setFileDescriptor(final FileDescriptor fileDescriptor) {
		// The parameter shadows the field, which is why the class name qualifies the left-hand
		// side. Without the MessageDescriptors prefix the assignment would write the parameter to
		// itself and leave the field null.
		MessageDescriptors.fileDescriptor = fileDescriptor;
		return fileDescriptor;
	}

	/**
	 * Nothing checks that this descriptor matches the table stored in slot 1. Setting one without
	 * the other leaves the pair mismatched, and a second call replaces the first value without any
	 * error.
	 */
	static Descriptor setMessageDescriptor1(Descriptor messageDescriptor1) {
		MessageDescriptors.messageDescriptor1 = messageDescriptor1;
		return messageDescriptor1;
	}

	/**
	 * The fields are neither volatile nor guarded by a lock. Writes made during class
	 * initialization become visible to every thread once initialization completes, but writes made
	 * through these setters after that point carry no such visibility guarantee.
	 */
	static FieldAccessorTable setMessageAccessorTable1(
			FieldAccessorTable messageAccessorTable1) {
		MessageDescriptors.messageAccessorTable1 = messageAccessorTable1;
		return messageAccessorTable1;
	}

	/**
	 * Like every setter here, this accepts null. Storing null empties the slot, and the matching
	 * getter then returns null.
	 */
	static Descriptor setMessageDescriptor2(Descriptor messageDescriptor2) {
		MessageDescriptors.messageDescriptor2 = messageDescriptor2;
		return messageDescriptor2;
	}

	static FieldAccessorTable setMessageAccessorTable2(
			FieldAccessorTable messageAccessorTable2) {
		MessageDescriptors.messageAccessorTable2 = messageAccessorTable2;
		return messageAccessorTable2;
	}

	static Descriptor setMessageDescriptor3(Descriptor messageDescriptor3) {
		MessageDescriptors.messageDescriptor3 = messageDescriptor3;
		return messageDescriptor3;
	}

	static FieldAccessorTable setMessageAccessorTable3(
			FieldAccessorTable messageAccessorTable3) {
		MessageDescriptors.messageAccessorTable3 = messageAccessorTable3;
		return messageAccessorTable3;
	}

	static Descriptor setMessageDescriptor4(Descriptor messageDescriptor4) {
		MessageDescriptors.messageDescriptor4 = messageDescriptor4;
		return messageDescriptor4;
	}

	static FieldAccessorTable setMessageAccessorTable4(
			FieldAccessorTable messageAccessorTable4) {
		MessageDescriptors.messageAccessorTable4 = messageAccessorTable4;
		return messageAccessorTable4;
	}

	static Descriptor setMessageDescriptor5(Descriptor messageDescriptor5) {
		MessageDescriptors.messageDescriptor5 = messageDescriptor5;
		return messageDescriptor5;
	}

	static FieldAccessorTable setMessageAccessorTable5(
			FieldAccessorTable messageAccessorTable5) {
		MessageDescriptors.messageAccessorTable5 = messageAccessorTable5;
		return messageAccessorTable5;
	}

	static Descriptor setMessageDescriptor6(Descriptor messageDescriptor6) {
		MessageDescriptors.messageDescriptor6 = messageDescriptor6;
		return messageDescriptor6;
	}

	static FieldAccessorTable setMessageAccessorTable6(
			FieldAccessorTable messageAccessorTable6) {
		MessageDescriptors.messageAccessorTable6 = messageAccessorTable6;
		return messageAccessorTable6;
	}

	static Descriptor setMessageDescriptor7(Descriptor messageDescriptor7) {
		MessageDescriptors.messageDescriptor7 = messageDescriptor7;
		return messageDescriptor7;
	}

	static FieldAccessorTable setMessageAccessorTable7(
			FieldAccessorTable messageAccessorTable7) {
		MessageDescriptors.messageAccessorTable7 = messageAccessorTable7;
		return messageAccessorTable7;
	}

	static Descriptor setMessageDescriptor8(Descriptor messageDescriptor8) {
		MessageDescriptors.messageDescriptor8 = messageDescriptor8;
		return messageDescriptor8;
	}

	static FieldAccessorTable setMessageAccessorTable8(
			FieldAccessorTable messageAccessorTable8) {
		MessageDescriptors.messageAccessorTable8 = messageAccessorTable8;
		return messageAccessorTable8;
	}

	static Descriptor setMessageDescriptor9(Descriptor messageDescriptor9) {
		MessageDescriptors.messageDescriptor9 = messageDescriptor9;
		return messageDescriptor9;
	}

	static FieldAccessorTable setMessageAccessorTable9(
			FieldAccessorTable messageAccessorTable9) {
		MessageDescriptors.messageAccessorTable9 = messageAccessorTable9;
		return messageAccessorTable9;
	}

	static Descriptor setMessageDescriptor10(Descriptor messageDescriptor10) {
		MessageDescriptors.messageDescriptor10 = messageDescriptor10;
		return messageDescriptor10;
	}

	static FieldAccessorTable setMessageAccessorTable10(
			FieldAccessorTable messageAccessorTable10) {
		MessageDescriptors.messageAccessorTable10 = messageAccessorTable10;
		return messageAccessorTable10;
	}

	static Descriptor setMessageDescriptor11(Descriptor messageDescriptor11) {
		MessageDescriptors.messageDescriptor11 = messageDescriptor11;
		return messageDescriptor11;
	}

	static FieldAccessorTable setMessageAccessorTable11(
			FieldAccessorTable messageAccessorTable11) {
		MessageDescriptors.messageAccessorTable11 = messageAccessorTable11;
		return messageAccessorTable11;
	}

	static Descriptor setMessageDescriptor12(Descriptor messageDescriptor12) {
		MessageDescriptors.messageDescriptor12 = messageDescriptor12;
		return messageDescriptor12;
	}

	static FieldAccessorTable setMessageAccessorTable12(
			FieldAccessorTable messageAccessorTable12) {
		MessageDescriptors.messageAccessorTable12 = messageAccessorTable12;
		return messageAccessorTable12;
	}

	static Descriptor setMessageDescriptor13(Descriptor messageDescriptor13) {
		MessageDescriptors.messageDescriptor13 = messageDescriptor13;
		return messageDescriptor13;
	}

	static FieldAccessorTable setMessageAccessorTable13(
			FieldAccessorTable messageAccessorTable13) {
		MessageDescriptors.messageAccessorTable13 = messageAccessorTable13;
		return messageAccessorTable13;
	}

	static Descriptor setMessageDescriptor14(Descriptor messageDescriptor14) {
		MessageDescriptors.messageDescriptor14 = messageDescriptor14;
		return messageDescriptor14;
	}

	static FieldAccessorTable setMessageAccessorTable14(
			FieldAccessorTable messageAccessorTable14) {
		MessageDescriptors.messageAccessorTable14 = messageAccessorTable14;
		return messageAccessorTable14;
	}

	static Descriptor setMessageDescriptor15(Descriptor messageDescriptor15) {
		MessageDescriptors.messageDescriptor15 = messageDescriptor15;
		return messageDescriptor15;
	}

	static FieldAccessorTable setMessageAccessorTable15(
			FieldAccessorTable messageAccessorTable15) {
		MessageDescriptors.messageAccessorTable15 = messageAccessorTable15;
		return messageAccessorTable15;
	}

	static Descriptor setMessageDescriptor16(Descriptor messageDescriptor16) {
		MessageDescriptors.messageDescriptor16 = messageDescriptor16;
		return messageDescriptor16;
	}

	static FieldAccessorTable setMessageAccessorTable16(
			FieldAccessorTable messageAccessorTable16) {
		MessageDescriptors.messageAccessorTable16 = messageAccessorTable16;
		return messageAccessorTable16;
	}

	static Descriptor setMessageDescriptor17(Descriptor messageDescriptor17) {
		MessageDescriptors.messageDescriptor17 = messageDescriptor17;
		return messageDescriptor17;
	}

	static FieldAccessorTable setMessageAccessorTable17(
			FieldAccessorTable messageAccessorTable17) {
		MessageDescriptors.messageAccessorTable17 = messageAccessorTable17;
		return messageAccessorTable17;
	}

	static Descriptor setMessageDescriptor18(Descriptor messageDescriptor18) {
		MessageDescriptors.messageDescriptor18 = messageDescriptor18;
		return messageDescriptor18;
	}

	static FieldAccessorTable setMessageAccessorTable18(
			FieldAccessorTable messageAccessorTable18) {
		MessageDescriptors.messageAccessorTable18 = messageAccessorTable18;
		return messageAccessorTable18;
	}

	static Descriptor setMessageDescriptor19(Descriptor messageDescriptor19) {
		MessageDescriptors.messageDescriptor19 = messageDescriptor19;
		return messageDescriptor19;
	}

	static FieldAccessorTable setMessageAccessorTable19(
			FieldAccessorTable messageAccessorTable19) {
		MessageDescriptors.messageAccessorTable19 = messageAccessorTable19;
		return messageAccessorTable19;
	}

	static Descriptor setMessageDescriptor20(Descriptor messageDescriptor20) {
		MessageDescriptors.messageDescriptor20 = messageDescriptor20;
		return messageDescriptor20;
	}

	static FieldAccessorTable setMessageAccessorTable20(
			FieldAccessorTable messageAccessorTable20) {
		MessageDescriptors.messageAccessorTable20 = messageAccessorTable20;
		return messageAccessorTable20;
	}

	static Descriptor setMessageDescriptor21(Descriptor messageDescriptor21) {
		MessageDescriptors.messageDescriptor21 = messageDescriptor21;
		return messageDescriptor21;
	}

	static FieldAccessorTable setMessageAccessorTable21(
			FieldAccessorTable messageAccessorTable21) {
		MessageDescriptors.messageAccessorTable21 = messageAccessorTable21;
		return messageAccessorTable21;
	}

	static Descriptor setMessageDescriptor22(Descriptor messageDescriptor22) {
		MessageDescriptors.messageDescriptor22 = messageDescriptor22;
		return messageDescriptor22;
	}

	static FieldAccessorTable setMessageAccessorTable22(
			FieldAccessorTable messageAccessorTable22) {
		MessageDescriptors.messageAccessorTable22 = messageAccessorTable22;
		return messageAccessorTable22;
	}

	static Descriptor setMessageDescriptor23(Descriptor messageDescriptor23) {
		MessageDescriptors.messageDescriptor23 = messageDescriptor23;
		return messageDescriptor23;
	}

	static FieldAccessorTable setMessageAccessorTable23(
			FieldAccessorTable messageAccessorTable23) {
		MessageDescriptors.messageAccessorTable23 = messageAccessorTable23;
		return messageAccessorTable23;
	}

	static Descriptor setMessageDescriptor24(Descriptor messageDescriptor24) {
		MessageDescriptors.messageDescriptor24 = messageDescriptor24;
		return messageDescriptor24;
	}

	static FieldAccessorTable setMessageAccessorTable24(
			FieldAccessorTable messageAccessorTable24) {
		MessageDescriptors.messageAccessorTable24 = messageAccessorTable24;
		return messageAccessorTable24;
	}

	static Descriptor setMessageDescriptor25(Descriptor messageDescriptor25) {
		MessageDescriptors.messageDescriptor25 = messageDescriptor25;
		return messageDescriptor25;
	}

	static FieldAccessorTable setMessageAccessorTable25(
			FieldAccessorTable messageAccessorTable25) {
		MessageDescriptors.messageAccessorTable25 = messageAccessorTable25;
		return messageAccessorTable25;
	}

	static Descriptor setMessageDescriptor26(Descriptor messageDescriptor26) {
		MessageDescriptors.messageDescriptor26 = messageDescriptor26;
		return messageDescriptor26;
	}

	static FieldAccessorTable setMessageAccessorTable26(
			FieldAccessorTable messageAccessorTable26) {
		MessageDescriptors.messageAccessorTable26 = messageAccessorTable26;
		return messageAccessorTable26;
	}

	static Descriptor setMessageDescriptor27(Descriptor messageDescriptor27) {
		MessageDescriptors.messageDescriptor27 = messageDescriptor27;
		return messageDescriptor27;
	}

	static FieldAccessorTable setMessageAccessorTable27(
			FieldAccessorTable messageAccessorTable27) {
		MessageDescriptors.messageAccessorTable27 = messageAccessorTable27;
		return messageAccessorTable27;
	}

	static Descriptor setMessageDescriptor28(Descriptor messageDescriptor28) {
		MessageDescriptors.messageDescriptor28 = messageDescriptor28;
		return messageDescriptor28;
	}

	static FieldAccessorTable setMessageAccessorTable28(
			FieldAccessorTable messageAccessorTable28) {
		MessageDescriptors.messageAccessorTable28 = messageAccessorTable28;
		return messageAccessorTable28;
	}

	static Descriptor setMessageDescriptor29(Descriptor messageDescriptor29) {
		MessageDescriptors.messageDescriptor29 = messageDescriptor29;
		return messageDescriptor29;
	}

	static FieldAccessorTable setMessageAccessorTable29(
			FieldAccessorTable messageAccessorTable29) {
		MessageDescriptors.messageAccessorTable29 = messageAccessorTable29;
		return messageAccessorTable29;
	}

	static Descriptor setMessageDescriptor30(Descriptor messageDescriptor30) {
		MessageDescriptors.messageDescriptor30 = messageDescriptor30;
		return messageDescriptor30;
	}

	static FieldAccessorTable setMessageAccessorTable30(
			FieldAccessorTable messageAccessorTable30) {
		MessageDescriptors.messageAccessorTable30 = messageAccessorTable30;
		return messageAccessorTable30;
	}

	static Descriptor setMessageDescriptor31(Descriptor messageDescriptor31) {
		MessageDescriptors.messageDescriptor31 = messageDescriptor31;
		return messageDescriptor31;
	}

	static FieldAccessorTable setMessageAccessorTable31(
			FieldAccessorTable messageAccessorTable31) {
		MessageDescriptors.messageAccessorTable31 = messageAccessorTable31;
		return messageAccessorTable31;
	}

	static Descriptor setMessageDescriptor32(Descriptor messageDescriptor32) {
		MessageDescriptors.messageDescriptor32 = messageDescriptor32;
		return messageDescriptor32;
	}

	static FieldAccessorTable setMessageAccessorTable32(
			FieldAccessorTable messageAccessorTable32) {
		MessageDescriptors.messageAccessorTable32 = messageAccessorTable32;
		return messageAccessorTable32;
	}

	static Descriptor setMessageDescriptor33(Descriptor messageDescriptor33) {
		MessageDescriptors.messageDescriptor33 = messageDescriptor33;
		return messageDescriptor33;
	}

	static FieldAccessorTable setMessageAccessorTable33(
			FieldAccessorTable messageAccessorTable33) {
		MessageDescriptors.messageAccessorTable33 = messageAccessorTable33;
		return messageAccessorTable33;
	}

	static Descriptor setMessageDescriptor34(Descriptor messageDescriptor34) {
		MessageDescriptors.messageDescriptor34 = messageDescriptor34;
		return messageDescriptor34;
	}

	static FieldAccessorTable setMessageAccessorTable34(
			FieldAccessorTable messageAccessorTable34) {
		MessageDescriptors.messageAccessorTable34 = messageAccessorTable34;
		return messageAccessorTable34;
	}

	static Descriptor setMessageDescriptor35(Descriptor messageDescriptor35) {
		MessageDescriptors.messageDescriptor35 = messageDescriptor35;
		return messageDescriptor35;
	}

	static FieldAccessorTable setMessageAccessorTable35(
			FieldAccessorTable messageAccessorTable35) {
		MessageDescriptors.messageAccessorTable35 = messageAccessorTable35;
		return messageAccessorTable35;
	}

	static Descriptor setMessageDescriptor36(Descriptor messageDescriptor36) {
		MessageDescriptors.messageDescriptor36 = messageDescriptor36;
		return messageDescriptor36;
	}

	static FieldAccessorTable setMessageAccessorTable36(
			FieldAccessorTable messageAccessorTable36) {
		MessageDescriptors.messageAccessorTable36 = messageAccessorTable36;
		return messageAccessorTable36;
	}

	static Descriptor setMessageDescriptor37(Descriptor messageDescriptor37) {
		MessageDescriptors.messageDescriptor37 = messageDescriptor37;
		return messageDescriptor37;
	}

	static FieldAccessorTable setMessageAccessorTable37(
			FieldAccessorTable messageAccessorTable37) {
		MessageDescriptors.messageAccessorTable37 = messageAccessorTable37;
		return messageAccessorTable37;
	}

	static Descriptor setMessageDescriptor38(Descriptor messageDescriptor38) {
		MessageDescriptors.messageDescriptor38 = messageDescriptor38;
		return messageDescriptor38;
	}

	static FieldAccessorTable setMessageAccessorTable38(
			FieldAccessorTable messageAccessorTable38) {
		MessageDescriptors.messageAccessorTable38 = messageAccessorTable38;
		return messageAccessorTable38;
	}

	static Descriptor setMessageDescriptor39(Descriptor messageDescriptor39) {
		MessageDescriptors.messageDescriptor39 = messageDescriptor39;
		return messageDescriptor39;
	}

	static FieldAccessorTable setMessageAccessorTable39(
			FieldAccessorTable messageAccessorTable39) {
		MessageDescriptors.messageAccessorTable39 = messageAccessorTable39;
		return messageAccessorTable39;
	}

	static Descriptor setMessageDescriptor40(Descriptor messageDescriptor40) {
		MessageDescriptors.messageDescriptor40 = messageDescriptor40;
		return messageDescriptor40;
	}

	static FieldAccessorTable setMessageAccessorTable40(
			FieldAccessorTable messageAccessorTable40) {
		MessageDescriptors.messageAccessorTable40 = messageAccessorTable40;
		return messageAccessorTable40;
	}

	static Descriptor setMessageDescriptor41(Descriptor messageDescriptor41) {
		MessageDescriptors.messageDescriptor41 = messageDescriptor41;
		return messageDescriptor41;
	}

	static FieldAccessorTable setMessageAccessorTable41(
			FieldAccessorTable messageAccessorTable41) {
		MessageDescriptors.messageAccessorTable41 = messageAccessorTable41;
		return messageAccessorTable41;
	}

	static Descriptor setMessageDescriptor42(Descriptor messageDescriptor42) {
		MessageDescriptors.messageDescriptor42 = messageDescriptor42;
		return messageDescriptor42;
	}

	static FieldAccessorTable setMessageAccessorTable42(
			FieldAccessorTable messageAccessorTable42) {
		MessageDescriptors.messageAccessorTable42 = messageAccessorTable42;
		return messageAccessorTable42;
	}

	static Descriptor setMessageDescriptor43(Descriptor messageDescriptor43) {
		MessageDescriptors.messageDescriptor43 = messageDescriptor43;
		return messageDescriptor43;
	}

	static FieldAccessorTable setMessageAccessorTable43(
			FieldAccessorTable messageAccessorTable43) {
		MessageDescriptors.messageAccessorTable43 = messageAccessorTable43;
		return messageAccessorTable43;
	}

	static Descriptor setMessageDescriptor44(Descriptor messageDescriptor44) {
		MessageDescriptors.messageDescriptor44 = messageDescriptor44;
		return messageDescriptor44;
	}

	static FieldAccessorTable setMessageAccessorTable44(
			FieldAccessorTable messageAccessorTable44) {
		MessageDescriptors.messageAccessorTable44 = messageAccessorTable44;
		return messageAccessorTable44;
	}

	static Descriptor setMessageDescriptor45(Descriptor messageDescriptor45) {
		MessageDescriptors.messageDescriptor45 = messageDescriptor45;
		return messageDescriptor45;
	}

	static FieldAccessorTable setMessageAccessorTable45(
			FieldAccessorTable messageAccessorTable45) {
		MessageDescriptors.messageAccessorTable45 = messageAccessorTable45;
		return messageAccessorTable45;
	}

	static Descriptor setMessageDescriptor46(Descriptor messageDescriptor46) {
		MessageDescriptors.messageDescriptor46 = messageDescriptor46;
		return messageDescriptor46;
	}

	static FieldAccessorTable setMessageAccessorTable46(
			FieldAccessorTable messageAccessorTable46) {
		MessageDescriptors.messageAccessorTable46 = messageAccessorTable46;
		return messageAccessorTable46;
	}

	static Descriptor setMessageDescriptor47(Descriptor messageDescriptor47) {
		MessageDescriptors.messageDescriptor47 = messageDescriptor47;
		return messageDescriptor47;
	}

	static FieldAccessorTable setMessageAccessorTable47(
			FieldAccessorTable messageAccessorTable47) {
		MessageDescriptors.messageAccessorTable47 = messageAccessorTable47;
		return messageAccessorTable47;
	}

	static Descriptor setMessageDescriptor48(Descriptor messageDescriptor48) {
		MessageDescriptors.messageDescriptor48 = messageDescriptor48;
		return messageDescriptor48;
	}

	static FieldAccessorTable setMessageAccessorTable48(
			FieldAccessorTable messageAccessorTable48) {
		MessageDescriptors.messageAccessorTable48 = messageAccessorTable48;
		return messageAccessorTable48;
	}

	/**
	 * Returning the argument lets a caller assign and use in one step, for example passing the
	 * result of setMessageDescriptor49(d) straight to code that needs d.
	 */
	static Descriptor setMessageDescriptor49(Descriptor messageDescriptor49) {
		MessageDescriptors.messageDescriptor49 = messageDescriptor49;
		return messageDescriptor49;
	}

	/**
	 * The last setter. Like the others, it only stores and returns, and never reads another slot,
	 * so the order in which slots are filled does not change what ends up stored.
	 */
	static FieldAccessorTable setMessageAccessorTable49(
			FieldAccessorTable messageAccessorTable49) {
		MessageDescriptors.messageAccessorTable49 = messageAccessorTable49;
		return messageAccessorTable49;
	}

	// Undoes the five-byte XOR mask on an embedded descriptor chunk.
	private static String decodeString(String encoded) {
		// Works on a char array copy, so the input String itself is left unchanged. Each position
		// is rewritten in place, and the array then becomes the new String.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			// key is assigned on every branch, including default, so the compiler accepts its use
			// after the switch even though it has no initializer.
			int key;
			// The key is chosen by index modulo 5, so the pattern repeats every five characters.
			// For example, indexes 0 and 5 use case 0, index 7 uses case 2 (7 % 5 = 2), and index
			// 9 falls to default (9 % 5 = 4). Because the index restarts at zero for each call,
			// each chunk is decoded on its own, independent of the chunks before it.
			switch (index % 5) {
				case 0:
					key = 29;
					break;
				case 1:
					key = 46;
					break;
				case 2:
					key = 118;
					break;
				case 3:
					key = 124;
					break;
				// default covers remainder 4, the only value left once cases 0 to 3 are handled,
				// since index is never negative.
				default:
					key = 69;
					break;
			}
			// The ^ operator promotes both operands to int, hence the cast back to char. Every key
			// is below 128, so only the low seven bits of a character can change, and its higher
			// bits stay as they were. XOR is its own inverse, so running this loop twice over a
			// string gives back the original.
			chars[index] = (char) (chars[index] ^ key);
		}
		// intern returns the canonical pooled instance, so equal decoded chunks share one String
		// object. The char array is not used after this line.
		return new String(chars).intern();
	}

   static {
      // Runs once, when the class initializes, after the field declarations above it. Those fields
      // have no initializers of their own, so nothing runs afterward to clear what this block
      // stores. The chunks are decoded in array order, and the runtime joins them in that same
      // order before parsing, so reordering, adding or dropping an entry changes the bytes it
      // parses.
      final String[] metaData = new String[] 
      {
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
       decodeString(""),
      };
      // The protobuf runtime calls this assigner back with the FileDescriptor it built, before
      // internalBuildGeneratedFileFrom returns. That callback runs while this class is still
      // initializing, so any getter it reaches sees only the slots stored so far.
      DescriptorAssigner assigner = new DescriptorAssigner();
      // Joins the chunks, reads the result as the Latin-1 bytes of a serialized file descriptor
      // proto, and builds it against the given dependency array. That array is empty here, so
      // every type the descriptor refers to must be defined within it. If parsing or validation
      // fails, the runtime throws. Because this is a static initializer, the class then fails to
      // load with ExceptionInInitializerError, and every later use of it fails with
      // NoClassDefFoundError.
      FileDescriptor.internalBuildGeneratedFileFrom(
        metaData,
        new FileDescriptor[] {
        },
        assigner);
   }

}
