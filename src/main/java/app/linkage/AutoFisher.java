/*
 * A display module that follows one other airborne player and keeps two pairs of counts about it,
 * drawn through two ComparisonBar elements. initContent re-checks the tracked entity on each call
 * and picks a new one through findOwner. reset7 clears everything when either player lands, a
 * large position jump or a dimension change is seen, or the module is off. The item-use, entity
 * and sound handlers change the counters and then call syncCounters, which copies them into the
 * bars. Label text and reflective members come from cached call sites and two five-slot tables
 * that are decoded and resolved once, on first use.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AutoFisher extends ReflectLinker5 {

   /**
    * Tracked entity, or null when none is chosen; every event handler does nothing while it is
    * null or reports isNull.
    */
   private EntityRef owner19;

   /**
    * Text shown for the module: a fixed label from reset7 or findOwner, or the tracked entity's
    * name once one is chosen.
    */
   private String status;

   /**
    * Hook events carrying food that matched an earlier counted item use; the right-hand value of
    * catchCounter.
    */
   private int catches;

   /**
    * Hook events carrying food that arrived with no item use left to match; the left-hand value of
    * catchCounter.
    */
   private int missedCatches;

   /**
    * Item uses not yet matched by a hook event; onItemUse raises it and onEntityEvent uses it up
    * one at a time, and it never drops below zero.
    */
   private int pendingCasts;

   /**
    * Matching sound events from the tracked entity; the left-hand value of splashCounter.
    */
   private int trackedSplashes;

   /**
    * Matching sound events from the local player; the right-hand value of splashCounter.
    */
   private int ownSplashes;

   /**
    * Position from the previous initContent call, used to spot jumps of more than 120 blocks
    * between calls.
    */
   private double lastX;

   private double lastZ;

   private double lastY;

   /**
    * Region seen on the previous checkWorldChanged call; null until the first call.
    */
   private RegionHandle lastWorld;

   private InfoPanel eventRelay = new InfoPanel(this);

   /**
    * Left side counts missed catches and right side counts catches, as set in syncCounters.
    */
   private ComparisonBar catchCounter = new ComparisonBar(linkedString0(2930, 306205873848634L));

   /**
    * Left side counts the tracked entity's sounds and right side the local player's, as set in
    * syncCounters.
    */
   private ComparisonBar splashCounter;

   /**
    * Class-wide flag read through getLoaded and needsLoad.
    */
   private static boolean loaded;

   /**
    * Each slot starts as an encoded String, or as a resolved Class, and is replaced in place by
    * the Class, Field or Method it names once resolved.
    */
   private static final Object[] linkEntries = new Object[5];

   /**
    * Decoded text for each slot of linkEntries, filled by decodeIndex37 at most once per slot.
    */
   private static final String[] decodedEntries = new String[5];

   static {
      // The slot tables must be filled before any member lookup reads them, so this runs before
      // anything else in class setup.
      initStrings8();
      // On first class setup loaded is still false, so the flag is set to true here.
      if (!needsLoad()) {
         setLoaded(true);
      }
   }

   public AutoFisher() {
      // Built here rather than at the field so that its label is resolved through slot 4 after the
      // field initialisers have run.
      this.splashCounter = new ComparisonBar(linkedString3(2931, 306205873848634L));
      this.setDescriptor(new ModuleDescriptor(this, linkedString4(2932, 306205873848634L), linkedString5(2933, 306205873848634L)));
      // Calls toggle when isToggled reports true at construction.
      if (this.isToggled()) {
         this.toggle();
      }

      // The elements are added in this order: event relay, catch bar, splash bar.
      this.addElements(this.eventRelay, this.catchCounter, this.splashCounter);
      // Starts from the same zeroed counters and label that any later reset produces.
      this.reset7();
   }

   @Override
   public void step() {
   }

   /**
    * Resets whenever the module is disabled or the local player is missing, so no counts carry
    * over a pause.
    */
   @Override public void initContent() {
      // Captured once so the jump check and the stored position use the same reading.
      EntityRef player = GameAccess.getEntityInfo();
      if (this.isEnabled() && !GameAccess.getEntityInfo().isNull()) {
         // A jump of more than 120 blocks on any axis counts as a teleport
         boolean moved = Math.abs(player.getX() - this.lastX) > 120.0
            || Math.abs(player.getZ() - this.lastZ) > 120.0
            || Math.abs(player.getY() - this.lastY) > 120.0;

         // The stored position is updated before any reset, so the next call compares against this
         // reading even when this call resets.
         this.lastX = player.getX();
         this.lastZ = player.getZ();
         this.lastY = player.getY();
         // On the very first call lastWorld is null, so this returns true and the module starts
         // with a reset.
         boolean worldChanged = this.checkWorldChanged();
         if (worldChanged || moved) {
            this.reset7();
         } else if (!GameAccess.getWorldInfo().isNull()) {
            // With an entity already tracked, it is kept only while both players are airborne and
            // it is still among the visible entries.
            if (this.owner19 != null && !this.owner19.isNull()) {
               // Either player touching the ground ends the tracking and clears all counts; no new
               // search happens until the next call.
               if (player.isOnGround() || this.owner19.isOnGround()) {
                  this.reset7();
                  return;
               }

               boolean found = false;

               // Scans until an entry matches the tracked id; on the way, any entry with a
               // different id but the same name, compared without case, replaces owner19, and
               // later entries are then compared against the replacement's id.
               for (Object entity : GameAccess.getWorldInfo().getVisible()) {
                  if (this.owner19.getUniqueId().equals(entity)) {
                     found = true;
                     break;
                  }

                  EntityRef candidate = new EntityRef(entity);
                  if (!this.owner19.getUniqueId().equals(candidate.getUniqueId())
                     && this.owner19.getName11().equalsIgnoreCase(candidate.getName11())) {
                     this.owner19 = candidate;
                  }
               }

               // When no entry matches, tracking is dropped and a new search runs at once in the
               // same call.
               if (!found) {
                  this.owner19 = null;
                  this.findOwner();
               }
            } else {
               // With nothing tracked, each call searches again.
               this.findOwner();
            }
         }
      } else {
         this.reset7();
      }
   }

   /**
    * Reports true on the first call and, after that, only when the current region is ready and its
    * dimension differs from the previous one; it stores the current region in every case.
    */
   private boolean checkWorldChanged() {
      RegionHandle currentWorld = GameAccess.getWorldInfo();
      if (this.lastWorld == null) {
         this.lastWorld = currentWorld;
         return true;
      } else {
         boolean changed = currentWorld.isReady() && !currentWorld.getDimension().equals(this.lastWorld.getDimension());
         this.lastWorld = currentWorld;
         return changed;
      }
   }

   /**
    * Returns to the no-owner state with the label from slot 9 and zero counts, then pushes the
    * zeros to both bars so the display matches.
    */
   private void reset7() {
      this.status = linkedString7(2937, 306205873848634L);
      this.owner19 = null;
      this.catches = 0;
      this.missedCatches = 0;
      this.pendingCasts = 0;
      this.trackedSplashes = 0;
      this.ownSplashes = 0;
      this.syncCounters();
   }

   /**
    * Selects a tracked entity only when exactly one visible player qualifies; with more than one
    * it sets the slot 3 label and leaves owner19 unchanged, and with none the slot 2 label set at
    * the start stays in place.
    */
   private void findOwner() {
      if (!GameAccess.getWorldInfo().isNull() && !GameAccess.getEntityInfo().isNull()) {
         this.status = linkedString1(2935, 306205873848634L);
         // Works on a copy of the visible list, so the scan reads one fixed snapshot.
         List<Object> knownEntities = new CopyOnWriteArrayList<Object>(GameAccess.getWorldInfo().getVisible());
         List<EntityRef> sameNameEntities = new ArrayList<EntityRef>();

         for (Object entity : knownEntities) {
            // Qualifies only player instances that are not swimming, are not the local player by
            // unique id, are not on the ground and whose invulnerable time is not -420. The list
            // name suggests a name check, but none is made.
            if (Settings3.playerClass.isInstance(entity)) {
               EntityRef candidate = new EntityRef(entity);
               if (!candidate.isSwimming() && !candidate.getUniqueId().equals(GameAccess.getEntityInfo().getUniqueId())
                  && !candidate.isOnGround()
                  && candidate.getInvulnerableTime() != -420) {
                  sameNameEntities.add(candidate);
               }
            }
         }

         if (sameNameEntities.size() > 1) {
            this.status = linkedString2(2936, 306205873848634L);
         } else {
            if (sameNameEntities.size() == 1) {
               this.owner19 = sameNameEntities.get(0);
               this.status = this.owner19.getName11();
               // Pushes the current counters to the bars as soon as tracking starts.
               this.syncCounters();
            }
         }
      }
   }

   /**
    * The single place where counters reach the bars; every path that changes a counter ends by
    * calling this.
    */
   private void syncCounters() {
      this.splashCounter.setLeftCount(this.trackedSplashes);
      this.splashCounter.setRightCount(this.ownSplashes);
      this.catchCounter.setLeftCount(this.missedCatches);
      this.catchCounter.setRightCount(this.catches);
   }

   @Override
   public String getLabel9() {
      // Label resolved through the call site in slot 8.
      return linkedString6(2934, 306205873848634L);
   }

   /**
    * Counts one pending cast for each item use whose stack is present, whose flags id is an
    * item-class instance and which FoodCheck accepts as food, but only while an entity is tracked.
    */
   public void onItemUse(ItemUseEvent event) {
      if (this.owner19 != null && !this.owner19.isNull()) {
         ReflectiveHandle itemStack = event.getItemStack();
         if (itemStack.isPresent() && Settings3.itemClass.isInstance(itemStack.getFlags().getId()) && FoodCheck.isFood(itemStack)) {
            this.pendingCasts++;
         }
      }
   }

   @Override public void paint() {
      // The overlay width is used as a vertical offset and also subtracted from the last dimension
      // argument.
      double x = this.getOverlay().getWidth();
      // Palette colour with its alpha replaced by 240.
      Color textColor = new Color(Palette.x.getRed(), Palette.x.getGreen(), Palette.x.getBlue(), 240);
      GlShapes.drawRect(this.getPosX(), this.getPosY() + x, this.getHeight(), this.getWidth() - x, textColor);
   }

   /**
    * Matches hook entities whose item stack FoodCheck accepts as food against pending casts. For
    * example, two counted item uses followed by three such events give catches 2, missedCatches 1
    * and pendingCasts 0.
    */
   public void onEntityEvent(EntityEvent event) {
      if (this.owner19 != null && !this.owner19.isNull() && !GameAccess.getEntityInfo().isNull()) {
         if (event.getEntity().isInstanceOf(Settings3.hookClass)) {
            ItemUser fishingRod = new ItemUser(event.getEntity());
            if (!fishingRod.getItemStack().isNull() && FoodCheck.isFood(fishingRod.getItemStack())) {
               if (this.pendingCasts > 0) {
                  this.catches++;
                  this.pendingCasts--;
               } else {
                  this.missedCatches++;
               }

               this.syncCounters();
            }
         }
      }
   }

   /**
    * Counts matching sound events only while the local player is within 6 blocks of the tracked
    * entity; the event's entity id is checked against the local player and the tracked entity
    * separately, and the bars are synced even when neither matches.
    */
   public void onSound(NamedEntity event) {
      if (this.owner19 != null && this.status != null) {
         // The event name is compared with the text resolved through slot 10.
         if (event.getName().equals(linkedString8(2938, 306205873848634L)) && GameAccess.getEntityInfo().getDistanceTo(this.owner19) <= 6.0F) {
            if (event.getEntity().getUniqueId().equals(GameAccess.getEntityInfo().getUniqueId())) {
               this.ownSplashes++;
            }

            if (event.getEntity().getUniqueId().equals(this.owner19.getUniqueId())) {
               this.trackedSplashes++;
            }

            this.syncCounters();
         }
      }
   }

   /**
    * True until setLoaded(true) has been called.
    */
   public static boolean needsLoad() {
      return !getLoaded();
   }

   public String getStatus() {
      return this.status;
   }

   public EntityRef getOwner2() {
      // May return null when nothing is tracked.
      return this.owner19;
   }

   public static boolean getLoaded() {
      return loaded;
   }

   public static void setLoaded(boolean loaded) {
      AutoFisher.loaded = loaded;
   }

   /**
    * Each linkedString method owns one slot in CallSiteCache.cells: 0, 2, 3, 4, 5, 6, 8, 9 and 10.
    * Slots 1 and 7 hold the bootstrap handles.
    */
   private static String linkedString0(int id, long key) {
      // A non-null slot means linking has already been tried; a failure stored there is thrown
      // again by get on every later call.
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            // The site is built once through the slot 1 bootstrap with type (int, long) String,
            // and keep makes the first stored result win if several threads race.
            linked = CallSiteCache.keep(0, CallSiteCache.site(linkedBootstrap0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) String shape, which stringSiteType and the cast
         // to String provide.
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // Rethrows whatever the target threw without wrapping it.
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString1(int id, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(linkedBootstrap0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString2(int id, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.site(linkedBootstrap0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString3(int id, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(4, CallSiteCache.site(linkedBootstrap0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, null, error);
         }
      }

      try {
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString4(int id, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(5, CallSiteCache.site(linkedBootstrap0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(5, null, error);
         }
      }

      try {
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String linkedString5(int id, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(6, CallSiteCache.site(linkedBootstrap0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(6, null, error);
         }
      }

      try {
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Turns a call through bootstrapSite's initial target into a direct member call. It resolves
    * the member from the key passed as the last argument and rebinds the site to that handle, so
    * later calls skip this method. It also runs the handle on the current arguments.
    */
   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] arguments) {
      try {
         // The trailing argument of every call through such a site must be a Long key, or this
         // cast fails.
         MethodHandle handle = resolveHandle115(lookup, site, descriptor, type, ((Long)arguments[arguments.length - 1]).longValue());
         // explicitCastArguments adapts the handle to the site's exact type before it becomes the
         // target.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw pass8(thrown);
      }
   }

   /**
    * Builds a mutable site whose first target collects all call arguments into an Object[] and
    * passes them, after the fixed lookup, site, descriptor and type, to the slot 7 handle.
    */
   private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkedBootstrap1()
            .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, descriptor, type), type));
         return site;
      } catch (Exception e) {
         // Wraps any setup failure with the descriptor and type in the message.
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(descriptor).append(" : ")
            .append(type.toString()).toString(), e);
      }
   }

   private static MethodType callSiteType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Looks only at methods declared directly on owner, not inherited ones, and needs an exact
    * name, identical return type, count and parameter types; it returns the first match in
    * getDeclaredMethods order, or null.
    */
   private static Method searchPublic(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
      Method[] declared = owner.getDeclaredMethods();

      methods:
      for (Method candidate : declared) {
         if (candidate.getName().equals(name) && candidate.getReturnType() == returnType) {
            Class<?>[] actualTypes = candidate.getParameterTypes();
            if (actualTypes.length == paramCount) {
               for (int i = 0; i < paramCount; i++) {
                  if (actualTypes[i] != paramTypes[i]) {
                     continue methods;
                  }
               }

               return candidate;
            }
         }
      }

      return null;
   }

   /**
    * Slot 8 call site, resolved once and reused, as in linkedString0.
    */
   private static String linkedString6(int id, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(8, CallSiteCache.site(linkedBootstrap0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(8, null, error);
         }
      }

      try {
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   // The top bits of the key select the slot; the rest derive the XOR mask used to decode it once
   private static int decodeIndex37(long key) {
      // Selects the slot from bits 46 and up, and returns early when the slot is already decoded
      // or no longer holds a String.
      int index = (int)(key >>> 46);
      if (decodedEntries[index] != null) {
         return index;
      } else if (!(linkEntries[index] instanceof String)) {
         return index;
      } else {
         int offset = 32;
         // Bits 42 to 47 choose the offset; value 63 has no case and keeps the default of 32.
         switch ((int)(key >>> 42 & 63L)) {
            case 0: offset = 59; break;
            case 1: offset = 33; break;
            case 2: offset = 26; break;
            case 3: offset = 45; break;
            case 4: offset = 42; break;
            case 5: offset = 7; break;
            case 6: offset = 41; break;
            case 7: offset = 50; break;
            case 8: offset = 35; break;
            case 9: offset = 16; break;
            case 10: offset = 58; break;
            case 11: offset = 57; break;
            case 12: offset = 48; break;
            case 13: offset = 14; break;
            case 14: offset = 56; break;
            case 15: offset = 27; break;
            case 16: offset = 23; break;
            case 17: offset = 1; break;
            case 18: offset = 54; break;
            case 19: offset = 39; break;
            case 20: offset = 37; break;
            case 21: offset = 62; break;
            case 22: offset = 15; break;
            case 23: offset = 11; break;
            case 24: offset = 13; break;
            case 25: offset = 52; break;
            case 26: offset = 4; break;
            case 27: offset = 8; break;
            case 28: offset = 12; break;
            case 29: offset = 47; break;
            case 30: offset = 2; break;
            case 31: offset = 53; break;
            case 32: offset = 61; break;
            case 33: offset = 28; break;
            case 34: offset = 22; break;
            case 35: offset = 6; break;
            case 36: offset = 38; break;
            case 37: offset = 30; break;
            case 38: offset = 5; break;
            case 39: offset = 29; break;
            case 40: offset = 19; break;
            case 41: offset = 31; break;
            case 42: offset = 10; break;
            case 43: offset = 20; break;
            case 44: offset = 3; break;
            case 45: offset = 36; break;
            case 46: offset = 9; break;
            case 47: offset = 63; break;
            case 48: offset = 0; break;
            case 49: offset = 17; break;
            case 50: offset = 24; break;
            case 51: offset = 34; break;
            case 52: offset = 46; break;
            case 53: offset = 25; break;
            case 54: offset = 40; break;
            case 55: offset = 60; break;
            case 56: offset = 18; break;
            case 57: offset = 43; break;
            case 58: offset = 21; break;
            case 59: offset = 49; break;
            case 60: offset = 44; break;
            case 61: offset = 55; break;
            case 62: offset = 51; break;
         }

         int[] masks;
         int maskCount = (masks = new int[6]).length;

         // Six masks come from six 7-bit groups of the key, highest first. Each mask is the group
         // minus the offset, wrapped into 0 to 127. For example, a group of 10 with offset 59
         // gives -49, which wraps to 79.
         for (int i = 0; i < maskCount; i++) {
            int mask;
            if ((mask = (int)(key >>> 7 * (5 - i) & 127L) - offset) < 0) {
               mask += 128;
            }

            masks[i] = mask;
         }

         char[] chars = ((String)linkEntries[index]).toCharArray();

         // Characters are XORed with the masks in turn, cycling every six; a zero mask stops the
         // loop, leaving that character and all later ones unchanged.
         for (int i = 0; i < chars.length; i++) {
            int mask;
            if ((mask = masks[i % masks.length]) == 0) {
               break;
            }

            chars[i] = (char)(chars[i] ^ mask);
         }

         // The encoded String stays in linkEntries so the resolvers can tell the slot is still
         // unresolved.
         decodedEntries[index] = new String(chars);
         return index;
      }
   }

   /**
    * Finds a field declared directly on owner with an exact name and identical type, or returns
    * null; inherited fields are not seen.
    */
   private static Field findSafe09(Class owner, String name, Class type) {
      Field[] fields;
      int count = (fields = owner.getDeclaredFields()).length;

      for (int i = 0; i < count; i++) {
         Field field;
         if ((field = fields[i]).getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Tries owner's own fields, then each interface in order, recursing depth-first; superclasses
    * are not searched.
    */
   private static Field findDescend37(Class owner, String name, Class type) {
      Field field;
      if ((field = findSafe09(owner, name, type)) != null) {
         return field;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
               if ((field = findDescend37(interfaces[i], name, type)) != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * Method counterpart of findDescend37: own declared methods first, then interfaces depth-first.
    */
   private static Method findDescend14(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method;
      if ((method = searchPublic(owner, name, returnType, paramCount, paramTypes)) != null) {
         return method;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
               if ((method = findDescend14(interfaces[i], name, returnType, paramCount, paramTypes)) != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   private static Class resolveClass191(long key) {
      // Decodes the slot and, on first use, replaces its String with the loaded Class, so later
      // calls return the cached Class.
      int index = decodeIndex37(key);
      if (linkEntries[index] instanceof String) {
         try {
            linkEntries[index] = Class.forName(decodedEntries[index]);
         } catch (Exception e) {
            // Only the exception's text is carried into the RuntimeException.
            throw new RuntimeException(e.toString());
         }
      }

      return (Class)linkEntries[index];
   }

   /**
    * The unchecked cast lets any Throwable, checked or not, leave without being declared. The
    * RuntimeException return type lets callers write throw in front of the call.
    */
   private static <T extends Throwable> RuntimeException pass8(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Slot 9 call site, used by reset7 for the starting status label.
    */
   private static String linkedString7(int id, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(9, CallSiteCache.site(linkedBootstrap0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(9, null, error);
         }
      }

      try {
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Slot 10 call site, used by onSound for the name it compares.
    */
   private static String linkedString8(int id, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(10, CallSiteCache.site(linkedBootstrap0(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(10, null, error);
         }
      }

      try {
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   @Override
   public void fromJson(JsonObject json) {
      // After the inherited load, the ProgressRing module's inner value is set to this module's
      // entry count.
      super.fromJson(json);
      Preferences.getModule(ProgressRing.class).getInner().setValue(this.getEntryCount());
   }

   // Descriptor layout: owner class id, field name, field type id, separated by '\b'
   private static Field resolveField213(long key) {
      // Resolves a field once and caches it in the slot; later calls return the cached Field
      // straight away.
      int index = decodeIndex37(key);
      Object cached;
      if ((cached = linkEntries[index]) instanceof String) {
         String descriptor = decodedEntries[index];
         int start = descriptor.indexOf(8);
         // The ids are base-36 numbers, each naming another slot through resolveClass191. For
         // example, "1z\bcount\b2" gives an owner id of 71, the name count and a type id of 2.
         Class owner = resolveClass191(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         end++;
         Class type = resolveClass191(Long.parseLong(descriptor.substring(end), 36));
         Class current = owner;

         // Walks from owner upward. At each class it checks its own fields, then its interfaces,
         // and it stops with an exception after java.lang.Object has been checked.
         while (true) {
            Field field = findSafe09(current, name, type);
            if (field != null) {
               linkEntries[index] = field;
               return field;
            }

            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field inherited;
                  if ((inherited = findDescend37(interfaces[i], name, type)) != null) {
                     linkEntries[index] = inherited;
                     return inherited;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message;
               (message = new StringBuffer()).append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                  .append(' ')
                  .append(name);
               throw new RuntimeException(message.toString());
            }

            // A class with no superclass continues from the class resolved through a fixed key.
            if ((current = current.getSuperclass()) == null) {
               current = resolveClass191(234564487000023L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   // Descriptor layout: owner class id, method name, parameter type ids, return type id, each followed by '\b'
   private static Method resolveMethod215(long key) {
      // Resolves a method once and caches it in the slot, searching the superclass chain first and
      // then interfaces along that chain.
      int index = decodeIndex37(key);
      Object cached;
      if ((cached = linkEntries[index]) instanceof String) {
         String descriptor = decodedEntries[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass191(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         // Counts the separators after the one that ends the name, which equals the number of type
         // ids. For example, "X\bm\bA\bB\bR\b" gives 3 ids: two parameters, A and B, and the
         // return type R.
         do {
            typeCount++;
            position++;
         } while ((position = descriptor.indexOf(8, position)) > -1);

         int paramCount = typeCount - 1;
         Class[] paramTypes = new Class[paramCount];
         Class returnType = null;
         int cursor = nameEnd + 1;

         // Every id is resolved in order; the last one remains in returnType, and only the first
         // paramCount are stored as parameters.
         for (int i = 0; i < typeCount; i++) {
            int separator = descriptor.indexOf(8, cursor);
            returnType = resolveClass191(Long.parseLong(descriptor.substring(cursor, separator), 36));
            if (i < paramCount) {
               paramTypes[i] = returnType;
            }

            cursor = separator + 1;
         }

         Class current = owner;

         while (true) {
            Method method = searchPublic(current, name, returnType, paramCount, paramTypes);
            if (method != null) {
               linkEntries[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            // Reaching a class with no superclass ends the first pass.
            if ((current = current.getSuperclass()) == null) {
               resolveClass191(234564487000023L);
               break;
            }
         }

         // The second pass checks interfaces of each class from owner up to java.lang.Object,
         // depth-first, before giving up.
         Class searched = owner;

         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findDescend14(interfaces[i], name, returnType, paramCount, paramTypes);
                  if (method != null) {
                     linkEntries[index] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass191(234564487000023L);
            }
         }

         // The message lists owner, return type, name and parameter types in the order they were
         // read.
         StringBuffer message;
         (message = new StringBuffer()).append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
            .append(' ')
            .append(name)
            .append('(');

         int i = 0;
         while (i < paramCount) {
            message.append(paramTypes[i].getName());
            if (++i < paramCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   /**
    * Shape (int, long) String, shared by every linkedString call site.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Looks up, in slot 7, the static handle of shape objectSiteType; a reflective failure is
    * turned into a LinkageError and cached like any other failure.
    */
   private static MethodHandle linkedBootstrap1() {
      CallSiteCache linked = CallSiteCache.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(7, MethodHandles.lookup().findStatic(AutoFisher.class, "", objectSiteType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(7, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(7, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Looks up, in slot 1, the static handle of shape callSiteType that builds each linkedString
    * call site.
    */
   private static MethodHandle linkedBootstrap0() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AutoFisher.class, "", callSiteType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Shape (Lookup, MutableCallSite, String, MethodType, Object[]) Object, matching
    * invokeBootstrap.
    */
   private static MethodType objectSiteType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Slots 0, 2, 3 and 4 hold encoded strings that are decoded on demand; slot 1 is already
    * resolved to int.class, so decodeIndex37 and resolveClass191 return it without decoding.
    */
   private static void initStrings8() {
      linkEntries[0] = "";
      linkEntries[1] = int.class;
      decodedEntries[1] = "java/lang/Integer";
      linkEntries[2] = "";
      linkEntries[3] = "";
      linkEntries[4] = "";
   }

   // The first descriptor character selects the kind of member handle to build
   private static MethodHandle resolveHandle115(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
      char kind = descriptor.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != 'A' && kind != 'F' && kind != '\u00da' && kind != '\u00c8') {
            method = resolveMethod215(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == '\u00a4') {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (kind == 'G') {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField213(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (kind == 'A') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (kind == 'F') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (kind == '\u00da') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         // Adds a long parameter just before the last position of the site type so that the handle
         // accepts and ignores the trailing key.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The message names the exception class and the member if one was resolved, otherwise "
         // null ".
         StringBuilder message;
         (message = new StringBuilder())
            .append(e.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Holds one resolved value or one LinkageError per slot; the eleven cells cover slots 0 to 10.
    */
   private static final class CallSiteCache {
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(11);

      final Object value;

      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only into an empty cell, so the first result wins and every caller
       * reads back the same stored cell.
       */
      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown on every call, so a failed link is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap and accepts its result only if it is a CallSite whose target type
       * equals the MethodType passed as the third argument. Errors pass through unchanged and
       * other throwables become BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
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

      /**
       * Requires a bootstrap taking a Lookup first and at least two parameters, runs it, and
       * passes the result through an identity handle typed by the third argument, which must be a
       * Class.
       */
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
       * Maps a reflective exception to the matching LinkageError subtype, with
       * IncompatibleClassChangeError as the default. A LinkageError cause is returned as is;
       * otherwise the new error keeps the original cause, or the exception itself when there is
       * none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         } else {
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as pass8, used by the linkedString methods.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
