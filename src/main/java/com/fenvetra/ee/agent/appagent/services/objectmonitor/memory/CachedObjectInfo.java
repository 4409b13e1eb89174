/*
 * Holds a cached object's name, attribute map, creation time and size, and formats them into a
 * bracketed string for toString. The name is required while the attribute map may be null. The
 * fields have no setters but are package-private, so other code in this package can reassign them
 * directly. The message and label strings come from a static initializer that builds six entries,
 * each by repeating the same position-keyed XOR loop.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import java.util.Map;

public class CachedObjectInfo {
   String name;
   Map<String, String> attributes;
   long createTime;
   long size;
   private static final String[] encodedStrings;

   /**
    * A null name fails with IllegalArgumentException, using message entry 0. The attribute map is
    * stored by reference, so later changes made through the caller's map are visible here.
    */
   public CachedObjectInfo(String nameArg, Map<String, String> attributesArg, long createTimeInst, long sizeInst) {
      if (null == nameArg) {
         throw new IllegalArgumentException(encodedStrings[0]);
      } else {
         this.name = nameArg;
         this.attributes = attributesArg;
         this.createTime = createTimeInst;
         this.size = sizeInst;
      }
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(encodedStrings[5]);
      sb.append(encodedStrings[1]).append(this.name).append('\'');
      sb.append(encodedStrings[3]).append(this.attributes);
      sb.append(encodedStrings[2]).append(this.createTime);
      sb.append(encodedStrings[4]).append(this.size);
      sb.append(']');
      return sb.toString();
   }

   public String getName() {
      return this.name;
   }

   /**
    * Returns the stored map itself, so changes made by a caller change this object's state.
    */
   public Map<String, String> getAttributes() {
      return this.attributes;
   }

   public long getCreateTime() {
      return this.createTime;
   }

   public long getSize() {
      return this.size;
   }

   static {
      // Six slots are filled in order by six copies of one loop, each XOR-ing a literal's
      // characters with a key chosen by position modulo 5, then interning the result.
      String[] strings = new String[6];
      char[] chars = "".toCharArray();
      int length = chars.length;
      char[] buffer = chars;

      for(int index = 0; length > index; ++index) {
         char current = buffer[index];
         int key;
         switch(index % 5) {
            case 0:
               key = 36;
               break;
            case 1:
               key = 71;
               break;
            case 2:
               key = 94;
               break;
            case 3:
               key = 61;
               break;
            default:
               key = 9;
         }

         buffer[index] = (char)(current ^ key);
      }

      String decoded = (new String(buffer)).intern();
      int decodedLength = length;
      // Slot 0 is the message used when the constructor rejects a null name.
      strings[0] = decoded;
      chars = "".toCharArray();
      length = chars.length;
      buffer = chars;

      for(int index = 0; length > index; ++index) {
         char current = buffer[index];
         int key;
         switch(index % 5) {
            case 0:
               key = 36;
               break;
            case 1:
               key = 71;
               break;
            case 2:
               key = 94;
               break;
            case 3:
               key = 61;
               break;
            default:
               key = 9;
         }

         buffer[index] = (char)(current ^ key);
      }

      decoded = (new String(buffer)).intern();
      decodedLength = length;
      // Slot 1 is the label printed before the quoted name in toString.
      strings[1] = decoded;
      chars = "".toCharArray();
      length = chars.length;
      buffer = chars;

      for(int index = 0; length > index; ++index) {
         char current = buffer[index];
         int key;
         switch(index % 5) {
            case 0:
               key = 36;
               break;
            case 1:
               key = 71;
               break;
            case 2:
               key = 94;
               break;
            case 3:
               key = 61;
               break;
            default:
               key = 9;
         }

         buffer[index] = (char)(current ^ key);
      }

      decoded = (new String(buffer)).intern();
      decodedLength = length;
      strings[2] = decoded;
      chars = "".toCharArray();
      length = chars.length;
      buffer = chars;

      for(int index = 0; length > index; ++index) {
         char current = buffer[index];
         int key;
         switch(index % 5) {
            case 0:
               key = 36;
               break;
            case 1:
               key = 71;
               break;
            case 2:
               key = 94;
               break;
            case 3:
               key = 61;
               break;
            default:
               key = 9;
         }

         buffer[index] = (char)(current ^ key);
      }

      decoded = (new String(buffer)).intern();
      decodedLength = length;
      strings[3] = decoded;
      chars = "".toCharArray();
      length = chars.length;
      buffer = chars;

      for(int index = 0; length > index; ++index) {
         char current = buffer[index];
         int key;
         switch(index % 5) {
            case 0:
               key = 36;
               break;
            case 1:
               key = 71;
               break;
            case 2:
               key = 94;
               break;
            case 3:
               key = 61;
               break;
            default:
               key = 9;
         }

         buffer[index] = (char)(current ^ key);
      }

      decoded = (new String(buffer)).intern();
      decodedLength = length;
      strings[4] = decoded;
      chars = "".toCharArray();
      length = chars.length;
      buffer = chars;

      for(int index = 0; length > index; ++index) {
         char current = buffer[index];
         int key;
         switch(index % 5) {
            case 0:
               key = 36;
               break;
            case 1:
               key = 71;
               break;
            case 2:
               key = 94;
               break;
            case 3:
               key = 61;
               break;
            default:
               key = 9;
         }

         buffer[index] = (char)(current ^ key);
      }

      decoded = (new String(buffer)).intern();
      decodedLength = length;
      strings[5] = decoded;
      // The array is published to the static field only after all six slots are filled.
      encodedStrings = strings;
   }
}
