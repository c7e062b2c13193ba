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

public class CheckBox extends ShadowBox implements Activatable {
   private final Item model;

   public CheckBox(Container3 container, Item model) {
      super("", true);
      this.model = model;
      this.setRegion(new CellLayout2(2.0D, 10.0D, 1, 1, new Insets(0, 0, 0, 0)));
      this.setWidth(12.0D);
      this.setRegion(container.getRegion());
      this.setRegion(new HoverHandler3(this));
      ShadowBox cb = new ShadowBox(stringSite0(4480, 285973010616368L), true);
      cb.setWidth(12.0D);
      cb.setHeight(12.0D);
      cb.setRegion(new ClickHandler5(this, model));
      container.add(this);
      container.add(cb);
      TextElement label = new TextElement("", Constants3.ZERO, 1.0D);
      label.setWidth(2.0D);
      container.add(label);
   }

   @Override
   public boolean isActive() {
      return this.checked;
   }

   @Override
   public void reset() {
      this.checked = !this.checked;
      this.model.setEnabled(this.checked);
   }

   @Override
   public void draw(boolean parent) {
      super.draw(parent);

      String label;
      label = model.getName();
      try {
         if (!model.getDefaultName().equals(model.getName()) && !this.isNotInitialized()) {
            label = stringSite1(4481, 285973010616368L) + model.getDetail();
         }
      } catch (GameException e) {
         throw passThrough(e);
      }

      try {
         Helper.INSTANCE.getRenderer().getFontRenderer().drawString(label, this.getX() + 12.0D, this.getY() + 3.0D, -1);
         GlDraw.drawRect(this.getX() + 2.0D, this.getY() + 2.0D, this.getX() + 10.0D, this.getY() + 10.0D, -16777216);
         if (this.checked) {
            GlDraw.drawRect(this.getX() + 2.0D, this.getY() + 2.0D, this.getX() + 10.0D, this.getY() + 10.0D, ColorUtils.getDefaultColor());
            TextureDraw.drawTextureSized(Helper.INSTANCE.getAssets().icons.getTexture(), (float)this.getX() + 2.0F, (float)this.getY() + 2.0F, stringSite2(4482, 285973010616368L), 8.0F, 8.0F, false);
         }

      } catch (GameException e) {
         throw passThrough(e);
      }
   }

   @Override
   public void setActive(boolean b) {
   }

   public String getLabel2() {
      return this.model.getName();
   }

   private boolean checked = true;


   private static GameException passThrough(GameException cause) {
      return cause;
   }


   private static final Object[] cache = new Object[5];
   private static final String[] names = new String[5];

   static {
      initCache();
   }

   private static void initCache() {
      Object[] entries = cache;
      entries[0] = "";
      entries[1] = int.class;
      names[1] = "java/lang/Integer";
      entries[2] = "";
      entries[3] = "";
      entries[4] = "";
   }


   // Decodes the cached entry selected by the key in place and returns its index.
   private static int decodeIndex(long key) {
      int index = (int) (key >>> 46);
      if (names[index] != null) {
         return index;
      } else if (!(cache[index] instanceof String)) {
         return index;
      } else {
         int shift;
         switch ((int) (key >>> 42 & 63)) {
         case 0:
            shift = 42;
            break;
         case 1:
            shift = 45;
            break;
         case 2:
            shift = 11;
            break;
         case 3:
            shift = 38;
            break;
         case 4:
            shift = 31;
            break;
         case 5:
            shift = 56;
            break;
         case 6:
            shift = 10;
            break;
         case 7:
            shift = 39;
            break;
         case 8:
            shift = 17;
            break;
         case 9:
            shift = 13;
            break;
         case 10:
            shift = 14;
            break;
         case 11:
            shift = 46;
            break;
         case 12:
            shift = 27;
            break;
         case 13:
            shift = 61;
            break;
         case 14:
            shift = 32;
            break;
         case 15:
            shift = 0;
            break;
         case 16:
            shift = 36;
            break;
         case 17:
            shift = 50;
            break;
         case 18:
            shift = 16;
            break;
         case 19:
            shift = 48;
            break;
         case 20:
            shift = 35;
            break;
         case 21:
            shift = 5;
            break;
         case 22:
            shift = 33;
            break;
         case 23:
            shift = 19;
            break;
         case 24:
            shift = 43;
            break;
         case 25:
            shift = 23;
            break;
         case 26:
            shift = 3;
            break;
         case 27:
            shift = 22;
            break;
         case 28:
            shift = 8;
            break;
         case 29:
            shift = 29;
            break;
         case 30:
            shift = 9;
            break;
         case 31:
            shift = 7;
            break;
         case 32:
            shift = 55;
            break;
         case 33:
            shift = 54;
            break;
         case 34:
            shift = 52;
            break;
         case 35:
            shift = 24;
            break;
         case 36:
            shift = 60;
            break;
         case 37:
            shift = 28;
            break;
         case 38:
            shift = 44;
            break;
         case 39:
            shift = 37;
            break;
         case 40:
            shift = 57;
            break;
         case 41:
            shift = 4;
            break;
         case 42:
            shift = 58;
            break;
         case 43:
            shift = 25;
            break;
         case 44:
            shift = 2;
            break;
         case 45:
            shift = 18;
            break;
         case 46:
            shift = 53;
            break;
         case 47:
            shift = 40;
            break;
         case 48:
            shift = 21;
            break;
         case 49:
            shift = 6;
            break;
         case 50:
            shift = 47;
            break;
         case 51:
            shift = 62;
            break;
         case 52:
            shift = 59;
            break;
         case 53:
            shift = 49;
            break;
         case 54:
            shift = 30;
            break;
         case 55:
            shift = 51;
            break;
         case 56:
            shift = 41;
            break;
         case 57:
            shift = 12;
            break;
         case 58:
            shift = 34;
            break;
         case 59:
            shift = 63;
            break;
         case 60:
            shift = 15;
            break;
         case 61:
            shift = 20;
            break;
         case 62:
            shift = 1;
            break;
         default:
            shift = 26;
         }

         int[] mask = new int[6];

         for (int i = 0; i < 6; ++i) {
            int part = (int) (key >>> 7 * (5 - i) & 127L) - shift;
            if (part < 0) {
               part += 128;
            }

            mask[i] = part;
         }

         char[] chars = ((String) cache[index]).toCharArray();

         for (int i = 0; i < chars.length; ++i) {
            int bits = mask[i % mask.length];
            if (bits == 0) {
               break;
            }

            chars[i] = (char) (chars[i] ^ bits);
         }

         names[index] = new String(chars);
         return index;
      }
   }


   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object obj = cache[index];

      try {
         if (obj instanceof String) {
            Class loaded = Class.forName(names[index]);
            cache[index] = loaded;
            return loaded;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class) obj;
   }


   // Entry format: owner class key, field name and field type key, separated by '\b'.
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object obj = cache[index];
      if (obj instanceof String) {
         String descriptor = names[index];
         int i = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, i), 36));
         int i2 = i + 1;
         i = descriptor.indexOf(8, i2);
         String name = descriptor.substring(i2, i);
         i2 = i + 1;
         Class type = resolveClass(Long.parseLong(descriptor.substring(i2), 36));
         Class cl = owner;

         while (true) {
            Field field = findDeclaredField(cl, name, type);
            if (field != null) {
               cache[index] = field;
               return field;
            }

            Class[] ifaces = cl.getInterfaces();
            if (ifaces != null) {
               for (int ix = 0; ix < ifaces.length; ++ix) {
                  field = findField(ifaces[ix], name, type);
                  if (field != null) {
                     cache[index] = field;
                     return field;
                  }
               }
            }

            if (cl.getName().equals("java.lang.Object")) {
               StringBuffer msg = new StringBuffer();
               msg.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(msg.toString());
            }

            cl = cl.getSuperclass();
            if (cl == null) {
               cl = resolveClass(272764130119007L);
            }
         }
      } else {
         return (Field) obj;
      }
   }


   // Entry format: owner class key, method name, parameter type keys and return type key, separated by '\b'.
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object obj = cache[index];
      if (obj instanceof String) {
         String descriptor = names[index];
         int i = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, i), 36));
         int i2 = i + 1;
         i = descriptor.indexOf(8, i2);
         String name = descriptor.substring(i2, i);
         int tokens = -1;
         int pos = i;

         do {
            ++tokens;
            ++pos;
         } while ((pos = descriptor.indexOf(8, pos)) > -1);

         int count = tokens - 1;
         Class[] argt = new Class[count];
         Class rettype = null;
         int j = i + 1;

         for (int ix = 0; ix < tokens; ++ix) {
            i = descriptor.indexOf(8, j);
            rettype = resolveClass(Long.parseLong(descriptor.substring(j, i), 36));
            if (ix < count) {
               argt[ix] = rettype;
            }

            j = i + 1;
         }

         Class cl = owner;

         while (true) {
            Method method = findDeclaredMethod(cl, name, rettype, count, argt);
            if (method != null) {
               cache[index] = method;
               return method;
            }

            if (cl.getName().equals("java.lang.Object")) {
               break;
            }

            cl = cl.getSuperclass();
            if (cl == null) {
               resolveClass(272764130119007L);
               break;
            }
         }

         Class current = owner;

         while (true) {
            Class[] ifaces = current.getInterfaces();
            if (ifaces != null) {
               for (int ix = 0; ix < ifaces.length; ++ix) {
                  Method method = findMethod(ifaces[ix], name, rettype, count, argt);
                  if (method != null) {
                     cache[index] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(272764130119007L);
            }
         }

         StringBuffer msg = new StringBuffer();
         msg.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(rettype.getName()).append(' ').append(name).append('(');
         int argIndex = 0;

         while (argIndex < count) {
            msg.append(argt[argIndex].getName());
            if (++argIndex < count) {
               msg.append(", ");
            }
         }

         msg.append(')');
         throw new RuntimeException(msg.toString());
      } else {
         return (Method) obj;
      }
   }


   private static Field findField(Class cl, String name, Class type) {
      Field field = findDeclaredField(cl, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] ifaces = cl.getInterfaces();
         if (ifaces != null) {
            int i = 0;

            for (int n = ifaces.length; i < n; ++i) {
               Field f = findField(ifaces[i], name, type);
               if (f != null) {
                  return f;
               }
            }
         }

         return null;
      }
   }


   private static Field findDeclaredField(Class cl, String name, Class type) {
      Field[] fields = cl.getDeclaredFields();
      int n = fields.length;

      for (int i = 0; i < n; ++i) {
         Field f = fields[i];
         if (f.getName().equals(name) && f.getType() == type) {
            return f;
         }
      }

      return null;
   }


   private static Method findMethod(Class cl, String name, Class rettype, int argc, Class[] argt) {
      Method method = findDeclaredMethod(cl, name, rettype, argc, argt);
      if (method != null) {
         return method;
      } else {
         Class[] ifaces = cl.getInterfaces();
         if (ifaces != null) {
            int i = 0;

            for (int n = ifaces.length; i < n; ++i) {
               Method m = findMethod(ifaces[i], name, rettype, argc, argt);
               if (m != null) {
                  return m;
               }
            }
         }

         return null;
      }
   }


   private static Method findDeclaredMethod(Class cl, String name, Class rettype, int argc, Class[] argt) {
      Method[] methods = cl.getDeclaredMethods();
      int count = methods.length;

      for (int k = 0; k < count; ++k) {
         Method m = methods[k];
         if (m.getName().equals(name) && m.getReturnType() == rettype) {
            Class[] margt = m.getParameterTypes();
            if (margt.length == argc) {
               int i = 0;

               while (i < argc && margt[i] == argt[i]) {
                  ++i;
               }

               if (i == argc) {
                  return m;
               }
            }
         }
      }

      return null;
   }


   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }


   private static String stringSite0(int i, long j) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, (Object)null, error);
         }
      }

      try {
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(i, j);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle handle = lookup.findStatic(CheckBox.class, "", bootstrapType());
            linked = Linkage.keep(1, handle, (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(java.lang.String.class, parameters);
   }

   private static String stringSite1(int i, long j) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(i, j);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String stringSite2(int i, long j) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (String) ((CallSite)linked.get()).getTarget().invokeExact(i, j);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle invokeHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodHandle handle = lookup.findStatic(CheckBox.class, "", invokeType());
            linked = Linkage.keep(4, handle, (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }


   private static MethodType invokeType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle finalized = MethodHandles.insertArguments(
                    invokeHandle().asCollector(Object[].class, type.parameterCount()), 0,
                    lookup, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(finalized, type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    // The first character of the name selects the kind of member handle to create.
    private static MethodHandle bootstrapMember(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char c = name.charAt(0);
        Field field = null;
        Method meth = null;
        try {
            MethodHandle mh;
            if (c != FIELD_GETTER && c != FIELD_SETTER && c != STATIC_GETTER && c != STATIC_SETTER) {
                meth = resolveMethod(key);
                Class owner = meth.getDeclaringClass();
                String mnm = meth.getName();
                MethodType type0 = MethodType.methodType(meth.getReturnType(), meth.getParameterTypes());
                if (c == VIRTUAL_METHOD) {
                   mh = lookup.findVirtual(owner, mnm, type0);
                } else if (c == STATIC_METHOD) {
                   mh = lookup.findStatic(owner, mnm, type0);
                } else {
                   mh = lookup.findSpecial(owner, mnm, type0, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String fnm = field.getName();
                Class ftyp = field.getType();
                if (c == FIELD_GETTER) {
                   mh = lookup.findGetter(owner, fnm, ftyp);
                } else if (c == FIELD_SETTER) {
                   mh = lookup.findSetter(owner, fnm, ftyp);
                } else if (c == STATIC_GETTER) {
                   mh = lookup.findStaticGetter(owner, fnm, ftyp);
                } else {
                   mh = lookup.findStaticSetter(owner, fnm, ftyp);
                }
            }
            // The trailing long key argument is not passed on to the member.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder msg = new StringBuilder();
            msg.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : meth != null ? meth.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = bootstrapMember(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());

            site.setTarget(MethodHandles.explicitCastArguments(handle, type));

            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }


   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int i, Object value, LinkageError error) {
         Linkage cell = new Linkage(value, error);
         cells.compareAndSet(i, null, cell);
         return cells.get(i);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                  return made;
               } else {
                  throw new WrongMethodTypeException();
               }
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
         throw (T) thrown;
      }
   }

   // Member kinds encoded in the first character of a call site name
   private static final char FIELD_GETTER = '\u00cc';
   private static final char FIELD_SETTER = 't';
   private static final char STATIC_GETTER = 'P';
   private static final char STATIC_SETTER = '\u00cb';
   private static final char VIRTUAL_METHOD = '\u00a5';
   private static final char STATIC_METHOD = 'z';
}
