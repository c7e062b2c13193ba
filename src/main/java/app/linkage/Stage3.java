/*
 * Stage3 is a panel that keeps invite cards keyed by their invite. It sizes its view height from
 * the current session group's member count and an expanded flag, and it enables only the first
 * card unless expanded. Adding or removing a card changes the map under its lock, then calls
 * refresh. The static part resolves classes, fields and methods from packed long ids through two
 * parallel five-slot arrays, decoding each slot's name once. It also builds self-relinking call
 * sites, and it holds lazily linked handles, or the error from linking them, in the Linkage cells.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Stage3 extends Panel {
	   /**
	    * Read and replaced only through getHandlers and setHandlers; the static initializer gives
	    * it two empty slots when it is unset.
	    */
	   private static Widget[] handlers;
	   /**
	    * Shared by resolveClass, resolveField and resolveMethod: a String in a slot marks it
	    * unresolved, and the resolver replaces it with the Class, Field or Method it finds.
	    */
	   private static final Object[] cache = new Object[5];
	   /**
	    * Parallel to cache by index; decodeName fills a slot once, and a non-null entry makes
	    * decodeName return at once.
	    */
	   private static final String[] names = new String[5];
	   /**
	    * View height chosen by update and returned by getLevel.
	    */
	   double level;
	   /**
	    * Keyed by each card's invite; it also serves as the lock for every add and remove, so map
	    * and children change together.
	    */
	   private final Map<ConfigHolder, InviteCard> entries;
	   /**
	    * Expanded flag, flipped only by toggleEnabled and read by update and refresh.
	    */
	   private boolean enabled;

	   static {
	      // Must come first, since decodeName and the resolvers read the slots that initCache
	      // fills.
	      initCache();
	      if(getHandlers() == null) {
	         setHandlers(new Widget[2]);
	      }
	   }

	   public Stage3() {
	      super(100.0D, 0.0D);
	      this.level = 0.0D;
	      this.enabled = false;
	      this.entries = new LinkedHashMap<ConfigHolder, InviteCard>();
	      this.setDrawEnabled(false);
	      this.setAnchor(Anchor.OUTSIDE);
	      // The label comes from decodeString with a fixed key and seed, so the first construction
	      // links cell 0 of Linkage.
	      this.getHierarchy().setLabel(decodeString(4732, 309383230848458L));
	   }

	   @Override
	   public void update() {
	      // The height depends only on member count and the flag; for example, 3 members while
	      // collapsed give 17.0, and 3 while expanded give 48.0.
	      int size = Client.INSTANCE.getSession().getGroup().getMembers().size();
	      if(size < 1) {
	         this.level = 1.0D;
	      } else if(size < 2) {
	         this.level = 17.0D;
	      } else {
	         this.level = (double)(this.enabled?48:17);
	      }

	      this.setViewHeight(this.level);
	   }

	   @Override
	   public void step() {
	   }

	   @Override
	   public void reset() {
	   }

	   public void removeEntry(ConfigHolder invite) {
	      // removeItem takes the same monitor again, which works because Java monitors are
	      // reentrant; an invite with no card does nothing.
	      synchronized(this.entries) {
	         InviteCard item = this.entries.get(invite);
	         if(item != null) {
	            this.removeItem(item);
	         }

	      }
	   }

	   public void removeItem(InviteCard item) {
	      synchronized(this.entries) {
	         // The key is read from the card itself, so the card must still return the invite it
	         // was added under.
	         this.entries.remove(item.getInvite());
	         this.removeChild(item);
	         this.refresh();
	      }
	   }

	   public void addItem(InviteCard item) {
	      synchronized(this.entries) {
	         // A card for an invite already present replaces the map entry for that invite.
	         this.entries.put(item.getInvite(), item);
	         this.addChild(item, new Object[0]);
	         this.refresh();
	      }
	   }

	   @Override
	   public double getCapacity() {
	      return 100.0D;
	   }

	   public void toggleEnabled() {
	      // setExpanded gets the new value before refresh re-enables the children with it.
	      this.enabled = !this.enabled;
	      this.setExpanded(this.enabled);
	      this.refresh();
	   }

	   public void refresh() {
	      List children = this.getChildren();

	      // Index 0 stays enabled even when collapsed, so one card always remains usable; for
	      // example, with three cards collapsed, only the first is enabled.
	      for(int i = 0; i < children.size(); ++i) {
	         if(i == 0) {
	            ((Widget)children.get(i)).setEnabled(true);
	         } else {
	            ((Widget)children.get(i)).setEnabled(this.enabled);
	         }
	      }

	      // Each refresh scrolls back to the top, so any add, remove or toggle resets the scroll
	      // position.
	      this.scrollTo(0.0D);
	   }

	   @Override
	   public double getLevel() {
	      return this.level;
	   }

	   public static Widget[] getHandlers() {
	      return handlers;
	   }

	   public static void setHandlers(Widget[] handlers) {
	      Stage3.handlers = handlers;
	   }

	   @Override
	   public void onEvent(Event2 event) {
	   }

	   @Override
	   public void paint() {
	   }

	   /**
	    * Matches the exact name and the exact type by identity, so a field of a subtype does not
	    * match; it returns null when nothing matches.
	    */
	   private static Field findDeclaredField(Class owner, String name, Class type) {
	      Field[] fields = owner.getDeclaredFields();

	      for(int i = 0; i < fields.length; ++i) {
	         Field field = fields[i];
	         if(field.getName().equals(name) && field.getType() == type) {
	            return field;
	         }
	      }

	      return null;
	   }

	   /**
	    * Walks super-interfaces depth-first, never superclasses; callers walk the superclass chain
	    * themselves.
	    */
	   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
	      Field field = findDeclaredField(owner, name, type);
	      if(field != null) {
	         return field;
	      } else {
	         Class[] itfs = owner.getInterfaces();
	         if(itfs != null) {
	            for(int i = 0; i < itfs.length; ++i) {
	               Field itfField = findFieldInHierarchy(itfs[i], name, type);
	               if(itfField != null) {
	                  return itfField;
	               }
	            }
	         }

	         return null;
	      }
	   }

	   /**
	    * The return type and each parameter type must be identical; params needs at least
	    * paramCount entries. It returns the first match in getDeclaredMethods order, or null.
	    */
	   private static Method findDeclaredMethod(Class owner, String name, Class ret, int paramCount, Class[] params) {
	      Method[] methods = owner.getDeclaredMethods();

	      for(int i = 0; i < methods.length; ++i) {
	         Method method = methods[i];
	         if(method.getName().equals(name) && method.getReturnType() == ret) {
	            Class[] types = method.getParameterTypes();
	            if(types.length == paramCount) {
	               boolean found = true;

	               for(int j = 0; j < paramCount; ++j) {
	                  if(types[j] != params[j]) {
	                     found = false;
	                     break;
	                  }
	               }

	               if(found) {
	                  return method;
	               }
	            }
	         }
	      }

	      return null;
	   }

	   private static Method findMethodInHierarchy(Class owner, String name, Class ret, int paramCount, Class[] params) {
	      Method method = findDeclaredMethod(owner, name, ret, paramCount, params);
	      if(method != null) {
	         return method;
	      } else {
	         Class[] itfs = owner.getInterfaces();
	         if(itfs != null) {
	            for(int i = 0; i < itfs.length; ++i) {
	               Method itfMethod = findMethodInHierarchy(itfs[i], name, ret, paramCount, params);
	               if(itfMethod != null) {
	                  return itfMethod;
	               }
	            }
	         }

	         return null;
	      }
	   }

	   // The descriptor holds owner class, method name and the parameter and return types, separated by '\b'.
	   private static Method resolveMethod(long id) {
	      // decodeName runs first so names[mapping] holds the text; a non-String slot is a Method
	      // that an earlier call already resolved.
	      int mapping = decodeName(id);
	      Object cached = cache[mapping];
	      if(!(cached instanceof String)) {
	         return (Method)cached;
	      } else {
	         String descriptor = names[mapping];
	         // Character code 8 is the '\b' separator; the base-36 text before it is a packed id
	         // that resolveClass turns into the owner class.
	         int separator = descriptor.indexOf(8);
	         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
	         ++separator;
	         int nameEnd = descriptor.indexOf(8, separator);
	         String name = descriptor.substring(separator, nameEnd);
	         int typeCount = -1;
	         int position = nameEnd;

	         // Counts the segments after the name, each ended by a separator; with two parameters
	         // and a return type, the loop stops with typeCount 3, giving paramCount 2.
	         do {
	            ++typeCount;
	            ++position;
	         } while((position = descriptor.indexOf(8, position)) > -1);

	         int paramCount;
	         Class[] params = new Class[paramCount = typeCount - 1];
	         Class ret = null;
	         int start = nameEnd + 1;

	         // Every segment is stored into ret, so ret ends as the last one, the return type,
	         // while only the first paramCount go into params.
	         for(int i = 0; i < typeCount; ++i) {
	            int end = descriptor.indexOf(8, start);
	            ret = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
	            if(i < paramCount) {
	               params[i] = ret;
	            }

	            start = end + 1;
	         }

	         // First pass: declared methods on the owner and each superclass up to
	         // java.lang.Object, caching the first hit in the slot.
	         Class current = owner;

	         while(true) {
	            Method method = findDeclaredMethod(current, name, ret, paramCount, params);
	            if(method != null) {
	               cache[mapping] = method;
	               return method;
	            }

	            if(current.getName().equals("java.lang.Object")) {
	               break;
	            }

	            // When the chain ends without reaching Object, it resolves a fixed class id and
	            // leaves this pass.
	            if((current = current.getSuperclass()) == null) {
	               resolveClass(277748225233945L);
	               break;
	            }
	         }

	         Class searched = owner;

	         // Second pass: each interface of every class in the chain, searched recursively
	         // through its super-interfaces.
	         while(true) {
	            Class[] itfs;
	            if((itfs = searched.getInterfaces()) != null) {
	               for(int i = 0; i < itfs.length; ++i) {
	                  Method method = findMethodInHierarchy(itfs[i], name, ret, paramCount, params);
	                  if(method != null) {
	                     cache[mapping] = method;
	                     return method;
	                  }
	               }
	            }

	            if(searched.getName().equals("java.lang.Object")) {
	               break;
	            }

	            // When a superclass is missing, the walk goes on from the class with the fixed id.
	            if((searched = searched.getSuperclass()) == null) {
	               searched = resolveClass(277748225233945L);
	            }
	         }

	         // The message lists owner, return type, name and parameter types; the search found
	         // nothing in either pass.
	         StringBuffer message = new StringBuffer();
	         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
	         int i = 0;

	         while(i < paramCount) {
	            message.append(params[i].getName());
	            if(++i < paramCount) {
	               message.append(", ");
	            }
	         }

	         message.append(')');
	         throw new RuntimeException(message.toString());
	      }
	   }

	   // The descriptor holds owner class, field name and field type, separated by '\b'.
	   private static Field resolveField(long id) {
	      // Same slot scheme as resolveMethod, but the descriptor has exactly three segments and
	      // the last one runs to the end of the string.
	      int mapping = decodeName(id);
	      Object cached = cache[mapping];
	      if(!(cached instanceof String)) {
	         return (Field)cached;
	      } else {
	         String descriptor = names[mapping];
	         int separator = descriptor.indexOf(8);
	         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
	         ++separator;
	         int nameEnd = descriptor.indexOf(8, separator);
	         String name = descriptor.substring(separator, nameEnd);
	         ++nameEnd;
	         Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
	         Class current = owner;

	         // At each level, declared fields are checked before that class's interfaces, and only
	         // then does the walk move to the superclass.
	         while(true) {
	            Field field = findDeclaredField(current, name, type);
	            if(field != null) {
	               cache[mapping] = field;
	               return field;
	            }

	            Class[] itfs = current.getInterfaces();
	            if(itfs != null) {
	               for(int i = 0; i < itfs.length; ++i) {
	                  Field itfField = findFieldInHierarchy(itfs[i], name, type);
	                  if(itfField != null) {
	                     cache[mapping] = itfField;
	                     return itfField;
	                  }
	               }
	            }

	            if(current.getName().equals("java.lang.Object")) {
	               StringBuffer message = new StringBuffer();
	               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
	               throw new RuntimeException(message.toString());
	            }

	            // A class with no superclass continues from the class with the fixed id instead of
	            // failing with a null.
	            current = current.getSuperclass();
	            if(current == null) {
	               current = resolveClass(277748225233945L);
	            }
	         }
	      }
	   }

	   private static Class resolveClass(long id) {
	      // Slot 1 starts as the int primitive type, so it is returned as is and Class.forName
	      // never sees its name.
	      int mapping = decodeName(id);
	      Object cached = cache[mapping];
	      Class type;
	      try {
	         if(cached instanceof String) {
	            // The resolved class replaces the String marker, so later calls skip forName.
	            type = Class.forName(names[mapping]);
	            cache[mapping] = type;
	            return type;
	         }
	      } catch (Exception e) {
	         // Only the exception's text is kept; the original is not attached as a cause.
	         throw new RuntimeException(e.toString());
	      }

	      type = (Class)cached;
	      return type;
	   }

	   // Decodes the cached name at the slot held in the top bits of id, once, and returns the slot.
	   private static int decodeName(long id) {
	      // The top bits give the slot, and bits 42 to 47 pick an offset from the table below.
	      int mapping = (int)(id >>> 46);
	      if(names[mapping] != null) {
	         return mapping;
	      }

	      Object cached = cache[mapping];
	      if(!(cached instanceof String)) {
	         return mapping;
	      }

	      int offset;
	      switch((int)(id >>> 42 & 63L)) {
	      case 0: offset = 37; break;
	      case 1: offset = 14; break;
	      case 2: offset = 25; break;
	      case 3: offset = 7; break;
	      case 4: offset = 22; break;
	      case 5: offset = 13; break;
	      case 6: offset = 56; break;
	      case 7: offset = 58; break;
	      case 8: offset = 43; break;
	      case 9: offset = 39; break;
	      case 10: offset = 36; break;
	      case 11: offset = 55; break;
	      case 12: offset = 35; break;
	      case 13: offset = 52; break;
	      case 14: offset = 42; break;
	      case 15: offset = 28; break;
	      case 16: offset = 47; break;
	      case 17: offset = 16; break;
	      case 18: offset = 53; break;
	      case 19: offset = 44; break;
	      case 20: offset = 6; break;
	      case 21: offset = 5; break;
	      case 22: offset = 24; break;
	      case 23: offset = 32; break;
	      case 24: offset = 3; break;
	      case 25: offset = 31; break;
	      case 26: offset = 29; break;
	      case 27: offset = 12; break;
	      case 28: offset = 11; break;
	      case 29: offset = 27; break;
	      case 30: offset = 10; break;
	      case 31: offset = 49; break;
	      case 32: offset = 38; break;
	      case 33: offset = 57; break;
	      case 34: offset = 17; break;
	      case 35: offset = 19; break;
	      case 36: offset = 46; break;
	      case 37: offset = 41; break;
	      case 38: offset = 33; break;
	      case 39: offset = 63; break;
	      case 40: offset = 45; break;
	      case 41: offset = 61; break;
	      case 42: offset = 48; break;
	      case 43: offset = 30; break;
	      case 44: offset = 2; break;
	      case 45: offset = 1; break;
	      case 46: offset = 50; break;
	      case 47: offset = 40; break;
	      case 48: offset = 26; break;
	      case 49: offset = 8; break;
	      case 50: offset = 9; break;
	      case 51: offset = 23; break;
	      case 52: offset = 18; break;
	      case 53: offset = 60; break;
	      case 54: offset = 54; break;
	      case 55: offset = 15; break;
	      case 56: offset = 51; break;
	      case 57: offset = 59; break;
	      case 58: offset = 34; break;
	      case 59: offset = 62; break;
	      case 60: offset = 21; break;
	      case 61: offset = 20; break;
	      case 62: offset = 4; break;
	      default: offset = 0; break;
	      }

	      // Six 7-bit groups of id, highest first, each shifted down by the offset and wrapped
	      // into 0 to 127; for example, a group of 10 with offset 14 gives 10 - 14 = -4, then 124.
	      int[] keys = new int[6];

	      for(int i = 0; i < 6; ++i) {
	         int key = (int)(id >>> 7 * (5 - i) & 127L) - offset;
	         if(key < 0) {
	            key += 128;
	         }

	         keys[i] = key;
	      }

	      char[] chars = ((String)cached).toCharArray();

	      // Keys repeat every six characters; the first zero key stops the XOR and leaves the rest
	      // of the text unchanged.
	      for(int i = 0; i < chars.length; ++i) {
	         int key = keys[i % keys.length];
	         if(key == 0) {
	            break;
	         }

	         chars[i] = (char)(chars[i] ^ key);
	      }

	      // The decoded text goes into names and leaves the cache marker in place, so resolveClass
	      // can still see the slot as unresolved.
	      names[mapping] = new String(chars);
	      return mapping;
	   }

	   /**
	    * Runs on a site's first call: it builds the real handle from the trailing long id and
	    * relinks the site to it, so later calls go straight to the target. It then serves this
	    * first call through the new handle.
	    */
	   private static Object bootstrapSite(MethodHandles.Lookup caller, MutableCallSite callSite, String methodName, MethodType methodType, Object[] arguments) {
	      try {
	         // The id is always the last argument that bootstrapCallSite collected.
	         MethodHandle handle = createHandle(caller, callSite, methodName, methodType, ((Long)arguments[arguments.length - 1]).longValue());
	         // explicitCastArguments adapts the handle to the site's exact type so setTarget
	         // accepts it.
	         callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
	         // The spread length equals the argument count, and the dropped long parameter keeps
	         // the arity of handle equal to that of the site.
	         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
	      } catch (Throwable thrown) {
	         throw rethrowUnchecked(thrown);
	      }
	   }

	   // The first character of the site name tells which kind of handle to build.
	   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String methodName, MethodType methodType, long id) {
	      // Codes 211, 105, 118 and 251 select a field getter, setter, static getter and static
	      // setter; 71 selects a virtual method, 104 a static method, and any other value a
	      // special lookup on the declaring class.
	      char kind = methodName.charAt(0);
	      Field field = null;
	      Method method = null;
	      try {
	         MethodHandle handle;
	         if(kind != 211 && kind != 105 && kind != 118 && kind != 251) {
	            method = resolveMethod(id);
	            Class owner = method.getDeclaringClass();
	            String name = method.getName();
	            MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
	            if(kind == 71) {
	               handle = lookup.findVirtual(owner, name, type);
	            } else if(kind == 104) {
	               handle = lookup.findStatic(owner, name, type);
	            } else {
	               handle = lookup.findSpecial(owner, name, type, owner);
	            }
	         } else {
	            field = resolveField(id);
	            Class owner = field.getDeclaringClass();
	            String name = field.getName();
	            Class type = field.getType();
	            if(kind == 211) {
	               handle = lookup.findGetter(owner, name, type);
	            } else if(kind == 105) {
	               handle = lookup.findSetter(owner, name, type);
	            } else if(kind == 118) {
	               handle = lookup.findStaticGetter(owner, name, type);
	            } else {
	               handle = lookup.findStaticSetter(owner, name, type);
	            }
	         }

	         // The site passes the id as its last parameter, which the member does not take, so a
	         // long is dropped at that position.
	         return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, new Class[]{Long.TYPE});
	      } catch (Exception e) {
	         StringBuilder message = new StringBuilder();
	         // The message names the failing member when resolution got that far, or " null " when
	         // it failed before.
	         message.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
	         throw new RuntimeException(message.toString());
	      }
	   }

	   /**
	    * Slots 0, 2, 3 and 4 start unresolved; slot 1 starts with a ready Class and a name already
	    * set.
	    */
	   private static void initCache() {
	      cache[0] = "";
	      cache[1] = Integer.TYPE;
	      names[1] = "java/lang/Integer";
	      cache[2] = "";
	      cache[3] = "";
	      cache[4] = "";
	   }

	   /**
	    * Signature of bootstrapSite, which bootstrapSiteHandle looks up by this type.
	    */
	   private static MethodType bootstrapSiteType() {
	      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
	   }

	   /**
	    * The first target collects every argument into an Object[], with lookup, site, name and
	    * type bound in front, so the first call reaches bootstrapSite.
	    */
	   private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String methodName, MethodType methodType) {
	      MutableCallSite callSite = new MutableCallSite(methodType);

	      try {
	         callSite.setTarget(MethodHandles.explicitCastArguments((MethodHandle)MethodHandles.insertArguments((MethodHandle)bootstrapSiteHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[]{caller, callSite, methodName, methodType}), methodType));
	         return callSite;
	      } catch (Exception e) {
	         // The cause is kept, and the message adds the site name and type.
	         throw new RuntimeException("" + " : " + methodName + " : " + methodType.toString(), e);
	      }
	   }

	   /**
	    * T is inferred as an unchecked type, so checked throwables pass through undeclared; the
	    * return type lets callers write throw.
	    */
	   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
	      throw (T)e;
	   }

	   private static String decodeString(int key, long seed) {
	      // Cell 0 caches the linked site or the linkage error, so a failure is thrown again on
	      // every later call instead of linking anew.
	      Linkage linked = Linkage.cells.get(0);
	      if(linked == null) {
	         try {
	            linked = Linkage.keep(0, Linkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
	         } catch (LinkageError error) {
	            linked = Linkage.keep(0, null, error);
	         }
	      }

	      try {
	         // invokeExact needs the site type to be exactly (int, long) String, which
	         // decodeStringType supplies.
	         return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
	      } catch (Throwable thrown) {
	         throw Linkage.pass(thrown);
	      }
	   }

	   /**
	    * Cell 1 caches a static bootstrap of this class with the signature from
	    * callSiteBootstrapType; reflective failures become LinkageErrors through failure.
	    */
	   private static MethodHandle callSiteBootstrapHandle() {
	      Linkage linked = Linkage.cells.get(1);
	      if(linked == null) {
	         try {
	            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Stage3.class, "", callSiteBootstrapType()), null);
	         } catch (ReflectiveOperationException error) {
	            linked = Linkage.keep(1, null, Linkage.failure(error));
	         } catch (LinkageError error) {
	            linked = Linkage.keep(1, null, error);
	         }
	      }

	      return (MethodHandle)linked.get();
	   }

	   private static MethodType callSiteBootstrapType() {
	      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
	      return MethodType.methodType(CallSite.class, parameters);
	   }

	   private static MethodType decodeStringType() {
	      Class<?>[] parameters = {int.class, long.class};
	      return MethodType.methodType(String.class, parameters);
	   }

	   /**
	    * Same caching scheme in cell 2, for the handle that bootstrapCallSite binds its sites to.
	    */
	   private static MethodHandle bootstrapSiteHandle() {
	      Linkage linked = Linkage.cells.get(2);
	      if(linked == null) {
	         try {
	            linked = Linkage.keep(2, MethodHandles.lookup().findStatic(Stage3.class, "", bootstrapSiteType()), null);
	         } catch (ReflectiveOperationException error) {
	            linked = Linkage.keep(2, null, Linkage.failure(error));
	         } catch (LinkageError error) {
	            linked = Linkage.keep(2, null, error);
	         }
	      }

	      return (MethodHandle)linked.get();
	   }

	   // Holds each linked handle or call site, or the error that linking it raised.
	   private static final class Linkage {
	      /**
	       * Three cells, one each for decodeString's site, the call-site bootstrap and the
	       * bootstrapSite handle.
	       */
	      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
	      final Object value;
	      final LinkageError error;

	      Linkage(Object value, LinkageError error) {
	         this.value = value;
	         this.error = error;
	      }

	      /**
	       * compareAndSet lets the first stored result win when threads race, and every caller
	       * returns that winner.
	       */
	      static Linkage keep(int cell, Object value, LinkageError error) {
	         cells.compareAndSet(cell, null, new Linkage(value, error));
	         return cells.get(cell);
	      }

	      /**
	       * A stored error is thrown on every call and never cleared.
	       */
	      Object get() {
	         if(error != null) {
	            throw error;
	         }

	         return value;
	      }

	      /**
	       * Invokes the bootstrap and checks the result: it must be a CallSite whose target type
	       * equals the requested type in arguments[2].
	       */
	      static Object site(MethodHandle bootstrap, Object... arguments) {
	         try {
	            Object made = bootstrap.invokeWithArguments(arguments);
	            if(!(made instanceof CallSite)) {
	               throw new ClassCastException();
	            }

	            if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
	            // The bootstrap must take at least two parameters, and the first must be a Lookup.
	            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
	               throw new BootstrapMethodError();
	            }

	            // The identity handle for the type in arguments[2] converts the bootstrap's result
	            // to that type; a failed cast is wrapped in BootstrapMethodError.
	            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
	         } catch (Error error) {
	            throw error;
	         } catch (Throwable thrown) {
	            throw new BootstrapMethodError(thrown);
	         }
	      }

	      /**
	       * A LinkageError cause is returned as is; otherwise each reflective exception maps to
	       * the matching error type, and later checks override the generic
	       * IncompatibleClassChangeError.
	       */
	      static LinkageError failure(ReflectiveOperationException thrown) {
	         if(thrown.getCause() instanceof LinkageError) {
	            return (LinkageError)thrown.getCause();
	         }

	         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
	         if(thrown instanceof IllegalAccessException) {
	            error = new IllegalAccessError(thrown.getMessage());
	         }

	         if(thrown instanceof NoSuchMethodException) {
	            error = new NoSuchMethodError(thrown.getMessage());
	         }

	         if(thrown instanceof NoSuchFieldException) {
	            error = new NoSuchFieldError(thrown.getMessage());
	         }

	         // The cause is the inner cause when there is one, else the exception itself.
	         error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
	         return error;
	      }

	      /**
	       * Same unchecked rethrow as rethrowUnchecked, used by decodeString.
	       */
	      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
	         throw (T)thrown;
	      }
	   }
}
