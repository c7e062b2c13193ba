/*
 * Shows a panel that, when filtered, fills itself with one entry per matching module, and carries
 * its own runtime for producing label strings and for resolving classes, fields and methods from
 * encoded long keys. Label text comes from linkStringCall and linkStringCall2, which link a call
 * site once per cell through the bootstrapArgs handle and then invoke its target with an int and a
 * long. The slot tables resolvedCache and decodedNames are filled by the static initializer and
 * updated in place: decodeIndex turns a pending String slot into a decoded name, and resolveClass,
 * resolveMethod and resolveField then replace that String with the resolved reflective object.
 * bootstrap and invokeBootstrap link in two steps: the first call through a site resolves a member
 * handle via bootstrapHandle and installs it as the site's target, so later calls go straight to
 * that member.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LinkedTask extends ItemPanel {

   /**
    * Created and attached in the constructor and exposed through getController.
    */
   private Indicator2 controller;

   public LinkedTask() {
      super(Category.DEFAULT);
      setLayout(Defaults.layout);
      getHierarchy().setBounded(false);
      // The label text comes from the call site kept in linkage cell 2; only the first call links
      // that site, and later calls reuse it.
      getHierarchy().setLabel(linkStringCall2(6671, 347856026322669L));
      enabled = false;
      // The argument is evaluated first, so the field already holds the new controller when
      // attachController runs.
      attachController(controller = new Indicator2(this));
   }

   @Override
   public void initContent() {}

   @Override
   public void paint() {}

   @Override
   public boolean isActive() {
      // Active only while the platform's current state name equals its expected value, compared
      // with equals.
      return Platform.instance.state.getName().equals(Platform.instance.expected);
   }

   @Override
   public String getLabel9() {
      // Uses the call site in linkage cell 0, which is separate from the cell the constructor
      // uses, so each label source links its own site once.
      return linkStringCall(6672, 347856026322669L);
   }

   /**
    * Center the view.
    */
   public void centerView() {
      // The x position is the screen width divided by four times the display scale, minus half the
      // panel height; for example width 1920 and scale 2 give 1920 / 8 = 240, and a height of 100
      // gives 240 - 50 = 190. The second argument is passed as 7.0 each time.
      setPosX((Screen.getWidth() / (4.0 * (Client.display.getScale().getFactor())) - getHeight() / 2.0), 7.0);
   }

   @Override
   public void toggleActive() {}

   @Override
   public void step() {
      try {
         // Recenters on every step unless getValue() returns 7, so the panel is pulled back to the
         // computed position each tick.
         if (getValue() != 7) {
            centerView();
         }
      } catch (GameException b) {
         // toRuntime hands back the same instance, so the caught exception is rethrown unchanged.
         throw toRuntime(b);
      }
   }

   /**
    * Rebuilds the entries for all modules whose name contains the query term,
    * ignoring case. Modules of the default category are skipped.
    * 
    * @param query
    *           The query term.
    */
   public void filter(String query) {
      try {
         // Children are cleared before the query is checked, so a null or empty query leaves the
         // panel empty instead of showing earlier results.
         clearChildren();
         if (query == null)
            return;
         if (query.length() < 1)
            return;
         for (final Module2 module : Client.display.getWorld().getModules()) {
            if (module.getCategory().equals(Category.DEFAULT))
               continue;
            // Both sides are lowercased, so the query "Map" matches a module named "MiniMap"; any
            // query of one or more characters is a substring test.
            if ((module.getName().toLowerCase().contains(query.toLowerCase()))) {
               final ModuleEntry moduleButton = new ModuleEntry(this, module);
               // The entry is added to this panel before its own items are populated.
               addChild(moduleButton, new Object[0]);
               moduleButton.populateItems();
            }
         }
      } catch (GameException b) {
         throw toRuntime(b);
      }
   }

   public Indicator2 getController() {
      return controller;
   }

   /**
    * Returns its argument as is; it exists only so callers can write throw toRuntime(b).
    */
   private static GameException toRuntime(GameException exception) {
      return exception;
   }

   /* =======================================================================
    * Run-time configured string constants
    * ======================================================================= */

   private static final String[] decodedNames;
   /**
    * Each slot holds either a pending String or, once resolved, a Class, Method or Field; a String
    * here means the slot has not been resolved yet.
    */
   private static final Object[] resolvedCache;

   static {
      // Both tables have five slots, so every key must select an index from 0 to 4.
      resolvedCache = new Object[5];
      decodedNames = new String[5];
      // Runs once when the class is initialized, before any label is requested.
      initStrings();
   }

   private static void initStrings() {
      Object[] cache = LinkedTask.resolvedCache;
      cache[0] = "";
      // Slot 1 is filled in advance. Its name is already set and its cache entry is the int class,
      // so decodeIndex returns at once and resolveClass returns int.class without calling
      // Class.forName.
      decodedNames[1] = "java/lang/Integer";
      cache[1] = Integer.TYPE;
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /*
    * Decodes the encoded name in the slot selected by the key on first use and
    * returns the slot index.
    */
   private static int decodeIndex(long code) {
      // The bits above bit 45 select the slot. The key must therefore be below 5 shifted left by
      // 46, or the array access fails.
      int index = (int) (code >>> 46);
      // A slot that already has a decoded name is not decoded a second time.
      if (LinkedTask.decodedNames[index] != null) {
         return index;
      }
      Object cachedEntry = LinkedTask.resolvedCache[index];
      // A slot whose entry is already a resolved object has nothing left to decode.
      if (!(cachedEntry instanceof String)) {
         return index;
      }
      int bitPosition = 42;
      int rotation;
      // Six bits starting at bit 42 pick a rotation amount from this table; the value 0x3f falls
      // to the default case.
      switch (0x3f & (int) (code >>> bitPosition)) {
      case 0x00:
         rotation = 13;
         break;
      case 0x01:
         rotation = 45;
         break;
      case 0x02:
         rotation = 29;
         break;
      case 0x03:
         rotation = 50;
         break;
      case 0x04:
         rotation = 16;
         break;
      case 0x05:
         rotation = 19;
         break;
      case 0x06:
         rotation = 2;
         break;
      case 0x07:
         rotation = 40;
         break;
      case 0x08:
         rotation = 24;
         break;
      case 0x09:
         rotation = 53;
         break;
      case 0x0a:
         rotation = 31;
         break;
      case 0x0b:
         rotation = 46;
         break;
      case 0x0c:
         rotation = 39;
         break;
      case 0x0d:
         rotation = 10;
         break;
      case 0x0e:
         rotation = 14;
         break;
      case 0x0f:
         rotation = 23;
         break;
      case 0x10:
         rotation = 20;
         break;
      case 0x11:
         rotation = 1;
         break;
      case 0x12:
         rotation = 42;
         break;
      case 0x13:
         rotation = 59;
         break;
      case 0x14:
         rotation = 22;
         break;
      case 0x15:
         rotation = 44;
         break;
      case 0x16:
         rotation = 36;
         break;
      case 0x17:
         rotation = 48;
         break;
      case 0x18:
         rotation = 38;
         break;
      case 0x19:
         rotation = 17;
         break;
      case 0x1a:
         rotation = 0;
         break;
      case 0x1b:
         rotation = 63;
         break;
      case 0x1c:
         rotation = 21;
         break;
      case 0x1d:
         rotation = 26;
         break;
      case 0x1e:
         rotation = 52;
         break;
      case 0x1f:
         rotation = 37;
         break;
      case 0x20:
         rotation = 28;
         break;
      case 0x21:
         rotation = 25;
         break;
      case 0x22:
         rotation = 11;
         break;
      case 0x23:
         rotation = 56;
         break;
      case 0x24:
         rotation = 9;
         break;
      case 0x25:
         rotation = 34;
         break;
      case 0x26:
         rotation = 18;
         break;
      case 0x27:
         rotation = 54;
         break;
      case 0x28:
         rotation = 47;
         break;
      case 0x29:
         rotation = 57;
         break;
      case 0x2a:
         rotation = 6;
         break;
      case 0x2b:
         rotation = 49;
         break;
      case 0x2c:
         rotation = 30;
         break;
      case 0x2d:
         rotation = 51;
         break;
      case 0x2e:
         rotation = 27;
         break;
      case 0x2f:
         rotation = 3;
         break;
      case 0x30:
         rotation = 32;
         break;
      case 0x31:
         rotation = 62;
         break;
      case 0x32:
         rotation = 33;
         break;
      case 0x33:
         rotation = 55;
         break;
      case 0x34:
         rotation = 58;
         break;
      case 0x35:
         rotation = 12;
         break;
      case 0x36:
         rotation = 15;
         break;
      case 0x37:
         rotation = 4;
         break;
      case 0x38:
         rotation = 35;
         break;
      case 0x39:
         rotation = 8;
         break;
      case 0x3a:
         rotation = 7;
         break;
      case 0x3b:
         rotation = 60;
         break;
      case 0x3c:
         rotation = 41;
         break;
      case 0x3d:
         rotation = 5;
         break;
      case 0x3e:
         rotation = 61;
         break;
      default:
         rotation = 43;
         break;
      }
      // Builds six key values from the low 42 bits, seven bits each, the highest group first. The
      // rotation is subtracted modulo 128, so every value lies in 0..127. For example, a group of
      // 10 with rotation 13 gives 10 + 128 - 13 = 125, and a group of 50 gives 37.
      int[] adjustedShifts = new int[6];
      for (int i = 0; i < adjustedShifts.length; i++) {
         int baseShift = 5 - i;
         int shiftedOffset = 7 * baseShift;
         int maskedValue = (int) (code >>> shiftedOffset & 0x7f);
         if (maskedValue < rotation) {
            maskedValue += 128;
         }
         int secret = maskedValue - rotation;
         adjustedShifts[i] = secret;
      }
      char[] chars = ((String) cachedEntry).toCharArray();
      // Character idx is XORed with key value idx % 6, so character 7 uses key value 1. The loop
      // stops at the first zero key value and leaves all later characters as they are.
      for (int idx = 0; idx < chars.length; idx++) {
         int mod = idx % adjustedShifts.length;
         int shiftIndex = adjustedShifts[mod];
         if (shiftIndex == 0) {
            break;
         }
         int originalChar = chars[idx];
         originalChar ^= shiftIndex;
         char modChar = (char) originalChar;
         chars[idx] = modChar;
      }
      String decoded = new String(chars);
      // Only the decoded name is stored. The cache slot still holds the String, which is how the
      // resolvers know the slot is still unresolved.
      decodedNames[index] = decoded;
      return index;
   }

   /* =======================================================================
    * Bootstrap method linkage support
    * ======================================================================= */

   private static MethodType bootstrapType() {
      // Matches the signature of bootstrap: Lookup, name and MethodType, returning a CallSite.
      Class[] bootstrapTypeArgs = new Class[] { java.lang.invoke.MethodHandles.Lookup.class, String.class,
            java.lang.invoke.MethodType.class };
      return MethodType.methodType(CallSite.class, bootstrapTypeArgs);
   }

   /**
    * Matches the signature of invokeBootstrap, including the trailing Object[] that holds the
    * collected call arguments.
    */
   private static MethodType bootstrapArgsType() {
      Class[] argTypes = new Class[] { java.lang.invoke.MethodHandles.Lookup.class, MutableCallSite.class, String.class,
            java.lang.invoke.MethodType.class, Object[].class };
      return MethodType.methodType(Object.class, argTypes);
   }

   /**
    * Looks up a static method of this class with the bootstrapType signature and keeps the result
    * in cell 1. A failed lookup is kept as a LinkageError, so every later call rethrows that same
    * error from get().
    */
   private static MethodHandle bootstrapArgs() {
      DynamicLinkage linked = DynamicLinkage.cells.get(1);
      if (linked == null) {
         try {
            Object found = MethodHandles.lookup().findStatic(LinkedTask.class, "", LinkedTask.bootstrapType());
            // keep uses compareAndSet, so if two threads race, both go on with whichever entry was
            // stored first.
            DynamicLinkage kept = (DynamicLinkage) (DynamicLinkage.keep(1, (MethodHandle) found, null));
            linked = kept;
         } catch (ReflectiveOperationException lookupFailure) {
            // The reflective exception is converted into the matching LinkageError before it is
            // stored.
            LinkageError error = DynamicLinkage.failure(lookupFailure);
            DynamicLinkage kept = (DynamicLinkage) (DynamicLinkage.keep(1, null, error));
            linked = kept;
         } catch (LinkageError error) {
            DynamicLinkage kept = (DynamicLinkage) (DynamicLinkage.keep(1, null, error));
            linked = kept;
         }
      }
      return (MethodHandle) (linked.get());
   }

   /**
    * Works like bootstrapArgs, but for the bootstrapArgsType signature and cell 3.
    */
   private static MethodHandle resolveBootstrap2() {
      DynamicLinkage linked = DynamicLinkage.cells.get(3);
      if (linked == null) {
         try {
            Object found = MethodHandles.lookup().findStatic(LinkedTask.class, "", LinkedTask.bootstrapArgsType());
            DynamicLinkage kept = (DynamicLinkage) (DynamicLinkage.keep(3, (MethodHandle) found, null));
            linked = kept;
         } catch (ReflectiveOperationException lookupFailure) {
            LinkageError error = DynamicLinkage.failure(lookupFailure);
            DynamicLinkage kept = (DynamicLinkage) (DynamicLinkage.keep(3, null, error));
            linked = kept;
         } catch (LinkageError error) {
            DynamicLinkage kept = (DynamicLinkage) (DynamicLinkage.keep(3, null, error));
            linked = kept;
         }
      }
      return (MethodHandle) (linked.get());
   }

   /**
    * The site starts with a target that collects all call arguments into an Object[] and calls
    * invokeBootstrap with lookup, site, name and type already bound. For a site of type
    * (int,long)String, the collector takes 2 arguments, and explicitCastArguments adapts the
    * Object result to String.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         MethodHandle bound = resolveBootstrap2().asCollector(Object[].class, type.parameterCount());
         bound = MethodHandles.insertArguments(bound, 0, lookup, site, name, type);
         MethodHandle target = MethodHandles.explicitCastArguments(bound, type);
         site.setTarget(target);
         return site;
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         // Any failure is wrapped with the site name and type in the message.
         sb.append("").append(" : ").append(name).append(" : ").append(type.toString());
         throw new RuntimeException(sb.toString(), e);
      }
   }

   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name,
         MethodType type, Object[] args) {
      try {
         // The last call argument must be a boxed Long descriptor; for an (int,long) site this is
         // args[1].
         long specifier = ((Long) args[args.length - 1]).longValue();
         MethodHandle handle = bootstrapHandle(lookup, site, name, type, specifier);
         MethodHandle adjusted = MethodHandles.explicitCastArguments(handle, type);
         // Replaces the collecting target, so later calls on this site go straight to the resolved
         // member and skip this method.
         site.setTarget(adjusted);
         // The current call still needs a result, so the resolved handle is invoked with the
         // collected arguments spread back out. The handle ignores its trailing long, so it
         // accepts the same arguments as the site.
         MethodHandle spread = handle.asSpreader(Object[].class, args.length);
         return spread.invoke(args);
      } catch (Throwable projectedFailure) {
         // Any Throwable, checked or not, is thrown as it is, without wrapping.
         throw LinkedTask.<RuntimeException>rethrow(projectedFailure);
      }
   }

   /*
    * Resolves the field or method encoded in the descriptor and returns a
    * handle to it. The first character of the name selects the kind of access;
    * the trailing long argument of the call site is dropped.
    */
   private static MethodHandle bootstrapHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type,
         long descriptor) {
      char role = name.charAt(0);
      Method bridgeMethod = null;
      Field bridgeField = null;
      MethodHandle resolved = null;
      try {
         if ((( (role == 'F') || (role == 'o') ) || ( (role == '\u00dd') || (role == '\u00f6') ))) {
            bridgeField = resolveField(descriptor);
            Class owner = bridgeField.getDeclaringClass();
            String fieldName = bridgeField.getName();
            Class valueType = bridgeField.getType();
            if (( (role == 'F') || (role == 'o') )) {
               if (role != 'F') {
                  resolved = lookup.findSetter(owner, fieldName, valueType);
               } else {
                  resolved = lookup.findGetter(owner, fieldName, valueType);
               }
            } else if (role != '\u00dd') {
               resolved = lookup.findStaticSetter(owner, fieldName, valueType);
            } else {
               resolved = lookup.findStaticGetter(owner, fieldName, valueType);
            }
         } else {
            bridgeMethod = LinkedTask.resolveMethod(descriptor);
            Class owner = bridgeMethod.getDeclaringClass();
            String methodName = bridgeMethod.getName();
            Class returnType = bridgeMethod.getReturnType();
            Class[] paramTypes = bridgeMethod.getParameterTypes();
            MethodType methodType = MethodType.methodType(returnType, paramTypes);
            if (role != 'j') {
               if (role != '\u00ff') {
                  resolved = lookup.findSpecial(owner, methodName, methodType, owner);
               } else {
                  resolved = lookup.findStatic(owner, methodName, methodType);
               }
            } else {
               resolved = lookup.findVirtual(owner, methodName, methodType);
            }
         }
         // Appends an ignored long parameter at the last site position, so the handle's type lines
         // up with the site's trailing descriptor. For example, a resolved (A)R handle becomes
         // (A,long)R.
         return MethodHandles.dropArguments(resolved, type.parameterCount() - 1, long.class);
      } catch (Exception target) {
         // The message names the exception class, the member that was found (or " null " if none
         // was), and the exception text.
         StringBuilder sb = new StringBuilder();
         Class<? extends Exception> targetClass = target.getClass();
         String message = targetClass.getName();
         sb.append(message).append(" : ");
         String nullrep = " null ";
         nullrep = (bridgeField != null) ? bridgeField.toString() :
            ((bridgeMethod != null) ? bridgeMethod.toString() : nullrep );
         sb.append(nullrep).append(" : ").append(target.toString());
         String info = sb.toString();
         throw new RuntimeException(info);
      }
   }

   /**
    * The unchecked cast to T lets a checked exception pass through without being declared or
    * wrapped.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
      throw (T) cause;
   }

   /* =======================================================================
    * Runtime reflective resolution support
    * ======================================================================= */

   private static Class resolveClass(long encoded) {
      // Decodes the slot on first use. If the entry is already a Class it is returned; otherwise
      // the decoded name is loaded with Class.forName and the Class replaces the String, so each
      // slot loads its class at most once. A failure is rethrown with only the exception text.
      int idx = decodeIndex(encoded);
      Object[] cacheArray = resolvedCache;
      Object entry = cacheArray[idx];
      if (!(entry instanceof String)) {
         return (Class) entry;
      }
      try {
         String data = decodedNames[idx];
         Class value = Class.forName(data);
         Object[] array = resolvedCache;
         array[idx] = value;
         return value;
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
   }

   /* =======================================================================
    * Run-time configured string constants
    * ======================================================================= */

   private static String linkStringCall(int p0, long p1) {
      // Cell 0 holds the linked site. linkSite calls the bootstrapArgs handle with lookup, name
      // and stringType, and checks that the result is a CallSite whose target has exactly that
      // type. A link failure is kept in the cell and rethrown on later calls.
      DynamicLinkage entry = DynamicLinkage.cells.get(0);
      if (entry == null) {
         try {
            Object yielded = DynamicLinkage.linkSite(LinkedTask.bootstrapArgs(), java.lang.invoke.MethodHandles.lookup(),
                  "", LinkedTask.stringType());
            entry = DynamicLinkage.keep(0, yielded, null);
         } catch (LinkageError problem) {
            entry = DynamicLinkage.keep(0, null, problem);
         }
      }
      try {
         CallSite site = (CallSite) entry.get();
         MethodHandle handle = site.getTarget();
         // invokeExact needs the call's static type (int,long)String to equal the target type
         // exactly, which linkSite checked at link time.
         return (String) handle.invokeExact(p0, p1);
      } catch (Throwable body) {
         throw DynamicLinkage.<RuntimeException>passThrough(body);
      }
   }

   private static MethodType stringType() {
      Class[] types = new Class[] { int.class, long.class };
      return MethodType.methodType(String.class, types);
   }

   /**
    * Same as linkStringCall, but with its own site in cell 2, so the two string sources never
    * share a target.
    */
   private static String linkStringCall2(int p0, long p1) {
      DynamicLinkage entry = DynamicLinkage.cells.get(2);
      if (entry == null) {
         try {
            Object yielded = DynamicLinkage.linkSite(LinkedTask.bootstrapArgs(), java.lang.invoke.MethodHandles.lookup(),
                  "", LinkedTask.stringType());
            entry = DynamicLinkage.keep(2, yielded, null);
         } catch (LinkageError problem) {
            entry = DynamicLinkage.keep(2, null, problem);
         }
      }
      try {
         CallSite site = (CallSite) entry.get();
         MethodHandle handle = site.getTarget();
         return (String) handle.invokeExact(p0, p1);
      } catch (Throwable body) {
         throw DynamicLinkage.<RuntimeException>passThrough(body);
      }
   }

   /**
    * The decoded entry is a series of fields separated by char 8: an owner key in base 36, the
    * method name, then type keys in base 36. Each type key is followed by a divider, and the last
    * one is the return type. The resolved Method replaces the String in the cache.
    */
   private static Method resolveMethod(long encoded) {
      int idx = decodeIndex(encoded);
      Object[] cacheArray = resolvedCache;
      Object entry = cacheArray[idx];
      if (!(entry instanceof String)) {
         return (Method) entry;
      }
      String data = decodedNames[idx];
      char divider = 8;
      int cursor = data.indexOf(divider);
      int current = cursor;
      String id1 = data.substring(0, cursor);
      // The owner id is itself a resolver key, so resolving it goes through decodeIndex and
      // resolveClass like any other slot.
      long number1 = Long.parseLong(id1, 36);
      Class owner = resolveClass(number1);
      int next = current + 1;
      current = data.indexOf(divider, next);
      String name = data.substring(next, current);
      // the type ids follow the name; the last one is the return type
      int typeCount = -1;
      int probe = current;
      do {
         typeCount++;
         probe++;
      } while ((probe = data.indexOf(divider, probe)) > -1);
      int arity = typeCount - 1;
      Class[] params = new Class[arity];
      Class returnType = null;
      next = current + 1;
      for (int i = 0; i < typeCount; i++) {
         int marker = data.indexOf(divider, next);
         String segment = data.substring(next, marker);
         int radix = 36;
         long descriptor = Long.parseLong(segment, radix);
         // Every key is resolved into returnType in turn, so after the loop it holds the last
         // type; only the first arity types are kept as parameters.
         returnType = resolveClass(descriptor);
         if (i < arity) {
            params[i] = returnType;
         }
         next = marker + 1;
      }
      // First pass: the methods declared by the owner and each superclass, with java.lang.Object
      // checked before the walk stops.
      Class searched = owner;
      while (true) {
         Method result = findDeclaredMethod(searched, name, returnType, arity, params);
         if (result != null) {
            cacheArray = resolvedCache;
            cacheArray[idx] = result;
            return result;
         }
         String trace = searched.getName();
         String marker = "java.lang.Object";
         boolean match = trace.equals(marker);
         if (match) {
            break;
         }
         searched = searched.getSuperclass();
         if (searched == null) {
            // When there is no superclass, a fixed key is resolved, its result is discarded, and
            // the class walk ends.
            LinkedTask.resolveClass(211844108815894L);
            break;
         }
      }
      // Second pass: for each class in the superclass chain, its interfaces and their
      // superinterfaces are searched depth-first through findMethod.
      searched = owner;
      while (true) {
         Class[] candidates = searched.getInterfaces();
         if (candidates != null) {
            for (probe = 0; probe < candidates.length; probe++) {
               Method method = findMethod(candidates[probe], name, returnType, arity, params);
               if (method != null) {
                  cacheArray = resolvedCache;
                  cacheArray[idx] = method;
                  return method;
               }
            }
         }
         String trace = searched.getName();
         String marker = "java.lang.Object";
         boolean match = trace.equals(marker);
         if (match) {
            break;
         }
         searched = searched.getSuperclass();
         if (searched == null) {
            // Here a missing superclass is replaced by the class from a fixed key, and the walk
            // goes on from there.
            searched = LinkedTask.resolveClass(211844108815894L);
         }
      }
      // If neither pass finds a match, the message reads, for example, "NoSuchMethodException in
      // p.A int f(long, p.B)", with ", " only between parameters.
      StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
            .append(name).append('(');
      probe = 0;
      while (probe < arity) {
         String piece = params[probe].getName();
         buffer.append(piece);
         if (( ++probe < arity )) {
            buffer.append(", ");
         }
      }
      buffer.append(')');
      String summary = buffer.toString();
      throw new RuntimeException(summary);
   }

   /**
    * The entry has an owner key, the field name, and a type key that runs to the end of the string
    * without a trailing divider. Each class in the chain is searched in order: its own fields,
    * then its interfaces recursively, then its superclass.
    */
   private static Field resolveField(long encoded) {
      int idx = decodeIndex(encoded);
      Object[] cacheArray = resolvedCache;
      Object entry = cacheArray[idx];
      if (!(entry instanceof String)) {
         return (Field) entry;
      }
      String data = decodedNames[idx];
      char divider = 8;
      int cursor = data.indexOf(divider);
      int current = cursor;
      String id1 = data.substring(0, cursor);
      long number1 = Long.parseLong(id1, 36);
      Class owner = resolveClass(number1);
      int next = current + 1;
      current = data.indexOf(divider, next);
      String name = data.substring(next, current);
      next = current + 1;
      String id2 = data.substring(next);
      long number2 = Long.parseLong(id2, 36);
      Class info = resolveClass(number2);
      Class searched = owner;
      while (true) {
         Field result = findDeclaredField(searched, name, info);
         if (result != null) {
            cacheArray = resolvedCache;
            cacheArray[idx] = result;
            return result;
         }
         Class[] candidates = searched.getInterfaces();
         if (candidates != null) {
            for (int probe = 0; probe < candidates.length; probe++) {
               Field field = LinkedTask.findField(candidates[probe], name, info);
               if (field != null) {
                  cacheArray = resolvedCache;
                  cacheArray[idx] = field;
                  return field;
               }
            }
         }
         String trace = searched.getName();
         String markerName = "java.lang.Object";
         boolean match = trace.equals(markerName);
         // java.lang.Object's own fields and interfaces are checked before this point, so the
         // failure is raised only after the whole chain has been searched.
         if (match) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(info.getName())
                  .append(' ').append(name);
            String summary = buffer.toString();
            throw new RuntimeException(summary);
         }
         searched = searched.getSuperclass();
         if (searched == null) {
            searched = LinkedTask.resolveClass(211844108815894L);
         }
      }
   }

   /**
    * A field must match both the name and the exact type object, so a field whose type is a
    * subtype or supertype is not accepted. The first match in getDeclaredFields order wins.
    */
   private static Field findDeclaredField(Class owner, String targetName, Class targetType) {
      Class current = owner;
      Field[] fields = current.getDeclaredFields();
      for (Field f : fields) {
         String name = f.getName();
         boolean nameMatch = name.equals(targetName);
         if (!nameMatch) {
            continue;
         }
         Class type = f.getType();
         if (type == targetType) {
            return f;
         }
      }
      return null;
   }

   /**
    * Depth-first through the superinterfaces. The first match found is returned, and null means no
    * interface in the tree declares such a field.
    */
   private static Field findField(Class owner, String targetName, Class targetType) {
      Class current = owner;
      Field d = findDeclaredField(current, targetName, targetType);
      if (d != null) {
         return d;
      }
      Class[] interfaces = current.getInterfaces();
      if (interfaces != null) {
         int size = interfaces.length;
         for (int i = 0; i < size; i++) {
            current = interfaces[i];
            Field field = findField(current, targetName, targetType);
            if (field != null) {
               return field;
            }
         }
      }
      return null;
   }

   /**
    * Same depth-first interface search as findField, but for methods.
    */
   private static Method findMethod(Class type, String name, Class returnType, int arity,
         Class[] paramTypes) {
      Class current = type;
      Method m = findDeclaredMethod(current, name, returnType, arity, paramTypes);
      if (m != null) {
         return m;
      }
      Class[] interfaces = current.getInterfaces();
      if (interfaces != null) {
         int size = interfaces.length;
         for (int i = 0; i < size; i++) {
            current = interfaces[i];
            Method method = findMethod(current, name, returnType, arity, paramTypes);
            if (method != null) {
               return method;
            }
         }
      }
      return null;
   }

   /**
    * A method matches only if its name, its return type (by identity) and each of its arity
    * parameter types (by identity) all match.
    */
   private static Method findDeclaredMethod(Class type, String name, Class returnType, int arity,
         Class[] paramTypes) {
      Class current = type;
      Method[] methods = current.getDeclaredMethods();
      for (Method method : methods) {
         String currentName = method.getName();
         boolean nameMatch = currentName.equals(name);
         if (!nameMatch) {
            continue;
         }
         Class currentReturnType = method.getReturnType();
         if (currentReturnType != returnType) {
            continue;
         }
         Class[] currentParams = method.getParameterTypes();
         int currentLength = currentParams.length;
         if (currentLength != arity) {
            continue;
         }
         boolean paramsMatch = true;
         for (int i = 0; i < arity; i++) {
            Class p1 = currentParams[i];
            Class p2 = paramTypes[i];
            if (p1 != p2) {
               paramsMatch = false;
               break;
            }
         }
         if (paramsMatch) {
            return method;
         }
      }
      return null;
   }

   /*
    * Lazily linked call sites and bootstrap handles, one slot each; a failed
    * link is kept and rethrown on every later use.
    */
   private static final class DynamicLinkage {
      /**
       * Four cells: 0 and 2 hold the linked string call sites, and 1 and 3 hold the two bootstrap
       * handles.
       */
      static final AtomicReferenceArray<DynamicLinkage> cells = new AtomicReferenceArray<>(4);
      /**
       * Callers store either a value with no error or an error with no value.
       */
      final Object value;
      final LinkageError error;

      DynamicLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static DynamicLinkage keep(int cell, Object value, LinkageError error) {
         // Only the first entry stored in a cell is kept. Returning cells.get lets a caller that
         // lost a race use the winner's entry instead of its own.
         cells.compareAndSet(cell, null, new DynamicLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            // The same stored error instance is thrown on every use after a failed link.
            throw error;
         }
         return value;
      }

      /**
       * arguments[2] must be the expected MethodType, because the arguments are lookup, name and
       * type. The ClassCastException and WrongMethodTypeException thrown inside the try are caught
       * below and wrapped in BootstrapMethodError; only Errors pass through unwrapped.
       */
      static Object linkSite(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A cause that is already a LinkageError is returned as it is. Otherwise
       * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
       * matching Error types, and anything else becomes IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if (thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }
         if (thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }
         if (thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }
         // The new error's cause is the original cause if there is one, and the exception itself
         // otherwise.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Lets any Throwable leave the caller's try block without being wrapped, using the same
       * unchecked cast as rethrow.
       */
      static <T extends Throwable> RuntimeException passThrough(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

}
