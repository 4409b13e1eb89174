/*
 * Holds statistics for one tracked collection, identified by a class hash and collection type and
 * optionally a key string. Callers build up an entry count through incrementCount, resetCount and
 * setCount, and report sizes through setApproximateSize, which also raises the recorded maximum.
 * toString reports the current wall-clock time after a fixed prefix, not any field values.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryInfo;

import java.util.Date;

public class CollectionStats {
	
	private int count;
	private long classHash;
	private long approximateSize;
	/**
	 * Starts at 0 and only rises through setApproximateSize; setMaxSize can overwrite it with any
	 * value, including a lower one.
	 */
	private long maxSize;

	private MemoryInfo.COLLECTION_TYPE type;
	private long timeStamp;
	private String keyString;

	private static final String PREFIX = decode("");
	
	/**
	 * Leaves keyString null, and count and sizes at 0.
	 */
	public CollectionStats(long classHash, MemoryInfo.COLLECTION_TYPE type) {
		this.classHash = classHash;
		this.type = type;
	}
	
	public CollectionStats(long classHash, MemoryInfo.COLLECTION_TYPE type, String keyString) {
		this.classHash = classHash;
		this.type = type;
		this.keyString = keyString;
	}
	
	public MemoryInfo.COLLECTION_TYPE getType() {
		return type;
	}
	
	public void setType(MemoryInfo.COLLECTION_TYPE type) {
		this.type = type;
	}
	
	public int getCount() {
		return count;
	}
	public void setCount(int size) {
		this.count = size;
	}
	
	public void incrementCount() {
		count++;
	}
	
	public void resetCount() {
		this.count = 0;
	}
	public long getClassHash() {
		return classHash;
	}
	
	public void setClassHash(long classHash) {
		this.classHash = classHash;
	}

	public long getApproximateSize() {
		return approximateSize;
	}

	public long getTimeStamp() {
		return timeStamp;
	}
	
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	public void setApproximateSize(long approximateSize) {
		this.approximateSize = approximateSize;

		// we want to keep max size registered
		if (approximateSize> maxSize)
			maxSize = approximateSize;
	}

	/**
	 * 	Largest approximate size recorded for this entry.
	 */
	public long getMaxSize() {
			return maxSize;
	}

	public void setMaxSize(long bytes) {
		this.maxSize = bytes;
	}

	public String getKeyString() {
		return keyString;
	}

	@Override
	public String toString() {
		// Uses the time of the call, not the stored timeStamp.
		return PREFIX + new Date(System.currentTimeMillis())+"";

	}

	// XOR-decodes an encoded string constant
	private static String decode(String s2) {
		char[] charArray = s2.toCharArray();

		// The XOR key cycles through five values by position modulo 5, so applying the same loop
		// twice restores the input.
		for (int i = 0, length = charArray.length; i < length; i++) {
			switch (i % 5) {
				case 0: charArray[i] ^= 97; break;
				case 1: charArray[i] ^= 71; break;
				case 2: charArray[i] ^= 96; break;
				case 3: charArray[i] ^= 55; break;
				default: charArray[i] ^= 65;
			}
		}

		return new String(charArray).intern();
	}
}
