/*
 * Implements a text field that works as a toggleable status indicator. layout flips an active
 * flag, saves the current text as the label when switching on, and highlights the background while
 * active. onDetach either moves a visible controller panel to this field's position or swaps text
 * color, placeholder, tooltip and active state. The shown strings come from call sites that are
 * linked on first use through bootstrap and dispatch, which resolve fields, methods and classes
 * from keys into two static tables; decodeEntry turns a table string into readable text once.
 * CallSiteLinkage keeps each linked handle, or its linkage error, in an atomic array so that a
 * slot keeps the first value stored.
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

public class StatusIndicator extends TextField {
   /**
    * Text captured by layout at the moment the indicator switches on; read from outside through
    * getLabel.
    */
   private String label;
   /**
    * Flipped by layout; decides the background highlight and which branch onDetach takes.
    */
   private boolean active = false;
   /**
    * Optional panel set through setController; while present its height replaces the default, and
    * onDetach defers to it when it is visible.
    */
   private StatusPanel controller;

   /**
    * Height follows the controller panel when one is attached, otherwise a fixed 20.
    */
   @Override
   public double getHeight22() {
      return controller == null ? 20 : controller.getHeight();
   }

   /**
    * Toggles the active state. Switching on needs visible text: with none, the text is reset to
    * empty and the state stays off. Example: off with text "abc" gives label "abc", active true
    * and the highlight background; a second call gives active false and a null background.
    */
   @Override
   public void layout() {
      if (!active) {
         if (!hasVisibleText()) {
            setText("");
            return;
         }
         // Captured only on the off-to-on transition, so the label keeps the text from the moment
         // of activation even if the field is edited later.
         label = getText();
      }
      // The assignment runs before the test, so the color follows the new state: highlight when
      // now active, null when now inactive.
      backgroundColor = (active = !active) ? Defaults.highlightColor : null;
   }

   /**
    * A visible controller takes over: this field's canvas is hidden and the controller is moved to
    * this field's position, and the method returns before the rest, including super.onDetach. A
    * hidden controller is dropped and the owner is laid out again before the normal path runs.
    */
   @Override
   public void onDetach() {
      if (controller != null) {
         if (controller.isVisible()) {
            canvas.setVisible(false);
            controller.setPosX(getPosX());
            controller.setPosY(getPosY());
            return;
         }
         // Cleared before the owner's layout, so from here on getHeight22 returns 20 instead of
         // the panel's height.
         controller = null;
         getOwner().layout();
      }
      // Normal path: the canvas is shown again and color, placeholder and tooltip are replaced
      // with the set belonging to the branch below.
      canvas.setVisible(true);
      // The branch is chosen by the active field as it stands; the active branch clears the text
      // and passes false to setActive, the other passes true.
      if (active) {
         setText("");
         setTextColorValue(Defaults.activeTextColor);
         setPlaceholder(decodeText1(6134, 292745291696629L));
         canvas.setTooltip(decodeText2(6135, 292745291696629L));
         setActive(false);
      } else {
         setTextColorValue(Defaults.inactiveTextColor);
         setPlaceholder(decodeText3(6136, 292745291696629L));
         canvas.setTooltip(decodeText4(6137, 292745291696629L));
         setActive(true);
      }
      // Superclass handling runs only on this path; the visible-controller case has already
      // returned.
      super.onDetach();
   }

   /**
    * Starts with empty text and an initial tooltip, then attaches an input listener to the field
    * and a ConnectTask to its canvas, both given the arena.
    */
   public StatusIndicator(Arena arena) {
      super("");
      canvas.setTooltip(decodeText(6133, 292745291696629L));
      addListener(new InputHandler2(this, arena));
      canvas.addListener(new ConnectTask(this, arena));
   }

   /**
    * Fixed width of 110, independent of text and controller.
    */
   @Override
   public double getWidth21() {
      return 110.0;
   }

   /**
    * Each slot holds either an encoded string still to be resolved or the Class, Field or Method
    * it resolved to; the resolvers replace the string in place so later lookups skip all work.
    */
   private static final Object[] resolvedCache = new Object[5];
   /**
    * Readable form of each string slot in resolvedCache, filled lazily by decodeEntry; a non-null
    * entry marks that index as decoded.
    */
   private static final String[] decodedStrings = new String[5];

   static {
      initTables();
   }

   /**
    * Index 1 is resolved up front: its cache slot already holds the int class and its text is set,
    * so decodeEntry returns at once for it and resolveClass hands back the class directly.
    */
   private static void initTables() {
      resolvedCache[0] = "";
      resolvedCache[1] = Integer.TYPE;
      decodedStrings[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   // Decrypts the table entry selected by the key's top bits once and returns its index.
   private static int decodeEntry(long key) {
      // The index is the key shifted right by 46, so only its upper 18 bits count; an index of 5
      // or more would throw ArrayIndexOutOfBoundsException.
      int idx = (int)(key >>> 46);
      // Already decoded, so repeated calls for the same index cost only this check.
      if (decodedStrings[idx] != null) { return idx; }

      Object encr = resolvedCache[idx];

      // A slot that is no longer a string was already resolved to a reflective object and needs no
      // text.
      if (!(encr instanceof String)) { return idx; }

      int shift;
      // The six bits starting at bit 42 pick a shift from this table; values 0 to 62 are listed
      // and 63 falls to the default.
      switch ((int)(key >>> 42 & 0x3F)) {
         case 0 : { shift = 3; break; }
         case 1 : { shift = 62; break; }
         case 2 : { shift = 4; break; }
         case 3 : { shift = 10; break; }
         case 4 : { shift = 42; break; }
         case 5 : { shift = 47; break; }
         case 6 : { shift = 16; break; }
         case 7 : { shift = 32; break; }
         case 8 : { shift = 57; break; }
         case 9 : { shift = 40; break; }
         case 10 : { shift = 54; break; }
         case 11 : { shift = 35; break; }
         case 12 : { shift = 1; break; }
         case 13 : { shift = 0; break; }
         case 14 : { shift = 25; break; }
         case 15 : { shift = 28; break; }
         case 16 : { shift = 5; break; }
         case 17 : { shift = 41; break; }
         case 18 : { shift = 31; break; }
         case 19 : { shift = 48; break; }
         case 20 : { shift = 13; break; }
         case 21 : { shift = 52; break; }
         case 22 : { shift = 21; break; }
         case 23 : { shift = 23; break; }
         case 24 : { shift = 19; break; }
         case 25 : { shift = 34; break; }
         case 26 : { shift = 11; break; }
         case 27 : { shift = 56; break; }
         case 28 : { shift = 63; break; }
         case 29 : { shift = 50; break; }
         case 30 : { shift = 9; break; }
         case 31 : { shift = 8; break; }
         case 32 : { shift = 14; break; }
         case 33 : { shift = 15; break; }
         case 34 : { shift = 12; break; }
         case 35 : { shift = 49; break; }
         case 36 : { shift = 17; break; }
         case 37 : { shift = 37; break; }
         case 38 : { shift = 29; break; }
         case 39 : { shift = 27; break; }
         case 40 : { shift = 22; break; }
         case 41 : { shift = 60; break; }
         case 42 : { shift = 53; break; }
         case 43 : { shift = 38; break; }
         case 44 : { shift = 61; break; }
         case 45 : { shift = 20; break; }
         case 46 : { shift = 24; break; }
         case 47 : { shift = 6; break; }
         case 48 : { shift = 45; break; }
         case 49 : { shift = 43; break; }
         case 50 : { shift = 51; break; }
         case 51 : { shift = 36; break; }
         case 52 : { shift = 2; break; }
         case 53 : { shift = 39; break; }
         case 54 : { shift = 18; break; }
         case 55 : { shift = 44; break; }
         case 56 : { shift = 7; break; }
         case 57 : { shift = 26; break; }
         case 58 : { shift = 33; break; }
         case 59 : { shift = 30; break; }
         case 60 : { shift = 55; break; }
         case 61 : { shift = 58; break; }
         case 62 : { shift = 59; break; }
         default : { shift = 46; break; }
      }

      // Six key bytes come from six 7-bit groups of the key, ki 0 taking bits 35 to 41 and ki 5
      // bits 0 to 6. Each group minus the shift is wrapped into 0..127: a group of 3 with shift 10
      // gives -7, plus 128 is 121.
      int len = 6;

      int[] byteKeys = new int[len];

      for (int ki = 0; ki < len; ki++) {
         int offset = 7 * (((len -1) - ki));

         int keyPart = (int)((key >>> offset) & 0x7FL) - shift;
         if (keyPart < 0) { keyPart += 128; }
         byteKeys[ki] = keyPart;
      }

      // Each character is XORed with the key byte at position j modulo 6. A zero key byte ends
      // decoding there and leaves the remaining characters as stored.
      char[] str = ((String)encr).toCharArray();
      for (int j = 0; j < str.length; j++) {
         int key8 = byteKeys[j % byteKeys.length];

         if (key8 != 0) { str[j] ^= key8; }
         else            { break;          }
      }

      // Stored even when no character changed, which is what marks the index as decoded.
      decodedStrings[idx] = new String(str);

      return idx;
   }

   // Resolves a field from its encoded owner, name and type, searching superclasses and interfaces.
   private static Field resolveField(long stateKey) {

      int idx;
      String fieldRefStr;
      int off, off1;
      Class<?> cls;
      String fName;
      Class<?> declaringCls;
      Class<?> superclass;
      Class<?>[] intfs;
      Field fld;
      StringBuffer sb;

      // Decoding first ensures decodedStrings holds readable text whenever the slot still holds a
      // string.
      idx = decodeEntry(stateKey);

      Object encr = resolvedCache[idx];

      if (encr instanceof String) {
         fieldRefStr = decodedStrings[idx];
         // The text has three parts separated by the character with code 8: the owner's key in
         // base 36, the field name, and the field type's key in base 36. Both keys are resolved
         // recursively through resolveClass.
         off = fieldRefStr.indexOf(8);
         cls = resolveClass(Long.parseLong(fieldRefStr.substring(0, off), 36));
         off1 = fieldRefStr.indexOf(8, ++off);
         fName = fieldRefStr.substring(off, off1);
         declaringCls = resolveClass(Long.parseLong(fieldRefStr.substring(off1 + 1), 36));
         superclass = cls;

         // Walks up from the owner. At each class the declared fields are checked first, then that
         // class's interfaces recursively; the first match replaces the string in the cache.
         while (true)
         {
            fld = findDeclaredField(superclass, fName, declaringCls);
            if (fld == null) {
               intfs = superclass.getInterfaces();
               if (intfs != null)
               {
                  for (int i = 0; i < intfs.length; i++)
                  {
                     if ((fld = findFieldInHierarchy(intfs[i], fName, declaringCls)) != null) {
                        resolvedCache[idx] = fld;
                        return fld;
                     }
                  }
               }
               // The walk ends once java.lang.Object has been searched; a null superclass is
               // replaced by the class resolved from a fixed key so the loop can continue.
               if (superclass.getName().equals("java.lang.Object")) {
                  break;
               }
               if ((superclass = superclass.getSuperclass()) == null) {
                  superclass = resolveClass(263756501618066L);
               }
            }
            else {
               resolvedCache[idx] = fld;
               return fld;
            }
         }
         // No class or interface matched: fails with a message naming the owner, the field type
         // and the field name.
         sb = new StringBuffer();
         sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(declaringCls.getName()).append(' ').append(fName);
         throw new RuntimeException(sb.toString());
      }

      // Already resolved on an earlier call, so the cached Field is returned without any search.
      return (Field)encr;
   }

   /**
    * Depth-first search of an interface and its superinterfaces; the first declared match wins.
    */
   private static Field findFieldInHierarchy(Class<?> cls, String name, Class<?> type) {

      Field fld = findDeclaredField(cls, name, type);
      if (fld != null) {
         return fld;
      }


      Class<?>[] intfs = cls.getInterfaces();
      if (intfs != null) {

         for (int i = 0; i < intfs.length; i++)
         {
            if ((fld = findFieldInHierarchy(intfs[i], name, type)) != null) {
               return fld;
            }
         }
      }
      return null;
   }

   /**
    * Matches only fields declared directly on cls, with the exact name and the identical type
    * object; inherited fields and subtype-compatible types do not match.
    */
   private static Field findDeclaredField(Class<?> cls, String name, Class<?> type)
   {
      Field[] flds = cls.getDeclaredFields();
      for (int i = 0; i < flds.length; i++)
      {
         Field fld = flds[i];
         if (fld.getName().equals(name))
         {
            if (fld.getType() == type)
            {
               return fld;
            }
         }
      }
      return null;
   }

   /**
    * Loads the class named by the decoded text with Class.forName and caches the Class in place of
    * the string. A load failure surfaces as a RuntimeException carrying only the original
    * exception's text.
    */
   private static Class<?> resolveClass(long key) {
      int idx = decodeEntry(key);
      Object encr = resolvedCache[idx];
      Class<?> cls;
      try {
         if (encr instanceof String) {
            cls = Class.forName(decodedStrings[idx]);
            resolvedCache[idx] = cls;
            return cls;
         }
      } catch (Exception ex) {
         throw new RuntimeException(ex.toString());
      }
      cls = (Class<?>) encr;
      return cls;
   }

   // Resolves a method from its encoded owner, name, parameter types and return type.
   private static Method resolveMethod(long stateKey) {

      Class<?>[] argTypes;
      Class<?> declaringCls;
      Class<?>[] intfs;
      Method mthd;
      StringBuffer sb;
      Class<?> cls;

      int idx = decodeEntry(stateKey);

      Object encr = resolvedCache[idx];
      if (encr instanceof String)
      {
         String mthdRefStr = decodedStrings[idx];
         // Layout: owner key, name, then type keys in base 36, each ending with the character with
         // code 8; all but the last are parameter types and the last is the return type.
         int off = mthdRefStr.indexOf(8);
         cls = resolveClass(Long.parseLong(mthdRefStr.substring(0, off), 36));
         off++;
         int off1 = mthdRefStr.indexOf(8, off);
         String fName = mthdRefStr.substring(off, off1);

         // count the type entries after the name: the parameters followed by the return type
         int cnt = -1;
         int tOff = off1;
         do {
            cnt++;
            tOff++;
         } while ((tOff = mthdRefStr.indexOf(8, tOff)) > -1);

         // A method without parameters still needs its return-type entry; otherwise cnt is 0 and
         // this size is -1.
         argTypes = new Class[cnt - 1];
         Class<?> curType = null;
         off = off1 + 1;
         // After this loop curType holds the last entry, which every later lookup uses as the
         // required return type.
         for (int i = 0; i < cnt; i++) {
            int off2 = mthdRefStr.indexOf(8, off);
            curType = resolveClass(Long.parseLong(mthdRefStr.substring(off, off2), 36));
            if (i < argTypes.length)
            {
               argTypes[i] = curType;
            }
            off = off2 + 1;
         }
         declaringCls = cls;
         // First pass: methods declared on the owner and then on each superclass up to
         // java.lang.Object.
         while (true)
         {
            mthd = findDeclaredMethod(declaringCls, fName, curType, argTypes.length, argTypes);
            if (mthd == null) {
               if (declaringCls.getName().equals("java.lang.Object")) {
                  break;
               }
               if ((declaringCls = declaringCls.getSuperclass()) == null) {
                  resolveClass(263756501618066L);
                  break;
               }
            }
            else
            {
               resolvedCache[idx] = mthd;
               return mthd;
            }
         }

         // Second pass, reached only when no class declares a match: the interfaces of the owner
         // and of each superclass, each searched recursively.
         declaringCls = cls;
         do {
            intfs = declaringCls.getInterfaces();

            if (intfs != null)
            {
               for (int i = 0; i < intfs.length; i++) {
                  if ((mthd = findMethodInHierarchy(intfs[i], fName, curType, argTypes.length, argTypes)) != null) {
                     resolvedCache[idx] = mthd;
                     return mthd;
                  }
               }
            }
            if (declaringCls.getName().equals("java.lang.Object")) {
               break;
            }
            if ((declaringCls = declaringCls.getSuperclass()) == null) {
               declaringCls = resolveClass(263756501618066L);
            }
         }
         while (true);

         // Neither pass matched: the message lists owner, return type, name and parameter types in
         // call order.
         sb = new StringBuffer();
         sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(curType.getName()).append(' ').append(fName).append('(');

         for (int i = 0; i < argTypes.length; i++)
         {
            sb.append(argTypes[i].getName());
            if (i + 1 < argTypes.length)
            {
               sb.append(", ");
            }
         }
         sb.append(')');
         throw new RuntimeException(sb.toString());
      }

      // Already resolved on an earlier call, so the cached Method is returned directly.
      return (Method)encr;
   }

   /**
    * Depth-first search of an interface and its superinterfaces with the same exact-signature rule
    * as findDeclaredMethod.
    */
   private static Method findMethodInHierarchy(Class<?> cls, String name, Class<?> returnType, int paramCnt, Class<?>[] paramTypes)
   {
      Method mthd = findDeclaredMethod(cls, name, returnType, paramCnt, paramTypes);
      if (mthd != null) {
         return mthd;
      }

      Class<?>[] intfs = cls.getInterfaces();
      if (intfs != null) {

         for (int i = 0; i < intfs.length; i++) {
            if ((mthd = findMethodInHierarchy(intfs[i], name, returnType, paramCnt, paramTypes)) != null) {
               return mthd;
            }
         }
      }
      return null;
   }

   /**
    * Requires the exact name, the identical return type and identical parameter types in order.
    * There is no boxing or subtype matching, so overloads with other signatures are skipped.
    */
   private static Method findDeclaredMethod(Class<?> cls, String name, Class<?> returnType, int paramCnt, Class<?>[] paramTypes)
   {

      Method[] mthds = cls.getDeclaredMethods();
      for (int mi = 0; mi < mthds.length; mi++) {

         Method mthd = mthds[mi];
         if ((mthd.getName().equals(name)) && (mthd.getReturnType() == returnType))
         {

            Class<?>[] mParamTypes = mthd.getParameterTypes();
            if (mParamTypes.length == paramCnt)
            {

               boolean match = true;
               for (int i = 0; i < paramCnt; i++) {
                  if (mParamTypes[i] != paramTypes[i])
                  {
                     match = false;
                     break;
                  }
               }
               if (match) {
                  return mthd;
               }
            }
         }
      }
      return null;
   }

   /**
    * Package-level read access to the private state, for classes that cannot see the fields.
    */
   static boolean isActive(StatusIndicator i) {
      return i.active;
   }

   static String getLabel(StatusIndicator i) {
      return i.label;
   }

   static StatusPanel getController(StatusIndicator i) {
      return i.controller;
   }

   /**
    * Stores the panel and returns the stored value, which allows it to be used inside an
    * expression.
    */
   static StatusPanel setController(StatusIndicator i, StatusPanel v) {
      return i.controller = v;
   }

   /**
    * Builds a mutable call site whose first target collects all call arguments into an Object[]
    * and forwards them to the dispatch handle with lookup, site, name and type bound in front; the
    * cast adapts the result to the site's type. Any failure is wrapped with the name and type in
    * the message.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception ex) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
               .append(type.toString()).toString(), ex);
      }
   }

   // Links the call site on first use; the last argument is the key of the member to bind.
   private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
      try {
         // The key arrives boxed as the last collected argument and selects the member to bind.
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
         // Retargeting the site means later calls go straight to the resolved member and no longer
         // pass through this method.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // Finishes this first call by spreading the collected arguments onto the new handle.
         return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable undeclared) {
         // Throwables, checked ones included, leave unchanged through the generic cast in rethrow.
         throw rethrow(undeclared);
      }
   }

   // The first character of the name selects the kind of access: method call or field get/set.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         // Four marker characters select field access: instance get, instance set, static get and
         // static set. Any other first character means a method.
         if (kind != '\u00eb' && kind != '\u00fd' && kind != 'Z' && kind != '\u00e2') {
            method = resolveMethod(key);
            Class<?> declaringClass = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // One marker selects a virtual call and 'c' a static one; anything else uses
            // findSpecial with the declaring class as the caller.
            if (kind == '\u00e9') {
               handle = lookup.findVirtual(declaringClass, memberName, methodType);
            } else if (kind == 'c') {
               handle = lookup.findStatic(declaringClass, memberName, methodType);
            } else {
               handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
            }
         } else {
            field = resolveField(key);
            Class<?> declaringClass = field.getDeclaringClass();
            String memberName = field.getName();
            Class<?> fieldType = field.getType();
            if (kind == '\u00eb') {
               handle = lookup.findGetter(declaringClass, memberName, fieldType);
            } else if (kind == '\u00fd') {
               handle = lookup.findSetter(declaringClass, memberName, fieldType);
            } else if (kind == 'Z') {
               handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
            }
         }
         // The member handle takes no key, so a long parameter is dropped at the end, where the
         // site's type carries the key.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception ex) {
         // The message names the exception class, the member resolved so far (or " null "), and
         // the exception text.
         StringBuilder builder = new StringBuilder();
         builder.append(ex.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(ex.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   /**
    * The unchecked cast to T lets a checked Throwable be thrown without declaring it; the declared
    * return value is never produced.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }

   /**
    * Links slot 0 on first use to a call site made by the bootstrap handle with the (int, long) to
    * String type, then invokes its target with id and key. A linkage failure is stored in the slot
    * and thrown again on every later call.
    */
   private static String decodeText(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Slot 1 caches a handle to a static method of this class with bootstrap's signature.
    * Reflective failures are turned into matching LinkageErrors by failure and cached, so they
    * repeat on every call.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StatusIndicator.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Signature of a bootstrap method: lookup, name and type in, CallSite out.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Type of every text call site. invokeExact requires the call to use exactly int, long and a
    * String result.
    */
   private static MethodType decodeTextType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Slot 2 caches the handle that bootstrap binds as each new call site's first target; failures
    * are cached as in bootstrapHandle.
    */
   private static MethodHandle dispatchHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(StatusIndicator.class, "", dispatchType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Matches dispatch: the four linking values followed by the collected call arguments, returning
    * Object.
    */
   private static MethodType dispatchType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Same as decodeText but with its own slot 3, so this call site is linked separately.
    */
   private static String decodeText1(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same as decodeText, using slot 4.
    */
   private static String decodeText2(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same as decodeText, using slot 5.
    */
   private static String decodeText3(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same as decodeText, using slot 6.
    */
   private static String decodeText4(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * One-time holder per slot: either the linked value or the error that prevented linking.
    */
   private static final class CallSiteLinkage {
      /**
       * Seven slots: 0 and 3 to 6 for the text call sites, 1 for the bootstrap handle and 2 for
       * the dispatch handle.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;
      CallSiteLinkage(Object v, LinkageError e) { value = v; error = e; }
      /**
       * compareAndSet lets only the first writer fill a slot; a thread that loses the race gets
       * the winner's entry back, so all callers share one linkage.
       */
      static CallSiteLinkage keep(int i, Object v, LinkageError e) {
         cells.compareAndSet(i, null, new CallSiteLinkage(v, e));
         return cells.get(i);
      }
      /**
       * Throws the stored error on every call instead of trying to link again.
       */
      Object get() { if (error != null) throw error; return value; }
      /**
       * Maps a reflective exception to a LinkageError: IllegalAccessException to
       * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
       * NoSuchFieldError, anything else to IncompatibleClassChangeError. A cause that is already a
       * LinkageError is returned as is.
       */
      static LinkageError failure(ReflectiveOperationException ex) {
         if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
         LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
         if (ex instanceof IllegalAccessException) e = new IllegalAccessError(ex.getMessage());
         if (ex instanceof NoSuchMethodException) e = new NoSuchMethodError(ex.getMessage());
         if (ex instanceof NoSuchFieldException) e = new NoSuchFieldError(ex.getMessage());
         e.initCause(ex.getCause() == null ? ex : ex.getCause());
         return e;
      }
      static Object constant(MethodHandle b, Object... a) { try { if (b.type().parameterCount() < 2 || b.type().parameterType(
                  0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) a[2
            ]).invoke(b.invokeWithArguments(a)); } catch (Error ex) { throw ex; } catch (Throwable ex) { throw new BootstrapMethodError(ex); } }
      /**
       * Invokes the bootstrap with the given arguments and accepts the result only if it is a
       * CallSite whose target type equals a[2]. Errors pass through unchanged; other failures
       * become BootstrapMethodError.
       */
      static Object site(MethodHandle b, Object... a) { try { Object site = b.invokeWithArguments(a); if (!(site instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) site
               ).getTarget().type().equals(a[2])) throw new WrongMethodTypeException(); return site; } catch (Error ex) { throw ex; } catch (Throwable ex) { throw new BootstrapMethodError(ex); } }
      /**
       * Same unchecked rethrow as rethrow in the outer class, used to pass the target's Throwables
       * out unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
   }
}
