package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AutoToolModule extends NamedModule {
   private final RangeSetting delaySetting;
   private final ModeSetting mode;
   private final BooleanSetting autoSwitchEnabled;
   private final Queue<SelectionSlot> pendingSwitches = new ArrayDeque<SelectionSlot>();
   private Timer switchDelayTimer = new Timer();
   private final AnimatedValue modeFirst;
   private final AnimatedValue modeUnique;
   private final AnimatedValue modeSingle;
   private final NumberSetting timeoutSetting;
   private final BooleanSetting[] slotFilters;
   private Timer slotTimer = new Timer();
   private boolean switching = false;
   // hotbar slot that was selected when the module was enabled
   int originalSlot = 0;
   private static final String[] decodedStrings;
   private static final Object[] decodeCache = new Object[5];

   public AutoToolModule() {
      super(ModuleInfo.info(184));
      this.modeFirst = new AnimatedValue(stringSite0(185, 323207169932120L));
      this.modeUnique = new AnimatedValue(stringSite1(186, 323207169932120L));
      this.modeSingle = new AnimatedValue(stringSite2(187, 323207169932120L));
      this.mode = ModeSetting.create(this, stringSite3(188, 323207169932120L), stringSite4(189, 323207169932120L), this.modeUnique, new ModeOption[]{this.modeFirst, this.modeUnique, this.modeSingle});
      this.slotFilters = new BooleanSetting[]{
         BooleanSetting.create(this, stringSite5(190, 323207169932120L), true),
         BooleanSetting.create(this, stringSite6(191, 323207169932120L), true),
         BooleanSetting.create(this, stringSite7(192, 323207169932120L), true),
         BooleanSetting.create(this, stringSite8(193, 323207169932120L), true)
      };
      this.delaySetting = RangeSetting.create(this, stringSite9(194, 323207169932120L), stringSite10(195, 323207169932120L), "", 0.0, 70.0, 120.0, 200.0);
      this.autoSwitchEnabled = BooleanSetting.create(this, stringSite11(196, 323207169932120L), false);
      this.timeoutSetting = NumberSetting.createBasic(this, stringSite12(197, 323207169932120L), stringSite13(198, 323207169932120L), stringSite14(199, 323207169932120L), 0.0, 100.0, 200.0);
      this.addChildren(new ConfigNode[]{this.mode});

      for (BooleanSetting filter : this.slotFilters) {
         this.addChildren(new ConfigNode[]{filter});
      }

      this.addChildren(new ConfigNode[]{this.delaySetting});
      this.autoSwitchEnabled.addChildren(new ConfigNode[]{this.timeoutSetting});
      this.addChildren(new ConfigNode[]{this.autoSwitchEnabled});
      this.addChildren(new ConfigNode[]{this.timeoutSetting});
   }

   @Override
   public void onTick(TickEvent event) {
      if (event.getKind() != Defaults.flags) {
         return;
      }

      Inventory inventory = StateFacade.getPointerView().getHandle();
      if (this.switching) {
         Locator.applyFlag(inventory, false);
         this.switching = false;
      } else if (this.pendingSwitches.isEmpty()) {
         // all queued switches are done: go back to the original slot, then turn off
         if (this.moveToSlot(this.originalSlot)) {
            this.setEnabled(false);
         }
      } else if (this.switchDelayTimer.hasElapsed((long)this.delaySetting.nextRandom())) {
         SelectionSlot next = this.pendingSwitches.peek();
         if (this.moveToSlot(next.getIndex())) {
            Locator.applyFlags(inventory, true, true);
            this.switching = true;
            this.switchDelayTimer.reset();
            this.pendingSwitches.poll();
         }
      }
   }

   @Override
   public void onEnable() {
      if (this.selectMatchingSlot()) {
         this.originalSlot = StateFacade.getCachedHandle().getInventory().getLevel();
      } else {
         this.setEnabled(false);
      }
   }

   @Override
   public void onDisable() {
   }

   @Override
   public void reset() {
      this.switching = false;
      this.pendingSwitches.clear();
   }

   private boolean selectMatchingSlot() {
      List<Integer> hotbarSlots = new ArrayList<Integer>();

      for (int slot = 0; slot < 9; slot++) {
         hotbarSlots.add(slot);
      }

      Object[] slots = StateFacade.getCachedHandle().getInventory().getSlots();
      List<Object> matchedFilters = new ArrayList<Object>();
      Iterator<Integer> iterator = hotbarSlots.iterator();

      search:
      while (true) {
         if (iterator.hasNext()) {
            Integer slot = iterator.next();
            ReflectiveHandle handle = new ReflectiveHandle(slots[slot]);
            if (handle.isNull()) {
               continue;
            }

            ItemStack stack = handle.getFlags();
            if (stack.isEmpty() || !GameClasses.itemClass.isInstance(stack.getItem())) {
               continue;
            }

            ListProxy proxy = new ListProxy(stack.getItem());
            BooleanSetting[] filters = this.slotFilters;
            int filterCount = filters.length;
            int filterIndex = 0;

            while (filterIndex < filterCount) {
               BooleanSetting filter = filters[filterIndex];
               // in this mode every filter may match only one slot
               if (this.mode.compute().equals(this.modeUnique) && matchedFilters.contains(filter)) {
                  filterIndex++;
                  continue;
               }

               String displayName = proxy.displayName(handle).toLowerCase();
               String label = filter.getLabel().toLowerCase();
               if (!filter.compute() || !displayName.contains(label)) {
                  filterIndex++;
                  continue;
               }

               this.pendingSwitches.add(new SelectionSlot(slot, handle));
               matchedFilters.add(filter);
               if (this.mode.compute().equals(this.modeSingle)) {
                  break search;
               }
               break;
            }
            continue;
         }

         return !this.pendingSwitches.isEmpty();
      }

      return !this.pendingSwitches.isEmpty();
   }

   private boolean moveToSlot(int targetSlot) {
      if (!this.autoSwitchEnabled.compute()) {
         StateFacade.getCachedHandle().getInventory().selectSlot(targetSlot);
         return true;
      } else if (!this.slotTimer.hasElapsed(this.timeoutSetting.compute().longValue())) {
         return false;
      } else {
         // step one slot towards the target per elapsed interval
         int currentSlot = StateFacade.getCachedHandle().getInventory().getLevel();
         if (targetSlot > currentSlot) {
            currentSlot++;
         } else {
            if (targetSlot >= currentSlot) {
               this.slotTimer.reset();
               return true;
            }

            currentSlot--;
         }

         StateFacade.getCachedHandle().getInventory().selectSlot(currentSlot);
         return false;
      }
   }

   static {
      decodedStrings = new String[5];
      initStrings();
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         throw new RuntimeException(message.append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
      }
   }

   private static MethodHandle invokeHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, MethodHandles.lookup().findStatic(AutoToolModule.class, "", invokeType()), null);
         } catch (ReflectiveOperationException e) {
            linked = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(e));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AutoToolModule.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static void initStrings() {
      Object[] cache = decodeCache;
      cache[0] = "";
      cache[1] = int.class;
      decodedStrings[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, (Long)arguments[arguments.length - 1]);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Decodes the cached string selected by the key in place and returns its index.
   private static int decodeIndex(long key) {
      int index = (int)(key >>> 46);
      if (decodedStrings[index] != null) {
         return index;
      } else {
         Object cached = decodeCache[index];
         if (!(cached instanceof String)) {
            return index;
         } else {
            int seed;
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  seed = 7;
                  break;
               case 1:
                  seed = 54;
                  break;
               case 2:
                  seed = 41;
                  break;
               case 3:
                  seed = 55;
                  break;
               case 4:
                  seed = 63;
                  break;
               case 5:
                  seed = 53;
                  break;
               case 6:
                  seed = 21;
                  break;
               case 7:
                  seed = 60;
                  break;
               case 8:
                  seed = 50;
                  break;
               case 9:
                  seed = 38;
                  break;
               case 10:
                  seed = 34;
                  break;
               case 11:
                  seed = 29;
                  break;
               case 12:
                  seed = 56;
                  break;
               case 13:
                  seed = 4;
                  break;
               case 14:
                  seed = 62;
                  break;
               case 15:
                  seed = 51;
                  break;
               case 16:
                  seed = 36;
                  break;
               case 17:
                  seed = 18;
                  break;
               case 18:
                  seed = 3;
                  break;
               case 19:
                  seed = 12;
                  break;
               case 20:
                  seed = 24;
                  break;
               case 21:
                  seed = 8;
                  break;
               case 22:
                  seed = 42;
                  break;
               case 23:
                  seed = 19;
                  break;
               case 24:
                  seed = 26;
                  break;
               case 25:
                  seed = 43;
                  break;
               case 26:
                  seed = 37;
                  break;
               case 27:
                  seed = 32;
                  break;
               case 28:
                  seed = 10;
                  break;
               case 29:
                  seed = 5;
                  break;
               case 30:
                  seed = 0;
                  break;
               case 31:
                  seed = 20;
                  break;
               case 32:
                  seed = 17;
                  break;
               case 33:
                  seed = 1;
                  break;
               case 34:
                  seed = 31;
                  break;
               case 35:
                  seed = 48;
                  break;
               case 36:
                  seed = 11;
                  break;
               case 37:
                  seed = 47;
                  break;
               case 38:
                  seed = 16;
                  break;
               case 39:
                  seed = 35;
                  break;
               case 40:
                  seed = 59;
                  break;
               case 41:
                  seed = 46;
                  break;
               case 42:
                  seed = 28;
                  break;
               case 43:
                  seed = 39;
                  break;
               case 44:
                  seed = 33;
                  break;
               case 45:
                  seed = 49;
                  break;
               case 46:
                  seed = 25;
                  break;
               case 47:
                  seed = 45;
                  break;
               case 48:
                  seed = 2;
                  break;
               case 49:
                  seed = 6;
                  break;
               case 50:
                  seed = 52;
                  break;
               case 51:
                  seed = 40;
                  break;
               case 52:
                  seed = 22;
                  break;
               case 53:
                  seed = 23;
                  break;
               case 54:
                  seed = 61;
                  break;
               case 55:
                  seed = 44;
                  break;
               case 56:
                  seed = 57;
                  break;
               case 57:
                  seed = 30;
                  break;
               case 58:
                  seed = 15;
                  break;
               case 59:
                  seed = 9;
                  break;
               case 60:
                  seed = 13;
                  break;
               case 61:
                  seed = 58;
                  break;
               case 62:
                  seed = 14;
                  break;
               default:
                  seed = 27;
            }

            int[] keys = new int[6];

            for (int i = 0; i < 6; i++) {
               int shift = 7 * (5 - i);
               int value = (int)(key >>> shift & 127L) - seed;
               if (value < 0) {
                  value += 128;
               }

               keys[i] = value;
            }

            char[] chars = ((String)cached).toCharArray();

            for (int i = 0; i < chars.length; i++) {
               int mask = keys[i % keys.length];
               if (mask == 0) {
                  break;
               }

               chars[i] ^= mask;
            }

            decodedStrings[index] = new String(chars);
            return index;
         }
      }
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for (Field field : fields) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Field inherited = findFieldInHierarchy(interfaces[i], name, type);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for (Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] candidateTypes = method.getParameterTypes();
            if (candidateTypes.length != parameterCount) {
               continue;
            }

            int i = 0;
            while (i < parameterCount && candidateTypes[i] == parameterTypes[i]) {
               i++;
            }

            if (i >= parameterCount) {
               return method;
            }
         }
      }

      return null;
   }

   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object cached = decodeCache[index];

      Class resolved;
      try {
         if (cached instanceof String) {
            resolved = Class.forName(decodedStrings[index]);
            decodeCache[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      resolved = (Class)cached;
      return resolved;
   }

   // The descriptor holds owner class, field name and field type, separated by '\b'.
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object cached = decodeCache[index];
      if (!(cached instanceof String)) {
         return (Field)cached;
      } else {
         String descriptor = decodedStrings[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int end = descriptor.indexOf(8, start);
         String fieldName = descriptor.substring(start, end);
         end++;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));
         Class current = owner;

         while (true) {
            Field field = findDeclaredField(current, fieldName, fieldType);
            if (field != null) {
               decodeCache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                  if (field != null) {
                     decodeCache[index] = field;
                     return field;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(message.toString());
            }

            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(225165305184422L);
            }
         }
      }
   }

   // The descriptor holds owner class, method name, parameter types and return type, separated by '\b'.
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = decodeCache[index];
      if (!(cached instanceof String)) {
         return (Method)cached;
      } else {
         String descriptor = decodedStrings[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int end = descriptor.indexOf(8, start);
         String methodName = descriptor.substring(start, end);
         int typeCount = -1;
         int position = end;

         do {
            typeCount++;
            position++;
         } while ((position = descriptor.indexOf(8, position)) > -1);

         int parameterCount = typeCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         Class returnType = null;
         int typeStart = end + 1;

         for (int i = 0; i < typeCount; i++) {
            int typeEnd = descriptor.indexOf(8, typeStart);
            returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            typeStart = typeEnd + 1;
         }

         Class current = owner;

         while (true) {
            Method method = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
            if (method != null) {
               decodeCache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(225165305184422L);
               break;
            }
         }

         Class searched = owner;

         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodInHierarchy(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     decodeCache[index] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(225165305184422L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

         for (int i = 0; i < parameterTypes.length; ) {
            message.append(parameterTypes[i].getName());
            if (++i < parameterTypes.length) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }
   }

   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Method method = null;
      Field field = null;

      try {
         MethodHandle handle;
         if (kind != '\u00de' && kind != '\u00a5' && kind != 'a' && kind != '\u00d0') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == '\u00eb') {
               handle = lookup.findVirtual(owner, methodName, methodType);
            } else if (kind == '\u00c3') {
               handle = lookup.findStatic(owner, methodName, methodType);
            } else {
               handle = lookup.findSpecial(owner, methodName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == '\u00de') {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if (kind == '\u00a5') {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if (kind == 'a') {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         }

         handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
         return handle;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         throw new RuntimeException(
            message.append(e.getClass().getName())
               .append(" : ")
               .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
               .append(" : ")
               .append(e.toString())
               .toString()
         );
      }
   }

   private static GameException wrapError(GameException exception) {
      return exception;
   }

   private static String stringSite0(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite1(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite2(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite3(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite4(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite5(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite6(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite7(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite8(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(10, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite9(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(11, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite10(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(12, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite11(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(13, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite12(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(14, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite13(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(15, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static String stringSite14(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(16, null, error);
         }
      }

      String result;
      try {
         result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }

      return result;
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType invokeType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   // Lazily linked call site or handle, cached per cell together with any linkage failure.
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(17);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = (Object)value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         Object made;
         try {
            made = bootstrap.invokeWithArguments(arguments);
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         try {
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
