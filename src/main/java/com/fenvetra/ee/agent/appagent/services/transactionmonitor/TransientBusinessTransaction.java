/*
 * Mutable holder for a transient business transaction's name, id, type, discovery timestamp and
 * load counter, with a conversion to the TransientBTInfo DTO. The load sits in an AtomicInteger so
 * incrementLoad can be called from several threads. The other fields are plain and unsynchronized.
 * toString builds its text from five labels set up once in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTInfo;

import java.util.concurrent.atomic.AtomicInteger;

public class TransientBusinessTransaction {

    private String name;
    private long btId;
    private String type;
    private long discoverTimestamp;
    /**
     * Only the five-argument constructor creates the counter. After the no-arg constructor it
     * stays null, so getLoad, setLoad, incrementLoad and toTransientBTInfo need an instance built
     * the other way.
     */
    private AtomicInteger load;

    private static final String[] strings;
    static
    {
        // Five labels used only by toString.
        strings = new String[5];
        strings[0] = decodeString("".toCharArray());
        strings[1] = decodeString("".toCharArray());
        strings[2] = decodeString("".toCharArray());
        strings[3] = decodeString("".toCharArray());
        strings[4] = decodeString("".toCharArray());
    }

    /**
     * Leaves every field at its default, with load null.
     */
    public TransientBusinessTransaction(){
    	
    }

    /**
     * Delegates with btId 0 for transactions that have no id yet.
     */
    public TransientBusinessTransaction(String name, int load, String type, long discoverTimestamp){
        this(name,0,load,type,discoverTimestamp);
    }

    public TransientBusinessTransaction(String name, long btId, int load, String type, long discoverTimestamp){
        this.name = name;
        // Wraps the starting value in a new counter owned by this object.
        this.load = new AtomicInteger(load);
        this.type = type;
        this.discoverTimestamp = discoverTimestamp;
        this.btId = btId;
    }

    public long getBtId() {
        return btId;
    }

    public void setBtId(long btId) {
        this.btId = btId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLoad() {
        return load.get();
    }

    public void setLoad(int load) {
        this.load.set(load);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getDiscoverTimestamp() {
        return discoverTimestamp;
    }

    public void setDiscoverTimestamp(long discoverTimestamp) {
        this.discoverTimestamp = discoverTimestamp;
    }

    /**
     * Atomic increment; setLoad instead overwrites the count outright.
     */
    public void incrementLoad(){
        load.incrementAndGet();
    }

    public TransientBTInfo toTransientBTInfo(){
        TransientBTInfo transientBTInfo = new TransientBTInfo();
        transientBTInfo.setName(this.name);
        transientBTInfo.setDiscoverTimestamp(this.discoverTimestamp);
        transientBTInfo.setType(this.type);
        // Copies the counter's value at this moment, so later increments do not show in the DTO.
        transientBTInfo.setLoad(this.load.get());
        transientBTInfo.setBtID(this.btId);
        return transientBTInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TransientBusinessTransaction that = (TransientBusinessTransaction) o;

        if (btId != that.btId) return false;
        if (discoverTimestamp != that.discoverTimestamp) return false;
        if (load != null ? !load.equals(that.load) : that.load != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        // Folds the long into an int by XORing its high and low halves. For example, btId = 1L <<
        // 32 gives 0x100000001, which casts to 1.
        result = 31 * result + (int) (btId ^ (btId >>> 32));
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (int) (discoverTimestamp ^ (discoverTimestamp >>> 32));
        result = 31 * result + (load != null ? load.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The labels are used in the order 1, 2, 4, 0, 3. Name and type are each followed by a
        // quote, and the text ends with a closing brace.
        return strings[1] + name + '\'' +
        		strings[2] + btId +
        		strings[4] + type + '\'' +
        		strings[0] + discoverTimestamp +
        		strings[3] + load +
        		'}';
    }

    /**
     * XORs each char in place with a key chosen by index mod 5 (50, 93, 21, 23, 29), then interns
     * the result.
     */
    static private String decodeString(char[] a)
    {
        int rlen = a.length;
        int encryptedByte_i = 0;
        int end = rlen;
        while (end > encryptedByte_i)
        {
            char abyte = a[encryptedByte_i];
            char key = 0;
            switch (encryptedByte_i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 23;
                    break;
                case 4:
                    key = 29;
                    break;
            }

            a[encryptedByte_i] = (char)(abyte ^ key);
            end = (rlen = a.length);
            encryptedByte_i++;
        }
        String result = new String(a);
        return result.intern();
    }
}
