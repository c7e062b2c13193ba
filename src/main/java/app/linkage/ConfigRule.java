/*
 * A configuration rule that holds a label, an optional numeric rank, a version and an enabled
 * flag, decides whether a ReflectiveHandle matches it, and writes itself to and reads itself from
 * a Gson JsonObject. appliesTo checks the enabled flag first. It then tries a label-prefix form
 * compared with the current selection in StateFacade, then the registry reached through
 * Client.instance, and last an id-or-name comparison against the handle's flags, narrowed by the
 * rank when one is set. Every string literal these methods use comes from a stringSiteN helper,
 * which links a CallSite once through CallSiteLinkage and invokes it with an int and a long. The
 * lower half resolves classes, methods and fields from packed strings in the static names and
 * resolved arrays and builds member handles for MutableCallSite targets, and the static
 * initializer fills those arrays before it creates defaultInstance.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Implements Activatable through isActive, setActive and reset, all three acting on the same
 * enabled field that getEnabled and setEnabled use.
 */
public class ConfigRule implements Activatable
{
   /**
    * Version number; the one-argument label constructor sets it to 1, and toJson and fromJson
    * write it and read it back as an int property.
    */
   private int version;
   /**
    * Starts true; when false, appliesTo returns false before any matching is tried.
    */
   private boolean enabled = true;
   /**
    * Matching text; appliesTo and its helpers lowercase it before comparing, and parseLabel may
    * cut a rank suffix off it.
    */
   private String label = "";
   /**
    * -1 means no rank; parseLabel or withRank sets it, after which appliesTo also requires
    * handle.getCount() to equal it, and toJson appends it to the stored label only when it is not
    * -1.
    */
   private int rank = -1;
   /**
    * Built in the static initializer with version 0, after initTables has filled the lookup
    * arrays.
    */
   public static ConfigRule defaultInstance;
   /**
    * Decoded text per slot, filled by resolveStringSlot; a non-null entry marks the slot as
    * already decoded, so its key is not decoded again.
    */
   private static final String[] names = new String[5];
   /**
    * Per slot, either a String still waiting to be resolved or the Class, Method or Field that
    * resolveClass, resolveMethod or resolveField put in its place; both arrays have five slots.
    */
   private static final Object[] resolved = new Object[5];

   // Splits an optional rank suffix off the label.
   private void parseLabel()
   {
      // The label is left untouched unless it contains the separator string; a label with no
      // separator keeps whatever rank was already set.
      if (this.label.contains(stringSite14(211, 316945355669067L)))
      {
         // split takes a regular expression and keeps only tag[0] and tag[1]; text after a second
         // separator is dropped, and the label is shortened before the rank is parsed.
         String[] tag = this.label.split(stringSite15(212, 316945355669067L));
         this.label = tag[0];

         try
         {
            // If the part after the separator is not an integer, or nothing follows the separator
            // (split then returns a single element), the exception is swallowed; the label stays
            // cut and the rank keeps its previous value.
            this.rank = Integer.parseInt(tag[1]);
         }
         catch (Exception ignored)
         {
         }
      }
   }

   public ConfigRule(String label)
   {
      // Delegates with version 1, so the rank suffix is also split off here.
      this(label, 1);
   }

   public ConfigRule(String label, int version)
   {
      this.label = label;
      this.version = version;
      // Runs after the label is stored, so a label such as name plus separator plus 3 leaves only
      // the name in label and sets rank to 3.
      this.parseLabel();
   }

   public ConfigRule(int value)
   {
      // Uses the decimal text as the label; for example 12 becomes the label "12", which
      // matchesTarget can compare with an object id.
      this(String.valueOf(value));
   }

   public int getRank()
   {
      return this.rank;
   }

   public ConfigRule withRank(int rank)
   {
      // Replaces the rank without touching the label and returns the same instance so calls can be
      // chained.
      this.rank = rank;
      return this;
   }

   @Override
   public boolean isActive()
   {
      // Same field that getEnabled reads.
      return this.enabled;
   }

   @Override
   public void setActive(boolean active)
   {
      // Same field that setEnabled writes.
      this.enabled = active;
   }

   public String getLabel()
   {
      return this.label;
   }

   public boolean getEnabled()
   {
      return this.enabled;
   }

   public void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }

   public int getVersion()
   {
      return this.version;
   }

   public void setVersion(int version)
   {
      this.version = version;
   }

   public void setLabel(String label)
   {
      // Stores the text as given without calling parseLabel, so a rank suffix stays inside the
      // label and the rank field is not changed.
      this.label = label;
   }

   // Toggles the enabled state.
   @Override
   public void reset()
   {
      // Goes through setEnabled; two calls in a row restore the starting state.
      this.setEnabled(!this.enabled);
   }

   public ItemStack asTag()
   {
      // Builds the ItemStack from the label text alone; the rank is not part of it.
      return ItemStack.of(this.getLabel());
   }

   @Override
   public String toString()
   {
      // Returns the label only, without the rank or the version.
      return this.getLabel();
   }

   public JsonObject toJson()
   {
      JsonObject meta = new JsonObject();
      // When a rank is set, it is appended after a separator string; for example label "x" with
      // rank 3 gives "x", then the separator, then "3", while rank -1 gives just "x".
      String identity = this.label + (this.rank == -1 ? "" : stringSite1(214, 316945355669067L) + this.rank);
      // The combined label and rank are Base64-encoded through ConstantDecoder and put after a
      // prefix string; fromJson looks for a prefix before decoding.
      String data = stringSite2(215, 316945355669067L) + ConstantDecoder.encodeBase64(identity);
      // Three properties are written: the encoded label, the version and the enabled flag.
      meta.addProperty(stringSite3(216, 316945355669067L), data);
      meta.addProperty(stringSite4(217, 316945355669067L), this.version);
      meta.addProperty(stringSite5(218, 316945355669067L), this.enabled);
      return meta;
   }

   public void fromJson(JsonObject json)
   {
      // Each of the three properties is read only when present, so a missing key leaves the
      // matching field as it was; a value of the wrong JSON type makes Gson's getAs call throw,
      // and fromJson does not catch that.
      if (json.get(stringSite6(219, 316945355669067L)) != null)
      {
         this.label = json.get(stringSite7(220, 316945355669067L)).getAsString();
         // A label that starts with the prefix is split, and element 1 is Base64-decoded; any
         // other label is taken literally.
         if (this.label.startsWith(stringSite8(221, 316945355669067L)))
         {
            this.label = ConstantDecoder.decodeBase64(this.label.split(stringSite9(222, 316945355669067L))[1]);
         }

         // parseLabel splits a rank suffix out of the decoded label, but when there is no parsable
         // suffix it keeps the rank this object already had.
         this.parseLabel();
      }

      if (json.get(stringSite10(223, 316945355669067L)) != null)
      {
         this.version = json.get(stringSite11(224, 316945355669067L)).getAsInt();
      }

      // Absent, the enabled flag stays at its current value, which is true on a newly built rule.
      if (json.get(stringSite12(225, 316945355669067L)) != null)
      {
         this.enabled = json.get(stringSite13(226, 316945355669067L)).getAsBoolean();
      }
   }

   public boolean appliesTo(ReflectiveHandle handle)
   {
      try
      {
         // Disabled rules never match, whatever the handle holds.
         if (!this.getEnabled())
         {
            return false;
         }
         else if (this.getLabel().toLowerCase().startsWith(stringSite16(213, 316945355669067L)))
         {
            // For labels that start with this prefix in lowercase, the characters from position 4
            // on are read as a 1-based position; if they don't parse, v stays 0 and this check
            // cannot match.
            int v = 0;

            try
            {
               v = Integer.parseInt(this.getLabel().substring(4));
            }
            catch (Exception ignored)
            {
            }

            try
            {
               // The 1-based value is compared with the zero-based selection index plus one; for
               // example a suffix of 3 matches when getIndex() returns 2. A miss falls through to
               // the registry and target checks instead of returning false.
               if (v >= 1 && StateFacade.getCachedHandle().getSelection().getIndex() + 1 == v)
               {
                  return true;
               }
            }
            catch (Exception e)
            {
               // Rethrown unchanged, so it lands in the outer catch and appliesTo returns false.
               throw passThrough(e);
            }
         }

         // A registry match returns true at once and skips the null, flags and rank checks below.
         if (this.matchesViaRegistry(handle))
         {
            return true;
         }
         else
         {
            try
            {
               // A null handle or empty flags cannot match by id or name, so they are rejected
               // before matchesTarget reads the flags.
               if (handle.isNull() || handle.getFlags().isEmpty())
               {
                  return false;
               }
            }
            catch (Exception e)
            {
               throw passThrough(e);
            }

            // Compares the lowercased label with the object's id text first and then with its
            // lowercased name.
            boolean res = this.matchesTarget(handle);

            try
            {
               // A rank only narrows a match that was already found; for example rank 16 turns a
               // name match into false unless getCount() returns 16.
               if (res && this.rank != -1)
               {
                  int m = handle.getCount();
                  res = this.rank == m;
               }
            }
            catch (Exception e)
            {
               throw passThrough(e);
            }

            return res;
         }
      }
      catch (Exception e)
      {
         // Any exception from the selection, registry, flags, name or count calls ends here, so a
         // failing lookup counts as no match and is not reported.
         return false;
      }
   }

   private static Exception passThrough(Exception e)
   {
      // Returns the exception as it is so the caller can write throw passThrough(e) and rethrow it
      // unchanged.
      return e;
   }

   private boolean matchesViaRegistry(ReflectiveHandle handle)
   {
      // The registry gets the lowercased label, so its keys are matched against lowercase text.
      return Client.instance.getRegistry().matches(this.getLabel().toLowerCase(), handle);
   }

   private boolean matchesTarget(ReflectiveHandle handle)
   {
      // Lowercasing does not change a digits-only label, so a numeric label can equal the id text
      // exactly.
      String target = this.getLabel().toLowerCase();
      ItemStack object = handle.getFlags();

      try
      {
         // String.valueOf gives the decimal form of the id; for example id 12 matches the label
         // "12".
         if (target.equals(String.valueOf(object.getId())))
         {
            return true;
         }
      }
      catch (Exception e)
      {
         throw e;
      }

      // Exceptions from getFlags, getId or getName are not caught here and reach the outer catch
      // in appliesTo.
      return target.equals(object.getName(handle).toLowerCase());
   }

   private static void initTables()
   {
      // Slots 0, 2, 3 and 4 start as String entries, which resolveStringSlot treats as not yet
      // decoded.
      resolved[0] = "";
      // Slot 1 is filled in advance with the primitive int class, since Class.forName cannot load
      // primitive types; names[1] is set too, so resolveStringSlot returns at once for this slot.
      resolved[1] = int.class;
      names[1] = "java/lang/Integer";
      resolved[2] = "";
      resolved[3] = "";
      resolved[4] = "";
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
      // The unchecked cast to T lets any Throwable, checked or not, leave a method that declares
      // no checked exceptions; it never returns, and the RuntimeException return type only lets
      // callers write throw rethrow(t).
      throw (T)thrown;
   }

   static
   {
      // Must come first, because building defaultInstance runs parseLabel, which goes through a
      // string site.
      initTables();
      // The label comes from a string site, and version 0 tells this instance apart from the
      // constructors' default of 1.
      defaultInstance = new ConfigRule(stringSite0(227, 316945355669067L), 0);
   }

   private static String stringSite0(int buffer, long key) {
      // Cell 0 of CallSiteLinkage.cells holds this site's linked CallSite, or the LinkageError
      // from linking it.
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
      if (linkage == null) {
         try {
            // Linking runs once: bootstrapHandle0 is invoked with a fresh lookup, a name and the
            // (int, long) String type, and keep stores the result.
            linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            // A failed link is stored as well, so every later call rethrows the same error from
            // get() instead of linking again.
            linkage = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) String type, which the String cast and the
         // primitive arguments supply; site() has already checked that the target has this type.
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(buffer, key);
      } catch (Throwable throwable) {
         // Any Throwable, including a stored LinkageError, is rethrown unchanged through pass.
         throw CallSiteLinkage.pass(throwable);
      }
   }
   
   private static MethodHandle bootstrapHandle0() {
      // Cell 1 caches the bootstrap method handle that all seventeen string sites share.
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
      Object factory;
      if (linkage == null) {
         try {
            Class c = ConfigRule.class;
            String str = "";
            MethodType type = bootstrapType0();
            // Looks up a static method of ConfigRule with bootstrapType0's signature, which is the
            // same as bootstrap's parameter list and return type.
            MethodHandle handle = MethodHandles.lookup().findStatic(c, str, type);
            linkage = CallSiteLinkage.keep(1, (Object)handle, null);
         } catch (ReflectiveOperationException reflectiveOperationException) {
            // A reflective failure is turned into the matching LinkageError and cached, so later
            // calls throw it from get().
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(1, null, error);
         }

         factory = (MethodHandle)(linkage).get();
         return (MethodHandle)factory;
      } else {
         factory = (MethodHandle)(linkage).get();
      }

      return (MethodHandle)factory;
   }
   
   private static MethodType bootstrapType0() {
      // Lookup, String, MethodType returning CallSite is the standard invokedynamic bootstrap
      // shape that CallSiteLinkage.site passes its arguments in.
      Class[] ptypes = new Class[3];
      ptypes[0] = MethodHandles.Lookup.class;
      
      ptypes[1] = String.class;
      
      ptypes[2] = MethodType.class;
      MethodType mt = MethodType.methodType(CallSite.class, (java.lang.Class<?>[])ptypes);
      return mt;
   }
   
   private static MethodType bootstrapType1() {
      // (int, long) returning String is the call-site type every stringSiteN links, and site()
      // rejects a CallSite whose target differs from it.
      Class[] ptypes = new Class[2];
      
      ptypes[0] = int.class;
      
      ptypes[1] = long.class;
      MethodType mt = MethodType.methodType(String.class, (java.lang.Class<?>[])ptypes);
      return mt;
   }
   
   private static String stringSite1(int buffer, long key) {
      // Same steps as stringSite0; each stringSiteN for N from 1 up uses cell N + 1, because cell
      // 1 holds the bootstrap handle.
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(buffer, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }
   
   private static String stringSite2(int buffer, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(buffer, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }
   
   private static String stringSite3(int buffer, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(buffer, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }
   
   private static String stringSite4(int buffer, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(buffer, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }
   
   private static String stringSite5(int buffer, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(buffer, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }
   
   private static String stringSite6(int buffer, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(buffer, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }
   
   private static String stringSite7(int buffer, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(buffer, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }
   
   private static String stringSite8(int buffer, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(buffer, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }
   
   private static String stringSite9(int buffer, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(buffer, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }
   
   private static String stringSite10(int buffer, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(buffer, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }
   
   private static String stringSite11(int buffer, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(buffer, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }
   
   private static String stringSite12(int buffer, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(buffer, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }
   
   private static String stringSite13(int buffer, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(14, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(buffer, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }
   
   private static String stringSite14(int buffer, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(15, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(buffer, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }
   
   private static String stringSite15(int buffer, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(16, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(buffer, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }
   
   private static String stringSite16(int buffer, long key) {
      // Cell 17 is the last string-site cell; cell 18 belongs to bootstrapHandle1, which fills all
      // nineteen cells.
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(17, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(buffer, key);
      } catch (Throwable throwable) {
         throw CallSiteLinkage.pass(throwable);
      }
   }

   private static MethodHandle bootstrapHandle1() {
      // Cell 18 caches the handle that bootstrap installs as each MutableCallSite's first target.
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
      if (linkage == null) {
         try {
            // bootstrapType2 matches invokeBootstrapTarget's parameter list and Object return
            // type.
            linkage = CallSiteLinkage.keep(18, MethodHandles.lookup().findStatic(ConfigRule.class, "", bootstrapType2()), null);
         } catch (ReflectiveOperationException reflectiveOperationException) {
            linkage = CallSiteLinkage.keep(18, null, CallSiteLinkage.failure(reflectiveOperationException));
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(18, null, error);
         }
      }

      return (MethodHandle)linkage.get();
   }

   private static MethodType bootstrapType2() {
      // The trailing Object[] receives the call's own arguments, which bootstrap collects with
      // asCollector.
      Class<?>[] ptypes = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, ptypes);
   }
   
   // Decodes the packed string of the slot named by the key and caches it.
   private static int resolveStringSlot(long key) {
      // The slot index is the key's bits from 46 upward; it must be below 5, the length of names
      // and resolved.
      int idx = (int)(key >>> 46);
      // Already decoded: the cached text in names is reused.
      if (names[idx] != null) {
         return idx;
      }
      
      Object cached = resolved[idx];
      // A slot already holding a resolved Class, Method or Field has nothing left to decode.
      if (!(cached instanceof String)) {
         return idx;
      }
      
      // Six bits starting at bit 42 choose the row of the offset table below.
      int selector = (int)(key >>> 42 & 63L);
      int base;
      switch (selector) {
         case 0:
            base = 63;
            break;
         case 1:
            base = 23;
            break;
         case 2:
            base = 10;
            break;
         case 3:
            base = 39;
            break;
         case 4:
            base = 41;
            break;
         case 5:
            base = 2;
            break;
         case 6:
            base = 0;
            break;
         case 7:
            base = 37;
            break;
         case 8:
            base = 19;
            break;
         case 9:
            base = 55;
            break;
         case 10:
            base = 31;
            break;
         case 11:
            base = 52;
            break;
         case 12:
            base = 25;
            break;
         case 13:
            base = 22;
            break;
         case 14:
            base = 29;
            break;
         case 15:
            base = 42;
            break;
         case 16:
            base = 61;
            break;
         case 17:
            base = 9;
            break;
         case 18:
            base = 27;
            break;
         case 19:
            base = 53;
            break;
         case 20:
            base = 33;
            break;
         case 21:
            base = 18;
            break;
         case 22:
            base = 40;
            break;
         case 23:
            base = 1;
            break;
         case 24:
            base = 34;
            break;
         case 25:
            base = 16;
            break;
         case 26:
            base = 45;
            break;
         case 27:
            base = 60;
            break;
         case 28:
            base = 3;
            break;
         case 29:
            base = 51;
            break;
         case 30:
            base = 35;
            break;
         case 31:
            base = 49;
            break;
         case 32:
            base = 28;
            break;
         case 33:
            base = 17;
            break;
         case 34:
            base = 30;
            break;
         case 35:
            base = 57;
            break;
         case 36:
            base = 54;
            break;
         case 37:
            base = 46;
            break;
         case 38:
            base = 59;
            break;
         case 39:
            base = 56;
            break;
         case 40:
            base = 48;
            break;
         case 41:
            base = 7;
            break;
         case 42:
            base = 26;
            break;
         case 43:
            base = 6;
            break;
         case 44:
            base = 32;
            break;
         case 45:
            base = 44;
            break;
         case 46:
            base = 50;
            break;
         case 47:
            base = 24;
            break;
         case 48:
            base = 14;
            break;
         case 49:
            base = 15;
            break;
         case 50:
            base = 58;
            break;
         case 51:
            base = 5;
            break;
         case 52:
            base = 62;
            break;
         case 53:
            base = 36;
            break;
         case 54:
            base = 38;
            break;
         case 55:
            base = 11;
            break;
         case 56:
            base = 21;
            break;
         case 57:
            base = 4;
            break;
         case 58:
            base = 20;
            break;
         case 59:
            base = 13;
            break;
         case 60:
            base = 8;
            break;
         case 61:
            base = 47;
            break;
         case 62:
            base = 12;
            break;
         default:
            base = 43;
            break;
      }
      
      // Six 7-bit fields from bits 35 down to 0 give the XOR deltas.
      int[] tokens = new int[6];
      for (int i = 0; i < 6; i++) {
         // Each field minus the offset is wrapped into 0 to 127; for example a field of 5 with
         // offset 9 gives -4, then 124.
         int token = (int)(key >>> 7 * (5 - i) & 127L) - base;
         if (token < 0) {
            token += 128;
         }
         tokens[i] = token;
      }
      
      // Works on a copy of the stored String's characters; resolved keeps the original String
      // until a resolver replaces it.
      char[] chars = ((String)cached).toCharArray();
      for (int i = 0; i < chars.length; i++) {
         // The six deltas repeat in order, so character 6 uses the same delta as character 0.
         int delta = tokens[i % tokens.length];
         // A zero delta ends decoding, leaving that character and all after it as stored.
         if (delta == 0) {
            break;
         }
         chars[i] = (char)(chars[i] ^ delta);
      }
      
      // The decoded text goes into names, not resolved, so the caller still sees a String in
      // resolved and knows the slot needs resolving.
      names[idx] = new String(chars);
      return idx;
   }
   
   private static Class resolveClass(long key) {
      // Decoding comes first so that names[idx] holds the class name before forName reads it.
      int idx = resolveStringSlot(key);
      Object cached = ConfigRule.resolved[idx];
      
      try {
         // On the first request the slot's String is replaced by the loaded Class, so later calls
         // skip forName.
         if (cached instanceof String) {
            String name = names[idx];
            Class result = Class.forName(name);
            ConfigRule.resolved[idx] = result;
            return result;
         }
      } catch (Exception e) {
         // The failure is rethrown as a RuntimeException that carries only the original
         // exception's text.
         throw new RuntimeException(e.toString());
      }
      
      // Here the slot already held a Class, such as int.class in slot 1.
      return (Class)cached;
   }
   
   // Spec layout: owner, name, then parameter types and the return type, each ended by '\b'.
   private static Method resolveMethod(long key) {
      // The owner and each type entry in the spec are base-36 numbers that serve as keys for other
      // slots, so resolving a method resolves those classes first.
      int slot = resolveStringSlot(key);
      Object cached = resolved[slot];
      if (cached instanceof String) {
         String spec = names[slot];
         int start = spec.indexOf('\b');
         // The owner key ends at the first '\b'; parseLong with radix 36 turns it into a key for
         // resolveClass.
         long dep0 = Long.parseLong(spec.substring(0, start), 36);
         Class ownerClass = resolveClass(dep0);
         start++;
         int end = spec.indexOf('\b', start);
         String methodName = spec.substring(start, end);
         
         // Counts the '\b' terminators after the name, which is the number of type entries; for
         // example "o\bm\bp\br\b" gives 2, so one parameter p and return type r.
         int tokenCount = -1;
         int cursor = end;
         do {
            tokenCount++;
            cursor++;
         } while ((cursor = spec.indexOf('\b', cursor)) > -1);
         
         Class returnType;
         // The last type entry is the return type, so there is one parameter fewer than there are
         // entries; a spec with no entries would give a negative array size.
         Class[] paramTypes = new Class[tokenCount - 1];
         int paramCount = paramTypes.length;
         returnType = null;
         start = end + 1;
         
         // Every entry goes into returnType in turn, so after the loop it holds the last one, and
         // only the first paramCount entries become parameters.
         for (int t = 0; t < tokenCount; t++) {
            end = spec.indexOf('\b', start);
            long dep = Long.parseLong(spec.substring(start, end), 36);
            Class depClass = resolveClass(dep);
            if (t < paramCount) {
               paramTypes[t] = depClass;
            }
            returnType = depClass;
            start = end + 1;
         }
         
         // First pass: declared methods of the owner and each superclass up to java.lang.Object.
         Class current = ownerClass;
         while (true) {
            Method located = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
            if (located != null) {
               resolved[slot] = located;
               return located;
            }
            
            if (current.getName().equals("java.lang.Object")) {
               break;
            }
            
            current = current.getSuperclass();
            if (current == null) {
               resolveClass(242645770454961L);
               break;
            }
         }
         
         // Second pass: the interfaces of each class in the same chain, each searched with its
         // superinterfaces; the loop ends only when it reaches java.lang.Object.
         current = ownerClass;
         while (true) {
            Class[] ifaces = current.getInterfaces();
            if (ifaces != null) {
               for (int i = 0; i < ifaces.length; i++) {
                  Method fromHierarchy = findMethodInHierarchy(ifaces[i], methodName, returnType, paramCount, paramTypes);
                  if (fromHierarchy != null) {
                     resolved[slot] = fromHierarchy;
                     return fromHierarchy;
                  }
               }
            }
            
            if (current.getName().equals("java.lang.Object")) {
               break;
            }
            
            current = current.getSuperclass();
            if (current == null) {
               // When there is no superclass, the search goes on from the class resolved by a
               // fixed key.
               current = resolveClass(242645770454961L);
            }
         }

         // The message lists owner, return type, name and parameter types; it is thrown as a
         // RuntimeException, and the slot keeps its String, so a later call tries the search
         // again.
         StringBuffer failure = new StringBuffer();
         failure.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ');
         failure.append(returnType.getName()).append(' ');
         failure.append(methodName).append('(');
         int p = 0;
         
         while (p < paramCount) {
            failure.append(paramTypes[p].getName());
            if (++p < paramCount) {
               failure.append(", ");
            }
         }
         
         failure.append(')');
         throw new RuntimeException(failure.toString());
      } else {
         // Already resolved: the cached Method is returned without parsing.
         return (Method)cached;
      }
   }
   
   // Spec layout: owner, name and field type, separated by '\b'.
   private static Field resolveField(long key) {
      // Unlike a method spec, the field spec has no terminator after the type; the type key is the
      // rest of the string.
      int slot = resolveStringSlot(key);
      Object cached = resolved[slot];
      if (cached instanceof String) {
         String spec = names[slot];
         int offset = spec.indexOf('\b');
         long classDep = Long.parseLong(spec.substring(0, offset), 36);
         Class current = resolveClass(classDep);
         offset++;
         int next = spec.indexOf('\b', offset);
         String fieldName = spec.substring(offset, next);
         next++;
         // Owner and field type are resolved through their own slots before the search starts.
         long typeDep = Long.parseLong(spec.substring(next), 36);
         Class fieldType = resolveClass(typeDep);
         Class scan = current;
         
         // Each class is searched in order: its declared fields, then its interfaces with their
         // superinterfaces, then its superclass.
         while (true) {
            Field located = findDeclaredField(scan, fieldName, fieldType);
            if (located != null) {
               resolved[slot] = located;
               return located;
            }
            
            // The first interface in getInterfaces order that yields a match wins.
            Class[] ifaces = scan.getInterfaces();
            if (ifaces != null) {
               for (int i = 0; i < ifaces.length; i++) {
                  Field fromHierarchy = findFieldInHierarchy(ifaces[i], fieldName, fieldType);
                  if (fromHierarchy != null) {
                     located = fromHierarchy;
                     break;
                  }
               }
               
               if (located != null) {
                  resolved[slot] = located;
                  return located;
               }
            }
            
            // java.lang.Object's own fields are searched before this check gives up; the message
            // names the class where the search started, not the class where it stopped.
            if (scan.getName().equals("java.lang.Object")) {
               StringBuffer failure = new StringBuffer();
               failure.append("NoSuchFieldException in ").append(current.getName()).append(' ');
               failure.append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(failure.toString());
            }
            
            // A null superclass, as for an interface, moves the scan to the class resolved by a
            // fixed key instead of stopping.
            scan = scan.getSuperclass();
            if (scan == null) {
               scan = resolveClass(242645770454961L);
            }
         }
      } else {
         return (Field)cached;
      }
   }
   
   private static Method findMethodInHierarchy(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
      // Depth-first: the type's own declared methods, then each superinterface in getInterfaces
      // order, returning null when none matches.
      Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] ifaces = type.getInterfaces();
         if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
               Method iface = findMethodInHierarchy(ifaces[i], name, returnType, paramCount, paramTypes);
               if (iface != null) {
                  return iface;
               }
            }
         }

         return null;
      }
   }

   private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
      // Same depth-first order as findMethodInHierarchy, applied to declared fields.
      Field field = findDeclaredField(type, name, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] ifaces = type.getInterfaces();
         if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
               Field iface = findFieldInHierarchy(ifaces[i], name, fieldType);
               if (iface != null) {
                  return iface;
               }
            }
         }

         return null;
      }
   }

   private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
      // Only methods declared in this class, of any access, are considered; inherited ones are
      // found by the callers' walks.
      Method[] methods = type.getDeclaredMethods();

      for (Method method : methods) {
         // Return and parameter types are compared by identity, so a subtype, supertype or boxed
         // type does not match.
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] params = method.getParameterTypes();
            if (params.length == paramCount) {
               boolean match = true;

               for (int i = 0; i < paramCount; i++) {
                  if (params[i] != paramTypes[i]) {
                     match = false;
                     break;
                  }
               }

               if (match) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      // Matches a declared field of this class only, by name and by exact field type identity.
      Field[] fields = type.getDeclaredFields();
      int i = 0;

      while (true) {
         if (i < fields.length) {
            if (!fields[i].getName().equals(name) || fields[i].getType() != fieldType) {
               i++;
               continue;
            }

            return fields[i];
         }

         return null;
      }
   }

   private static Object invokeBootstrapTarget(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] raw) {
      // The last collected argument must be a Long, the key that names the member to link; any
      // other type throws ClassCastException.
      Object hidden = raw[raw.length - 1];
      long token = ((Long)hidden).longValue();
      
      try {
         MethodHandle handle = buildMethodHandle(caller, site, name, type, token);
         // Installing the cast handle relinks the site, so later calls go straight to the member
         // and no longer pass through this method.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         
         // This first call runs through the new handle as well; spreading raw back into separate
         // arguments works because the handle's arity equals raw.length.
         MethodHandle spreaded = handle.asSpreader(Object[].class, raw.length);
         return spreaded.invoke(raw);
      } catch (Throwable thrown) {
         // Rethrows whatever the member or the linking threw, unchanged.
         throw rethrow(thrown);
      }
   }

   // The first character of the call site name selects the kind of member handle.
   private static MethodHandle buildMethodHandle(MethodHandles.Lookup caller, MutableCallSite site, String callSite, MethodType type, long secretPart) {
      Method memberMethod = null;
      Field memberField = null;
      // callSite must not be empty; charAt(0) throws on an empty name.
      char kind = callSite.charAt(0);
      MethodHandle factory = null;
      
      try {
         // Four kind characters mean field access; every other character resolves a method.
         if (kind != '\u00d8' && kind != '\u00eb' && kind != 'O' && kind != '\u00c2') {
            memberMethod = resolveMethod(secretPart);
            Class owner = memberMethod.getDeclaringClass();
            String methodName = memberMethod.getName();
            MethodType methodType = MethodType.methodType(memberMethod.getReturnType(), memberMethod.getParameterTypes());
            if (kind == '\u00e2') {
               factory = caller.findVirtual(owner, methodName, methodType);
            } else if (kind == '\u00d5') {
               factory = caller.findStatic(owner, methodName, methodType);
            } else {
               factory = caller.findSpecial(owner, methodName, methodType, owner);
            }
         } else {
            memberField = resolveField(secretPart);
            Class owner = memberField.getDeclaringClass();
            String fieldName = memberField.getName();
            Class fieldType = memberField.getType();
            // The four field kinds give an instance getter, an instance setter, a static getter
            // and a static setter, in the order tested.
            if (kind == '\u00d8') {
               factory = caller.findGetter(owner, fieldName, fieldType);
            } else if (kind == '\u00eb') {
               factory = caller.findSetter(owner, fieldName, fieldType);
            } else if (kind == 'O') {
               factory = caller.findStaticGetter(owner, fieldName, fieldType);
            } else {
               factory = caller.findStaticSetter(owner, fieldName, fieldType);
            }
         }
         
         // Adds an ignored long as the last parameter so the handle accepts the key the call site
         // passes; for example a static (String)int member under call type (String, long)int
         // becomes (String, long)int.
         factory = MethodHandles.dropArguments(factory, type.parameterCount() - 1, long.class);
         return factory;
      } catch (Exception e) {
         // The message holds the exception class, the member when one was resolved (otherwise "
         // null "), and the exception text.
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ");
         builder.append(memberField != null ? memberField.toString() : (memberMethod != null ? memberMethod.toString() : " null ")).append(" : ");
         builder.append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }
   
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      // The site starts with a target that links it on the first call; invokeBootstrapTarget then
      // replaces that target.
      MutableCallSite site = new MutableCallSite(type);
      
      try {
         MethodHandle handle = bootstrapHandle1();
         // Gathers all of the call's arguments, the trailing key included, into one Object[].
         handle = handle.asCollector(Object[].class, type.parameterCount());
         // Fixes lookup, site, name and type as the first four arguments of invokeBootstrapTarget,
         // leaving only the collected array open.
         handle = MethodHandles.insertArguments(handle, 0, new Object[]{lookup, site, name, type});
         // Casts the Object result and the arguments to the site's declared type so setTarget
         // accepts the handle.
         handle = MethodHandles.explicitCastArguments(handle, type);
         site.setTarget(handle);
         return site;
      } catch (Exception e) {
         // The wrapped exception keeps its cause, with the site name and type in the message.
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   private static final class CallSiteLinkage
   {
      /**
       * Nineteen slots, one per string site plus the two bootstrap handles; a null slot means not
       * yet linked.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(19);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error)
      {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored entry, so when two threads link at once both go on
         // with the entry that won.
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(cell);
      }

      Object get() {
         // The stored error is thrown on every call, so a failed link never yields a value.
         if (this.error != null)
         {
            throw this.error;
         }
         else
         {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The arguments arrive as lookup, name and type, so arguments[2] is the expected
            // call-site type.
            Object value = bootstrap.invokeWithArguments(arguments);
            if (value instanceof CallSite)
            {
               CallSite site = (CallSite)value;
               // The result must be a CallSite whose target has exactly the requested type;
               // otherwise this throws WrongMethodTypeException, and a non-CallSite result throws
               // ClassCastException.
               if (!site.getTarget().type().equals(arguments[2]))
               {
                  throw new WrongMethodTypeException();
               }
            }
            else
            {
               throw new ClassCastException();
            }

            return value;
         }
         catch (Error error) {
            throw error;
         }
         catch (Throwable thrown) {
            // Errors pass through as they are; any other Throwable is wrapped in
            // BootstrapMethodError.
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepted only for a bootstrap of two or more parameters that takes a Lookup first;
            // the identity handle then casts the result to the class given in arguments[2].
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
            {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }

            throw new BootstrapMethodError();
         }
         catch (Error error) {
            throw error;
         }
         catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as it is instead of being wrapped.
         if (thrown.getCause() instanceof LinkageError)
         {
            return (LinkageError)thrown.getCause();
         }
         else
         {
            // IncompatibleClassChangeError is the default; IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their matching linkage errors.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
            {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException)
            {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException)
            {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Same unchecked throw as rethrow, for the string sites' catch blocks.
         throw (T)thrown;
      }
   }
}
