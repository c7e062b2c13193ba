/*
 * Builds a module frame with a text input, a slider, a hidden row holding one button wired to an
 * ActionBinder, a scrolling list of rule rows, and a message line that clears itself after a
 * while. The remaining code resolves classes, fields and methods at run time from encoded long
 * keys. Each key selects a slot shared by memberCache and decodedNames, and that slot's entry is
 * XOR-decoded once and then replaced by the resolved member. The strings shown in the panel come
 * from call sites created lazily through CallLinkage cells. The first call on such a site goes
 * through a collector, which resolves a method handle, relinks the site to it and invokes it.
 * CallLinkage keeps the first stored result or error per cell in an AtomicReferenceArray, so
 * concurrent first calls all see one outcome.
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

public class MainPanel extends ModuleFrame
{
  // Holds either an encoded entry or the class, method or field it resolves to.
  private static final Object[] memberCache = new Object[5];
  /**
   * Shared with other code through getGate and checked by updateLayout to decide when the message
   * line is cleared.
   */
  private final Timer timer = new Timer();
  /**
   * The list that addItem appends rows to and removeItem searches.
   */
  private final ScrollPane listScroll;
  private final TextElement messageText;
  /**
   * Filled by decodeIndex; a non-null slot means the entry at that index has already been decoded
   * and is never decoded again.
   */
  private static final String[] decodedNames = new String[5];
  
  /**
   * Must run before any key is resolved, because decodeIndex and the resolvers read both tables.
   */
  static
  {
    initTables2();
  }
  
  /**
   * Depth-first search: the given type's own declared methods first, then each super-interface in
   * getInterfaces order, recursing. The first match wins; the result is null when nothing in the
   * interface tree matches.
   */
  private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes)
  {
    Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
    if (method != null) {
      return method;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null)
    {
      for (int i = 0; i < interfaces.length; i++)
      {
        Method inherited = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
        if (inherited != null) {
          return inherited;
        }
      }
    }
    return null;
  }
  
  /**
   * Static accessor for the message line, so code outside the panel can set text that updateLayout
   * later shows and clears.
   */
  static TextElement getNotice(MainPanel panel)
  {
    return panel.messageText;
  }
  
  /**
   * Matches the name exactly and the type by identity, so a field declared with a subtype or
   * supertype of the requested type is not found. Only fields declared directly on this class are
   * checked.
   */
  private static Field findDeclaredField(Class owner, String name, Class type)
  {
    for (Field field : owner.getDeclaredFields()) {
      if ((field.getName().equals(name)) && 
        (field.getType() == type)) {
        return field;
      }
    }
    return null;
  }
  
  public MainPanel()
  {
    super(Strings.text(5412), false);
    
    getChildContainer().setLayout(new Constraints(0.0D, 0.0D, 5000, 1, new Margins(0, 0, 0, 0)));
    setWidth(100.0D);
    setHeight(20.0D);
    
    // The sorter service is handed to the button's ActionBinder; ClientSession makes its own
    // lookup of the same service.
    CandidateSorter sorter = Client.context.getServices().get(CandidateSorter.class);
    
    OutlinedBox box = new OutlinedBox(false);
    
    box.setLayout(new Constraints(0.0D, 3.0D, 5000, 1, new Margins(0, 2, 2, 2)));
    box.setWidth(getWidth());
    
    addComponent(box);
    
    // With the panel width set to 100 and the box taking that width, the shared child width is
    // 100.
    double width = box.getWidth() - 0.0D;
    
    // Session, input, slider and button row are all sized to the same inner width so they line up
    // in the box.
    ClientSession session = new ClientSession(Client.context.getServices().get(CandidateSorter.class));
    box.addChild(session).setWidth(width);
    
    TextInput input = new TextInput(64);
    input.setWidth(width);
    input.setHeight(12.0D);
    // All five UI strings pass through the decoder call sites, each with its own index and the
    // same key.
    input.setText(decodeText(5413, 340665841089656L));
    box.addChild(input);
    
    SliderWidget slider = new SliderWidget(10.0D, 1.0D, "", 
      decodeHintText(5414, 340665841089656L), decodeTooltip(5415, 340665841089656L));
    // The value is clamped to the slider's range rather than stored as given.
    slider.setClampedValue(1.0D);
    slider.setWidth(width);
    slider.setHeight(8.000000E+000D);
    box.addChild(slider);
    
    OutlinedBox buttonRow = new OutlinedBox(false);
    // The row starts hidden, so the button inside it is not shown until something makes the row
    // visible.
    buttonRow.setVisible(false);
    buttonRow.addChildren(MainPanel.DEFAULTS);
    buttonRow.setLayout(new Constraints(2.0D, 0.0D, 1, 2, new Margins(0, 0, 0, 0)));
    buttonRow.setWidth(width);
    box.addChild(buttonRow);
    
    ShadowBox button = new ShadowBox(decodeTitle(5416, 340665841089656L), true);
    
    // Half the row width minus a gap; a 100-wide row gives a 48-wide button.
    button.setWidth(buttonRow.getWidth() / 2.0D - 2.0D);
    button.setHeight(12.0D);
    button.getLabel().setVisible(false);
    button.setLabel(decodeCaption(5417, 340665841089656L));
    
    // The handler gets this panel and the input field, so it can read the entered text and report
    // back through the panel.
    button.setHandler(new ActionBinder(this, input, sorter));
    
    buttonRow.addChild(button);
    
    this.listScroll = new ScrollPane(false);
    
    this.listScroll.setHeight(80.0D);
    this.listScroll.setWidth(width - 0.0D);
    
    addComponent(this.listScroll);
    
    // Starts inactive; updateLayout switches it on once it holds text.
    this.messageText = new TextElement("", IntConstants.ONE, 0.80000000000000004D);
    this.messageText.setWidth(width);
    this.messageText.setHeight(15.0D);
    this.messageText.setActive(false);
    addComponent(this.messageText);
  }
  
  /**
   * Exposes the clear-timer so callers can reset it when they post a new message and get the full
   * delay.
   */
  static Timer getGate(MainPanel panel)
  {
    return panel.timer;
  }
  
  /**
   * Fallback target that bootstrap installs on every new call site. The last collected argument
   * must be the Long key. The method resolves the handle for that key, makes it the site's
   * permanent target, then serves the current call itself. Later calls then go straight to the
   * resolved member.
   */
  private static Object relink(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments)
  {
    try
    {
      MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)arguments[(arguments.length - 1)]).longValue());
      // The cast adapts the resolved handle to the site's exact type. Without it, setTarget would
      // throw whenever primitive or reference types differ only by conversion.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // Spreads the collected Object[] back into single arguments so this first call gets the same
      // result later direct calls will.
      return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    }
    catch (Throwable thrown)
    {
      // Throws any Throwable unchecked, so checked exceptions from the target reach the caller
      // unwrapped.
      throw sneakyThrow(thrown);
    }
  }
  
  // Decodes the table entry selected by the key once and returns its index.
  private static int decodeIndex(long key)
  {
    // The top 18 bits are the slot index; a key whose index is 5 or more overflows the five-slot
    // tables.
    int index = (int)(key >>> 46);
    if (decodedNames[index] != null) {
      return index;
    }
    Object entry = memberCache[index];
    // A slot that already holds a Class, Method or Field has nothing left to decode.
    if (!(entry instanceof String)) {
      return index;
    }
    int offset = 0;
    // Bits 42 to 47 pick one of 64 offsets; selector 63 falls to the default of 27.
    switch ((int)(key >>> 42 & 0x3FL))
    {
    case 0: 
      offset = 61;
      break;
    case 1: 
      offset = 15;
      break;
    case 2: 
      offset = 30;
      break;
    case 3: 
      offset = 0;
      break;
    case 4: 
      offset = 23;
      break;
    case 5: 
      offset = 44;
      break;
    case 6: 
      offset = 32;
      break;
    case 7: 
      offset = 49;
      break;
    case 8: 
      offset = 3;
      break;
    case 9: 
      offset = 53;
      break;
    case 10: 
      offset = 52;
      break;
    case 11: 
      offset = 19;
      break;
    case 12: 
      offset = 35;
      break;
    case 13: 
      offset = 1;
      break;
    case 14: 
      offset = 21;
      break;
    case 15: 
      offset = 63;
      break;
    case 16: 
      offset = 4;
      break;
    case 17: 
      offset = 38;
      break;
    case 18: 
      offset = 14;
      break;
    case 19: 
      offset = 57;
      break;
    case 20: 
      offset = 37;
      break;
    case 21: 
      offset = 48;
      break;
    case 22: 
      offset = 11;
      break;
    case 23: 
      offset = 55;
      break;
    case 24: 
      offset = 41;
      break;
    case 25: 
      offset = 22;
      break;
    case 26: 
      offset = 24;
      break;
    case 27: 
      offset = 17;
      break;
    case 28: 
      offset = 18;
      break;
    case 29: 
      offset = 36;
      break;
    case 30: 
      offset = 56;
      break;
    case 31: 
      offset = 47;
      break;
    case 32: 
      offset = 34;
      break;
    case 33: 
      offset = 43;
      break;
    case 34: 
      offset = 2;
      break;
    case 35: 
      offset = 40;
      break;
    case 36: 
      offset = 7;
      break;
    case 37: 
      offset = 46;
      break;
    case 38: 
      offset = 59;
      break;
    case 39: 
      offset = 58;
      break;
    case 40: 
      offset = 25;
      break;
    case 41: 
      offset = 13;
      break;
    case 42: 
      offset = 6;
      break;
    case 43: 
      offset = 33;
      break;
    case 44: 
      offset = 5;
      break;
    case 45: 
      offset = 62;
      break;
    case 46: 
      offset = 29;
      break;
    case 47: 
      offset = 26;
      break;
    case 48: 
      offset = 50;
      break;
    case 49: 
      offset = 39;
      break;
    case 50: 
      offset = 51;
      break;
    case 51: 
      offset = 10;
      break;
    case 52: 
      offset = 9;
      break;
    case 53: 
      offset = 45;
      break;
    case 54: 
      offset = 8;
      break;
    case 55: 
      offset = 31;
      break;
    case 56: 
      offset = 42;
      break;
    case 57: 
      offset = 54;
      break;
    case 58: 
      offset = 28;
      break;
    case 59: 
      offset = 60;
      break;
    case 60: 
      offset = 16;
      break;
    case 61: 
      offset = 20;
      break;
    case 62: 
      offset = 12;
      break;
    default: 
      offset = 27;
      break;
    }
    int shift = offset;
    // Six 7-bit fields from the low 42 bits, highest first, each minus the offset and wrapped into
    // 0 to 127. For example, a field of 5 with offset 15 gives 5 - 15 = -10, and adding 128 gives
    // 118.
    int[] keys = new int[6];
    for (int m = 0; m < 6; m++)
    {
      int value = (int)(key >>> 7 * (5 - m) & 0x7FL) - shift;
      if (value < 0) {
        value += 128;
      }
      keys[m] = value;
    }
    char[] chars = ((String)entry).toCharArray();
    // Characters are XORed with the six values in turn, cycling every six characters.
    for (int m = 0; m < chars.length; m++)
    {
      int value = keys[(m % keys.length)];
      // A zero value stops decoding, so every character from that position on is kept as stored.
      if (value == 0) {
        break;
      }
      chars[m] = ((char)(chars[m] ^ value));
    }
    // Caches the plain text; the encoded string stays in memberCache until a resolver replaces it
    // with the member.
    decodedNames[index] = new String(chars);
    
    return index;
  }
  
  @Override
  public void updateLayout()
  {
    super.updateLayout();
    // Clears only a message that is showing and whose timer has passed the 2000 threshold, then
    // restarts the timer.
    if ((this.messageText.isActive()) && (this.timer.isExpired(2000L)))
    {
      this.messageText.setText("");
      this.timer.reset();
    }
    // Runs on every layout pass, so text set through getNotice makes the line active on the next
    // pass without any other call.
    this.messageText.setActive(!this.messageText.getText().isEmpty());
  }
  
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key)
  {
    char kind = name.charAt(0);
    Object unusedTarget = null;
    Field field = null;
    Method method = null;
    try
    {
      MethodHandle handle;
      if ((kind == 'H') || (kind == '\u00ca') || (kind == '\u00d4') || (kind == '\u00dd'))
      {
        field = resolveField(key);
        
        Class owner = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();
        if (kind == 'H') {
          handle = lookup.findGetter(owner, fieldName, fieldType);
        } else if (kind == '\u00ca') {
          handle = lookup.findSetter(owner, fieldName, fieldType);
        } else if (kind == '\u00d4') {
          handle = lookup.findStaticGetter(owner, fieldName, fieldType);
        } else {
          handle = lookup.findStaticSetter(owner, fieldName, fieldType);
        }
      }
      else
      {
        method = resolveMethod(key);
        
        Class owner = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == '\u00ba') {
          handle = lookup.findVirtual(owner, methodName, methodType);
        } else if (kind == '\u00c3') {
          handle = lookup.findStatic(owner, methodName, methodType);
        } else {
          // The special lookup uses the declaring class as the special caller, which the given
          // lookup must be allowed to use.
          handle = lookup.findSpecial(owner, methodName, methodType, owner);
        }
      }
      // The site type carries the key as its last parameter, so a long slot is inserted there and
      // ignored. Without it, the handle would not match the site type.
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { Long.TYPE });
    }
    catch (Exception e)
    {
      // Failures are reported as a RuntimeException naming the exception class, the member being
      // resolved if known, and the exception text.
      StringBuilder builder = new StringBuilder();
      
      builder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
      
      throw new RuntimeException(builder.toString());
    }
  }
  
  /**
   * Appends an empty row box spanning the full panel width to the end of the list.
   */
  public void addItem(ConfigRule rule)
  {
    double width = 0.0D;
    width = getWidth() - width;
    
    OutlinedBox row = new OutlinedBox(false);
    
    row.setWidth(width);
    row.setLayout(new Constraints(1.0D, 1.0D, 2, 2, new Margins(0, 0, 0, 0)));
    
    this.listScroll.addComponent(row);
  }
  
  /**
   * Removes at most one row: the OutlinedBox holding a CheckBox3 whose model equals the rule or
   * has the same label, ignoring case.
   */
  public void removeItem(ConfigRule rule)
  {
    Event5 match = null;
    for (Event5 row : this.listScroll.getContent().getChildren())
    {
      if ((row instanceof OutlinedBox)) {
        // The break below leaves only this inner loop, so scanning continues and the last matching
        // row is the one removed.
        for (Event5 child : ((OutlinedBox)row).getChildren())
        {
          if ((child instanceof CheckBox3))
          {
            CheckBox3 entry = (CheckBox3)child;
            if (entry.getModel().equals(rule) || entry.getModel().getLabel().equalsIgnoreCase(rule.getLabel())) {
              match = row;
              break;
            }
          }
        }
      }
    }
    // When no row matches, the list is left unchanged.
    if (match != null)
    {
      this.listScroll.getContent().remove(match);
    }
  }
  
  /**
   * Slots 0, 2, 3 and 4 start as strings, so their first resolution decodes them. Slot 1 already
   * holds int.class with its name preset, so decodeIndex returns early for it and resolveClass
   * hands back the class directly.
   */
  private static void initTables2() {
    memberCache[0] = "";
    memberCache[1] = Integer.TYPE;
    decodedNames[1] = "java/lang/Integer";
    memberCache[2] = "";
    memberCache[3] = "";
    memberCache[4] = "";
  }
  
  /**
   * Same search order as findMethodInInterfaces: the type's own declared fields first, then each
   * super-interface recursively. The result is null if none match.
   */
  private static Field findFieldInInterfaces(Class owner, String name, Class type)
  {
    Field field = findDeclaredField(owner, name, type);
    if (field != null) {
      return field;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null)
    {
      for (int i = 0; i < interfaces.length; i++)
      {
        Field inherited = findFieldInInterfaces(interfaces[i], name, type);
        if (inherited != null) {
          return inherited;
        }
      }
    }
    return null;
  }
  
  // Bootstrap for call sites that resolve their target on first use.
  private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    // Mutable, so relink can later swap the fallback for the resolved handle.
    MutableCallSite callSite = new MutableCallSite(type);
    try {
      // Collects all the site's arguments, key included, into one Object[], which is the
      // collector's last parameter.
      MethodHandle fallback = resolveCollector().asCollector(Object[].class, type.parameterCount());
      // Binds the lookup, site, name and type in front, leaving a handle that takes exactly the
      // site's arguments.
      MethodHandle finalFallback = MethodHandles.insertArguments(fallback, 0, caller, callSite, name, type);
      MethodHandle castedFallback = MethodHandles.explicitCastArguments(finalFallback, type);
      callSite.setTarget(castedFallback);
    } catch (Exception e) {
      // Setup failures are wrapped with the call-site name and type for context.
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }
    return callSite;
  }
  
  /**
   * Returns the first declared method, in getDeclaredMethods order, whose name, return type and
   * every parameter type match exactly by identity. Methods inherited from superclasses are not
   * checked here.
   */
  private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes)
  {
    for (Method method : owner.getDeclaredMethods()) {
      if ((method.getName().equals(name)) && 
        (method.getReturnType() == returnType))
      {
        Class[] declaredTypes = method.getParameterTypes();
        if (declaredTypes.length == parameterCount)
        {
          int i = 0;
          while (true)
          {
            if (i >= parameterCount) {
              return method;
            }
            if (declaredTypes[i] != parameterTypes[i]) {
              break;
            }
            i++;
          }
        }
      }
    }
    return null;
  }
  
  /**
   * Turns a key into a Method, caching it in memberCache so later calls for the same slot skip the
   * search. The decoded descriptor is fields separated by char 8: an owner class key in base 36,
   * the method name, then type keys each followed by char 8. The last type is the return type and
   * the others are parameters in order.
   */
  private static Method resolveMethod(long key)
  {
    int index = decodeIndex(key);
    
    Object cached = memberCache[index];
    
    if (cached instanceof String)
    {
      String descriptor = decodedNames[index];
      
      int separator = descriptor.indexOf(8);
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
      int nameStart = separator + 1;
      int nameEnd = descriptor.indexOf(8, nameStart);
      String name = descriptor.substring(nameStart, nameEnd);
      // Counts the separators after the name, one per type field. With three type fields this
      // gives typeCount 3, so parameterCount is 2.
      int typeCount = -1;
      int position = nameEnd;
      do
      {
        typeCount++;
        position++;
      } while ((position = descriptor.indexOf(8, position)) > -1);
      int parameterCount = typeCount - 1;
      Class[] parameterTypes = new Class[parameterCount];
      Class returnType = null;
      int start = nameEnd + 1;
      for (int i = 0; i < typeCount; i++)
      {
        int end = descriptor.indexOf(8, start);
        // Each type key is resolved through resolveClass; after the loop, returnType holds the
        // last one.
        returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
        if (i < parameterCount) {
          parameterTypes[i] = returnType;
        }
        start = end + 1;
      }
      // First pass: declared methods of the owner and each superclass up to java.lang.Object.
      Class current = owner;
      for (;;)
      {
        Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
        if (method != null)
        {
          memberCache[index] = method;
          
          return method;
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        current = current.getSuperclass();
        if (current == null)
        {
          resolveClass(256006812531440L);
          break;
        }
      }
      // Second pass: interface trees of the owner and of each superclass, which finds default and
      // abstract interface methods the first pass cannot see.
      current = owner;
      
      for (;;)
      {
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null)
        {
          for (int i = 0; i < interfaces.length; i++)
          {
            Method method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
            if (method != null)
            {
              memberCache[index] = method;
              
              return method;
            }
          }
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        current = current.getSuperclass();
        if (current == null) {
          current = resolveClass(256006812531440L);
        }
      }
      // Nothing matched, so the full wanted signature is reported.
      StringBuffer buffer = new StringBuffer();
      
      buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
      for (int i = 0; i < parameterCount; i++)
      {
        buffer.append(parameterTypes[i].getName());
        if (i + 1 < parameterCount) {
          buffer.append(", ");
        }
      }
      buffer.append(')');
      throw new RuntimeException(buffer.toString());
    }
    return (Method)cached;
  }
  
  /**
   * Decodes the slot's class name on first use, loads it with Class.forName and replaces the
   * string with the Class. Load failures become a RuntimeException carrying only the exception
   * text.
   */
  private static Class resolveClass(long key)
  {
    Object unusedEntry = null;
    int index = decodeIndex(key);
    
    Object cached = memberCache[index];
    Class resolved;
    try
    {
      if ((cached instanceof String))
      {
        resolved = Class.forName(decodedNames[index]);
        memberCache[index] = resolved;
        return resolved;
      }
    }
    catch (Exception e)
    {
      throw new RuntimeException(e.toString());
    }
    resolved = (Class)cached;
    return resolved;
  }
  
  /**
   * Like resolveMethod but for fields: the descriptor is an owner class key, the field name and
   * one type key, with no trailing separator. The search walks from the owner upward. At each
   * class it tries declared fields, then that class's interface trees, and stops with a
   * RuntimeException at java.lang.Object.
   */
  private static Field resolveField(long key)
  {
    int index = decodeIndex(key);
    
    Object cached = memberCache[index];
    
    if (cached instanceof String)
    {
      String descriptor = decodedNames[index];
      
      int separator = descriptor.indexOf(8);
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
      int nameStart = separator + 1;
      int nameEnd = descriptor.indexOf(8, nameStart);
      String name = descriptor.substring(nameStart, nameEnd);
      nameEnd++;
      // The type key runs to the end of the descriptor, which is why the substring has no end
      // index.
      Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
      Class current = owner;
      for (;;)
      {
        Field field = findDeclaredField(current, name, type);
        if (field != null)
        {
          memberCache[index] = field;
          
          return field;
        }
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null)
        {
          for (int i = 0; i < interfaces.length; i++)
          {
            Field inherited = findFieldInInterfaces(interfaces[i], name, type);
            if (inherited != null)
            {
              memberCache[index] = inherited;
              
              return inherited;
            }
          }
        }
        if (current.getName().equals("java.lang.Object"))
        {
          StringBuffer buffer = new StringBuffer();
          
          buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
          throw new RuntimeException(buffer.toString());
        }
        current = current.getSuperclass();
        if (current == null) {
          current = resolveClass(256006812531440L);
        }
      }
    }
    return (Field)cached;
  }
  
  /**
   * Relies on the unchecked cast to T being erased, so any Throwable, checked ones included,
   * leaves without being declared or wrapped.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
  /**
   * Lazily creates the call site in cell 0 on first use. A LinkageError from creating it is
   * stored, so every later call rethrows the same error. The site is invoked exactly as (int,
   * long) to String, which must equal decoderType, or invokeExact throws.
   */
  private static String decodeText(int index, long key) {
    CallLinkage linkage = CallLinkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = CallLinkage.store(0, CallLinkage.createCallSite(resolveBootstrap(), MethodHandles.lookup(), "", decoderType()), null);
      } catch (LinkageError error) {
        linkage = CallLinkage.store(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.rethrow(thrown);
    }
  }
  
  /**
   * Looks up, once, the static method of this class with bootstrapType's signature, and caches the
   * handle or the converted lookup error in cell 1.
   */
  private static MethodHandle resolveBootstrap() {
    CallLinkage linkage = CallLinkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = CallLinkage.store(1, MethodHandles.lookup().findStatic(MainPanel.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException exception) {
        linkage = CallLinkage.store(1, null, CallLinkage.toLinkageError(exception));
      } catch (LinkageError error) {
        linkage = CallLinkage.store(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  /**
   * Bootstrap shape: (Lookup, String, MethodType) returning CallSite.
   */
  private static MethodType bootstrapType() {
    Class<?>[] paramClasses = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, paramClasses);
  }
  
  /**
   * Shape of every string call site: (int, long) returning String.
   */
  private static MethodType decoderType() {
    Class<?>[] paramClasses = {int.class, long.class};
    return MethodType.methodType(String.class, paramClasses);
  }
  
  /**
   * Same as decodeText but with its own site in cell 2.
   */
  private static String decodeHintText(int index, long key) {
    CallLinkage linkage = CallLinkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = CallLinkage.store(2, CallLinkage.createCallSite(resolveBootstrap(), MethodHandles.lookup(), "", decoderType()), null);
      } catch (LinkageError error) {
        linkage = CallLinkage.store(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.rethrow(thrown);
    }
  }
  
  /**
   * Same as decodeText but with its own site in cell 3.
   */
  private static String decodeTooltip(int index, long key) {
    CallLinkage linkage = CallLinkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = CallLinkage.store(3, CallLinkage.createCallSite(resolveBootstrap(), MethodHandles.lookup(), "", decoderType()), null);
      } catch (LinkageError error) {
        linkage = CallLinkage.store(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.rethrow(thrown);
    }
  }
  
  /**
   * Same as decodeText but with its own site in cell 4.
   */
  private static String decodeTitle(int index, long key) {
    CallLinkage linkage = CallLinkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = CallLinkage.store(4, CallLinkage.createCallSite(resolveBootstrap(), MethodHandles.lookup(), "", decoderType()), null);
      } catch (LinkageError error) {
        linkage = CallLinkage.store(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.rethrow(thrown);
    }
  }
  
  /**
   * Same as decodeText but with its own site in cell 5.
   */
  private static String decodeCaption(int index, long key) {
    CallLinkage linkage = CallLinkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = CallLinkage.store(5, CallLinkage.createCallSite(resolveBootstrap(), MethodHandles.lookup(), "", decoderType()), null);
      } catch (LinkageError error) {
        linkage = CallLinkage.store(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallLinkage.rethrow(thrown);
    }
  }
  
  /**
   * Shape of the fallback handler: lookup, site, name, type and the collected arguments, returning
   * Object.
   */
  private static MethodType collectorType() {
    Class<?>[] paramClasses = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(Object.class, paramClasses);
  }

  /**
   * Looks up, once, the static method of this class with collectorType's signature; bootstrap
   * wraps it around every new site. The result or error is cached in cell 6.
   */
  private static MethodHandle resolveCollector() {
    CallLinkage linkage = CallLinkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = CallLinkage.store(6, MethodHandles.lookup().findStatic(MainPanel.class, "", collectorType()), null);
      } catch (ReflectiveOperationException exception) {
        linkage = CallLinkage.store(6, null, CallLinkage.toLinkageError(exception));
      } catch (LinkageError error) {
        linkage = CallLinkage.store(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * One resolved value or one failure per cell. Cells 0 and 2 to 5 hold call sites, cell 1 the
   * bootstrap handle and cell 6 the collector.
   */
  private static final class CallLinkage {
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first store into a cell wins. A racing caller gets back the value already stored,
     * so all threads share one instance.
     */
    static CallLinkage store(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallLinkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the stored error on each access rather than retrying the link.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * Runs the bootstrap with the given lookup, name and type. It checks that the result is a
     * CallSite whose target type equals the requested type, arguments[2]. Errors pass through
     * unchanged and other throwables are wrapped in BootstrapMethodError.
     */
    static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
     * Requires a bootstrap that takes at least two parameters with a Lookup first. The result is
     * passed through an identity handle of the class in arguments[2], so a value of the wrong type
     * fails there.
     */
    static Object createConstant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise, IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to the matching Error, and anything else
     * maps to IncompatibleClassChangeError.
     */
    static LinkageError toLinkageError(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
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

        // Keeps the underlying cause, or the exception itself when it has none, for diagnosis.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    /**
     * Same erased-cast rethrow as sneakyThrow, so errors raised while invoking a site reach the
     * caller unchanged.
     */
    static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
