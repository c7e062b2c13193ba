package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Level extends Actor2 {
   private static final String[] decodedStrings;
   private List<PanelState> entries;
   private BadgeWidget2 timeline;
   private ToolbarGroup model;
   private static final Object[] resolvedCache = new Object[5];
   private SearchFragment motor;
   private int index;
   private ItemPanel2 lighting;
   private ExecutionContext camera;
   private String label = "";

   public void setLabel5(String label) {
      this.label = label;
      motor.loadResults();
   }

   public ToolbarGroup getModel() {
      return model;
   }

   public int getIndex() {
      return index;
   }

   @Override
   public void tick() {
      super.tick();
      motor.setPosition(getX() + timeline.getWidth(), getY() + getHeader().getHeight() + camera.getHeight());
      motor.setWidth(220.0D);
      motor.setHeight(200.0D - camera.getHeight() * 2.0D);
      motor.setMaxHeight(200.0D - camera.getHeight() * 2.0D);
      GlShapes.drawRectFloat(getX(), getHeader().getY() + getHeader().getHeight(), getWidth(), 0.5D, Palette.separator);
   }

   @Override
   public void applyVisibility(boolean visible, boolean propagate) {
      super.applyVisibility(visible, propagate);
      motor.setEnabled(visible);
   }

   private static Object invokeBootstrap(java.lang.invoke.MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = createHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public void setModel(ToolbarGroup model) {
      this.model = model;
      entries = new ArrayList(model.getItems());
   }

   @Override
   public void step() {
      timeline.setPosX(getX());
      timeline.setPosY(getY() + getHeader().getHeight());
      camera.setPosX(getX() + timeline.getWidth());
      camera.setPosY(getY() + getHeader().getHeight());
      lighting.setPosX(getX() + timeline.getWidth());
      lighting.setPosY(getY() + getHeader().getHeight() + 200.0D - camera.getHeight());
   }

   public Level() {
      timeline = new BadgeWidget2(this);
      camera = new ExecutionContext(this);
      motor = new SearchFragment(this);
      lighting = new ItemPanel2(this);
      setPosX(200.0D);
      setPosY(200.0D);
      getBorders().setTop(false);
      getBorders().setLeft(false);
      getBorders().setBottom(false);
      getBorders().setRight(false);
      setSlot(new TitledCell(this, this, null, stringSite0(2403, 332507481302675L)).withAdapter(new TaskAdapter(this)));
      ModuleOverlay.getModules().add(motor);
      addWidgets(new Widget4[]{timeline});
      addWidget(camera, new Object[]{stringSite1(2404, 332507481302675L)});
      addWidget(lighting, new Object[0]);
      setEnabled(false);
      setFixed(true);
      setVisible4(false);
   }

   // Decodes the cached string for the slot encoded in the key by XOR with a key-derived mask.
   private static int decodeString(long key) {
      int slot = (int)(key >>> 46);
      if (decodedStrings[slot] != null) {
         return slot;
      } else {
         Object cached = resolvedCache[slot];
         if (!(cached instanceof String)) {
            return slot;
         } else {
            int shift;
            switch((int)(key >>> 42 & 63L)) {
            case 0:
               shift = 3;
               break;
            case 1:
               shift = 45;
               break;
            case 2:
               shift = 26;
               break;
            case 3:
               shift = 44;
               break;
            case 4:
               shift = 19;
               break;
            case 5:
               shift = 28;
               break;
            case 6:
               shift = 9;
               break;
            case 7:
               shift = 11;
               break;
            case 8:
               shift = 39;
               break;
            case 9:
               shift = 25;
               break;
            case 10:
               shift = 6;
               break;
            case 11:
               shift = 41;
               break;
            case 12:
               shift = 24;
               break;
            case 13:
               shift = 49;
               break;
            case 14:
               shift = 47;
               break;
            case 15:
               shift = 12;
               break;
            case 16:
               shift = 27;
               break;
            case 17:
               shift = 38;
               break;
            case 18:
               shift = 61;
               break;
            case 19:
               shift = 33;
               break;
            case 20:
               shift = 32;
               break;
            case 21:
               shift = 36;
               break;
            case 22:
               shift = 0;
               break;
            case 23:
               shift = 53;
               break;
            case 24:
               shift = 35;
               break;
            case 25:
               shift = 56;
               break;
            case 26:
               shift = 4;
               break;
            case 27:
               shift = 60;
               break;
            case 28:
               shift = 13;
               break;
            case 29:
               shift = 17;
               break;
            case 30:
               shift = 8;
               break;
            case 31:
               shift = 29;
               break;
            case 32:
               shift = 48;
               break;
            case 33:
               shift = 14;
               break;
            case 34:
               shift = 52;
               break;
            case 35:
               shift = 57;
               break;
            case 36:
               shift = 20;
               break;
            case 37:
               shift = 15;
               break;
            case 38:
               shift = 43;
               break;
            case 39:
               shift = 22;
               break;
            case 40:
               shift = 5;
               break;
            case 41:
               shift = 16;
               break;
            case 42:
               shift = 59;
               break;
            case 43:
               shift = 23;
               break;
            case 44:
               shift = 40;
               break;
            case 45:
               shift = 7;
               break;
            case 46:
               shift = 63;
               break;
            case 47:
               shift = 62;
               break;
            case 48:
               shift = 55;
               break;
            case 49:
               shift = 37;
               break;
            case 50:
               shift = 21;
               break;
            case 51:
               shift = 50;
               break;
            case 52:
               shift = 34;
               break;
            case 53:
               shift = 10;
               break;
            case 54:
               shift = 31;
               break;
            case 55:
               shift = 42;
               break;
            case 56:
               shift = 30;
               break;
            case 57:
               shift = 46;
               break;
            case 58:
               shift = 2;
               break;
            case 59:
               shift = 58;
               break;
            case 60:
               shift = 18;
               break;
            case 61:
               shift = 1;
               break;
            case 62:
               shift = 54;
               break;
            default:
               shift = 51;
            }

            int[] mask = new int[6];

            for(int i = 0; i < 6; ++i) {
               mask[i] = (int)(key >>> 7 * (5 - i) & 127L) - shift;
               if (mask[i] < 0) {
                  mask[i] += 128;
               }
            }

            char[] chars = ((String)cached).toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               int part = mask[i % mask.length];
               if (part == 0) {
                  break;
               }

               chars[i] ^= part;
            }

            decodedStrings[slot] = new String(chars);
            return slot;
         }
      }
   }

   @Override
   public String getLabel9() {
      return stringSite2(2405, 332507481302675L);
   }

   // The decoded entry holds owner, name and the parameter and return types, separated by '\b'.
   private static Method resolveMethod(long key) {
      int slot = decodeString(key);
      Object cached = resolvedCache[slot];
      if (cached instanceof String) {
         String spec = decodedStrings[slot];
         int start = spec.indexOf(8);
         long ownerKey = Long.parseLong(spec.substring(0, start), 36);
         Class owner = resolveClass(ownerKey);
         int end = spec.indexOf(8, ++start);
         String name = spec.substring(start, end);
         int typeCount = -1;
         int scan = end;

         do {
            ++typeCount;
            ++scan;
         } while((scan = spec.indexOf(8, scan)) > -1);

         Class[] parameterTypes = new Class[typeCount - 1];
         Class returnType = null;
         scan = end + 1;

         for(int i = 0; i < typeCount; ++i) {
            int next = spec.indexOf(8, scan);
            long typeKey = Long.parseLong(spec.substring(scan, next), 36);
            returnType = resolveClass(typeKey);
            if (i < parameterTypes.length) {
               parameterTypes[i] = returnType;
            }

            scan = next + 1;
         }

         Class current = owner;
         while(true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterTypes.length, parameterTypes);
            if (method != null) {
               resolvedCache[slot] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(269915713691066L);
               break;
            }
         }

         Class searched = owner;
         while(true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method;
                  if ((method = findMethodInInterfaces(interfaces[i], name, returnType, parameterTypes.length, parameterTypes)) != null) {
                     resolvedCache[slot] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(269915713691066L);
            }
         }

         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for(int i = 0; i < parameterTypes.length; ++i) {
            buffer.append(parameterTypes[i].getName());
            if (i + 1 < parameterTypes.length) {
               buffer.append(", ");
            }
         }

         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      } else {
         return (Method)cached;
      }
   }

   private static CallSite createCallSite(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(methodHandle1().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type}), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method;
      if ((method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes)) != null) {
         return method;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method found;
               if ((found = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   // The decoded entry holds owner, name and field type, separated by '\b'.
   private static Field resolveField(long key) {
      int slot = decodeString(key);
      Object cached = resolvedCache[slot];
      if (cached instanceof String) {
         String spec = decodedStrings[slot];
         int start = spec.indexOf(8);
         long ownerKey = Long.parseLong(spec.substring(0, start), 36);
         Class owner = resolveClass(ownerKey);
         int end = spec.indexOf(8, ++start);
         String name = spec.substring(start, end);
         long typeKey = Long.parseLong(spec.substring(++end), 36);
         Class type = resolveClass(typeKey);
         Class current = owner;

         while(true) {
            Field field;
            if ((field = findDeclaredField(current, name, type)) != null) {
               resolvedCache[slot] = field;
               return field;
            }

            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field found;
                  if ((found = findFieldInInterfaces(interfaces[i], name, type)) != null) {
                     resolvedCache[slot] = found;
                     return found;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(buffer.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(269915713691066L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   public void setIndex(int index) {
      this.index = index;
   }

   public void onCreate() {
   }

   private static void initTables() {
      resolvedCache[0] = "";
      resolvedCache[1] = Integer.TYPE;
      decodedStrings[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   private static Field findFieldInInterfaces(Class owner, String name, Class type) {
      Field field;
      if ((field = findDeclaredField(owner, name, type)) != null) {
         return field;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field found;
               if ((found = findFieldInInterfaces(interfaces[i], name, type)) != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   // The first character of the name selects the kind of member handle to look up.
   private static MethodHandle createHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != 'q' && kind != 170 && kind != 'C' && kind != 205) {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 202) {
               handle = lookup.findVirtual(owner, memberName, memberType);
            } else if (kind == 110) {
               handle = lookup.findStatic(owner, memberName, memberType);
            } else {
               handle = lookup.findSpecial(owner, memberName, memberType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'q') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == 170) {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 'C') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         StringBuilder builder = new StringBuilder();
         builder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   public String getLabel10() {
      return label;
   }

   @Override
   public void paint() {
   }

   @Override
   public void register() {
      super.register();
      motor.register();
   }

   private static Class resolveClass(long key) {
      int slot = decodeString(key);
      Object cached = resolvedCache[slot];

      try {
         if (cached instanceof String) {
            cached = Class.forName(decodedStrings[slot]);
            resolvedCache[slot] = cached;
            return (Class)cached;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();
      Method[] candidates = methods;
      int count = methods.length;

      for(int i = 0; i < count; ++i) {
         Method method = candidates[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] types;
            if ((types = method.getParameterTypes()).length == parameterCount) {
               boolean matches = true;

               for(int j = 0; j < parameterCount; ++j) {
                  if (types[j] != parameterTypes[j]) {
                     matches = false;
                     break;
                  }
               }

               if (matches) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();
      Field[] candidates = fields;
      int count = fields.length;

      for(int i = 0; i < count; ++i) {
         Field field = candidates[i];
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String stringSite0(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.store(0, CallSiteLinkage.createSite(methodHandle0(), java.lang.invoke.MethodHandles.lookup(), "", methodType1()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.store(0, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.target()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.passThrow(thrown);
      }
   }

   private static MethodHandle methodHandle0() {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.store(1, java.lang.invoke.MethodHandles.lookup().findStatic(Level.class, "", methodType0()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.store(1, (Object)null, CallSiteLinkage.toLinkageError(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.store(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.target();
   }

   private static MethodType methodType0() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType methodType1() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String stringSite1(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.store(2, CallSiteLinkage.createSite(methodHandle0(), java.lang.invoke.MethodHandles.lookup(), "", methodType1()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.store(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.target()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.passThrow(thrown);
      }
   }

   private static String stringSite2(int id, long key) {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.store(3, CallSiteLinkage.createSite(methodHandle0(), java.lang.invoke.MethodHandles.lookup(), "", methodType1()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.store(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.target()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.passThrow(thrown);
      }
   }

   private static MethodHandle methodHandle1() {
      CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.store(4, java.lang.invoke.MethodHandles.lookup().findStatic(Level.class, "", methodType2()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.store(4, (Object)null, CallSiteLinkage.toLinkageError(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.store(4, (Object)null, error);
         }
      }

      return (MethodHandle)linked.target();
   }

   private static MethodType methodType2() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   static {
      decodedStrings = new String[5];
      initTables();
   }

   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(5);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage store(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(cell);
      }

      Object target() {
         if (error != null) {
            throw error;
         } else {
            return value;
         }
      }

      static Object createSite(MethodHandle bootstrap, Object... arguments) {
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

      static Object createConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError toLinkageError(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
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

      static <T extends Throwable> RuntimeException passThrow(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
