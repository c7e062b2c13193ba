/*
 * Draws a boxed sprite for a combat target and builds an InfoBox describing it, with fixed text
 * pieces supplied by linkedString. setTarget marks the report as pending, render draws the box,
 * the sprite and an optional highlight border, and showReport rebuilds the label once per pending
 * change and then clears the flag. The static half lazily creates one MutableCallSite per string
 * site; its first call goes to a linker method of this class, which resolves a field or method
 * from a packed long key and relinks the site so later calls go straight to that member. linkCache
 * and stringCache share slot indices: a slot holds a String until it is resolved to a Class, Field
 * or Method, and stringCache holds its decoded text.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ShapeOverlay extends Cell {

   /**
    * Per-slot link data: a String while unresolved, replaced by the resolved Class, Field or
    * Method so each slot is decoded and looked up at most once.
    */
   private static final Object[] linkCache = new Object[5];
   /**
    * Decoded text for the matching linkCache slot; a non-null entry tells decodeIndex the slot
    * needs no further decoding.
    */
   private static final String[] stringCache = new String[5];
   /**
    * One lazily created call site per linkedString site index, so the site argument must stay
    * below 8.
    */
   private static final AtomicReferenceArray<CallSite> stringSites = new AtomicReferenceArray<>(8);

   private CombatTarget target;
   private int margin;
   /**
    * Set by setTarget and cleared by showReport, so the label is rebuilt only after the target
    * changes.
    */
   boolean pendingUpdate;
   /**
    * Only takes effect while a target is set, since render draws the border inside its target
    * check.
    */
   boolean highlighted;

   private final Format[] modifiers;

   static {
      initCaches();
   }

   public ShapeOverlay() {
      this(12, 12, 10);
   }

   public ShapeOverlay(
      final double height,
      final double width,
      final int margin) {
      this.pendingUpdate = false;
      this.highlighted = false;
      this.modifiers = new Format[] { Format.forCode0(), Format.forCode34(), Format.forCode16(), Format.forCode20(), Format.forCode32(), Format.forCode2(), Format.forCode48(), Format.forCode50(), Format.forCode49(), Format.forCode35(), Format.forCode51(), Format.forCode7(), Format.forCode19() };
      super.setHeight(height);
      super.setWidth(width);
      // The margin is capped by both dimensions and truncated to int: for (30, 20, 25) it becomes
      // min(min(25, 30), 20) = 20, so the sprite can never be larger than the box.
      this.margin = (int)Math.min(Math.min(margin, height), width);
   }

   /**
    * Does not rebuild the label itself; the next showReport call does, even when the same target
    * is set again.
    */
   public void setTarget(final CombatTarget target) {
      this.target = target;
      this.pendingUpdate = true;
   }

   public void setHighlighted(final boolean highlighted) {
      this.highlighted = highlighted;
   }

   public boolean isHighlighted() {
      return this.highlighted;
   }

   @Override
   public void onAttach() {
   }

   @Override
   public void reset() {
   }

   @Override
   public double getContentWidth() {
      return 0.0;
   }

   @Override
   public void tick() {
   }

   @Override
   public void drawBox() {
      // When drawing is disabled the background is skipped, but render still draws the sprite and
      // border.
      if (!super.isDrawEnabled()) {
         return;
      }
      Draw.drawShadowedRect(super.getPosX(), super.getPosY(), super.getHeight(), super.getWidth(), super.getBackground(), false, 1.0f, 1.0f);
   }

   @Override
   public void render() {
      super.render();
      this.drawBox();
      if (this.target != null) {
         // Half of the leftover space offsets the margin-sized sprite from the corner; with the
         // defaults 12, 12 and 10 the leftover is 2, so the sprite sits 1 unit in on each side.
         final double tw = super.getHeight() - this.margin;
         final double th = super.getWidth() - this.margin;
         final double w = tw / 2.0;
         final double h = th / 2.0;
         SpriteCache.drawEntitySprite(this.target, (float)(super.getPosX() + w), (float)(super.getPosY() + h), this.margin, this.margin, 1.0f, 1.0f);
         if (this.highlighted) {
            Draw.drawRoundedBorder(super.getPosX(), super.getPosY(), super.getHeight(), super.getWidth(), new Color(126, 84, 217, 215), 1.0f, 0.80f, 1.0f);
         }
      }
   }

   @Override
   public double getContentHeight() {
      return 0.0;
   }

   @Override
   public void onEvent(final Event2 r) {
   }

   @Override
   public void showReport() {
      // Returns without touching the current label when nothing changed since the last report.
      if (!this.pendingUpdate) {
         return;
      }
      if (this.target != null) {
         final boolean computed = this.target.getProfile().has(Trait.COMPUTED);
         final boolean detailed = this.target.getProfile().has(Trait.REVEALED) || this.target.getProfile().has(Trait.TRACKED);
         // Targets with none of the three traits get a single-line label built from name and info,
         // with no title, score or percentage.
         if (!computed && !detailed) {
            this.setLabel(new InfoBox(this, this.target.getName() + linkedString(0, 395, 342264445844134L) + this.target.getInfo() + linkedString(1, 396, 342264445844134L)));
            this.pendingUpdate = false;
            return;
         }
         final String title = this.target.getName();
         // Computes (maximum - current) / maximum * 100 and rounds it to a whole number with
         // rounding mode 4 (half up): maximum 20 and current 5 give 75, maximum 3 and current 2
         // give 33. The BigDecimal string constructor throws NumberFormatException for the
         // non-finite value a zero maximum produces.
         final String percentText = new BigDecimal((double)(this.target.getProfile().getMaximum() - this.target.getCurrent()) / this.target.getProfile().getMaximum() * 100.0 + "").setScale(0, 4).toPlainString() + linkedString(2, 397, 342264445844134L);
         String modifierText = "";
         // Any exception from parsing or describing ends the loop quietly; descriptions appended
         // before it stay in the text.
         try {
            for (final Map.Entry<Format, Short> modifier : TypeRegistry.parseMap(this.target).entrySet()) {
               final String description = modifier.getKey().describe((short)modifier.getValue());
               modifierText = modifierText + linkedString(3, 398, 342264445844134L) + description;
            }
         }
         catch (Exception ex) {}
         // COMPUTED targets use computeScore and all others use scoreOf; either result is
         // truncated to int before concatenation.
         final String scoreText = computed ? (linkedString(4, 399, 342264445844134L) + (int)DynamicLinker.computeScore(this.target) + linkedString(5, 400, 342264445844134L)) : (linkedString(6, 401, 342264445844134L) + (int)DynamicLinker.scoreOf(this.target) + linkedString(7, 402, 342264445844134L));
         final String body = scoreText + percentText + modifierText;
         this.setLabel(new InfoBox(this, body, 0.75, Defaults.bodyStyle, false, title, 0.9, Defaults.titleStyle, true));
      }
      else {
         // A missing target clears the label instead of leaving the previous target's report
         // visible.
         this.setLabel((InfoBox)null);
      }
      this.pendingUpdate = false;
   }

   public CombatTarget getTarget() {
      return this.target;
   }

   private static void initCaches() {
      // The remaining slots start as String entries, which marks them as not yet resolved.
      linkCache[0] = "";
      // Slot 1 is resolved ahead of time to the int primitive class, and its preset stringCache
      // entry makes decodeIndex return without decoding.
      linkCache[1] = Integer.TYPE;
      stringCache[1] = "java/lang/Integer";
      linkCache[2] = "";
      linkCache[3] = "";
      linkCache[4] = "";
   }

   // Each string site is linked once, as an invokedynamic instruction would be.
   private static String linkedString(final int site, final int id, final long key) {
      // Reads the site again after compareAndSet, so threads racing on the first call all use
      // whichever site was stored first.
      CallSite callSite = stringSites.get(site);
      if (callSite == null) {
         stringSites.compareAndSet(site, null, bootstrap(MethodHandles.lookup(), "", MethodType.methodType(String.class, int.class, long.class)));
         callSite = stringSites.get(site);
      }
      try {
         // invokeExact needs the exact type (int, long) String, which the cast and the int and
         // long arguments supply.
         return (String)callSite.getTarget().invokeExact(id, key);
      }
      catch (Throwable thrown) {
         // Rethrows whatever the target threw, checked or not, without wrapping it.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Builds a call site whose first target hands every call to the linker, passing the lookup, the
    * site, its name and type, and the arguments collected into an Object array.
    */
   private static CallSite bootstrap(final MethodHandles.Lookup caller, final String methodName, final MethodType methodType) {
      final MutableCallSite callSite = new MutableCallSite(methodType);
      try {
         // asCollector gathers all the site's parameters into an Object array, insertArguments
         // binds the four leading linker arguments, and explicitCastArguments adapts the result to
         // the site's own type.
         callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkerHandle().asCollector(Object[].class, methodType.parameterCount()), 0, caller, callSite, methodName, methodType), methodType));
         return callSite;
      }
      catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(methodName).append(" : ").append(methodType.toString()).toString(), e);
      }
   }

   /**
    * Finds a static method of this class taking (Lookup, MutableCallSite, String, MethodType,
    * Object[]) and returning Object, the shape invokeLinked has; reflective failures become
    * LinkageErrors.
    */
   private static MethodHandle linkerHandle() {
      try {
         return MethodHandles.lookup().findStatic(ShapeOverlay.class, "", MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class));
      }
      catch (ReflectiveOperationException e) {
         throw linkageFailure(e);
      }
   }

   /**
    * Maps a reflective exception to the matching LinkageError: NoSuchMethodException to
    * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, IllegalAccessException to
    * IllegalAccessError, anything else to IncompatibleClassChangeError.
    */
   private static LinkageError linkageFailure(final ReflectiveOperationException thrown) {
      // A cause that is already a LinkageError is returned as it is, not wrapped again.
      if (thrown.getCause() instanceof LinkageError) {
         return (LinkageError)thrown.getCause();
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
      // Safe to call initCause here because each error above is built with a message only and has
      // no cause yet.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
   }

   /**
    * Type erasure removes the cast, so any Throwable escapes without a throws clause; the
    * RuntimeException return type only lets callers write throw sneakyThrow(...), since the method
    * never returns.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Runs once per call site: it resolves the member, installs it as the new target so later calls
    * skip linking, and then performs this first call itself.
    */
   private static Object invokeLinked(final MethodHandles.Lookup caller, final MutableCallSite callSite, final String methodName, final MethodType methodType, final Object[] args) throws Throwable {
      // The packed key is always the last argument at a string site.
      final long linkInfo = ((Long)args[args.length - 1]);
      final MethodHandle m = resolveHandle(caller, callSite, methodName, methodType, linkInfo);
      // Relinking before the invocation means an exception from the member still leaves the site
      // bound to it.
      callSite.setTarget(MethodHandles.explicitCastArguments(m, methodType));
      // Spreads the collected arguments, key included, over the resolved handle, whose extra long
      // parameter ignores the key.
      return m.asSpreader(Object[].class, args.length).invoke(args);
   }

   private static Exception wrap(final Exception e) {
      return e;
   }

   // The first character of the site name selects the kind of member handle.
   private static MethodHandle resolveHandle(final MethodHandles.Lookup caller, final MutableCallSite callSite, final String methodName, final MethodType methodType, final long linkInfo) {
      MethodHandle m = null;
      final char linkType = methodName.charAt(0);
      Field f = null;
      Method meth = null;
      try {
         // The four field kinds map to instance getter, instance setter, static getter and static
         // setter; every other character resolves a method.
         if (linkType == 'þ' || linkType == 'è' || linkType == 'Ô' || linkType == 'Ó') {
            f = resolveField(linkInfo);
            final Class owner = f.getDeclaringClass();
            final String name = f.getName();
            final Class type = f.getType();
            if (linkType == 'þ') {
               m = caller.findGetter(owner, name, type);
            }
            else if (linkType == 'è') {
               m = caller.findSetter(owner, name, type);
            }
            else if (linkType == 'Ô') {
               m = caller.findStaticGetter(owner, name, type);
            }
            else {
               m = caller.findStaticSetter(owner, name, type);
            }
         }
         else {
            meth = resolveMethod(linkInfo);
            final Class owner = meth.getDeclaringClass();
            final String name = meth.getName();
            final MethodType handleType = MethodType.methodType(meth.getReturnType(), meth.getParameterTypes());
            if (linkType == 'j') {
               m = caller.findVirtual(owner, name, handleType);
            }
            else if (linkType == 'm') {
               m = caller.findStatic(owner, name, handleType);
            }
            else {
               // Any character other than 'j' or 'm' gives a special (non-virtual) handle, with
               // the owner also used as the calling class.
               m = caller.findSpecial(owner, name, handleType, owner);
            }
         }
         // Adds an ignored long parameter in the key's position, so for a site of type (int, long)
         // String the member taking int also accepts the trailing key.
         m = MethodHandles.dropArguments(m, methodType.parameterCount() - 1, Long.TYPE);
      }
      catch (Exception e) {
         final StringBuilder linkInfoStr = new StringBuilder();
         linkInfoStr.append(e.getClass().getName()).append(" : ").append((f == null) ? ((meth == null) ? " null " : meth.toString()) : f.toString()).append(" : ").append(e.toString());
         throw new RuntimeException(linkInfoStr.toString());
      }
      return m;
   }

   // Decodes the cached link data for the given key once and returns its slot.
   private static int decodeIndex(final long linkInfo) {
      // The top 18 bits select the slot, which must be one of the five cache slots.
      final int index = (int)(linkInfo >>> 46);
      // Returns early for slots that are already decoded or already resolved, so each slot's text
      // is decoded at most once.
      if (stringCache[index] != null) {
         return index;
      }
      final Object cached = linkCache[index];
      if (!(cached instanceof String)) {
         return index;
      }
      final int offset;
      // Bits 42 to 47 give a value from 0 to 63 that selects the offset subtracted from every key
      // below.
      switch ((int)(linkInfo >>> 42 & 0x3fL)) {
         case 0:
            offset = 21;
            break;
         case 1:
            offset = 42;
            break;
         case 2:
            offset = 43;
            break;
         case 3:
            offset = 3;
            break;
         case 4:
            offset = 62;
            break;
         case 5:
            offset = 50;
            break;
         case 6:
            offset = 32;
            break;
         case 7:
            offset = 46;
            break;
         case 8:
            offset = 55;
            break;
         case 9:
            offset = 47;
            break;
         case 10:
            offset = 34;
            break;
         case 11:
            offset = 30;
            break;
         case 12:
            offset = 19;
            break;
         case 13:
            offset = 61;
            break;
         case 14:
            offset = 20;
            break;
         case 15:
            offset = 41;
            break;
         case 16:
            offset = 60;
            break;
         case 17:
            offset = 11;
            break;
         case 18:
            offset = 52;
            break;
         case 19:
            offset = 13;
            break;
         case 20:
            offset = 48;
            break;
         case 21:
            offset = 10;
            break;
         case 22:
            offset = 29;
            break;
         case 23:
            offset = 44;
            break;
         case 24:
            offset = 17;
            break;
         case 25:
            offset = 39;
            break;
         case 26:
            offset = 37;
            break;
         case 27:
            offset = 26;
            break;
         case 28:
            offset = 54;
            break;
         case 29:
            offset = 36;
            break;
         case 30:
            offset = 5;
            break;
         case 31:
            offset = 12;
            break;
         case 32:
            offset = 33;
            break;
         case 33:
            offset = 15;
            break;
         case 34:
            offset = 58;
            break;
         case 35:
            offset = 51;
            break;
         case 36:
            offset = 1;
            break;
         case 37:
            offset = 53;
            break;
         case 38:
            offset = 4;
            break;
         case 39:
            offset = 9;
            break;
         case 40:
            offset = 8;
            break;
         case 41:
            offset = 22;
            break;
         case 42:
            offset = 24;
            break;
         case 43:
            offset = 57;
            break;
         case 44:
            offset = 31;
            break;
         case 45:
            offset = 18;
            break;
         case 46:
            offset = 0;
            break;
         case 47:
            offset = 23;
            break;
         case 48:
            offset = 6;
            break;
         case 49:
            offset = 59;
            break;
         case 50:
            offset = 63;
            break;
         case 51:
            offset = 16;
            break;
         case 52:
            offset = 7;
            break;
         case 53:
            offset = 40;
            break;
         case 54:
            offset = 2;
            break;
         case 55:
            offset = 14;
            break;
         case 56:
            offset = 35;
            break;
         case 57:
            offset = 45;
            break;
         case 58:
            offset = 38;
            break;
         case 59:
            offset = 25;
            break;
         case 60:
            offset = 56;
            break;
         case 61:
            offset = 27;
            break;
         case 62:
            offset = 49;
            break;
         default:
            offset = 28;
            break;
      }
      final int[] keys = new int[6];
      for (int i = 0; i < 6; i++) {
         // Each key is one 7-bit group of the low 42 bits, from bits 35-41 down to bits 0-6, minus
         // the offset and wrapped into 0..127: a group of 30 with offset 21 gives 9, and a group
         // of 10 gives 10 - 21 + 128 = 117.
         int k = (int)(linkInfo >>> 7 * (5 - i) & 0x7fL) - offset;
         if (k < 0) {
            k += 128;
         }
         keys[i] = k;
      }
      final char[] chars = ((String)cached).toCharArray();
      for (int i = 0; i < chars.length; i++) {
         final int k = keys[i % keys.length];
         // The six keys are applied in turn, and a zero key stops decoding so the characters after
         // it stay as they are.
         if (k == 0) {
            break;
         }
         chars[i] ^= k;
      }
      // Only the decoded copy is stored; linkCache keeps its String until a resolver replaces it.
      stringCache[index] = new String(chars);
      return index;
   }

   /**
    * Decoded text has the form owner code, character 8, field name, character 8, type code, with
    * both codes parsed in base 36 and resolved as class keys.
    */
   private static Field resolveField(final long linkInfo) {
      final int index = decodeIndex(linkInfo);
      final Object cached = linkCache[index];
      if (cached instanceof String) {
         final String linkDataStr = stringCache[index];
         final int separator1 = linkDataStr.indexOf(8);
         final String ownerCode = linkDataStr.substring(0, separator1);
         final Class owner = resolveClass(Long.parseLong(ownerCode, 36));
         final int separator2 = linkDataStr.indexOf(8, separator1 + 1);
         final String fieldName = linkDataStr.substring(separator1 + 1, separator2);
         final String typeCode = linkDataStr.substring(separator2 + 1);
         final Class fieldType = resolveClass(Long.parseLong(typeCode, 36));
         Class lookupClass = owner;
         // Searches declared fields of the class, then its interfaces recursively, then the
         // superclass, and so on up the chain; only an exact name and type match counts.
         while (true) {
            Field found = findDeclaredField(lookupClass, fieldName, fieldType);
            if (found != null) {
               linkCache[index] = found;
               return found;
            }
            final Class[] array = lookupClass.getInterfaces();
            if (array != null) {
               for (int i = 0; i < array.length; ++i) {
                  found = findField(array[i], fieldName, fieldType);
                  if (found != null) {
                     linkCache[index] = found;
                     return found;
                  }
               }
            }
            // Reaching Object without a match fails with a RuntimeException naming owner, type and
            // field.
            if (lookupClass.getName().equals("java.lang.Object")) {
               final StringBuffer linkInfoStr = new StringBuffer();
               linkInfoStr.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(linkInfoStr.toString());
            }
            lookupClass = lookupClass.getSuperclass();
            // Classes without a superclass, such as interfaces, continue with the class resolved
            // from the fixed key.
            if (lookupClass == null) {
               lookupClass = resolveClass(227648460043953L);
            }
         }
      }
      return (Field)cached;
   }

   /**
    * Matches name and exact type identity, so a field whose type is a subtype or supertype of the
    * one asked for is not found.
    */
   private static Field findDeclaredField(final Class clazz, final String fieldName, final Class fieldType) {
      for (final Field candidate : clazz.getDeclaredFields()) {
         if (candidate.getName().equals(fieldName) && candidate.getType() == fieldType) {
            return candidate;
         }
      }
      return null;
   }

   /**
    * Depth-first over an interface and its superinterfaces, returning the first match found.
    */
   private static Field findField(final Class clazz, final String fieldName, final Class fieldType) {
      Field f = findDeclaredField(clazz, fieldName, fieldType);
      if (f != null) {
         return f;
      }
      final Class[] array = clazz.getInterfaces();
      if (array != null) {
         for (int i = 0; i < array.length; ++i) {
            f = findField(array[i], fieldName, fieldType);
            if (f != null) {
               return f;
            }
         }
      }
      return null;
   }

   /**
    * Decoded text is owner code, name, then one code per parameter and finally the return type
    * code, each terminated by character 8 and parsed in base 36.
    */
   private static Method resolveMethod(final long linkInfo) {
      final int index = decodeIndex(linkInfo);
      final Object cached = linkCache[index];
      if (cached instanceof String) {
         final String linkDataStr = stringCache[index];
         final int separator1 = linkDataStr.indexOf(8);
         final Class owner = resolveClass(Long.parseLong(linkDataStr.substring(0, separator1), 36));
         int separator2 = linkDataStr.indexOf(8, separator1 + 1);
         final String methodName = linkDataStr.substring(separator1 + 1, separator2);
         int params;
         int offset;
         // Counts the separators from the one after the name onward; with owner, name, A, B and R
         // each followed by character 8 that is 4, and starting from -1 and then decrementing
         // gives 2 parameters.
         for (params = -1, offset = separator2; (offset = linkDataStr.indexOf(8, offset)) > -1; ++offset) {
            ++params;
         }
         --params;
         final Class[] paramTypes = new Class[params];
         Class retType = null;
         // Each pass reads one type code; the first params codes become parameter types and the
         // last one read stays in retType.
         for (int i = 0, q = separator2 + 1, k = 0; i < params + 1; q = separator2 + 1, ++i) {
            separator2 = linkDataStr.indexOf(8, q);
            final String retTypeCode = linkDataStr.substring(q, separator2);
            retType = resolveClass(Long.parseLong(retTypeCode, 36));
            if (i < params) {
               paramTypes[k++] = retType;
            }
         }
         Class lookupClass = owner;
         // First pass checks methods declared on the class and each superclass; interface methods
         // are only searched in the second pass.
         while (true) {
            final Method found = findDeclaredMethod(lookupClass, methodName, retType, params, paramTypes);
            if (found != null) {
               linkCache[index] = found;
               return found;
            }
            if (lookupClass.getName().equals("java.lang.Object")) {
               break;
            }
            lookupClass = lookupClass.getSuperclass();
            // A class without a superclass ends the first pass; the fallback class set here is not
            // searched in it.
            if (lookupClass == null) {
               lookupClass = resolveClass(227648460043953L);
               break;
            }
         }
         lookupClass = owner;
         // Second pass walks the same chain and searches each class's interfaces recursively.
         while (true) {
            final Class[] array = lookupClass.getInterfaces();
            if (array != null) {
               for (int j = 0; j < array.length; ++j) {
                  final Method found = findMethodInHierarchy(array[j], methodName, retType, params, paramTypes);
                  if (found != null) {
                     linkCache[index] = found;
                     return found;
                  }
               }
            }
            if (lookupClass.getName().equals("java.lang.Object")) {
               break;
            }
            lookupClass = lookupClass.getSuperclass();
            if (lookupClass != null) {
               continue;
            }
            lookupClass = resolveClass(227648460043953L);
         }
         // No match in either pass fails with a RuntimeException showing owner, return type, name
         // and parameter types.
         final StringBuffer linkInfoStr = new StringBuffer();
         linkInfoStr.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(retType.getName()).append(' ').append(methodName).append('(');
         int i = 0;
         while (i < params) {
            linkInfoStr.append(paramTypes[i].getName());
            if (++i < params) {
               linkInfoStr.append(", ");
            }
         }
         linkInfoStr.append(')');
         throw new RuntimeException(linkInfoStr.toString());
      }
      return (Method)cached;
   }

   /**
    * Requires equal name, the identical return type and identical parameter types in order, so no
    * subtype or boxing conversions match.
    */
   private static Method findDeclaredMethod(final Class clazz, final String methodName, final Class retType, final int params, final Class[] paramTypes) {
      for (final Method candidate : clazz.getDeclaredMethods()) {
         if (candidate.getName().equals(methodName) && candidate.getReturnType() == retType) {
            final Class[] candidateParams = candidate.getParameterTypes();
            if (candidateParams.length == params) {
               boolean match = true;
               for (int i = 0; i < params; ++i) {
                  if (candidateParams[i] != paramTypes[i]) {
                     match = false;
                     break;
                  }
               }
               if (match) {
                  return candidate;
               }
            }
         }
      }
      return null;
   }

   /**
    * Checks the interface itself, then its superinterfaces depth-first, stopping at the first
    * match.
    */
   private static Method findMethodInHierarchy(final Class clazz, final String methodName, final Class retType, final int params, final Class[] paramTypes) {
      Method meth = findDeclaredMethod(clazz, methodName, retType, params, paramTypes);
      if (meth != null) {
         return meth;
      }
      final Class[] array = clazz.getInterfaces();
      if (array != null) {
         for (int i = 0; i < array.length; ++i) {
            meth = findMethodInHierarchy(array[i], methodName, retType, params, paramTypes);
            if (meth != null) {
               return meth;
            }
         }
      }
      return null;
   }

   /**
    * Loads the class named by the decoded text with Class.forName on first use and caches it in
    * the slot; later calls return the cached Class.
    */
   private static Class resolveClass(final long linkInfo) {
      final int index = decodeIndex(linkInfo);
      final Object cached = linkCache[index];
      Class theClass = null;
      try {
         if (cached instanceof String) {
            theClass = Class.forName(stringCache[index]);
            linkCache[index] = theClass;
            return theClass;
         }
      }
      catch (Exception e) {
         // A failure to load is rethrown as a RuntimeException carrying only the original
         // exception's text.
         throw new RuntimeException(e.toString());
      }
      theClass = (Class)cached;
      return theClass;
   }
}
