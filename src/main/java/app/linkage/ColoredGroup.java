/*
 * Provides a settings group of labelled check boxes, each shown in its own outlined panel inside a
 * host scroll pane, that can be saved to and restored from Gson JSON and reports which labels are
 * active. Items enter through addItem, which updates the item list, the host pane and the
 * item-to-panel map together; removeItem and setItems undo those steps. The JSON member names and
 * the title come from the linkString methods, each of which links a call site on first use through
 * bootstrap and then linkAndInvoke. linkAndInvoke resolves an encoded class, field or method by
 * reflection, decodes its text into stringCache through decodeStringIndex, and swaps the
 * memberCache entry for the resolved object. Linked sites and handles are stored once per cell in
 * CallSiteLinker.cells and reused on later calls.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Keeps items, panelsByItem and the host pane in step through addItem, removeItem and setItems, so
 * edits that bypass those methods leave the three out of sync.
 */
public class ColoredGroup extends FloatSetting<CheckBox2> {
   /**
    * Shared preset colours built from a channel value of 170 out of 255: a darker red, a darker
    * green and a light gray.
    */
   public static final Color RED = new Color(170, 0, 0);
   public static final Color GREEN = new Color(0, 170, 0);
   public static final Color GRAY = new Color(170, 170, 170);
   // Encoded entries, replaced by their resolved classes, fields or methods on first use
   private static final Object[] memberCache = new Object[5];
   // Decoded text of the entries in memberCache
   private static final String[] stringCache = new String[5];
   /**
    * Insertion order here is the order used by getSelectedNames and toJson.
    */
   private final List<CheckBox2> items = new ArrayList();
   private final Color color;
   /**
    * Pane that receives each item's panel; addItem dereferences it, so it must be non-null before
    * any item is added.
    */
   protected ScrollPane host;
   /**
    * Maps each item to the panel addItem built for it, so removeItem can take that panel back out
    * of the host content.
    */
   private final HashMap<CheckBox2, OutlinedBox> panelsByItem = new HashMap();

   /**
    * Returns the labels of active items in list order; an empty group, or one with nothing active,
    * gives an empty list.
    */
   public List<String> getSelectedNames() {
      List<String> names = new ArrayList();
      Iterator it = this.getItems().iterator();

      while(it.hasNext()) {
         CheckBox2 cb = (CheckBox2)it.next();
         if (cb.isActive()) {
            names.add(cb.getLabel());
         }
      }

      return names;
   }

   /**
    * Extends the superclass JSON with an array of each item's own JSON in list order, under the
    * member name returned by linkString0; fromJson reads the same shape back.
    */
   @Override
   public JsonObject toJson() {
      JsonObject obj = super.toJson();
      JsonArray arr = new JsonArray();
      Iterator it = this.getItems().iterator();

      while(it.hasNext()) {
         CheckBox2 cb = (CheckBox2)it.next();
         arr.add(cb.toJson());
      }

      obj.add(linkString0(2853, 315840101702882L), arr);
      return obj;
   }

   /**
    * Returns true when some active item's label equals name ignoring case, so an active "Fast"
    * matches "fast". When the group has no items the loop ends at once and the isEmpty check also
    * yields true, while a non-empty group with no match yields false.
    */
   public boolean containsName(String name) {
      Iterator it = this.getItems().iterator();

      CheckBox2 cb;
      do {
         if (!it.hasNext()) {
            return this.getItems().isEmpty();
         }

         cb = (CheckBox2)it.next();
      } while(!cb.isActive() || !cb.getLabel().equalsIgnoreCase(name));

      return true;
   }

   /**
    * Private, so groups are built through createGroup, which also sets the new instance as
    * rowPanel's controller.
    */
   private ColoredGroup(Object parent, String title, Color color, SiteWidget rowPanel) {
      super(parent, title, rowPanel);
      this.color = color;
   }

   public Color getColor() {
      return this.color;
   }

   @Override
   public boolean fromJson(JsonObject obj) {
      // Only objects whose key member matches getKey ignoring case are handled here; others go to
      // the superclass. The three lookups use member names from linkString1 to linkString3, and a
      // missing member makes Gson's get return null, so the chained call throws.
      if (!obj.get(linkString1(2850, 315840101702882L)).getAsString().equalsIgnoreCase(this.getKey())) {
         return super.fromJson(obj);
      }

      // A value that is not an array is accepted without touching the current items.
      if (!obj.get(linkString2(2851, 315840101702882L)).isJsonArray()) {
         return true;
      }

      JsonArray arr = obj.get(linkString3(2852, 315840101702882L)).getAsJsonArray();
      // Iterates over a copy because removeItem changes the live list, which would otherwise break
      // this iterator.
      Iterator it = (new ArrayList(this.getItems())).iterator();

      while(it.hasNext()) {
         CheckBox2 old = (CheckBox2)it.next();
         this.removeItem(old);
      }

      it = arr.iterator();

      while(it.hasNext()) {
         JsonElement el = (JsonElement)it.next();

         // Each element first gets a blank item and then fills it; an element that fails to parse
         // is skipped silently, but the blank item it created stays in the group.
         try {
            CheckBox2 cb = this.addItem("");
            cb.fromJson(el.getAsJsonObject());
         } catch (Exception e) {
         }
      }

      return true;
   }

   /**
    * Varargs shortcut to createGroup, with the title taken from linkString4.
    */
   public static ColoredGroup create(Object p, String key, String colTitle, Color color, String... labels) {
      return createGroup(p, key, colTitle, linkString4(2848, 315840101702882L), color, Arrays.asList(labels));
   }

   /**
    * Builds the row widget, links it and the group to each other, posts the title event, then adds
    * one item per label in order before passing a copy of the item list to apply.
    */
   public static ColoredGroup createGroup(Object p, String key, String colTitle, String title, Color color, List<String> labels) {
      SiteWidget rowPanel = new SiteWidget(colTitle);
      rowPanel.setWidth(10.0D);
      final ColoredGroup s = new ColoredGroup(p, key, color, rowPanel);
      rowPanel.setController(s);
      postEvent(rowPanel, s, title);
      Iterator it = labels.iterator();

      while(it.hasNext()) {
         String label = (String)it.next();
         s.addItem(label);
      }

      s.apply(new ArrayList(s.getItems()));
      return s;
   }

   @Override
   public void setHost(ScrollPane host) {
      this.host = host;
   }

   /**
    * The size argument is ignored; this only delegates to addItem.
    */
   @Override
   public CheckBox2 addNamedItem(String name, int size) {
      return this.addItem(name);
   }

   /**
    * Creates a 95-high outlined panel with a CellLayout2 and Insets(0, 5, 0, 0), builds the check
    * box inside it, and then records the item in the list, the host pane and panelsByItem.
    * removeItem relies on all three updates having happened.
    */
   public CheckBox2 addItem(String name) {
      OutlinedBox dark = new OutlinedBox(false);
      dark.setHeight(95.0D);
      dark.setLayout(new CellLayout2(1.0D, 1.0D, 2, 2, new Insets(0, 5, 0, 0)));
      CheckBox2 item = new CheckBox2(dark, name, this);
      this.getItems().add(item);
      this.host.addItem(dark);
      this.panelsByItem.put(item, dark);
      return item;
   }

   /**
    * Has no effect; the title given to createGroup reaches the widget through postEvent instead.
    */
   @Override
   public void setTitle(String title) {
   }

   @Override
   public List<CheckBox2> getItems() {
      return this.items;
   }

   /**
    * Replaces the items with new ones built only from the given items' labels, so no other state
    * is copied from them. The live list is cleared before removeItem runs on the snapshot, so
    * removeItem only takes the old panels out of the host.
    */
   @Override
   public void setItems(List<CheckBox2> items) {
      List<CheckBox2> snap = new ArrayList(this.items);
      this.items.clear();
      Iterator it = snap.iterator();

      while(it.hasNext()) {
         CheckBox2 old = (CheckBox2)it.next();
         this.removeItem(old);
      }

      it = items.iterator();

      while(it.hasNext()) {
         CheckBox2 item = (CheckBox2)it.next();
         this.addItem(item.getLabel());
      }

   }

   /**
    * Removes the item from the list and, if it has a recorded panel, removes that panel from the
    * host content; any exception from the list removal is ignored.
    */
   public void removeItem(CheckBox2 item) {
      try {
         this.getItems().remove(item);
      } catch (Exception e) {
      }

      if (this.panelsByItem.containsKey(item)) {
         this.host.getContent().remove((Event5)this.panelsByItem.get(item));
      }

   }

   /**
    * Posts to the row widget a ScrollPanel built from the group, the title and the string from
    * linkString5.
    */
   private static void postEvent(SiteWidget target, final ColoredGroup s, final String value) {
      target.post(new ScrollPanel(s, value, linkString5(2849, 315840101702882L), 0, false));
   }

   static {
      // Must run before any encoded entry is used, because decodeStringIndex and the resolvers
      // read memberCache.
      initStrings();
   }

   // Decodes the entry selected by the top bits of enc into stringCache and returns its index
   private static int decodeStringIndex(long enc) {
      // Bits 46 and up select the cache slot; a slot already decoded, or one holding a resolved
      // object instead of text, is returned unchanged.
      int idx = (int)(enc >>> 46);
      if (stringCache[idx] != null) {
         return idx;
      } else {
         Object src = memberCache[idx];
         if (!(src instanceof String)) {
            return idx;
         } else {
            int base;
            // Bits 42 to 47 choose a base from a fixed table of 64 entries; the value 63 falls to
            // the default.
            switch((int)(enc >>> 42 & 63L)) {
            case 0:
               base = 47;
               break;
            case 1:
               base = 62;
               break;
            case 2:
               base = 54;
               break;
            case 3:
               base = 51;
               break;
            case 4:
               base = 35;
               break;
            case 5:
               base = 6;
               break;
            case 6:
               base = 17;
               break;
            case 7:
               base = 12;
               break;
            case 8:
               base = 25;
               break;
            case 9:
               base = 28;
               break;
            case 10:
               base = 36;
               break;
            case 11:
               base = 29;
               break;
            case 12:
               base = 5;
               break;
            case 13:
               base = 18;
               break;
            case 14:
               base = 37;
               break;
            case 15:
               base = 44;
               break;
            case 16:
               base = 20;
               break;
            case 17:
               base = 48;
               break;
            case 18:
               base = 31;
               break;
            case 19:
               base = 30;
               break;
            case 20:
               base = 0;
               break;
            case 21:
               base = 46;
               break;
            case 22:
               base = 27;
               break;
            case 23:
               base = 53;
               break;
            case 24:
               base = 19;
               break;
            case 25:
               base = 60;
               break;
            case 26:
               base = 10;
               break;
            case 27:
               base = 49;
               break;
            case 28:
               base = 33;
               break;
            case 29:
               base = 8;
               break;
            case 30:
               base = 59;
               break;
            case 31:
               base = 43;
               break;
            case 32:
               base = 50;
               break;
            case 33:
               base = 3;
               break;
            case 34:
               base = 7;
               break;
            case 35:
               base = 32;
               break;
            case 36:
               base = 34;
               break;
            case 37:
               base = 39;
               break;
            case 38:
               base = 23;
               break;
            case 39:
               base = 61;
               break;
            case 40:
               base = 63;
               break;
            case 41:
               base = 55;
               break;
            case 42:
               base = 41;
               break;
            case 43:
               base = 38;
               break;
            case 44:
               base = 58;
               break;
            case 45:
               base = 16;
               break;
            case 46:
               base = 2;
               break;
            case 47:
               base = 14;
               break;
            case 48:
               base = 4;
               break;
            case 49:
               base = 26;
               break;
            case 50:
               base = 15;
               break;
            case 51:
               base = 42;
               break;
            case 52:
               base = 57;
               break;
            case 53:
               base = 9;
               break;
            case 54:
               base = 13;
               break;
            case 55:
               base = 56;
               break;
            case 56:
               base = 22;
               break;
            case 57:
               base = 24;
               break;
            case 58:
               base = 52;
               break;
            case 59:
               base = 11;
               break;
            case 60:
               base = 21;
               break;
            case 61:
               base = 40;
               break;
            case 62:
               base = 1;
               break;
            default:
               base = 45;
            }

            // Each of the six 7-bit groups below bit 42, highest first, minus the base modulo 128
            // gives one XOR mask; for instance a group of 10 with base 47 gives 10 - 47 + 128 =
            // 91.
            int[] subs = new int[6];

            for(int i = 0; i < 6; ++i) {
               int v = (int)(enc >>> 7 * (5 - i) & 127L) - base;
               if (v < 0) {
                  v += 128;
               }

               subs[i] = v;
            }

            char[] encrypted = ((String)src).toCharArray();

            // Masks repeat every six characters; a zero mask stops the loop, leaving that
            // character and all later ones unchanged.
            for(int i = 0; i < encrypted.length; ++i) {
               int mask = subs[i % subs.length];
               if (mask == 0) {
                  break;
               }

               encrypted[i] ^= mask;
            }

            // Cached, so later calls for this slot return at the first check.
            stringCache[idx] = new String(encrypted);
            return idx;
         }
      }
   }

   // Resolves a method from a spec of owner, name and types separated by '\b'; the last type is the return type
   private static Method resolveMethod(long enc) {
      int idx = decodeStringIndex(enc);
      Object src = memberCache[idx];
      if (!(src instanceof String)) {
         return (Method)src;
      } else {
         String spec = stringCache[idx];
         // The owner is a base-36 code up to the first '\b', resolved through resolveClass.
         int pos1 = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, pos1), 36));
         ++pos1;
         int pos2 = spec.indexOf(8, pos1);
         String name = spec.substring(pos1, pos2);
         int pos3 = pos2 + 1;
         int nextPos = pos2;
         int count = -1;

         // Counts the separators after the name. Each type code ends with one, so codes P and R
         // give 2: one parameter and R as the return type. The spec must therefore end with '\b',
         // or the parse loop below fails when indexOf returns -1.
         do {
            ++count;
            ++nextPos;
         } while((nextPos = spec.indexOf(8, nextPos)) > -1);

         // One fewer than count, because the last code is the return type.
         Class[] paramTypes = new Class[count - 1];

         int i;
         int sepPos;
         Class returnType = null;
         // Every code is resolved in order, so after the loop returnType holds the last one.
         for(i = 0; i < count; ++i) {
            sepPos = spec.indexOf(8, pos3);
            returnType = resolveClass(Long.parseLong(spec.substring(pos3, sepPos), 36));
            if (i < paramTypes.length) {
               paramTypes[i] = returnType;
            }

            pos3 = sepPos + 1;
         }

         Class targetType = owner;

         Method m;
         // Searches declared methods up the superclass chain first, requiring an exact match of
         // name, return type and parameter types.
         while((m = findDeclaredMethod(targetType, name, returnType, paramTypes.length, paramTypes)) == null) {
            if (targetType.getName().equals("java.lang.Object")) {
               break;
            }

            targetType = targetType.getSuperclass();
            if (targetType == null) {
               // When the chain runs out of superclasses, a class from a fixed encoded value is
               // taken and the search stops.
               targetType = resolveClass(253717570699816L);
               break;
            }
         }

         Class superClass;
         Class[] superInterfaces;
         // Only when the class chain fails are the interfaces of each class in it searched,
         // recursively through findMethod.
         if (m == null) {
            superClass = owner;

            while((superInterfaces = superClass.getInterfaces()) != null) {
               for(i = 0; i < superInterfaces.length; ++i) {
                  if ((m = findMethod(superInterfaces[i], name, returnType, paramTypes.length, paramTypes)) != null) {
                     break;
                  }
               }

               if (m != null) {
                  break;
               }

               if (superClass.getName().equals("java.lang.Object")) {
                  break;
               }

               superClass = superClass.getSuperclass();
               if (superClass == null) {
                  superClass = resolveClass(253717570699816L);
               }
            }
         }

         // With no match, a RuntimeException is thrown naming the owner, return type, method name
         // and parameter types.
         if (m == null) {
            StringBuffer messageBuffer = new StringBuffer();
            messageBuffer.append("NoSuchMethodException");
            messageBuffer.append(" in ");
            messageBuffer.append(owner.getName());
            messageBuffer.append(' ');
            messageBuffer.append(returnType.getName());
            messageBuffer.append(' ');
            messageBuffer.append(name);
            messageBuffer.append('(');

            for(i = 0; i < paramTypes.length; ++i) {
               messageBuffer.append(paramTypes[i].getName());
               if (i + 1 < paramTypes.length) {
                  messageBuffer.append(", ");
               }
            }

            messageBuffer.append(')');
            throw new RuntimeException(messageBuffer.toString());
         } else {
            // The resolved Method replaces the encoded text, so later calls return it directly.
            memberCache[idx] = m;
            return m;
         }
      }
   }

   /**
    * Loads the class by its decoded name through Class.forName and caches it. An entry already
    * holding a Class, such as slot 1 set by initStrings, is returned without loading. A load
    * failure is rethrown as a RuntimeException carrying only the exception's string.
    */
   private static Class resolveClass(long enc) {
      int idx = decodeStringIndex(enc);
      Object src = memberCache[idx];
      Class result = null;

      try {
         if (src instanceof String) {
            result = Class.forName(stringCache[idx]);
            memberCache[idx] = result;
            return (Class)result;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      result = (Class)src;
      return (Class)result;
   }

   // Resolves a field from a spec of owner, name and type separated by '\b'
   private static Field resolveField(long enc) {
      int idx = decodeStringIndex(enc);
      Object src = memberCache[idx];
      if (!(src instanceof String)) {
         return (Field)src;
      } else {
         String spec = stringCache[idx];
         int pos1 = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, pos1), 36));
         ++pos1;
         int pos2 = spec.indexOf(8, pos1);
         String name = spec.substring(pos1, pos2);
         int pos3 = pos2 + 1;
         // Unlike a method spec, the type code runs to the end of the spec with no trailing
         // separator.
         Class type = resolveClass(Long.parseLong(spec.substring(pos3), 36));
         Class owner2 = owner;

         Field field;
         // Each level checks its own declared fields and then its interfaces recursively; a match
         // needs the exact name and type.
         while((field = findDeclaredField(owner2, name, type)) == null) {
            Class[] superInterfaces = owner2.getInterfaces();
            int i;
            if (superInterfaces != null) {
               for(i = 0; i < superInterfaces.length; ++i) {
                  if ((field = findField(superInterfaces[i], name, type)) != null) {
                     memberCache[idx] = field;
                     return field;
                  }
               }
            }

            // Reaching java.lang.Object without a match throws, naming the original owner rather
            // than the level reached.
            if (owner2.getName().equals("java.lang.Object")) {
               StringBuffer messageBuffer = new StringBuffer();
               messageBuffer.append("NoSuchFieldException");
               messageBuffer.append(" in ");
               messageBuffer.append(owner.getName());
               messageBuffer.append(' ');
               messageBuffer.append(type.getName());
               messageBuffer.append(' ');
               messageBuffer.append(name);
               throw new RuntimeException(messageBuffer.toString());
            }

            owner2 = owner2.getSuperclass();
            if (owner2 == null) {
               owner2 = resolveClass(253717570699816L);
            }
         }

         memberCache[idx] = field;
         return field;
      }
   }

   // Bootstrap for the string call sites: every call is routed through linkAndInvoke
   private static CallSite bootstrap(MethodHandles.Lookup caller, String invokeKind, MethodType invokeType) {
      // The target starts as invokerHandle with caller, site, kind and type bound in front, all
      // call arguments gathered into one Object array and cast to the site's type, so the first
      // call on the site lands in linkAndInvoke.
      MutableCallSite site = new MutableCallSite(invokeType);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle()
               .asCollector(Object[].class, invokeType.parameterCount()), 0, caller, site, invokeKind, invokeType), invokeType));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(invokeKind).append(" : ")
               .append(invokeType.toString()).toString(), e);
      }
   }

   // Resolves the target named by the trailing long argument, binds it to the site and invokes it
   private static Object linkAndInvoke(MethodHandles.Lookup caller, MutableCallSite site, String invokeKind, MethodType invokeType, Object[] args) {
      try {
         // The encoded target comes from the last argument, which must be a Long.
         MethodHandle handle = resolveHandle(caller, site, invokeKind, invokeType, ((Long)args[args.length - 1]).longValue());
         // Retargeting the site sends later calls straight to the resolved handle, skipping
         // resolution.
         site.setTarget(MethodHandles.explicitCastArguments(handle, invokeType));
         // This first call invokes the handle directly, spreading the collected array back into
         // separate arguments.
         return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable t) {
         // rethrow passes the original throwable on unchanged, checked or not, instead of wrapping
         // it.
         throw rethrow(t);
      }
   }

   // The first character of invokeKind selects field get/set (static or not) or virtual/static/special method access
   private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String invokeKind, MethodType invokeType, long enc) {
      MethodHandle result = null;
      char kind = invokeKind.charAt(0);
      Field field = null;
      Method method = null;

      try {
         if (kind != 'È' && kind != 'Æ' && kind != 'r' && kind != 'õ') {
            method = resolveMethod(enc);
            Class declClass = method.getDeclaringClass();
            String name = method.getName();
            MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'y') {
               result = caller.findVirtual(declClass, name, type);
            } else if (kind == 'Û') {
               result = caller.findStatic(declClass, name, type);
            } else {
               // Any other kind resolves a special, non-virtual call, with the declaring class
               // passed as the special caller.
               result = caller.findSpecial(declClass, name, type, declClass);
            }
         } else {
            field = resolveField(enc);
            Class declClass = field.getDeclaringClass();
            String name = field.getName();
            Class type = field.getType();
            if (kind == 'È') {
               result = caller.findGetter(declClass, name, type);
            } else if (kind == 'Æ') {
               result = caller.findSetter(declClass, name, type);
            } else if (kind == 'r') {
               result = caller.findStaticGetter(declClass, name, type);
            } else {
               result = caller.findStaticSetter(declClass, name, type);
            }
         }

         // Dropping the trailing long makes the handle's type match the site's parameter list,
         // while the resolved member itself never receives the encoded value.
         return MethodHandles.dropArguments(result, invokeType.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         StringBuilder messageBuilder = new StringBuilder();
         messageBuilder.append(e.getClass().getName());
         messageBuilder.append(" : ");
         messageBuilder.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
         messageBuilder.append(" : ");
         messageBuilder.append(e.toString());
         throw new RuntimeException(messageBuilder.toString());
      }
   }

   /**
    * Exact type identity is required; a field declared with a subtype or supertype does not match.
    */
   private static Field findDeclaredField(Class clazz, String name, Class type) {
      Field[] fields;
      int count = (fields = clazz.getDeclaredFields()).length;

      for(int i = 0; i < count; ++i) {
         Field field = fields[i];
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Returns the first declared method whose name, return type and every parameter type are
    * identical; inherited methods are not seen here.
    */
   private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods;
      int count = (methods = clazz.getDeclaredMethods()).length;

      for(int j = 0; j < count; ++j) {
         Method method = methods[j];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] compareTypes = method.getParameterTypes();
            if (compareTypes.length == paramCount) {
               boolean match = true;

               for(int i = 0; i < paramCount; ++i) {
                  if (compareTypes[i] != paramTypes[i]) {
                     match = false;
                     break;
                  }
               }

               if (match) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Checks clazz and then its interfaces depth first, returning the first hit.
    */
   private static Field findField(Class clazz, String name, Class type) {
      Field field = findDeclaredField(clazz, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] superInterfaces = clazz.getInterfaces();
         if (superInterfaces != null) {
            for(int i = 0; i < superInterfaces.length; ++i) {
               field = findField(superInterfaces[i], name, type);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * Same depth-first search as findField, applied to methods.
    */
   private static Method findMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] superInterfaces = clazz.getInterfaces();
         if (superInterfaces != null) {
            for(int i = 0; i < superInterfaces.length; ++i) {
               method = findMethod(superInterfaces[i], name, returnType, paramCount, paramTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * Slots 0, 2, 3 and 4 start as strings awaiting decoding. Slot 1 holds int.class with its text
    * already filled in, so decodeStringIndex returns early for it and resolveClass hands back the
    * class directly.
    */
   private static void initStrings() {
      memberCache[0] = "";
      memberCache[1] = int.class;
      stringCache[1] = "java/lang/Integer";
      memberCache[2] = "";
      memberCache[3] = "";
      memberCache[4] = "";
   }

   /**
    * The generic throwable type lets any throwable, checked ones included, be thrown without a
    * throws clause. It never returns normally; callers put throw before the call only so the
    * statement type-checks.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
      throw (T)x;
   }

   /**
    * Links cell 0 on first use and then invokes the site's current target with id and key.
    * Concurrent first callers share whichever value keep stored first, and a stored linkage error
    * is rethrown on every call. linkString1 to linkString5 do the same with cells 3 to 7.
    */
   private static String linkString0(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact (int, long) to String type that stringSiteType gave the
         // site.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Looked up once and kept in cell 1; a reflective failure is turned into a matching
    * LinkageError by failure, so it can be stored and rethrown.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ColoredGroup.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   /**
    * Matches the parameter and return types of bootstrap.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Type of every string site: an int id and a long key, returning a String.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Kept in cell 2; its type from invokerType matches linkAndInvoke.
    */
   private static MethodHandle invokerHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, MethodHandles.lookup().findStatic(ColoredGroup.class, "", invokerType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(2, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }
      return (MethodHandle)linked.get();
   }

   private static MethodType invokerType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String linkString1(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String linkString2(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(4, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String linkString3(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(5, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String linkString4(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(6, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String linkString5(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(7, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on every use
   private static final class CallSiteLinker {
      /**
       * Cells 0 and 3 to 7 hold the string call sites, cell 1 the bootstrap handle and cell 2 the
       * invoker handle.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(8);
      /**
       * Callers in this file store either a value or an error, and get returns or throws
       * accordingly.
       */
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object v, LinkageError e) {
         this.value = v;
         this.error = e;
      }

      /**
       * Only the first entry stored for a cell is kept; a later caller gets that entry back and
       * its own is discarded, so all callers see the same site or error.
       */
      static CallSiteLinker keep(int cell, Object v, LinkageError e) {
         cells.compareAndSet(cell, null, new CallSiteLinker(v, e));
         return (CallSiteLinker)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap with lookup, name and type, then checks that it returned a CallSite
       * whose target type equals the requested type in args[2]. Errors pass through; any other
       * throwable becomes a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object res = bootstrap.invokeWithArguments(args);
            if (!(res instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)res).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return res;
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters, the first a Lookup. It invokes the
       * bootstrap and passes the result through an identity handle for the class in args[2], which
       * casts it to that class.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * A LinkageError cause is returned as it is. Otherwise the error matching the exception kind
       * is chosen, defaulting to IncompatibleClassChangeError, with the original cause, or the
       * exception itself, set as its cause.
       */
      static LinkageError failure(ReflectiveOperationException x) {
         if (x.getCause() instanceof LinkageError) {
            return (LinkageError)x.getCause();
         } else {
            LinkageError r = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) {
               r = new IllegalAccessError(x.getMessage());
            }

            if (x instanceof NoSuchMethodException) {
               r = new NoSuchMethodError(x.getMessage());
            }

            if (x instanceof NoSuchFieldException) {
               r = new NoSuchFieldError(x.getMessage());
            }

            ((LinkageError)r).initCause(x.getCause() == null ? x : x.getCause());
            return (LinkageError)r;
         }
      }

      /**
       * Same unchecked rethrow as rethrow, used by the linking code to pass failures on unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
         throw (T)x;
      }
   }
}
