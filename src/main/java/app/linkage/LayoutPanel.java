/*
 * Builds a panel with a title bar and a body that holds a stack of wrapper panels, one per added
 * item, and draws two strings over the title bar on each tick. addItem and removeItem keep an
 * item-to-wrapper map and call rebuildChildren, which re-adds every wrapper to the stack in sorted
 * order, with DefaultResourceCache hosts before ViewHandler hosts. Several strings come from call
 * sites that CallLinkage links on first use and shares through six cells. A separate static group
 * resolves classes, methods and fields from descriptors held in two five-slot tables and binds
 * each to a MutableCallSite target on its first call.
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LayoutPanel extends Panel{

  /**
   * The title bar's width feeds both getPreferredHeight and the text placement in tick.
   */
  private final Panel titleBar= new Panel(100d, 8);
  private final Panel body= new Panel(100d, 90);
  /**
   * Maps each item to its wrapper panel. Because put replaces the value, adding an equal item
   * twice keeps only the newer wrapper.
   */
  private HashMap<ResourceCache, SettingsPanel3> wrappers= new HashMap<>();

  /**
   * Container that rebuildChildren fills. Its item count appears in the title text and its view
   * height feeds getPreferredHeight.
   */
  private ReflectiveLinker20 stack= new ReflectiveLinker20();

  public LayoutPanel(){
    super(96d, 16);
    // The property value is fetched through a lazily linked call site keyed by an index and a
    // long, not held as a literal.
    getProperties().b(linkedString0(2854, 348391776410968L));
    setDrawEnabled(false);
    titleBar.setDrawEnabled(false);
    titleBar.getProperties().d(true);

    body.getProperties().b(linkedString1(2855, 348391776410968L));
    // Body children in order: a FixedBox, then the stack that receives the wrappers.
    body.addChildren(new FixedBox(1, 2), stack);
    // Children are attached only after both title bar and body are configured.
    addChildren(titleBar, body);
  }

  /**
   * Returns the live map, not a copy. Changes made through it skip rebuildChildren, so the stack
   * does not reflect them until the next add or remove.
   */
  public HashMap<ResourceCache, SettingsPanel3> getEntries(){
    return wrappers;
  };

  @Override
  public double getPreferredWidth(){
    return 100d;
  }

  /* Runtime resolution of classes, methods and fields from encoded descriptors,
   * bound to mutable call sites on first use.
   */

  private static final Object[] resolvedCache= new Object[5];
  /**
   * Both arrays are indexed by slot. resolvedCache holds either a String still to be resolved or
   * the resolved Class, Method or Field. resolvedNames holds the decoded text once a slot has been
   * decoded.
   */
  private static final String[] resolvedNames= new String[5];
  static{
    // Fills the tables before any resolve call can read them.
    initTables();
  }

  // Decodes the cached descriptor at the index carried in the key by XOR with key-derived values.
  private static int decodeName(long key){
    // The top 18 bits of the key select the slot, so they must name one of the five slots or the
    // array access throws.
    int index= (int)(key >>> 46);
    // A slot that is already decoded, or no longer holds a String, is returned as is, so decoding
    // happens at most once per slot.
    if(resolvedNames[index] != null) return index;
    Object cached= resolvedCache[index];
    if(!(cached instanceof String)) return index;
    int base;
    // Bits 42 to 47 form a 6-bit selector. The table maps each of its 64 values to a base from 0
    // to 63.
    switch((int)((key >>> 42) & 0x3fL)){
      case 0:
        base= 39;
        break;
      case 1:
        base= 9;
        break;
      case 2:
        base= 1;
        break;
      case 3:
        base= 14;
        break;
      case 4:
        base= 0;
        break;
      case 5:
        base= 59;
        break;
      case 6:
        base= 33;
        break;
      case 7:
        base= 56;
        break;
      case 8:
        base= 19;
        break;
      case 9:
        base= 4;
        break;
      case 10:
        base= 42;
        break;
      case 11:
        base= 37;
        break;
      case 12:
        base= 48;
        break;
      case 13:
        base= 31;
        break;
      case 14:
        base= 3;
        break;
      case 15:
        base= 47;
        break;
      case 16:
        base= 51;
        break;
      case 17:
        base= 18;
        break;
      case 18:
        base= 57;
        break;
      case 19:
        base= 6;
        break;
      case 20:
        base= 63;
        break;
      case 21:
        base= 17;
        break;
      case 22:
        base= 49;
        break;
      case 23:
        base= 50;
        break;
      case 24:
        base= 20;
        break;
      case 25:
        base= 21;
        break;
      case 26:
        base= 23;
        break;
      case 27:
        base= 58;
        break;
      case 28:
        base= 11;
        break;
      case 29:
        base= 10;
        break;
      case 30:
        base= 12;
        break;
      case 31:
        base= 32;
        break;
      case 32:
        base= 26;
        break;
      case 33:
        base= 7;
        break;
      case 34:
        base= 35;
        break;
      case 35:
        base= 44;
        break;
      case 36:
        base= 43;
        break;
      case 37:
        base= 28;
        break;
      case 38:
        base= 53;
        break;
      case 39:
        base= 60;
        break;
      case 40:
        base= 55;
        break;
      case 41:
        base= 13;
        break;
      case 42:
        base= 2;
        break;
      case 43:
        base= 25;
        break;
      case 44:
        base= 62;
        break;
      case 45:
        base= 16;
        break;
      case 46:
        base= 46;
        break;
      case 47:
        base= 52;
        break;
      case 48:
        base= 5;
        break;
      case 49:
        base= 15;
        break;
      case 50:
        base= 36;
        break;
      case 51:
        base= 41;
        break;
      case 52:
        base= 24;
        break;
      case 53:
        base= 38;
        break;
      case 54:
        base= 27;
        break;
      case 55:
        base= 54;
        break;
      case 56:
        base= 8;
        break;
      case 57:
        base= 34;
        break;
      case 58:
        base= 22;
        break;
      case 59:
        base= 45;
        break;
      case 60:
        base= 40;
        break;
      case 61:
        base= 30;
        break;
      case 62:
        base= 29;
        break;
      default:
        base= 61;
        break;
    }
    int[] keys= new int[6];
    for(int k= 0; k < 6; k++){
      // Splits the low 42 bits into six 7-bit groups, with keys[0] taken from bits 35 to 41 and
      // keys[5] from bits 0 to 6. Each group minus the base is wrapped into 0 to 127. For example,
      // a group of 5 with a base of 9 gives -4, which becomes 124.
      int v= (int)((key >>> (7 * (5 - k))) & 0x7fL) - base;
      if(v < 0) v+= 128;
      keys[k]= v;
    }
    char[] chars= ((String)cached).toCharArray();
    for(int k= 0; k < chars.length; k++){
      int v= keys[k % keys.length];
      // A zero key value stops the XOR, leaving the remaining characters unchanged.
      if(v == 0) break;
      chars[k]^= v;
    }
    // The decoded text is kept in resolvedNames, while resolvedCache keeps the raw String until a
    // resolver replaces it with the resolved member.
    resolvedNames[index]= new String(chars);
    return index;
  }

  /**
   * Resolves a slot to a Class and caches it. A slot that already holds an object is cast and
   * returned.
   */
  private static Class resolveClass(long key){
    Class c= null;
    int i= decodeName(key);
    Object cached= resolvedCache[i];
    try{
      if(cached instanceof String){
        c= Class.forName(resolvedNames[i]);
        resolvedCache[i]= c;
        return c;
      }
    }catch(Exception e){
      // Only the text of the load failure survives. The original exception is not attached as the
      // cause.
      throw new RuntimeException(e.toString());
    }
    c= (Class)cached;
    return c;
  }

  /**
   * Matches only methods declared directly on cls, private ones included. Name, return type and
   * each parameter type must be identical classes, with no subtype matching. Returns the first
   * match in getDeclaredMethods order, or null.
   */
  private static Method findDeclaredMethod(Class cls, String name, Class retType, int paramCount, Class[] paramTypes){
    Method[] methods= cls.getDeclaredMethods();
    for(Method m : methods){
      if(m.getName().equals(name) && m.getReturnType() == retType){
        Class[] mp= m.getParameterTypes();
        if(mp.length == paramCount){
          boolean match= true;
          for(int k= 0; k < paramCount; k++){
            if(mp[k] != paramTypes[k]){
              match= false;
              break;
            }
          }
          if(match){
            return m;
          }
        }
      }
    }
    return null;
  }

  /**
   * Searches cls, then its superinterfaces depth-first. Superclasses are not visited here.
   */
  private static Method findMethodInHierarchy(Class cls, String name, Class retType, int paramCount, Class[] paramTypes){
    Method m= findDeclaredMethod(cls, name, retType, paramCount, paramTypes);
    if(m != null) return m;
    Class[] ifaces= cls.getInterfaces();
    if(ifaces != null){
      for(int k= 0; k < ifaces.length; k++){
        Method res= findMethodInHierarchy(ifaces[k], name, retType, paramCount, paramTypes);
        if(res != null) return res;
      }
    }
    return null;
  }

  // Descriptor layout: owner class, method name, parameter types, then return type, separated by '\b'.
  private static Method resolveMethod(long key){
    int i= decodeName(key);
    Object cached= resolvedCache[i];
    if(cached instanceof String){
      String meta= resolvedNames[i];
      int pos= 0;
      int end= meta.indexOf(8);
      String clsStr= meta.substring(pos, end);
      Class classParent= resolveClass(Long.parseLong(clsStr, 36));
      pos= end + 1;
      end= meta.indexOf(8, pos);
      String methodName= meta.substring(pos, end);
      int paramsCount= -1;
      int tempPos= end;
      // Counts the separators after the name, that is, the number of type tokens including the
      // return type. Each token, the last one too, must end with '\b'. For example, "C\bn\bP\bR\b"
      // gives paramsCount 2: one parameter P and return type R.
      do{
        paramsCount++ ;
      }while((tempPos= meta.indexOf(8, tempPos + 1)) > -1);
      Class[] paramTypes= new Class[paramsCount - 1];
      Class returnType= null;
      pos= end + 1;
      for(int k= 0; k < paramsCount; k++ ){
        end= meta.indexOf(8, pos);
        String typeStr= meta.substring(pos, end);
        Class type= resolveClass(Long.parseLong(typeStr, 36));
        // Every token except the last is a parameter type. The last one is the return type.
        if(k < paramsCount - 1){
          paramTypes[k]= type;
        }else{
          returnType= type;
        }
        pos= end + 1;
      }
      Class cls= classParent;
      // First pass: methods declared on the owner and each of its superclasses up to
      // java.lang.Object.
      while(true){
        Method m= findDeclaredMethod(cls, methodName, returnType, paramsCount - 1, paramTypes);
        if(m != null){
          resolvedCache[i]= m;
          return m;
        }
        if(cls.getName().equals("java.lang.Object")) break;
        Class super0= cls.getSuperclass();
        if(super0 == null){
          // When the chain ends without reaching Object, the class for this key is resolved and
          // the superclass pass stops.
          resolveClass(251599676481943L);
          break;
        }
        cls= super0;
      }
      cls= classParent;
      // Second pass: the interfaces of each class on the same chain. The first match is cached in
      // the slot.
      while(true){
        Class[] interfaces= cls.getInterfaces();
        if(interfaces != null){
          for(int j= 0; j < interfaces.length; j++ ){
            Method res= findMethodInHierarchy(interfaces[j], methodName, returnType, paramsCount - 1, paramTypes);
            if(res != null){
              resolvedCache[i]= res;
              return res;
            }
          }
        }
        if(cls.getName().equals("java.lang.Object")) break;
        Class super0= cls.getSuperclass();
        if(super0 == null){
          // An owner with no superclass continues the walk from the class this key resolves to.
          super0= resolveClass(251599676481943L);
        }
        cls= super0;
      }
      // No match in either pass ends in a RuntimeException that spells out the signature that was
      // sought.
      StringBuffer err= new StringBuffer();
      err.append("NoSuchMethodException in ").append(classParent.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
      for(int k= 0; k < paramsCount - 1; k++ ){
        err.append(paramTypes[k].getName());
        if(k + 1 < paramsCount - 1) err.append(", ");
      }
      err.append(')');
      throw new RuntimeException(err.toString());
    }else{
      return (Method)cached;
    }
  }

  /**
   * Exact name and exact field type, declared directly on cls only. Returns null if no field
   * matches.
   */
  private static Field findDeclaredField(Class cls, String name, Class type){
    Field[] fields= cls.getDeclaredFields();
    for(Field f : fields){
      if(f.getName().equals(name) && f.getType() == type){
        return f;
      }
    }
    return null;
  }

  private static Field findFieldInHierarchy(Class cls, String name, Class type){
    Field f= findDeclaredField(cls, name, type);
    if(f != null) return f;
    Class[] ifaces= cls.getInterfaces();
    if(ifaces != null){
      for(int i= 0; i < ifaces.length; i++ ){
        Field res= findFieldInHierarchy(ifaces[i], name, type);
        if(res != null) return res;
      }
    }
    return null;
  }

  // Descriptor layout: owner class, field name, field type, separated by '\b'.
  private static Field resolveField(long key){
    int i= decodeName(key);
    Object cached= resolvedCache[i];
    if(cached instanceof String){
      String meta= resolvedNames[i];
      int pos= 0;
      int end= meta.indexOf(8);
      String clsStr= meta.substring(pos, end);
      Class owner= resolveClass(Long.parseLong(clsStr, 36));
      pos= end + 1;
      end= meta.indexOf(8, pos);
      String fieldName= meta.substring(pos, end);
      pos= end + 1;
      String typeStr= meta.substring(pos);
      Class type= resolveClass(Long.parseLong(typeStr, 36));
      Class cls= owner;
      // A single walk that checks declared fields, then the interfaces of the class, then moves to
      // the superclass, so a superclass field is found only after every interface above the
      // current class.
      while(true){
        Field f= findDeclaredField(cls, fieldName, type);
        if(f != null){
          resolvedCache[i]= f;
          return f;
        }
        Class[] ifaces= cls.getInterfaces();
        if(ifaces != null){
          for(int k= 0; k < ifaces.length; k++ ){
            Field res= findFieldInHierarchy(ifaces[k], fieldName, type);
            if(res != null){
              resolvedCache[i]= res;
              return res;
            }
          }
        }
        if(cls.getName().equals("java.lang.Object")) break;
        Class super0= cls.getSuperclass();
        if(super0 == null){
          super0= resolveClass(251599676481943L);
        }
        cls= super0;
      }
      StringBuffer err= new StringBuffer();
      err.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(fieldName);
      throw new RuntimeException(err.toString());
    }else{
      return (Field)cached;
    }
  }

  /**
   * The first character of callName selects the handle kind. The four char codes marked in the
   * condition pick a field accessor, 'u' picks virtual, 'o' picks static, and any other character
   * picks findSpecial with the owner as the special caller.
   */
  private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String callName, MethodType type, long key){
    char kind= callName.charAt(0);
    MethodHandle target= null;
    Field f= null;
    Method m= null;
    try{
      if(kind == /* getField */0xCE || kind == /* putField */0xF5 || kind == /* getStatic */0xD8 || kind == /* putStatic */0x72){
        f= resolveField(key);
        Class owner= f.getDeclaringClass();
        String name= f.getName();
        Class fieldType= f.getType();

        if(kind == /* getField */0xCE){
          target= lookup.findGetter(owner, name, fieldType);
        }else if(kind == /* putField */0xF5){
          target= lookup.findSetter(owner, name, fieldType);
        }else if(kind == /* getStatic */0xD8){
          target= lookup.findStaticGetter(owner, name, fieldType);
        }else{
          target= lookup.findStaticSetter(owner, name, fieldType);
        }
      }else{
        m= resolveMethod(key);
        Class owner= m.getDeclaringClass();
        String name= m.getName();
        // The lookup type is rebuilt from the resolved method itself, not from the call-site type.
        MethodType realType= MethodType.methodType(m.getReturnType(), m.getParameterTypes());

        if(kind == /* invokeVirtual */'u'){
          target= lookup.findVirtual(owner, name, realType);
        }else if(kind == /* invokeStatic */'o'){
          target= lookup.findStatic(owner, name, realType);
        }else{
          target= lookup.findSpecial(owner, name, realType, owner);
        }
      }
      int anchorIndex= type.parameterCount() - 1;
      // The call-site type ends with a long key that the target does not use, so that trailing
      // position is dropped. For example, a getter (Object)T at a site of type (Object,long)T gets
      // the long dropped at index 1.
      return MethodHandles.dropArguments(target, anchorIndex, long.class);
    }catch(Exception e){
      StringBuilder msg= new StringBuilder();
      msg.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(e.toString());
      throw new RuntimeException(msg.toString());
    }
  }

  /**
   * The new site starts with a stub that packs all call arguments into an Object[] and passes
   * them, after the prebound lookup, site, name and type, to bootstrapHandle1's handle. The cast
   * restores the site's own type.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String callName, MethodType type){
    MutableCallSite site= new MutableCallSite(type);
    try{
      MethodType stubType= type;
      MethodHandle stub= bootstrapHandle1().asCollector(Object[].class, stubType.parameterCount());
      stub= MethodHandles.insertArguments(stub, 0, lookup, site, callName, type);
      stub= MethodHandles.explicitCastArguments(stub, type);
      site.setTarget(stub);
      return site;
    }catch(Exception e){
      throw new RuntimeException("" + " : " + callName + " : " + type.toString(), e);
    }
  }

  static private Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String callName, MethodType type, Object[] args){
    try{
      // The key is always the last call argument and must be a Long.
      MethodHandle impl= createHandle(lookup, site, callName, type, ((Long)args[args.length - 1]).longValue());
      // The site is relinked before the first call completes, so later calls go straight to the
      // resolved target.
      site.setTarget(MethodHandles.explicitCastArguments(impl, type));
      // The first call itself is served by spreading the collected arguments into the new handle.
      return impl.asSpreader(Object[].class, args.length).invoke(args);
    }catch(Throwable t){
      // Rethrows the original Throwable unwrapped, checked ones included.
      throw rethrowUnchecked(t);
    }
  }

  /**
   * Slot 1 starts already resolved to int.class with its name present, so decodeName skips it.
   * Slots 0, 2, 3 and 4 start as Strings and are decoded and replaced on their first successful
   * resolve.
   */
  private static void initTables(){
    String[] names= resolvedNames;
    Object[] objs= resolvedCache;
    objs[0]= "";
    objs[1]= int.class;
    names[1]= "java/lang/Integer";
    objs[2]= "";
    objs[3]= "";
    objs[4]= "";
  }

  /**
   * Returns its argument so a catch block can write throw passThrough(e).
   */
  private static GameException passThrough(GameException b){
    return b;
  }

  @Override
  public double getPreferredHeight(){
    // Sums the title bar's getWidth(), the stack's view height and 2.
    return titleBar.getWidth() + (stack.getViewHeight() + 2.0);
  }

  /**
   * A DefaultResourceCache gets a ModelPanel. Any other item is cast to ViewHandler, so a non-null
   * item of another type throws ClassCastException.
   */
  public void addItem(ResourceCache item){
    SettingsPanel3 wrapper;
    if(item instanceof DefaultResourceCache){
      wrapper= new ModelPanel((DefaultResourceCache)item);
    }else{
      wrapper= new ViewPanel((ViewHandler)item);
    }
    wrappers.put(item, wrapper);
    // Rebuilds on every add, so the stack order always follows the sorted order.
    rebuildChildren();
  }

  public void removeItem(ResourceCache item){
    SettingsPanel3 wrapper= wrappers.remove(item);
    // Removing an item that has no wrapper leaves the stack untouched.
    if(wrapper == null) return;
    rebuildChildren();
  }

  @Override
  public void tick(){
    // The superclass tick runs before the title text is drawn.
    super.tick();
    TextRenderer3 v= createSurface2(0.7);
    String leftContext= stack.countItems() + linkedString2(2856, 348391776410968L);
    String rightContext= linkedString3(2857, 348391776410968L);
    // The second string starts one unit past the first string's measured width, plus the shared
    // one-unit margin.
    double leftContextOffset= v.getStringWidth(leftContext) + 1;
    // A single offset from the title bar's width and the second string's width sets the vertical
    // position of both strings.
    double rightContextOffset= (titleBar.getWidth() - v.getWidth(rightContext)) / 2;
    v.drawCenteredColoredText(leftContext, titleBar.getPosX() + 1, titleBar.getPosY() + rightContextOffset, Defaults.primaryColor);
    v.drawCenteredColoredText(rightContext, titleBar.getPosX() + leftContextOffset + 1, titleBar.getPosY() + rightContextOffset, Defaults.secondaryColor);
  }

  public void rebuildChildren(){
    List<SettingsPanel3> entries= new ArrayList<>(wrappers.values());
    // Sorts a snapshot of the wrappers by the value of getHost().c().n(). The map itself has no
    // order.
    entries.sort(Comparator.comparing(p -> p.getHost().c().n()));
    List<Widget4> modelPanels= new ArrayList<>();
    // Two passes keep the sorted order within each group: DefaultResourceCache hosts first, then
    // ViewHandler hosts. A wrapper whose host passes both checks is added twice, and one passing
    // neither is left out.
    for(SettingsPanel3 w : entries){
      try{
        if(w.getHost() instanceof DefaultResourceCache) modelPanels.add(w);
      }catch(GameException e){
        throw passThrough(e);
      }
    }
    for(SettingsPanel3 w : entries){
      try{
        if(w.getHost() instanceof ViewHandler) modelPanels.add(w);
      }catch(GameException e){
        throw passThrough(e);
      }
    }
    // Existing children are removed through removeHiddenChildren before the new ordered list is
    // added.
    stack.removeHiddenChildren();
    stack.addChildren(modelPanels.toArray(new Widget4[0]));

  }

  /**
   * Stores each lazily linked value or link failure once. Cells 0, 2, 4 and 5 hold the string call
   * sites, 1 holds bootstrapHandle0's handle, and 3 holds bootstrapHandle1's handle.
   */
  private static final class CallLinkage{
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(6);

    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error){
      this.value = value;
      this.error = error;
    }

    static CallLinkage keep(int cell, Object value, LinkageError error){
      // compareAndSet from null means the first record stored wins. Threads that raced read back
      // that same record instead of their own.
      cells.compareAndSet(cell, null, new CallLinkage(value, error));
      return cells.get(cell);
    }

    Object get(){
      if(error != null){
        // A stored failure is rethrown on every later use, so linking is never retried.
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] must be the expected site type. The bootstrap result has to be a CallSite whose
     * target has exactly that type. Errors pass through unchanged, and any other Throwable becomes
     * a BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments){
      try{
        Object made = bootstrap.invokeWithArguments(arguments);
        if(!(made instanceof CallSite)){
          throw new ClassCastException();
        }
        if(!((CallSite)made).getTarget().type().equals(arguments[2])){
          throw new WrongMethodTypeException();
        }
        return made;
      }catch(Error error){
        throw error;
      }catch(Throwable thrown){
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments){
      try{
        // Requires a bootstrap that takes at least two parameters with a Lookup first. The result
        // then passes through an identity handle of the class in arguments[2], which casts it to
        // that type.
        if(bootstrap.type().parameterCount() < 2 ||
           bootstrap.type().parameterType(0) != MethodHandles.Lookup.class){
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2])
                            .invoke(bootstrap.invokeWithArguments(arguments));
      }catch(Error error){
        throw error;
      }catch(Throwable thrown){
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * An existing LinkageError cause is returned as is. Otherwise the exception maps to the
     * matching error type, with IncompatibleClassChangeError for any other kind, and the cause is
     * its own cause or the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException thrown){
      if(thrown.getCause() instanceof LinkageError){
        return (LinkageError)thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if(thrown instanceof IllegalAccessException){
        error = new IllegalAccessError(thrown.getMessage());
      }
      if(thrown instanceof NoSuchMethodException){
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if(thrown instanceof NoSuchFieldException){
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Same unchecked rethrow as rethrowUnchecked. The declared return type only lets callers write
     * throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T{
      throw (T)thrown;
    }
  }

  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T{
    throw (T)t;
  }

  /**
   * Links cell 0 on first use. Later calls reuse the stored site or rethrow the stored link
   * failure.
   */
  private static String linkedString0(int index, long key){
    CallLinkage linked = CallLinkage.cells.get(0);
    if(linked == null){
      try{
        linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
      }catch(LinkageError error){
        linked = CallLinkage.keep(0, null, error);
      }
    }
    try{
      // The (String) cast and the int and long arguments make the call's exact type
      // (int,long)String, which must match stringSiteType or invokeExact throws
      // WrongMethodTypeException.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    }catch(Throwable thrown){
      throw CallLinkage.pass(thrown);
    }
  }

  /**
   * Looks up a static bootstrap on LayoutPanel with the name shown and type bootstrapType0, once.
   * Lookup failures become LinkageErrors kept in cell 1.
   */
  private static MethodHandle bootstrapHandle0(){
    CallLinkage linked = CallLinkage.cells.get(1);
    if(linked == null){
      try{
        linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(LayoutPanel.class, "", bootstrapType0()), null);
      }catch(ReflectiveOperationException error){
        linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
      }catch(LinkageError error){
        linked = CallLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType0(){
    Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType stringSiteType(){
    Class<?>[] parameters = new Class[]{int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Same scheme as linkedString0 with its own site in cell 2, sharing bootstrapHandle0.
   */
  private static String linkedString1(int index, long key){
    CallLinkage linked = CallLinkage.cells.get(2);
    if(linked == null){
      try{
        linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
      }catch(LinkageError error){
        linked = CallLinkage.keep(2, null, error);
      }
    }
    try{
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    }catch(Throwable thrown){
      throw CallLinkage.pass(thrown);
    }
  }

  /**
   * Looks up a static method on LayoutPanel with the name shown and type invokeSiteType, once. The
   * handle or the mapped failure is kept in cell 3.
   */
  private static MethodHandle bootstrapHandle1(){
    CallLinkage linked = CallLinkage.cells.get(3);
    if(linked == null){
      try{
        linked = CallLinkage.keep(3, MethodHandles.lookup().findStatic(LayoutPanel.class, "", invokeSiteType()), null);
      }catch(ReflectiveOperationException error){
        linked = CallLinkage.keep(3, null, CallLinkage.failure(error));
      }catch(LinkageError error){
        linked = CallLinkage.keep(3, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType invokeSiteType(){
    // Matches the prebound lookup, site, name and type in bootstrap, followed by the collected
    // arguments.
    Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Same scheme as linkedString0 with its own site in cell 4.
   */
  private static String linkedString2(int index, long key){
    CallLinkage linked = CallLinkage.cells.get(4);
    if(linked == null){
      try{
        linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
      }catch(LinkageError error){
        linked = CallLinkage.keep(4, null, error);
      }
    }
    try{
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    }catch(Throwable thrown){
      throw CallLinkage.pass(thrown);
    }
  }

  /**
   * Same scheme as linkedString0 with its own site in cell 5.
   */
  private static String linkedString3(int index, long key){
    CallLinkage linked = CallLinkage.cells.get(5);
    if(linked == null){
      try{
        linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
      }catch(LinkageError error){
        linked = CallLinkage.keep(5, null, error);
      }
    }
    try{
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    }catch(Throwable thrown){
      throw CallLinkage.pass(thrown);
    }
  }

}
