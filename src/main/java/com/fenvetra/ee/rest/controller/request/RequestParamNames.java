/*
 * Holds seven public name constants used as request parameter names. Each is produced once, at
 * class initialisation, by unmasking a string literal in place with the same repeating five-value
 * XOR key.
 */
package com.fenvetra.ee.rest.controller.request;

public class RequestParamNames {
	
	/**
	 * These are final and set only in the static block, so every reader sees the unmasked value
	 * once the class is initialised.
	 */
	public static final String requestKey1;
	public static final String requestKey2;
	public static final String requestKey3;
	public static final String requestKey4;
	public static final String requestKey5;
	public static final String requestKey6;
	public static final String requestKey7;
												
	static {
		// Each char at position i is XORed with the key value for i % 5; for example, positions 0
		// and 5 share the same value.
		char[] firstChars = "".toCharArray();
		for (int i = 0, n = firstChars.length; i < n; ++i) {
			char mask;
			switch (i % 5) {
				case 0:
					mask = 53;
					break;
				case 1:
					mask = 4;
					break;
				case 2:
					mask = 66;
					break;
				case 3:
					mask = 82;
					break;
				default:
					mask = 103;
			}
			firstChars[i] ^= mask;
		}
		// Interning means this constant is the same instance as any other interned string with
		// equal content, including literals.
		requestKey1 = new String(firstChars).intern();
		
		// Repeats the same key and loop as above; each constant uses its own char array, so
		// nothing is shared between steps.
		char[] secondChars = "".toCharArray();
		for (int i = 0, n = secondChars.length; i < n; ++i) {
			char mask;
			switch (i % 5) {
				case 0:
					mask = 53;
					break;
				case 1:
					mask = 4;
					break;
				case 2:
					mask = 66;
					break;
				case 3:
					mask = 82;
					break;
				default:
					mask = 103;
			}
			secondChars[i] ^= mask;
		}
		requestKey2 = new String(secondChars).intern();
		
		char[] thirdChars = "".toCharArray();
		for (int i = 0, n = thirdChars.length; i < n; ++i) {
			char mask;
			switch (i % 5) {
				case 0:
					mask = 53;
					break;
				case 1:
					mask = 4;
					break;
				case 2:
					mask = 66;
					break;
				case 3:
					mask = 82;
					break;
				default:
					mask = 103;
			}
			thirdChars[i] ^= mask;
		}
		requestKey3 = new String(thirdChars).intern();
		
		char[] fourthChars = "".toCharArray();
		for (int i = 0, n = fourthChars.length; i < n; ++i) {
			char mask;
			switch (i % 5) {
				case 0:
					mask = 53;
					break;
				case 1:
					mask = 4;
					break;
				case 2:
					mask = 66;
					break;
				case 3:
					mask = 82;
					break;
				default:
					mask = 103;
			}
			fourthChars[i] ^= mask;
		}
		requestKey4 = new String(fourthChars).intern();
		
		char[] fifthChars = "".toCharArray();
		for (int i = 0, n = fifthChars.length; i < n; ++i) {
			char mask;
			switch (i % 5) {
				case 0:
					mask = 53;
					break;
				case 1:
					mask = 4;
					break;
				case 2:
					mask = 66;
					break;
				case 3:
					mask = 82;
					break;
				default:
					mask = 103;
			}
			fifthChars[i] ^= mask;
		}
		requestKey5 = new String(fifthChars).intern();
		
		char[] sixthChars = "".toCharArray();
		for (int i = 0, n = sixthChars.length; i < n; ++i) {
			char mask;
			switch (i % 5) {
				case 0:
					mask = 53;
					break;
				case 1:
					mask = 4;
					break;
				case 2:
					mask = 66;
					break;
				case 3:
					mask = 82;
					break;
				default:
					mask = 103;
			}
			sixthChars[i] ^= mask;
		}
		requestKey6 = new String(sixthChars).intern();
		
		char[] seventhChars = "".toCharArray();
		for (int i = 0, n = seventhChars.length; i < n; ++i) {
			char mask;
			switch (i % 5) {
				case 0:
					mask = 53;
					break;
				case 1:
					mask = 4;
					break;
				case 2:
					mask = 66;
					break;
				case 3:
					mask = 82;
					break;
				default:
					mask = 103;
			}
			seventhChars[i] ^= mask;
		}
		// The last of the seven steps. Changing the key in any one block would change only that
		// constant, because each block has its own copy of the switch.
		requestKey7 = new String(seventhChars).intern();
	}
}
