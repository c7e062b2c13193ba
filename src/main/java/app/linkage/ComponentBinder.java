/*
 * Draws a labelled clickable widget with two children: an indicator label and a rounded slider. It
 * also holds click and hover listeners, which other classes read through static accessors. The
 * String arguments for both children come from lazily linked call sites whose targets take an int
 * id and a long key. A reflective resolver turns a long key into a Class, Field or Method by
 * unpacking a descriptor into nameCache, and caches each result in resolvedCache. It also builds
 * method handles for mutable call sites that relink themselves on their first call, using those
 * two five-slot caches, filled by initTables, and a four-cell linkage table.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ComponentBinder extends ClickableWidget {
  /**
   * Listener stored by setHoverListener; it is read from outside through the static
   * getHoverListener accessor rather than used inside this class.
   */
  private Action2 hoverListener;
  /**
   * Rounded child placed on the right side of the widget by layoutContents; its action is a
   * CleanupTask2 built in the three-argument constructor.
   */
  private RoundedShape slider;
  private String label;
  /**
   * Per-slot cache shared by every resolver. A slot holding a String is still unresolved; once
   * resolved, it holds the Class, Field or Method that replaces the String, so later lookups skip
   * reflection.
   */
  private static final Object[] resolvedCache = new Object[5];
  private Action2 clickListener;
  private float scale;
  /**
   * Decoded descriptor text for each slot, written once by decodeIndex; a non-null entry means the
   * slot's text is already decoded.
   */
  private static final String[] nameCache = new String[5];
  /**
   * Field initializers run after super(parent) returns but before the constructor body, so the
   * indicator already exists when the body attaches its action and adds it as a child.
   */
  private LabelWidget2 indicator = new LabelWidget2(stringSite0(1355, 317537555774315L));
  
  static {
    // Runs after the two cache arrays above are allocated, because static initializers execute in
    // textual order; any resolve before this would see empty slots.
    initTables();
  }
  
  /**
   * Used as the first target of every site built by createCallSite. The last argument carries the
   * long key, which picks the member to bind. The site is relinked to the resolved handle so later
   * calls go straight to the member, and this first call is completed by spreading the collected
   * argument array into it.
   */
  private static Object dispatchCall(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
    MethodHandle handle;
    try {
      handle = resolveHandle(lookup, site, name, type, ((Long)args[args.length - 1]).longValue());
      // explicitCastArguments adapts the resolved handle to the site's exact type; setTarget would
      // reject a handle whose type differs.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));

      // The spreader takes the whole Object[] that the collector built, so the first call passes
      // exactly the arguments the caller supplied, key included.
      MethodHandle spreader = handle.asSpreader(java.lang.Object[].class, args.length);
      Object result = spreader.invoke(args);
      
      return result;
    } catch (Throwable thrown) {
      // Checked throwables from invoke leave unwrapped; see rethrow.
      throw rethrow(thrown);
    }
  }
  
  /**
   * Builds a MutableCallSite of the requested type. Its initial target is a static handle whose
   * type matches dispatchCall's parameters, with lookup, site, name and type bound in front. Each
   * call's arguments are gathered into one Object[] as the last parameter.
   */
  private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);

    try {
      MethodHandle bootstrap = bootstrapHandle1();
      // Collects all of the site's parameters into an Object[], matching the trailing Object[] of
      // the bootstrap type.
      MethodHandle target = bootstrap.asCollector(java.lang.Object[].class, type.parameterCount());

      // Prepends the four fixed values, so the handle then takes only the call's own arguments.
      target = MethodHandles.insertArguments(target, 0, new Object[] {lookup, site, name, type});
      target = MethodHandles.explicitCastArguments(target, type);
      site.setTarget(target);
      
      return site;
    } catch (Exception e) {
      // Any failure becomes a RuntimeException whose message ends with the site name and type,
      // keeping the original exception as its cause.
      StringBuilder message = new StringBuilder();
      message = message.append("").append(" : ");
      message = message.append(name).append(" : ");
      throw new RuntimeException(message.append(type.toString()).toString(), e);
    }
  }
  
  public ComponentBinder(Actor2 parent, String label) {
      // Uses a scale of 1.0 when none is given.
      this(parent, label, 1.0F);
  }
  
  @Override
  public void onAttach() {
    
  }
  
  /**
   * Picks the handle kind from the first character of the site name. 'j', 'Ù' and 'A' give
   * instance getter, instance setter and static getter. Any other character that still reaches the
   * field branch gives a static setter. For methods, 'é' binds virtually, 'r' statically, and any
   * other character uses findSpecial with the owner as the calling class.
   */
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
    char kind = name.charAt(0);

    Field field = null;
    Method method = null;
    try {
      MethodHandle handle;
      // Only these four characters take the field branch; every other character resolves a method
      // from the key.
      if (kind != 'j' && kind != '\u00d9' && kind != 'A' && kind != 'z') {
        method = resolveMethod(key);
        Class owner = method.getDeclaringClass();
        String memberName = method.getName();
        MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

        if (kind == '\u00e9') {
          handle = lookup.findVirtual(owner, memberName, memberType);
        } else if (kind == 'r') {
          handle = lookup.findStatic(owner, memberName, memberType);
        } else {
          handle = lookup.findSpecial(owner, memberName, memberType, owner);
        }
      } else {
        field = resolveField(key);
        Class owner = field.getDeclaringClass();
        String memberName = field.getName();
        Class fieldType = field.getType();

        if (kind == 'j') {
          handle = lookup.findGetter(owner, memberName, fieldType);
        } else if (kind == '\u00d9') {
          handle = lookup.findSetter(owner, memberName, fieldType);
        } else if (kind == 'A') {
          handle = lookup.findStaticGetter(owner, memberName, fieldType);
        } else {
          handle = lookup.findStaticSetter(owner, memberName, fieldType);
        }
      }
      
      // The site passes the long key as its last argument, but the member does not take it;
      // dropArguments inserts an ignored long at that position so the handle's arity matches the
      // site's.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] {Long.TYPE});
    } catch (Exception e) {
      // Wraps any lookup failure as exception class, the member if already resolved (or " null "),
      // and the exception text. No cause is attached.
      StringBuilder message = new StringBuilder();
      message = message.append(e.getClass().getName()).append(" : ");
      String member = field != null ? field.toString() : (method != null ? method.toString() : " null ");
      message = message.append(member).append(" : ");
      throw new RuntimeException(message.append(e.toString()).toString());
    }
  }
  
  /**
   * Returns the Class for a slot. If the slot still holds a String, loads the class named by the
   * decoded text and stores it over the String. Otherwise the cached entry is cast and returned,
   * as for slot 1, which initTables pre-fills with Integer.TYPE.
   */
  private static Class resolveClass(long key) {
    int index = decodeIndex(key);
    Object cached = resolvedCache[index];
    Class resolved;

    try {
      if (cached instanceof String) {
        // Class.forName uses the decoded name exactly as stored; a name it cannot load becomes a
        // RuntimeException with only the exception text.
        resolved = Class.forName(nameCache[index]);
        resolvedCache[index] = resolved;
        return resolved;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }

    resolved = (Class)cached;
    return resolved;
  }
  
  /**
   * Static accessor so code outside the instance can fetch the click listener.
   */
  static Action2 getClickListener(ComponentBinder binder) {
    return binder.clickListener;
  }
  
  @Override
  public void onDetach() {
    
  }
  
  static Action2 getHoverListener(ComponentBinder binder) {
    return binder.hoverListener;
  }
  
  /**
   * Scans only the class's own declared methods and returns the first one with an identical name,
   * return type and parameter classes. Types are compared with ==, so a subtype or boxed type does
   * not match; null means no match.
   */
  private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    Method[] methods = owner.getDeclaredMethods();
    int methodCount = methods.length;

    for(int i = 0; i < methodCount; i++) {
      Method method = methods[i];
      if (method.getName().equals(name) && method.getReturnType() == returnType) {
        Class[] actualTypes = method.getParameterTypes();

        if (actualTypes.length == parameterCount) {
          boolean matches = true;

          for(int j = 0; j < parameterCount; j++) {
            if (actualTypes[j] != parameterTypes[j]) {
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
  
  /**
   * The decoded descriptor has three parts separated by char 8: the owner key in base 36, the
   * field name, and the type key in base 36 running to the end. Each key is resolved recursively
   * through resolveClass.
   */
  private static Field resolveField(long key) {
    int index = decodeIndex(key);
    Object cached = resolvedCache[index];
    if (cached instanceof String) {
      String descriptor = nameCache[index];
      int separator = descriptor.indexOf(8);
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
      int nameStart = separator + 1;
      int nameEnd = descriptor.indexOf(8, nameStart);
      String fieldName = descriptor.substring(nameStart, nameEnd);
      int typeStart = nameEnd + 1;
      Class fieldType = resolveClass(Long.parseLong(descriptor.substring(typeStart), 36));
      Class current = owner;

      // Walks from the owner up the superclass chain. At each level it checks the class's own
      // fields, then each implemented interface recursively, stopping once java.lang.Object has
      // been searched. The first hit is cached in the slot.
      while(true) {
        Field field = findDeclaredField(current, fieldName, fieldType);
        if (field != null) {
          resolvedCache[index] = field;
          return field;
        }

        Class[] interfaces = current.getInterfaces();
        Field inherited;
        if (interfaces != null) {
          for(int i = 0; i < interfaces.length; i++) {
            inherited = findField(interfaces[i], fieldName, fieldType);
            if (inherited != null) {
              resolvedCache[index] = inherited;
              return inherited;
            }
          }
        }

        if (current.getName().equals("java.lang.Object")) {
          break;
        }

        current = current.getSuperclass();
        // A class without a superclass, such as an interface, continues from the class resolved
        // for this fixed key instead of ending the walk.
        if (current == null) {
          current = resolveClass(220949521863328L);
        }
      }

      // The field was not found anywhere in the chain; the message names the owner, type and
      // field.
      StringBuffer message = new StringBuffer();
      message = message.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
      message = message.append(fieldType.getName()).append(' ');
      throw new RuntimeException(message.append(fieldName).toString());
    } else {
      // Already resolved by an earlier call.
      return (Field)cached;
    }
  }
  
  // Decodes the packed name stored for the key into nameCache and returns its slot.
  private static int decodeIndex(long key) {
    // The top 18 bits select the cache slot; with five-slot arrays, only keys whose top bits are 0
    // to 4 stay in range.
    int index = (int)(key >>> 46);
    // Already decoded text is reused, so each slot is decoded at most once.
    if (nameCache[index] != null) {
      return index;
    }

    Object cached = resolvedCache[index];
    // A slot already holding a resolved object needs no decoding.
    if (!(cached instanceof String)) {
      return index;
    }

    int offset;
    // Bits 42 to 47 (six bits, 0 to 63) select a subtraction offset from this fixed table; value
    // 63 falls to the default branch.
    switch((int)(key >>> 42 & 63L)) {
      case 1:
        offset = 50;
        break;
      case 2:
        offset = 58;
        break;
      case 3:
        offset = 24;
        break;
      case 4:
        offset = 44;
        break;
      case 5:
        offset = 10;
        break;
      case 6:
        offset = 52;
        break;
      case 7:
        offset = 6;
        break;
      case 8:
        offset = 35;
        break;
      case 9:
        offset = 27;
        break;
      case 10:
        offset = 18;
        break;
      case 11:
        offset = 3;
        break;
      case 12:
        offset = 39;
        break;
      case 13:
        offset = 15;
        break;
      case 14:
        offset = 37;
        break;
      case 15:
        offset = 57;
        break;
      case 16:
        offset = 63;
        break;
      case 17:
        offset = 0;
        break;
      case 18:
        offset = 43;
        break;
      case 19:
        offset = 55;
        break;
      case 20:
        offset = 46;
        break;
      case 21:
        offset = 42;
        break;
      case 22:
        offset = 7;
        break;
      case 23:
        offset = 9;
        break;
      case 24:
        offset = 20;
        break;
      case 25:
        offset = 40;
        break;
      case 26:
        offset = 62;
        break;
      case 27:
        offset = 22;
        break;
      case 28:
        offset = 60;
        break;
      case 29:
        offset = 16;
        break;
      case 30:
        offset = 31;
        break;
      case 31:
        offset = 21;
        break;
      case 32:
        offset = 28;
        break;
      case 33:
        offset = 41;
        break;
      case 34:
        offset = 49;
        break;
      case 35:
        offset = 19;
        break;
      case 36:
        offset = 25;
        break;
      case 37:
        offset = 53;
        break;
      case 38:
        offset = 4;
        break;
      case 39:
        offset = 38;
        break;
      case 40:
        offset = 26;
        break;
      case 41:
        offset = 36;
        break;
      case 42:
        offset = 17;
        break;
      case 43:
        offset = 61;
        break;
      case 44:
        offset = 23;
        break;
      case 45:
        offset = 56;
        break;
      case 46:
        offset = 54;
        break;
      case 47:
        offset = 14;
        break;
      case 48:
        offset = 48;
        break;
      case 49:
        offset = 59;
        break;
      case 50:
        offset = 5;
        break;
      case 51:
        offset = 1;
        break;
      case 52:
        offset = 51;
        break;
      case 53:
        offset = 12;
        break;
      case 54:
        offset = 29;
        break;
      case 55:
        offset = 34;
        break;
      case 56:
        offset = 32;
        break;
      case 57:
        offset = 33;
        break;
      case 58:
        offset = 13;
        break;
      case 59:
        offset = 2;
        break;
      case 60:
        offset = 30;
        break;
      case 61:
        offset = 11;
        break;
      case 62:
        offset = 8;
        break;
      default:
        offset = 45;
        break;
      case 0:
        offset = 47;
    }

    int[] masks = new int[6];

    for(int i = 0; i < masks.length; i++) {
      // Splits the low 42 bits into six 7-bit groups, most significant first, and takes each minus
      // the offset modulo 128. For example, a group of 5 with offset 10 gives 5 - 10 = -5, then
      // +128 = 123.
      int mask = (int)(key >>> 7 * (5 - i) & 127L);

      mask -= offset;
      if (mask < 0) {
        mask += 128;
      }

      masks[i] = mask;
    }

    char[] chars = ((String)cached).toCharArray();

    // XORs each character with the masks in turn, cycling every six characters. A zero mask stops
    // decoding, leaving the rest of the characters unchanged.
    for(int i = 0; i < chars.length; i++) {
      int mask = masks[i % masks.length];
      if (mask == 0) {
        break;
      }

      chars[i] = (char) (chars[i] ^ mask);
    }

    nameCache[index] = new String(chars);
    return index;
  }
  
  /**
   * Fills the caches before any resolver runs. Slot 1 is stored as a resolved Class, so
   * decodeIndex skips it and resolveClass returns Integer.TYPE directly. The other slots start as
   * Strings to be decoded on first use.
   */
  private static void initTables() {
    Object[] cache = resolvedCache;

    cache[0] = "";
    cache[1] = Integer.TYPE;
    nameCache[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }
  
  /**
   * Returns this so calls can be chained.
   */
  public ComponentBinder setClickListener(Action2 action2) {
    this.clickListener = action2;
    return this;
  }
  
  @Override
  public void onReset() {
    
  }
  
  /**
   * Creates the slider, then stores label and scale, then wires each child's action and registers
   * it. The indicator forwards to this widget, and the slider's task also receives the parent.
   */
  public ComponentBinder(Actor2 parent, String label, float scale) {
      super(parent);
      this.slider = new RoundedShape(stringSite1(1356, 317537555774315L), 1.5D);
      this.label = label;
      this.scale = scale;
      this.indicator.setAction(new ListenerForwarder(this));
      this.addChildren(new Widget4[] { this.indicator });
      this.slider.setAction(new CleanupTask2(this, parent));
      this.addChildren(new Widget4[] { this.slider });
  }
  
  /**
   * Looks for the field among the class's own declared fields, then recursively in each interface,
   * depth first, in the order getInterfaces reports. It does not follow superclasses and returns
   * null when nothing matches.
   */
  private static Field findField(Class owner, String name, Class type) {
    Field field = findDeclaredField(owner, name, type);
    if (field != null) {
      return field;
    }

    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for(int i = 0; i < interfaces.length; i++) {
        field = findField(interfaces[i], name, type);
        if (field != null) {
          return field;
        }
      }
    }

    return null;
  }
  
  @Override
  public void onEvent(Event2 event2) {
  }
  
  /**
   * Draws the label, then positions both children from this widget's position and size. For
   * example, with getPosX 0 and getHeight 60, the label x is 18, the indicator x is 3 and the
   * slider x is 60 - 7.5 - 8 = 44.5.
   */
  @Override
  public void layoutContents() {
    TextRenderer3 renderer = createSurface(0.9D);
    Color textColor = ComponentBinder.palette.textColor;
    double textWidth = renderer.getWidth(this.label);
    // Offset equals half of getWidth minus half the text width. For example, posY 100, width 40
    // and text width 20 give 100 + 20 - 10 = 110.
    double y = this.getPosY() + this.getWidth() / 2.0D - textWidth / 2.0D;
    renderer.drawCenteredColoredText(this.label, this.getPosX() + 10.0D + 8.0D, y, textColor);
    this.indicator.setPosX(this.getPosX() + 5.0D - (double)2);
    this.indicator.setPosY(this.getPosY());
    this.indicator.setWidth(this.getWidth());
    this.slider.setPosX(this.getPosX() + this.getHeight() - 7.5D - 8.0D);
    this.slider.setPosY(this.getPosY());
    this.slider.setWidth(this.getWidth());
  }
  
  /**
   * Same matching as findMethod, but a class with no match has its interfaces searched
   * recursively, depth first. It returns null when none match.
   */
  private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    Method method = findMethod(owner, name, returnType, parameterCount, parameterTypes);
    if (method != null) {
      return method;
    }

    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for(int i = 0; i < interfaces.length; i++) {
        method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
        if (method != null) {
          return method;
        }
      }
    }

    return null;
  }
  
  /**
   * Returns this so calls can be chained.
   */
  public ComponentBinder setHoverListener(Action2 action2) {
    this.hoverListener = action2;
    return this;
  }
  
  /**
   * The descriptor holds the owner key, the method name, then one base-36 class key per type, each
   * followed by char 8. The last type is the return type and the ones before it are the
   * parameters. For example, owner, name, P1 and R give two types, so one parameter P1 and return
   * type R.
   */
  private static Method resolveMethod(long key) {
    int index = decodeIndex(key);
    Object cached = resolvedCache[index];
    if (cached instanceof String) {
      String descriptor = nameCache[index];
      int separator = descriptor.indexOf(8);
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
      int nameStart = separator + 1;
      int nameEnd = descriptor.indexOf(8, nameStart);
      String methodName = descriptor.substring(nameStart, nameEnd);
      int typeCount = -1;
      int position = nameEnd;

      // Counts separators after the name: each found separator adds one type. Every type therefore
      // needs a trailing separator, otherwise the substring below would get an end index of -1.
      do {
        typeCount++;
        position++;
      } while ((position = descriptor.indexOf(8, position)) > -1);

      int parameterCount = typeCount - 1;
      Class[] parameterTypes = new Class[parameterCount];
      Class returnType = null;
      int typeStart = nameEnd + 1;

      for(int i = 0; i < typeCount; i++) {
        int typeEnd = descriptor.indexOf(8, typeStart);
        // Every key is resolved into returnType, so when the loop ends it holds the last key, the
        // return type; earlier keys are also copied into parameterTypes.
        returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
        if (i < parameterCount) {
          parameterTypes[i] = returnType;
        }

        typeStart = typeEnd + 1;
      }

      Class current = owner;

      // First pass checks only the declared methods of each class up the superclass chain. It ends
      // at java.lang.Object, or where a class has no superclass.
      while(true) {
        Method method = findMethod(current, methodName, returnType, parameterCount, parameterTypes);
        if (method != null) {
          resolvedCache[index] = method;
          return method;
        }

        if (current.getName().equals("java.lang.Object")) {
          break;
        }

        current = current.getSuperclass();
        if (current == null) {
          // The result is discarded and the first pass ends here.
          resolveClass(220949521863328L);
          break;
        }
      }

      // Second pass searches every interface of each class in the chain, walking the interfaces'
      // own hierarchies recursively.
      Class searched = owner;

      while(true) {
        Class[] interfaces = searched.getInterfaces();
        if (interfaces != null) {
          for(int i = 0; i < interfaces.length; i++) {
            Method method = findMethodInHierarchy(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
            if (method != null) {
              resolvedCache[index] = method;
              return method;
            }
          }
        }

        if (searched.getName().equals("java.lang.Object")) {
          break;
        }

        searched = searched.getSuperclass();
        if (searched == null) {
          searched = resolveClass(220949521863328L);
        }
      }

      // Both passes failed; the message lists owner, return type, name and the parameter type
      // names separated by commas.
      StringBuffer message = new StringBuffer();
      message = message.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
      message = message.append(returnType.getName()).append(' ');
      message = message.append(methodName).append('(');
      int i = 0;

      while(i < parameterCount) {
        message = message.append(parameterTypes[i].getName());
        if (++i < parameterCount) {
          message = message.append(", ");
        }
      }

      message = message.append(')');
      throw new RuntimeException(message.toString());
    } else {
      return (Method)cached;
    }
  }
  
  /**
   * Linear scan of the class's own fields, requiring an exact name and an identical type class; it
   * returns null when none match.
   */
  private static Field findDeclaredField(Class owner, String name, Class type) {
    Field[] fields = owner.getDeclaredFields();
    int fieldCount = fields.length;

    for(int i = 0; i < fieldCount; i++) {
      Field field = fields[i];
      if (field.getName().equals(name) && field.getType() == type) {
        return field;
      }
    }

    return null;
  }
  
  /**
   * Throws the given throwable as an unchecked type, so checked exceptions pass through without
   * wrapping or a throws clause. The RuntimeException return type only lets callers write throw
   * rethrow(t); it never actually returns.
   */
  @SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)(thrown);
  }
  
  /**
   * Links cell 0 once, through bootstrapHandle0 and a site typed (int, long) to String, then calls
   * its current target with the id and key. A stored LinkageError is thrown again on every later
   * call.
   */
  private static String stringSite0(int id, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        // If threads race, keep stores only the first result, and every caller uses whichever
        // result won.
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }
  
  /**
   * Lazily looks up and caches the bootstrap handle in cell 1. Reflective failures are converted
   * into LinkageErrors and cached, so later calls throw the same error.
   */
  private static MethodHandle bootstrapHandle0() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ComponentBinder.class, "", bootstrapType0()), null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapType0() {
    Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType stringSiteType() {
    Class<?>[] parameters = new Class<?>[] { Integer.TYPE, Long.TYPE };
    return MethodType.methodType(String.class, parameters);
  }
  
  /**
   * Same caching pattern for cell 2, using the five-parameter type that createCallSite's collector
   * relies on.
   */
  private static MethodHandle bootstrapHandle1() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(ComponentBinder.class, "", bootstrapType1()), null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(2, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapType1() {
    Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  /**
   * Same as stringSite0 but stores its site in cell 3, so each helper links and keeps its own call
   * site.
   */
  private static String stringSite1(int id, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(3, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }
  
  /**
   * Holds a linked value or the LinkageError from linking it. Cells: 0 and 3 hold string sites,
   * and 1 and 2 hold bootstrap handles. A cell, once set, never changes.
   */
  private static final class CallSiteLinkage {
    static final AtomicReferenceArray<app.linkage.ComponentBinder.CallSiteLinkage> cells;
    final Object value;
    final LinkageError error;
    
    static {
      cells = new AtomicReferenceArray<>(4);
    }
    
    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static app.linkage.ComponentBinder.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet from null means the first stored entry wins, and the value read back
      // afterwards is always the winning entry.
      cells.compareAndSet(cell, null, new app.linkage.ComponentBinder.CallSiteLinkage(value, error));
      return cells.get(cell);
    }
    
    /**
     * Makes a cached failure resurface on each use rather than retrying the link.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }
    
    /**
     * Calls the bootstrap with lookup, name and type, requires a CallSite whose target type equals
     * the requested type (arguments[2]), and wraps non-Error throwables in BootstrapMethodError.
     */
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
    
    /**
     * Requires a bootstrap with at least two parameters, the first a Lookup. Its result is passed
     * through an identity handle of the class in arguments[2], which converts the result to that
     * class.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    /**
     * Maps a reflective exception to the matching LinkageError. A LinkageError cause is returned
     * as it is. Otherwise the later checks override the earlier ones, and the new error's cause is
     * the original cause, or the exception itself when it has none.
     */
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
    
    /**
     * Same unchecked rethrow as the outer rethrow, for use from the linking helpers.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }
}
