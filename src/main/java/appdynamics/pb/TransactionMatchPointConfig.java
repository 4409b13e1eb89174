/*
 * Builds the protobuf file descriptor for a set of transaction match-point message types and
 * exposes it and per-message field accessor tables as static state. The static initializer unmasks
 * the serialized descriptor segments with decode, resolves the two dependency descriptors, and
 * hands both to protobuf's internalBuildGeneratedFileFrom. Protobuf then calls back into the
 * anonymous assigner, which stores the root and looks up each message descriptor by its index. For
 * each message, the assigner also creates a field accessor table from a list of field names. Every
 * static field stays null until that callback runs, and it runs during class initialization.
 */
package appdynamics.pb;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;

/**
 * Final with a private constructor, so it is only a holder of static descriptor state and is never
 * instantiated.
 */
public final class TransactionMatchPointConfig {
   /**
    * Each Descriptor field is paired with the FieldAccessorTable built from it; both are written
    * only inside the assigner callback.
    */
   private static Descriptor namingSchemeDescriptor;
   private static FieldAccessorTable namingSchemeFieldAccessorTable;
   private static Descriptor matchPointConfigDescriptor;
   private static FieldAccessorTable matchPointConfigFieldAccessorTable;
   private static Descriptor entryPointMatchConditionDescriptor;
   private static FieldAccessorTable entryPointMatchConditionFieldAccessorTable;
   private static Descriptor httpMatchRuleDescriptor;
   private static FieldAccessorTable httpMatchRuleFieldAccessorTable;
   private static Descriptor keyValueMatchDescriptor;
   private static FieldAccessorTable keyValueMatchFieldAccessorTable;
   private static Descriptor mvcMatchRuleDescriptor;
   private static FieldAccessorTable mvcMatchRuleFieldAccessorTable;
   private static Descriptor drupalMatchRuleDescriptor;
   private static FieldAccessorTable drupalMatchRuleFieldAccessorTable;
   private static Descriptor wordpressMatchRuleDescriptor;
   private static FieldAccessorTable wordpressMatchRuleFieldAccessorTable;
   private static Descriptor cliMatchRuleDescriptor;
   private static FieldAccessorTable cliMatchRuleFieldAccessorTable;
   private static Descriptor webServiceMatchRuleDescriptor;
   private static FieldAccessorTable webServiceMatchRuleFieldAccessorTable;
   private static Descriptor railsMatchRuleDescriptor;
   private static FieldAccessorTable railsMatchRuleFieldAccessorTable;
   private static Descriptor discoveryDescriptor;
   private static FieldAccessorTable discoveryFieldAccessorTable;
   private static Descriptor customMatchDescriptor;
   private static FieldAccessorTable customMatchFieldAccessorTable;
   /**
    * Root descriptor stored by the assigner; getDescriptor and every message lookup go through it.
    */
   private static FileDescriptor fileDescriptor;

   private TransactionMatchPointConfig() {
   }

   /**
    * The body is empty, so the given registry is left unchanged.
    */
   public static void registerAllExtensions(ExtensionRegistry registry) {
   }

   /**
    * Class initialization finishes before any outside caller can reach this method, so such
    * callers receive the root set by the assigner.
    */
   public static FileDescriptor getDescriptor() {
      return fileDescriptor;
   }

   // Undoes the XOR masking (5-character repeating key) of the embedded descriptor data.
   private static String decode(String masked) {
      // toCharArray returns a fresh array, so the XOR below never touches the caller's string.
      char[] chars = masked.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         // The key depends only on position modulo 5; for example, index 7 gives 7 % 5 = 2 and so
         // uses key 30.
         switch (i % 5) {
            case 0:
               key = 44;
               break;
            case 1:
               key = 28;
               break;
            case 2:
               key = 30;
               break;
            case 3:
               key = 94;
               break;
            default:
               key = 112;
               break;
         }
         // XOR with the same key is its own inverse, so applying the same position-keyed step
         // twice returns the input.
         chars[i] = (char) (chars[i] ^ key);
      }
      // Interning returns the canonical pooled instance for equal contents.
      return new String(chars).intern();
   }

   static {
      // The segments are passed in order to protobuf, which joins them into one serialized
      // descriptor.
      String[] descriptorData = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
      };
      // Calling each dependency's getDescriptor forces its class initialization, so those
      // descriptors exist before this file is built against them.
      FileDescriptor[] dependencies = new FileDescriptor[]{Common.getDescriptor(), EPType.getDescriptor()};

      // Protobuf invokes this callback once, after it has built and cross-linked the root
      // descriptor.
      FileDescriptor.InternalDescriptorAssigner assigner = new FileDescriptor.InternalDescriptorAssigner() {
         public ExtensionRegistry assignDescriptors(FileDescriptor root) {
            // The root must be stored first, because every following lookup reads it back through
            // getDescriptor.
            TransactionMatchPointConfig.fileDescriptor = root;
            // The getMessageTypes indexes follow the declaration order in the serialized
            // descriptor, not the order of these assignments. Each name array lists that message's
            // fields in declaration order.
            TransactionMatchPointConfig.namingSchemeDescriptor = TransactionMatchPointConfig.getDescriptor().getMessageTypes().get(2);
            TransactionMatchPointConfig.namingSchemeFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(TransactionMatchPointConfig.namingSchemeDescriptor, new String[]{"MatchString", "NumTiers"});
            TransactionMatchPointConfig.matchPointConfigDescriptor = TransactionMatchPointConfig.getDescriptor().getMessageTypes().get(3);
            TransactionMatchPointConfig.matchPointConfigFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(TransactionMatchPointConfig.matchPointConfigDescriptor, new String[]{"Enabled", "MatchConfig"});
            TransactionMatchPointConfig.entryPointMatchConditionDescriptor = TransactionMatchPointConfig.getDescriptor().getMessageTypes().get(1);
            TransactionMatchPointConfig.entryPointMatchConditionFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(TransactionMatchPointConfig.entryPointMatchConditionDescriptor, new String[]{"Name", "Color", "UseFullURL", "NamingScheme"});
            // The nested types at indexes 0 through 6 of the entry-point match condition are read
            // here and in the lines that follow. They depend on
            // entryPointMatchConditionDescriptor, which is assigned just above.
            TransactionMatchPointConfig.httpMatchRuleDescriptor = TransactionMatchPointConfig.entryPointMatchConditionDescriptor.getNestedTypes().get(0);
            TransactionMatchPointConfig.httpMatchRuleFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(TransactionMatchPointConfig.httpMatchRuleDescriptor, new String[]{"MatchType", "Host", "Fragment", "OthermatchType", "HeaderKeyValue", "CookieKeyValue", "ParamKeyValue", "PathKeyValue"});
            // This is top-level message 0, even though it is assigned after messages 1 to 3.
            TransactionMatchPointConfig.keyValueMatchDescriptor = TransactionMatchPointConfig.getDescriptor().getMessageTypes().get(0);
            TransactionMatchPointConfig.keyValueMatchFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(TransactionMatchPointConfig.keyValueMatchDescriptor, new String[]{"Name", "MatchValue", "VarNames", "Matchby"});
            TransactionMatchPointConfig.mvcMatchRuleDescriptor = TransactionMatchPointConfig.entryPointMatchConditionDescriptor.getNestedTypes().get(1);
            TransactionMatchPointConfig.mvcMatchRuleFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(TransactionMatchPointConfig.mvcMatchRuleDescriptor, new String[]{"CustomExtensionRule"});
            TransactionMatchPointConfig.drupalMatchRuleDescriptor = TransactionMatchPointConfig.entryPointMatchConditionDescriptor.getNestedTypes().get(2);
            TransactionMatchPointConfig.drupalMatchRuleFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(TransactionMatchPointConfig.drupalMatchRuleDescriptor, new String[]{"DrupalSiteName"});
            TransactionMatchPointConfig.wordpressMatchRuleDescriptor = TransactionMatchPointConfig.entryPointMatchConditionDescriptor.getNestedTypes().get(3);
            TransactionMatchPointConfig.wordpressMatchRuleFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(TransactionMatchPointConfig.wordpressMatchRuleDescriptor, new String[]{"WordpressSiteName"});
            TransactionMatchPointConfig.cliMatchRuleDescriptor = TransactionMatchPointConfig.entryPointMatchConditionDescriptor.getNestedTypes().get(4);
            TransactionMatchPointConfig.cliMatchRuleFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(TransactionMatchPointConfig.cliMatchRuleDescriptor, new String[]{"Matchby"});
            TransactionMatchPointConfig.webServiceMatchRuleDescriptor = TransactionMatchPointConfig.entryPointMatchConditionDescriptor.getNestedTypes().get(5);
            TransactionMatchPointConfig.webServiceMatchRuleFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(TransactionMatchPointConfig.webServiceMatchRuleDescriptor, new String[]{"WebServiceName", "SoapAction", "KeyValue", "CacheWSDL"});
            TransactionMatchPointConfig.railsMatchRuleDescriptor = TransactionMatchPointConfig.entryPointMatchConditionDescriptor.getNestedTypes().get(6);
            TransactionMatchPointConfig.railsMatchRuleFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(TransactionMatchPointConfig.railsMatchRuleDescriptor, new String[]{"Type"});
            // These nested lookups need matchPointConfigDescriptor, which must already be set.
            // Moving them above that assignment would throw a NullPointerException.
            TransactionMatchPointConfig.discoveryDescriptor = TransactionMatchPointConfig.matchPointConfigDescriptor.getNestedTypes().get(0);
            TransactionMatchPointConfig.discoveryFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(TransactionMatchPointConfig.discoveryDescriptor, new String[]{"Enabled"});
            TransactionMatchPointConfig.customMatchDescriptor = TransactionMatchPointConfig.matchPointConfigDescriptor.getNestedTypes().get(1);
            TransactionMatchPointConfig.customMatchFieldAccessorTable = new GeneratedMessage.FieldAccessorTable(TransactionMatchPointConfig.customMatchDescriptor, new String[]{"Name", "Matchby", "ClassMatch", "NumtierType"});
            // Returning null tells protobuf there is no extension registry, so no extension
            // re-parse is done.
            return null;
         }
      };
      // Parses the joined data, links it to the dependencies, and then runs the assigner; a
      // failure here surfaces as a class initialization error.
      FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, dependencies, assigner);
   }
}
