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

public class WorldRenderModule extends BaseModule {
   private int pendingCount;
   // Encoded member descriptors, replaced by the resolved Class, Field or Method once looked up
   private static final Object[] members = new Object[5];
   private static final String[] descriptors = new String[5];
   private long deadline;
   private Entity current;
   private int phase = 10;

   static {
      initMembers();
   }

   private static void initMembers() {
      Object[] members = WorldRenderModule.members;
      members[0] = "";
      members[1] = int.class;
      descriptors[1] = "java/lang/Integer";
      members[2] = "";
      members[3] = "";
      members[4] = "";
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, MethodHandles.lookup().findStatic(WorldRenderModule.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(0, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String resolveString(int id, long key) {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, Linkage.site(siteFactoryHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle siteFactoryHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findStatic(WorldRenderModule.class, "", siteFactoryType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType siteFactoryType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         // The last argument carries the key of the member to link
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public void queueRequest() {
      if (Client.INSTANCE.getSession().isOffline()) {
         return;
      }

      if (this.isEnabled() && !GameContext.getGui().isScreenOpen()) {
         if (this.phase == 0) {
            this.sendFriendsNotice();
            return;
         }

         this.pendingCount++;
      }
   }

   @Override
   public void onUpdate() {
   }

   @Override
   public void onRenderWorldLast(RenderWorldLastEvent event) {
      if (this.current != null && this.current.isReady()) {
         this.current = null;
      }

      if (this.deadline != -1L && System.nanoTime() > this.deadline) {
         this.phase++;
         this.deadline = -1L;
      }

      if (this.pendingCount < 1) {
         return;
      }

      WorldEntity hit = TraceUtil.findClosestEntity(GameContext.getCameraEntity(), 1000.0, 1000.0);
      Entity target;
      double[] coords;
      if (hit != null) {
         Long timestamp = null;
         if (hit.hasType(EntityType.PLAYER)) {
            EntityRef ref = new EntityRef(hit);
            PlayerTracker tracker = Client.INSTANCE.getSession().getPlayerList().findTracker(ref.getId());
            if (tracker != null) {
               timestamp = tracker.getOwner().getPrimaryStatus().getTimestamp();
            }
         }

         target = new TrackedEntity(Client.INSTANCE.getSession().getScene(), timestamp, hit);
         coords = target.getCoords();
      } else {
         HitResult result = GameContext.getCameraEntity().raycast(1000.0, 1.0F);
         coords = new double[]{result.getPosition().getX(), result.getPosition().getY(), result.getPosition().getZ()};
         target = new SphereRenderState(Client.INSTANCE.getSession().getScene(), coords);
      }

      Entity previous = this.current;
      if (previous != null) {
         if (previous.getClass().equals(target.getClass())) {
            boolean within = previous.isWithin(coords);
            double[] previousCoords = previous.getCoords();
            previous.setCoords(coords);
            NetworkClient.getInstance()
               .getDispatcher()
               .schedule(target.createModel(), response -> {
                  this.phase = response.getPhase();
                  this.deadline = System.nanoTime() + response.getDelay();
                  if (response.isActive()) {
                     if (within) {
                        previous.initTrail();
                     } else {
                        EntityRenderList.instance.remove(previous);
                        this.current = target;
                        EntityRenderList.instance.replace(target);
                     }
                  } else {
                     previous.setCoords(previousCoords);
                     this.sendFriendsNotice();
                  }
               });
         } else {
            this.current = null;
            EntityRenderList.instance.remove(target);
         }
      }

      if (this.current == null) {
         this.current = target;
         EntityRenderList.instance.replace(target);
         NetworkClient.getInstance().getDispatcher().schedule(target.createModel(), response -> {
            this.phase = response.getPhase();
            this.deadline = System.nanoTime() + response.getDelay();
            if (response.isActive()) {
               this.current = target;
            } else {
               EntityRenderList.instance.remove(target);
               this.current = null;
               this.sendFriendsNotice();
            }
         });
      }

      this.pendingCount--;
   }

   private void sendFriendsNotice() {
      Client.INSTANCE.getNotifier().show(resolveString(3045, 342578622047270L), "", NoticeCategory.FRIENDS_GENERAL, 2000L);
   }

   // The first character of the name selects the kind of member access to link
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != 'H' && kind != 'd' && kind != '\u00fe' && kind != 'Z') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'D') {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == '\u00fc') {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'H') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == 'd') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == '\u00fe') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         throw new RuntimeException(e.getClass().getName() + " : " + (field != null ? field.toString() : (method != null ? method.toString() : " null ")) + " : " + e.toString());
      }
   }

   private static GameException propagate(GameException exception) {
      return exception;
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   public WorldRenderModule() {
      super(StringPool.get(3044));
      this.deadline = -1L;
      this.pendingCount = 0;
      this.setEnabled(true);
   }

   private static Class resolveClass(long key) {
      int index = decodeEntry(key);
      Object cached = members[index];
      Class type;
      try {
         if (cached instanceof String) {
            type = Class.forName(descriptors[index]);
            members[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      type = (Class)cached;
      return type;
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      for (Field field : owner.getDeclaredFields()) {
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
      }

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

   private static Field resolveField(long key) {
      int index = decodeEntry(key);
      Object cached = members[index];
      if (cached instanceof String) {
         // Descriptor: owner, name and type, separated by '\b'
         String descriptor = descriptors[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         nameEnd++;
         Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
         Class searched = owner;

         while (true) {
            Field field = findDeclaredField(searched, name, type);
            if (field != null) {
               members[index] = field;
               return field;
            }

            Class[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field inherited = findFieldInHierarchy(interfaces[i], name, type);
                  if (inherited != null) {
                     members[index] = inherited;
                     return inherited;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                  .append(' ').append(name);
               throw new RuntimeException(buffer.toString());
            }

            searched = searched.getSuperclass();
            if (searched == null) {
               searched = resolveClass(253840409300692L);
            }
         }
      }

      return (Field)cached;
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declared = method.getParameterTypes();
            if (declared.length == parameterCount) {
               int i = 0;
               while (true) {
                  if (i >= parameterCount) {
                     return method;
                  }

                  if (declared[i] != parameterTypes[i]) {
                     break;
                  }

                  i++;
               }
            }
         }
      }

      return null;
   }

   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      }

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

   private static Method resolveMethod(long key) {
      int index = decodeEntry(key);
      Object cached = members[index];
      if (cached instanceof String) {
         // Descriptor: owner, name, parameter types and return type, separated by '\b'
         String descriptor = descriptors[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         do {
            typeCount++;
            position++;
         } while ((position = descriptor.indexOf(8, position)) > -1);

         int parameterCount;
         Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
         // The last type read is the return type
         Class returnType = null;
         int offset = nameEnd + 1;

         for (int i = 0; i < typeCount; i++) {
            int separator = descriptor.indexOf(8, offset);
            returnType = resolveClass(Long.parseLong(descriptor.substring(offset, separator), 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            offset = separator + 1;
         }

         Class searched = owner;

         while (true) {
            Method method = findDeclaredMethod(searched, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               members[index] = method;
               return method;
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               resolveClass(253840409300692L);
               break;
            }
         }

         searched = owner;

         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     members[index] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(253840409300692L);
            }
         }

         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
            .append(name).append('(');
         int i = 0;

         while (i < parameterCount) {
            buffer.append(parameterTypes[i].getName());
            if (++i < parameterCount) {
               buffer.append(", ");
            }
         }

         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      }

      return (Method)cached;
   }

   // Decodes the descriptor selected by the key's top bits, using a mask derived from the lower bits
   private static int decodeEntry(long key) {
      int index = (int)(key >>> 46);
      if (descriptors[index] != null) {
         return index;
      }

      Object encoded = members[index];
      if (!(encoded instanceof String)) {
         return index;
      }

      int shift;
      switch ((int)(key >>> 42 & 0x3fL)) {
         case 0:
            shift = 46;
            break;
         case 1:
            shift = 31;
            break;
         case 2:
            shift = 1;
            break;
         case 3:
            shift = 7;
            break;
         case 4:
            shift = 27;
            break;
         case 5:
            shift = 61;
            break;
         case 6:
            shift = 58;
            break;
         case 7:
            shift = 35;
            break;
         case 8:
            shift = 18;
            break;
         case 9:
            shift = 22;
            break;
         case 10:
            shift = 6;
            break;
         case 11:
            shift = 19;
            break;
         case 12:
            shift = 32;
            break;
         case 13:
            shift = 50;
            break;
         case 14:
            shift = 34;
            break;
         case 15:
            shift = 63;
            break;
         case 16:
            shift = 24;
            break;
         case 17:
            shift = 44;
            break;
         case 18:
            shift = 0;
            break;
         case 19:
            shift = 56;
            break;
         case 20:
            shift = 49;
            break;
         case 21:
            shift = 59;
            break;
         case 22:
            shift = 51;
            break;
         case 23:
            shift = 33;
            break;
         case 24:
            shift = 20;
            break;
         case 25:
            shift = 14;
            break;
         case 26:
            shift = 17;
            break;
         case 27:
            shift = 37;
            break;
         case 28:
            shift = 40;
            break;
         case 29:
            shift = 25;
            break;
         case 30:
            shift = 62;
            break;
         case 31:
            shift = 47;
            break;
         case 32:
            shift = 10;
            break;
         case 33:
            shift = 2;
            break;
         case 34:
            shift = 41;
            break;
         case 35:
            shift = 5;
            break;
         case 36:
            shift = 23;
            break;
         case 37:
            shift = 55;
            break;
         case 38:
            shift = 26;
            break;
         case 39:
            shift = 12;
            break;
         case 40:
            shift = 21;
            break;
         case 41:
            shift = 28;
            break;
         case 42:
            shift = 53;
            break;
         case 43:
            shift = 15;
            break;
         case 44:
            shift = 43;
            break;
         case 45:
            shift = 39;
            break;
         case 46:
            shift = 16;
            break;
         case 47:
            shift = 13;
            break;
         case 48:
            shift = 3;
            break;
         case 49:
            shift = 45;
            break;
         case 50:
            shift = 36;
            break;
         case 51:
            shift = 57;
            break;
         case 52:
            shift = 11;
            break;
         case 53:
            shift = 8;
            break;
         case 54:
            shift = 48;
            break;
         case 55:
            shift = 9;
            break;
         case 56:
            shift = 30;
            break;
         case 57:
            shift = 4;
            break;
         case 58:
            shift = 38;
            break;
         case 59:
            shift = 42;
            break;
         case 60:
            shift = 29;
            break;
         case 61:
            shift = 54;
            break;
         case 62:
            shift = 60;
            break;
         default:
            shift = 52;
            break;
      }

      int[] mask = new int[6];

      for (int i = 0; i < 6; i++) {
         int value = (int)(key >>> 7 * (5 - i) & 0x7fL) - shift;
         if (value < 0) {
            value += 128;
         }

         mask[i] = value;
      }

      char[] chars = ((String)encoded).toCharArray();

      for (int i = 0; i < chars.length; i++) {
         int value = mask[i % mask.length];
         if (value == 0) {
            break;
         }

         chars[i] ^= value;
      }

      descriptors[index] = new String(chars);
      return index;
   }

   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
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
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
