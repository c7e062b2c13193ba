/*
 * A panel that draws the nine entries of an item list as a row of small slots, or a line of text
 * when every entry has level zero, and sets its shadow from the owner's dirty flag. Classes,
 * fields and methods are named by packed long descriptors. decodeIndex turns a table entry into
 * text, and resolveClass, resolveField and resolveMethod look that text up by reflection and cache
 * the result in the shared cache array. bootstrapCallSite and bootstrapInvoke build mutable call
 * sites that resolve their member on the first call and then rebind to a direct handle.
 * CallSiteLinkage stores lazily built handles and call sites in three atomic cells, failures
 * included.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The owner supplies the dirty flag and the items list supplies the slot data; drawing reads both
 * on each call.
 */
class ItemGridPanel extends Panel {

   /**
    * draw reads indices 0 to 8, so the list must hold at least nine elements, each an Item3, or
    * get or the cast throws.
    */
   final List items;
   /**
    * Decoded text per table index. An entry stays null until decodeIndex fills it, and the
    * resolvers split it on character code 8.
    */
   private static final String[] names = new String[5];
   /**
    * An entry is a String while it is unresolved and is replaced by the resolved Class, Field or
    * Method, so every resolver uses instanceof String as its "not yet resolved" test.
    */
   private static final Object[] cache = new Object[5];
   final ItemListPanel owner;

   static {
      // Both tables must be filled before any resolver runs, because each one reads names and
      // cache.
      initTables();
   }

   /**
    * Returns its argument unchanged, so "throw unwrap(e)" rethrows the same exception.
    */
   private static GameException unwrap(GameException gameException) { return gameException; }
   /**
    * The loop body runs once because it ends in break: it checks the declared methods of cl, then
    * recurses depth-first into its superinterfaces. Superclasses are not followed here;
    * resolveMethod walks those itself.
    */
   private static Method findMethodInHierarchy(Class cl, String name, Class rc, int pc, Class[] pt) {
      for(;;) {
         Method mtd = ItemGridPanel.findDeclaredMethod(cl, name, rc, pc, pt);
         if(mtd != null) return mtd;
         Class[] ha = cl.getInterfaces();
         if(ha != null) {
            for(int i = 0; i < ha.length; i++) {
               mtd = ItemGridPanel.findMethodInHierarchy(ha[i], name, rc, pc, pt);
               if(mtd != null) return mtd;
            }
         }
         break;
      }
      return null;
   }
   private static Class resolveClass(long nfo) {
      Object oa = null;
      int idx = ItemGridPanel.decodeIndex(nfo);
      Object ob = ItemGridPanel.cache[idx];
      Class rc;
      try {
         // Only a String entry triggers Class.forName; storing the result means later calls skip
         // the lookup.
         if(ob instanceof String) {
            rc = Class.forName(ItemGridPanel.names[idx]);
            ItemGridPanel.cache[idx] = rc;
            return rc;
         }
      } catch(Exception e) {
         // Only the exception's text is kept, not the exception itself as the cause.
         throw new RuntimeException(e.toString());
      }
      // The entry is already a Class. Entry 1, for example, is set to Integer.TYPE by initTables
      // and is returned with no lookup.
      rc = (Class)ob;
      return rc;
   }
   private static void initTables() {
      Object[] oa = ItemGridPanel.cache;
      // A String in an entry marks the slot as unresolved until the first lookup replaces it.
      oa[0] = "";
      oa[1] = Integer.TYPE;
      // With names[1] set, decodeIndex returns at once for index 1. Because cache[1] is already a
      // Class, resolveClass never reads this name.
      ItemGridPanel.names[1] = "java/lang/Integer";
      oa[2] = "";
      oa[3] = "";
      oa[4] = "";
   }
   private static MethodHandle createMethodHandle(MethodHandles.Lookup h, MutableCallSite cs, String typ, MethodType mt, long nfo) {
      char tag = typ.charAt(0);
      Object o = null;
      Field fld = null;
      Method mtd = null;
      try {
         MethodHandle mh;
         if(tag != '\u00c2' && tag != '\u00cc' && tag != 76 && tag != '\u00a3') {
            mtd = ItemGridPanel.resolveMethod(nfo);
            Class cl = mtd.getDeclaringClass();
            String name = mtd.getName();
            MethodType mt1 = MethodType.methodType(mtd.getReturnType(), mtd.getParameterTypes());
            if(tag == '\u00a5') {
               mh = h.findVirtual(cl, name, mt1);
            } else if(tag == '\u00fd') {
               mh = h.findStatic(cl, name, mt1);
            } else {
               mh = h.findSpecial(cl, name, mt1, cl);
            }
         } else {
            fld = ItemGridPanel.resolveField(nfo);
            Class cl = fld.getDeclaringClass();
            String name = fld.getName();
            Class fc = fld.getType();
            if(tag == '\u00c2') {
               mh = h.findGetter(cl, name, fc);
            } else if(tag == '\u00cc') {
               mh = h.findSetter(cl, name, fc);
            } else if(tag == 'L') {
               mh = h.findStaticGetter(cl, name, fc);
            } else {
               mh = h.findStaticSetter(cl, name, fc);
            }
         }
         // The call site's type ends with the long descriptor that selected the member, which the
         // member handle does not take. A long parameter is inserted last and ignored. Example: a
         // handle (R)V under a site type (Object,long)V becomes (R,long)V, since parameterCount 2
         // minus 1 puts the long at index 1.
         return MethodHandles.dropArguments(mh, mt.parameterCount() - 1, Long.TYPE);
      } catch(Exception e) {
         StringBuilder sb = new StringBuilder();
         // The message names the field or method if it was resolved before the failure, otherwise
         // " null ".
         sb.append(e.getClass().getName()).append(" : ").append(fld != null?fld.toString():(mtd != null?mtd.toString():" null ")).append(" : ").append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }
   /**
    * b is passed to the Panel constructor unchanged.
    */
   ItemGridPanel(ItemListPanel owner, boolean b, List items){
      super(b);
      this.owner = owner;
      this.items = items;
   }
   private static CallSite bootstrapCallSite(MethodHandles.Lookup h, String lookupClass, MethodType mt) {
      // A mutable site, so that bootstrapInvoke can swap in the resolved target after the first
      // call.
      MutableCallSite cs = new MutableCallSite(mt);
      try {
         // The first target has the bootstrapType signature. asCollector packs all
         // mt.parameterCount() call arguments into one Object[].
         MethodHandle mh = ItemGridPanel.bootstrapHandle();
         mh = mh.asCollector(Object[].class, mt.parameterCount());
         // Prefixes the lookup, the site, the string and the type, so the first call hands the
         // target everything it needs to resolve and rebind.
         mh = MethodHandles.insertArguments(mh, 0, new Object[]{h, cs, lookupClass, mt});
         // Adapts the collected handle back to the site's own type, so the site accepts calls of
         // type mt.
         mh = MethodHandles.explicitCastArguments(mh, mt);
         cs.setTarget(mh);
      } catch(Exception e) {
         throw new RuntimeException("" + " : " + lookupClass + " : " + mt.toString(), e);
      }
      return cs;
   }
   /**
    * Matches by identity on the return type and on each parameter type, with no subtype widening.
    * It returns the first match in getDeclaredMethods order.
    */
   private static Method findDeclaredMethod(Class cl, String name, Class rc, int pc, Class[] pt) {
      Method[] ma = cl.getDeclaredMethods();
      block0:
      for(int i = 0; i < ma.length; i++) {
         Method m = ma[i];
         if(m.getName().equals(name) && m.getReturnType() == rc) {
            Class[] pt1 = m.getParameterTypes();
            if(pt1.length == pc) {
               for(int j = 0; j < pc; j++) {
                  // The first mismatched parameter moves on to the next candidate method.
                  if(pt1[j] != pt[j]) continue block0;
               }
               return m;
            }
         }
      }
      return null;
   }
   private static Field resolveField(long nfo) {
      int idx = ItemGridPanel.decodeIndex(nfo);
      Object ob = ItemGridPanel.cache[idx];
      if(ob instanceof String) {
         String s = ItemGridPanel.names[idx];
         // Character code 8 separates the class id, the field name and the type id. The ids are
         // base-36 longs passed back into resolveClass; for example "1k" parses to 1*36+20 = 56.
         int a = s.indexOf(8);
         Class cl = ItemGridPanel.resolveClass(Long.parseLong(s.substring(0, a), 36));
         int b = a + 1;
         a = s.indexOf(8, b);
         String name = s.substring(b, a);
         ++a;
         Class fc = ItemGridPanel.resolveClass(Long.parseLong(s.substring(a), 36));
         Class current = cl;
         Field fld;
         // Search order: fields declared on the current class, then its interfaces depth-first,
         // then the superclass, and repeat.
         while((fld = ItemGridPanel.findDeclaredField(current, name, fc)) == null) {
            Class[] ha = current.getInterfaces();
            if(ha != null) {
               for(int j = 0; j < ha.length; j++) {
                  fld = ItemGridPanel.findFieldInHierarchy(ha[j], name, fc);
                  if(fld != null) {
                     break;
                  }
               }
               if(fld != null) {
                  break;
               }
            }
            // This check comes after Object's own fields and interfaces have been searched, so the
            // exception means the whole chain was tried.
            if(current.getName().equals("java.lang.Object")) {
               StringBuffer msg = new StringBuffer();
               msg.append("NoSuchFieldException in ").append(cl.getName()).append(' ').append(fc.getName()).append(' ').append(name);
               throw new RuntimeException(msg.toString());
            }
            current = current.getSuperclass();
            // getSuperclass returns null for interfaces and primitives. The walk then continues
            // from a class resolved through a fixed descriptor instead of stopping.
            if(current == null) {
               current = ItemGridPanel.resolveClass(264178345427073L);
            }
         }
         // Caching the Field makes later calls with this index return it at once.
         ItemGridPanel.cache[idx] = fld;
         return fld;
      } else {
         return (Field)ob;
      }
   }
   /**
    * Draws the panel base first, then adjusts shadow and color, then draws either the slot row or
    * the text.
    */
   @Override
   public void draw(boolean flag) {
      try {
         super.draw(flag);
         // A dirty owner gets shadow offset 1 and a gray color (65,65,65). Otherwise the offset is
         // 0 and the color is left as it was.
         if(ItemListPanel.isDirty(this.owner)) {
            this.setRegion(this.region);
            this.setShadowOffset(1.0D);
            this.setColor(new Color(65, 65, 65));
         } else {
            this.setRegion(this.region);
            this.setShadowOffset(0.0D);
         }
      } catch(GameException e) {
         throw ItemGridPanel.unwrap(e);
      }

      // Only the first nine entries are scanned. Any nonzero level means the grid is drawn; if all
      // are zero, the text is drawn instead.
      boolean allEmpty = true;
      for(int index = 0; index < 9; ++index) {
         Item3 data = (Item3) this.items.get(index);
         if(data.getLevel() != 0) {
            allEmpty = false;
         }
      }

      if(!allEmpty) {
         for(int index = 0; index < 9; ++index) {
            Item3 item = (Item3) this.items.get(index);
            // A new slot is built for each entry on every draw, filled from the item and then
            // drawn once.
            ItemSlot slot = new ItemSlot(item.getLevel(), false);
            slot.setSize(5.0D);
            slot.readFromNbt(item);
            // Slots are 7 apart starting at getX()-2: index 0 sits at getX()-2 and index 8 at
            // getX()+54, two units above getY(), at half scale.
            slot.setX(this.getX() + -2.0D + (double)(index * 7));
            slot.setY(this.getY() - 2.0D);
            slot.setScale(0.5F);
            slot.draw(false);
         }
      } else {
         try {
            // The text appears only while the panel is active; an inactive panel with all-zero
            // entries draws nothing past its base.
            if(this.isActive()) {
               // The string comes from the siteString call site for its two fixed arguments and is
               // drawn at offset (2, 2.5) with color value -1.
               Client.instance.getRenderer().getFontRenderer().drawString(ItemGridPanel.siteString(6392, 350737118545866L), this.getX() + 2.0D, this.getY() + 2.5D, -1);
            }
         } catch(GameException e) {
            throw ItemGridPanel.unwrap(e);
         }
      }

   }
   // Decodes the string table entry selected by the packed descriptor and caches it.
   private static int decodeIndex(long nfo) {
      // The table index sits in the top 18 bits and must be below 5, the length of both tables.
      int idx = (int)(nfo >>> 46);
      // Returns early if the text is already decoded, or if the cache entry has already been
      // resolved.
      if(ItemGridPanel.names[idx] != null) return idx;
      Object ob = ItemGridPanel.cache[idx];
      if(!(ob instanceof String)) return idx;
      char[] ca = ((String)ob).toCharArray();
      // Six bits starting at bit 42 choose an offset from the switch. Value 63 reaches the
      // default.
      int clz = (int)(nfo >>> 42 & 63L);
      int off;
      switch(clz) {
      case 0:
         off = 57;
         break;
      case 1:
         off = 59;
         break;
      case 2:
         off = 7;
         break;
      case 3:
         off = 42;
         break;
      case 4:
         off = 12;
         break;
      case 5:
         off = 32;
         break;
      case 6:
         off = 8;
         break;
      case 7:
         off = 34;
         break;
      case 8:
         off = 38;
         break;
      case 9:
         off = 60;
         break;
      case 10:
         off = 56;
         break;
      case 11:
         off = 51;
         break;
      case 12:
         off = 50;
         break;
      case 13:
         off = 29;
         break;
      case 14:
         off = 61;
         break;
      case 15:
         off = 45;
         break;
      case 16:
         off = 23;
         break;
      case 17:
         off = 41;
         break;
      case 18:
         off = 53;
         break;
      case 19:
         off = 28;
         break;
      case 20:
         off = 62;
         break;
      case 21:
         off = 52;
         break;
      case 22:
         off = 21;
         break;
      case 23:
         off = 0;
         break;
      case 24:
         off = 22;
         break;
      case 25:
         off = 39;
         break;
      case 26:
         off = 30;
         break;
      case 27:
         off = 6;
         break;
      case 28:
         off = 40;
         break;
      case 29:
         off = 4;
         break;
      case 30:
         off = 20;
         break;
      case 31:
         off = 37;
         break;
      case 32:
         off = 63;
         break;
      case 33:
         off = 54;
         break;
      case 34:
         off = 33;
         break;
      case 35:
         off = 14;
         break;
      case 36:
         off = 1;
         break;
      case 37:
         off = 36;
         break;
      case 38:
         off = 49;
         break;
      case 39:
         off = 35;
         break;
      case 40:
         off = 25;
         break;
      case 41:
         off = 31;
         break;
      case 42:
         off = 24;
         break;
      case 43:
         off = 2;
         break;
      case 44:
         off = 47;
         break;
      case 45:
         off = 48;
         break;
      case 46:
         off = 44;
         break;
      case 47:
         off = 11;
         break;
      case 48:
         off = 5;
         break;
      case 49:
         off = 27;
         break;
      case 50:
         off = 18;
         break;
      case 51:
         off = 16;
         break;
      case 52:
         off = 13;
         break;
      case 53:
         off = 43;
         break;
      case 54:
         off = 55;
         break;
      case 55:
         off = 26;
         break;
      case 56:
         off = 58;
         break;
      case 57:
         off = 19;
         break;
      case 58:
         off = 3;
         break;
      case 59:
         off = 9;
         break;
      case 60:
         off = 15;
         break;
      case 61:
         off = 10;
         break;
      case 62:
         off = 46;
         break;
      default:
         off = 17;
      }

      int[] ka = new int[6];
      for(int i = 0; i < ka.length; i++) {
         // Six 7-bit groups, most significant first: i=0 reads bits 35 to 41 and i=5 reads bits 0
         // to 6. Each group minus the offset wraps into 0..127, so a group of 10 with offset 12
         // gives -2+128 = 126.
         int v1 = (int)(nfo >>> 7 * (5 - i) & 127L);
         int v2 = v1 - off;
         if(v2 < 0) {
            v2 += 128;
         }

         ka[i] = v2;
      }

      // Characters are XORed with the six keys in turn. A zero key stops the loop and leaves the
      // remaining characters as they were.
      for(int i = 0; i < ca.length; ++i) {
         int key = ka[i % ka.length];
         if(key == 0) {
            break;
         }

         ca[i] = (char)(ca[i] ^ key);
      }

      // Only names is written. The cache entry stays a String so the resolvers still treat the
      // slot as unresolved.
      ItemGridPanel.names[idx] = new String(ca);
      return idx;
   }
   /**
    * Same single-pass shape as findMethodInHierarchy: the class's own fields, then its
    * superinterfaces depth-first.
    */
   private static Field findFieldInHierarchy(Class cl, String name, Class fc) {
      for(;;) {
         Field fld = ItemGridPanel.findDeclaredField(cl, name, fc);
         if(fld != null) {
            return fld;
         }
         Class[] ha = cl.getInterfaces();
         if(ha != null) {
            for(int i = 0; i < ha.length; i++) {
               fld = ItemGridPanel.findFieldInHierarchy(ha[i], name, fc);
               if(fld != null) {
                  return fld;
               }
            }
         }
         break;
      }
      return null;
   }
   /**
    * Its parameters match bootstrapType. The last array element is the boxed long descriptor taken
    * from the call's final argument.
    */
   private static Object bootstrapInvoke(MethodHandles.Lookup h, MutableCallSite cs, String typ, MethodType mt, Object[] da) {
      try {
         MethodHandle mh = ItemGridPanel.createMethodHandle(h, cs, typ, mt, ((Long)da[da.length - 1]).longValue());
         // Rebinding the site means later calls go straight to the member and skip this method;
         // this first call is served below.
         cs.setTarget(MethodHandles.explicitCastArguments(mh, mt));
         // Spreads all da.length elements, including the trailing long that the dropped parameter
         // absorbs.
         return mh.asSpreader(Object[].class, da.length).invoke(da);
      } catch(Throwable e) {
         // Rethrows the original throwable without wrapping it.
         throw ItemGridPanel.rethrowUnchecked(e);
      }
   }
   /**
    * Matches on the name and the exact field type, returning the first match in declared order.
    */
   private static Field findDeclaredField(Class cl, String name, Class fc) {
      Field[] fa = cl.getDeclaredFields();
      for(int i = 0; i < fa.length; i++) {
         Field f = fa[i];
         if(f.getName().equals(name) && f.getType() == fc) {
            return f;
         }
      }
      return null;
   }
   private static Method resolveMethod(long nfo) {
      int idx = ItemGridPanel.decodeIndex(nfo);
      Object ob = ItemGridPanel.cache[idx];
      if(!(ob instanceof String)) {
         return (Method)ob;
      } else {
         String s = ItemGridPanel.names[idx];
         // The descriptor holds a class id and a name, then type ids separated by character code
         // 8.
         int sepIdx = s.indexOf(8);
         Class cl = ItemGridPanel.resolveClass(Long.parseLong(s.substring(0, sepIdx), 36));
         int nameStart = sepIdx + 1;
         sepIdx = s.indexOf(8, nameStart);
         String name = s.substring(nameStart, sepIdx);
         // Counts the separators after the name to decide how many type ids follow.
         int pc = -1;
         int pos = sepIdx;
         do {
            ++pc;
            ++pos;
         } while((pos = s.indexOf(8, pos)) > -1);

         Class[] pt = new Class[pc - 1];
         Class rc = null;
         int off = sepIdx + 1;

         // The last type in the descriptor is the return type, the rest are parameter types.
         for(int k = 0; k < pc; ++k) {
            sepIdx = s.indexOf(8, off);
            Class tc = ItemGridPanel.resolveClass(Long.parseLong(s.substring(off, sepIdx), 36));
            if(k == pc - 1) {
               rc = tc;
            } else {
               pt[k] = tc;
            }

            off = sepIdx + 1;
         }

         // First pass: declared methods only, moving up the superclass chain.
         Class cl2 = cl;

         Method mtd;
         while(true) {
            mtd = ItemGridPanel.findDeclaredMethod(cl2, name, rc, pt.length, pt);
            if(mtd != null) {
               ItemGridPanel.cache[idx] = mtd;
               return mtd;
            }
            if(cl2.getName().equals("java.lang.Object")) {
               break;
            }
            cl2 = cl2.getSuperclass();
            // With no superclass, a class is resolved through the fixed descriptor and this pass
            // ends; the interface pass runs next.
            if(cl2 == null) {
               ItemGridPanel.resolveClass(264178345427073L);
               break;
            }
         }

         // Second pass: for each class in the chain, its interfaces are searched depth-first
         // through their superinterfaces.
         Class current = cl;

         while(true) {
            Class[] ha = current.getInterfaces();
            if(ha != null) {
               for(int i = 0; i < ha.length; ++i) {
                  mtd = ItemGridPanel.findMethodInHierarchy(ha[i], name, rc, pt.length, pt);
                  if(mtd != null) {
                     ItemGridPanel.cache[idx] = mtd;
                     return mtd;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // Same fallback as in resolveField when the chain has no superclass.
            if(current == null) {
               current = ItemGridPanel.resolveClass(264178345427073L);
            }
         }

         StringBuffer msg = new StringBuffer();
         // The message lists the class, return type, name and parameter types of the method that
         // was sought.
         msg.append("NoSuchMethodException in ").append(cl.getName()).append(' ').append(rc.getName()).append(' ').append(name).append('(');

         for(int i = 0; i < pt.length; ++i) {
            msg.append(pt[i].getName());
            if(i + 1 < pt.length) {
               msg.append(", ");
            }
         }

         msg.append(')');
         throw new RuntimeException(msg.toString());
      }
   }
   /**
    * The erased cast lets a checked throwable escape without a throws clause. The RuntimeException
    * return type lets callers write throw; the method never returns.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
      throw (T) e;
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 0 holds the lazily found bootstrap handle or the error from finding it.
      ItemGridPanel.CallSiteLinkage link = ItemGridPanel.CallSiteLinkage.cells.get(0);
      if(link == null) {
         try {
            // Looks up a static method of this class with the bootstrapType signature.
            link = ItemGridPanel.CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(ItemGridPanel.class, "" , ItemGridPanel.bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            // The reflective failure is turned into a LinkageError so that it is cached and
            // rethrown on each access.
            link = ItemGridPanel.CallSiteLinkage.keep(0, (Object)null, ItemGridPanel.CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            link = ItemGridPanel.CallSiteLinkage.keep(0, (Object)null, error);
         }
      }
      // get throws the cached error if finding the handle failed.
      return (MethodHandle)link.get();
   }
   /**
    * Matches the parameter list and return type of bootstrapInvoke.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String siteString(int arg1, long arg2) {
      // Cell 1 caches the call site, built once with lazyHandle's handle as its bootstrap.
      ItemGridPanel.CallSiteLinkage link = ItemGridPanel.CallSiteLinkage.cells.get(1);
      if(link == null) {
         try {
            // site checks that the new site's target type equals siteType, (int,long)String.
            link = ItemGridPanel.CallSiteLinkage.keep(1, ItemGridPanel.CallSiteLinkage.site(ItemGridPanel.lazyHandle(), new Object[]{MethodHandles.lookup(), "" , ItemGridPanel.siteType()}), (LinkageError)null);
         } catch (LinkageError error) {
            link = ItemGridPanel.CallSiteLinkage.keep(1, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the exact (int,long)String type, which the int and long arguments and
         // the String cast supply.
         return (String)((CallSite)link.get()).getTarget().invokeExact(arg1, arg2);
      } catch (Throwable thrown) {
         // Rethrows anything the target throws, unchanged.
         throw ItemGridPanel.CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle lazyHandle() {
      // Cell 2 caches the handle used to bootstrap the site in cell 1.
      ItemGridPanel.CallSiteLinkage link = ItemGridPanel.CallSiteLinkage.cells.get(2);
      if(link == null) {
         try {
            link = ItemGridPanel.CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(ItemGridPanel.class, "" , ItemGridPanel.lazyType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            link = ItemGridPanel.CallSiteLinkage.keep(2, (Object)null, ItemGridPanel.CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            link = ItemGridPanel.CallSiteLinkage.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)link.get();
   }

   /**
    * Matches bootstrapCallSite: lookup, string and type in, CallSite out.
    */
   private static MethodType lazyType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType siteType() {
      Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Holds either a value or a LinkageError for one cell, so a lazy link is attempted once and its
    * outcome reused.
    */
   private static final class CallSiteLinkage {
      /**
       * Three cells: 0 for the bootstrap handle, 1 for the string call site, 2 for the lazy
       * bootstrap handle.
       */
      static final AtomicReferenceArray<ItemGridPanel.CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static ItemGridPanel.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // Stores only into an empty cell, so when threads race, each one returns the entry that
         // was stored first.
         ItemGridPanel.CallSiteLinkage.cells.compareAndSet(cell, null, new ItemGridPanel.CallSiteLinkage(value, error));
         return ItemGridPanel.CallSiteLinkage.cells.get(cell);
      }

      /**
       * A stored error is thrown on every access, so a failed link keeps failing the same way
       * without a retry.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] must be the expected MethodType. A non-CallSite result or a mismatched target
       * type throws; Errors pass through and other throwables are wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is reused as is. Otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException map to their matching errors, and anything
       * else becomes IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the exception's own cause if it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      /**
       * The same erased-cast rethrow as rethrowUnchecked, used by the linkage helpers.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
