/*
 * Shows a prompt panel for one friend entry with a single button that invites that member, blocks
 * repeat or invalid invites, and posts a notice for each outcome. The button runs onInvite, which
 * checks the entry registry, asks to join first when there is no registry, and then sends the
 * invite through the network dispatcher; reportResult turns the reply into a notice. The joining
 * flag is shared by these callbacks so that overlapping requests are refused. Message texts come
 * from decodeText helpers that link a call site once and cache it in a KeySlot slot. Packed keys
 * are turned into classes, fields and method handles, with results cached in the names and
 * resolved tables.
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

public class InvitePanel extends PromptPanel
{
  /**
   * The button whose action is wired to onInvite in the constructor; its label text comes from
   * decodeText0.
   */
  private final GradientShape timer = new LabelItem(this, decodeText0(590, 311212358888972L), Defaults.style);
  /**
   * Set while a join or invite request is in flight and cleared by the completion callbacks, so a
   * second click cannot start a duplicate request.
   */
  boolean joining = false;

  /**
   * Left empty so the base class does no status layout of its own; the constructor places
   * statusLabel inside contentBox instead.
   */
  @Override
  protected void layoutStatus() {
  }

  @Override
  public void tick()
  {
    // Attaches the button to the current context on every tick, before the base tick runs.
    timer.attach(getContext());
    super.tick();
  }

  // Sends an invite to the member; without a registry, joining is requested first.
  private void onInvite()
  {
    // Returns quietly, without a notice, when a request is already running or the member is
    // offline.
    if (joining) return;
    if (member.getStatus() == OnlineState.OFFLINE) return;
    // The flag is raised before any check, so every early return below must clear it again or the
    // button stays locked.
    joining = true;

    EntryRegistry registry = Client.engine.getServices().getRegistries().getEntryRegistry();
    // A registry that exists but is not owned ends the attempt silently.
    if ((registry != null) && (!registry.isOwned()))
    {
      joining = false;
      return;
    }
    if (registry != null)
    {
      // A member already in the entries or in the pending entries gets an error notice, and no
      // network call is made.
      if (registry.getEntries().contains(member))
      {
        joining = false;
        Notifier.post(new Notice(NoticeLevel.ERROR, decodeText1(591, 311212358888972L)));
        return;
      }
      if (registry.getPendingEntries().contains(member))
      {
        joining = false;
        Notifier.post(new Notice(NoticeLevel.ERROR, decodeText2(592, 311212358888972L)));
        return;
      }
    }
    else
    {
      // With no registry, a join request is sent first, and the invite goes out only from its
      // success callback; the second callback clears the flag so a failed join unlocks the button.
      NetworkClient.getInstance().getDispatcher().requestJoin(result ->
      {
        if (result.getResponse() == ResultCode.SUCCESS)
        {
          // Raised again because the join's completion callback may already have cleared it before
          // this invite starts.
          joining = true;
          NetworkClient.getInstance().getDispatcher().sendInvite(member.getSession(), r -> reportResult(member, r), () -> joining = false);
        }
      }, () -> joining = false);
      return;
    }

    // Registry path: the invite is sent directly, and its completion callback clears the flag.
    NetworkClient.getInstance().getDispatcher().sendInvite(member.getSession(), r -> reportResult(member, r), () -> joining = false);
  }

  /**
   * Maps the invite outcome code to a notice; any code not listed here posts nothing.
   */
  private void reportResult(FriendEntry dbEntry, InviteOutcome outcome)
  {
    switch (outcome.getCode())
    {
      case SUCCESS:
        Notifier.post(new Notice(NoticeLevel.SUCCESS, decodeText3(593, 311212358888972L) + dbEntry.getDisplayName() + decodeText4(594, 311212358888972L)));
        break;
      case ALREADY_MEMBERS:
      case ALREADY_INVITED:
      case REJECTED:
        // Three different refusal codes share one error message, which is built around the
        // member's display name.
        Notifier.post(new Notice(NoticeLevel.ERROR, decodeText5(596, 311212358888972L) + dbEntry.getDisplayName() + decodeText6(597, 311212358888972L)));
        break;
      case NOT_AVAILABLE:
        // Not available is reported without the member's name.
        Notifier.post(new Notice(NoticeLevel.ERROR, decodeText7(595, 311212358888972L)));
    }
  }

  public InvitePanel(FriendEntry dbEntry)
  {
    // The two false flags are passed to PromptPanel unchanged; their meaning is set there.
    super(dbEntry, false, false);

    timer.setAction(this::onInvite);

    // Clears the hidden children so that only the status label and the invite button are added
    // back to the content box.
    contentBox.removeHiddenChildren();
    contentBox.addChild(statusLabel);

    timer.setScale(0.65f);
    timer.setLineWidth(1.0f);
    contentBox.addChild(timer);
  }
  /**
   * Returns the class for a key, loading it by its decoded name on first use and caching the Class
   * in resolved. A load failure is rethrown as a RuntimeException carrying only the message text.
   * Entries that are already non-string, such as the preset int type, are returned as they are.
   */
  private static Class resolveClass(long c) {
    int i = decodeName(c);
    Object o = resolved[i];
    try {
      if (o instanceof String) {
        Class k = Class.forName(names[i]);
        resolved[i] = k;
        return k;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    return (Class)o;
  }
  // Entry layout: owner class key, name and field type key, separated by '\b'.
  private static Field resolveField(long c) {
    int i = decodeName(c);
    Object o = resolved[i];
    if (o instanceof String) {
      String s = names[i];
      int p = s.indexOf('\b');
      // Class keys are stored as base-36 text and parsed back to the long form that resolveClass
      // expects.
      Class k = resolveClass(Long.parseLong(s.substring(0, p), 36));
      int p2 = p + 1;
      p = s.indexOf('\b', p2);
      String n = s.substring(p2, p);
      p2 = p + 1;
      // The type key runs to the end of the string, so a field entry has no trailing separator.
      Class type = resolveClass(Long.parseLong(s.substring(p2), 36));
      Class cls = k;
      // Walks from the owner up through its superclasses. At each level it tries the declared
      // fields first, then each interface and that interface's superinterfaces. The first match on
      // both name and exact type wins and is cached.
      do {
        Field f = findDeclaredField(cls, n, type);
        if (f != null) {
          resolved[i] = f;
          return f;
        }
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
          for (int i2 = 0; i2 < ifaces.length; i2++) {
            Field fi = findField(ifaces[i2], n, type);
            if (fi != null) {
              resolved[i] = fi;
              return fi;
            }
          }
        }
        if (cls.getName().equals("java.lang.Object")) break;
        cls = cls.getSuperclass();
        // A null superclass is replaced by the class resolved from a fixed key, so the walk
        // continues until a class named java.lang.Object is reached.
        if (cls == null) cls = resolveClass(243934990152496L);
      } while (true);
      StringBuffer e = new StringBuffer();
      e.append("NoSuchFieldException in ").append(k.getName()).append(' ')
       .append(type.getName()).append(' ').append(n);
      throw new RuntimeException(e.toString());
    }
    return (Field)o;
  }
  // Entry layout: owner class key, name, parameter type keys and return type key, separated by '\b'.
  private static Method resolveMethod(long c) {
    int i = decodeName(c);
    Object o = resolved[i];
    if (o instanceof String) {
      String s = names[i];
      int p = s.indexOf('\b');
      Class k = resolveClass(Long.parseLong(s.substring(0, p), 36));
      int p2 = p + 1;
      p = s.indexOf('\b', p2);
      String n = s.substring(p2, p);
      int p3 = p;
      // Counts the separators after the name, so count is the number of type keys; each key ends
      // in a separator. For example, owner, name, A, B, R, each followed by a separator, gives
      // count 3: two parameters A and B, and return type R.
      int count = -1;
      do {
        count++;
        p3++;
      } while((p3 = s.indexOf('\b', p3)) > -1);
      Class[] ps = new Class[count - 1];
      Class type = null;
      p2 = p + 1;
      for (int j = 0; j < count; j++) {
        p = s.indexOf('\b', p2);
        type = resolveClass(Long.parseLong(s.substring(p2, p), 36));
        // Every key but the last fills a parameter slot; the last one is left in type as the
        // return type.
        if (j < ps.length) ps[j] = type;
        p2 = p + 1;
      }
      Class cls = k;
      // The first pass checks only the methods declared on the owner and its superclasses. This
      // lets class methods win over interface ones.
      do {
        Method m = findDeclaredMethod(cls, n, type, ps.length, ps);
        if (m != null) {
          resolved[i] = m;
          return m;
        }
        if (cls.getName().equals("java.lang.Object")) break;
        cls = cls.getSuperclass();
        // Here a null superclass ends the first pass, after the fallback class has been resolved;
        // the interface pass below starts again from the owner.
        if (cls == null) {
          resolveClass(243934990152496L);
          break;
        }
      } while (true);
      cls = k;
      Method e;
      // The second pass searches the interfaces of each class in the chain, including
      // superinterfaces, via findMethod.
      do {
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
          for (int i2 = 0; i2 < ifaces.length; i2++) {
            e = findMethod(ifaces[i2], n, type, ps.length, ps);
            if (e != null) {
              resolved[i] = e;
              return e;
            }
          }
        }
        if (cls.getName().equals("java.lang.Object")) break;
        cls = cls.getSuperclass();
        if (cls == null) cls = resolveClass(243934990152496L);
      } while (true);
      StringBuffer m = new StringBuffer();
      m.append("NoSuchMethodException in ").append(k.getName()).append(' ')
       .append(type.getName()).append(' ').append(n).append('(');
      int i2 = 0;
      while (i2 < ps.length) {
        m.append(ps[i2].getName());
        i2++;
        if (i2 < ps.length) m.append(", ");
      }
      m.append(')');
      throw new RuntimeException(m.toString());
    }
    return (Method)o;
  }
  /**
   * Creates a mutable call site whose first target collects every argument into an Object array
   * and prepends the caller, the site, the name and the type. The first call therefore reaches the
   * relinking method. explicitCastArguments adapts that Object-typed handle to the site's exact
   * type.
   */
  private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
    MutableCallSite ms = new MutableCallSite(type);
    MethodHandle se;
    try {
      se = bootstrapInvokeHandle();
      int count = type.parameterCount();
      se = se.asCollector(Object[].class, count);
      se = MethodHandles.insertArguments(se, 0, new Object[] { caller, ms, name, type });
      se = MethodHandles.explicitCastArguments(se, type);
      ms.setTarget(se);
    } catch (Exception e) {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
    }
    return ms;
  }
  // First call through a site: resolves the real target, relinks the site and invokes it once.
  private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite ms, String name, MethodType type, Object[] args) {
    try {
      // The last argument is always the Long member key that selects the real target.
      MethodHandle h = resolveHandle(caller, ms, name, type, ((Long)args[args.length - 1]).longValue());
      // Relinking the site means later calls go straight to the resolved handle and skip this
      // path.
      ms.setTarget(MethodHandles.explicitCastArguments(h, type));
      // Because the resolved handle drops the trailing key, the full array, key included, can
      // still be spread into it.
      h = h.asSpreader(Object[].class, args.length);
      return h.invoke(args);
    } catch (Throwable e) {
      // Rethrows any throwable unchanged, checked ones included, without wrapping it.
      throw rethrowUnchecked(e);
    }
  }
  private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite ms, String name, MethodType type, long c) {
    // The first character of the call-site name picks the kind of access: n is an instance getter,
    // J an instance setter, E a static getter and t a static setter. Of the method kinds, Ú is
    // virtual, Ó is static, and anything else is a special call with the owner as caller.
    char dispatchKind = name.charAt(0);

    Field f = null;
    Method m = null;
    MethodHandle h = null;
    try {
      if (dispatchKind == 'n' || dispatchKind == 'J' || dispatchKind == 'E' || dispatchKind == 't') {
        f = resolveField(c);
        Class owner = f.getDeclaringClass();
        String fname = f.getName();
        Class ftype = f.getType();
        if (dispatchKind == 'n')
          h = caller.findGetter(owner, fname, ftype);
        else if (dispatchKind == 'J')
          h = caller.findSetter(owner, fname, ftype);
        else if (dispatchKind == 'E')
          h = caller.findStaticGetter(owner, fname, ftype);
        else
          h = caller.findStaticSetter(owner, fname, ftype);
      } else {
        m = resolveMethod(c);
        Class owner = m.getDeclaringClass();
        String mname = m.getName();
        MethodType mtype = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
        if (dispatchKind == 'Ú')
          h = caller.findVirtual(owner, mname, mtype);
        else if (dispatchKind == 'Ó')
          h = caller.findStatic(owner, mname, mtype);
        else h = caller.findSpecial(owner, mname, mtype, owner);
      }
      // Appends an ignored long parameter so the handle's shape matches call sites that pass the
      // member key last.
      return MethodHandles.dropArguments(h, type.parameterCount() - 1, new Class<?>[] { long.class });
    } catch (Exception e) {
      StringBuilder info = new StringBuilder();
      info.append(e.getClass().getName()).append(" : ");
      // The error message names whichever member was resolved before the lookup failed, or null if
      // none was.
      info.append(f != null ? f.toString() : m != null ? m.toString() : " null ");
      info.append(" : ").append(e.toString());
      throw new RuntimeException(info.toString());
    }
  }
  /**
   * Looks up, once, a static method of this class with bootstrapInvoke's signature and caches it
   * in slot 9. A lookup failure is stored as a LinkageError and rethrown on every later load.
   */
  private static MethodHandle bootstrapInvokeHandle() {
    KeySlot s = KeySlot.keys.get(9);
    if (s == null) try {
      MethodHandle h1 = MethodHandles.lookup().findStatic(InvitePanel.class, "", bootstrapInvokeType());
      s = KeySlot.emit(9, h1, null);
    } catch (ReflectiveOperationException ex) {
      s = KeySlot.emit(9, null, KeySlot.unpack(ex));
    } catch (LinkageError le) {
      s = KeySlot.emit(9, null, le);
    }
    return (MethodHandle)s.load();
  }
  private static MethodType bootstrapInvokeType() {
    return MethodType.methodType(Object.class, new Class<?>[] {
      MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
    });
  }
  /**
   * Checks the methods declared on cls, then searches its interfaces depth-first and returns the
   * first exact match, or null.
   */
  private static Method findMethod(Class cls, String name, Class type, int pc, Class[] ps) {
    Method m = findDeclaredMethod(cls, name, type, pc, ps);
    if (m != null) return m;
    Class[] ifaces = cls.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        Method mi = findMethod(ifaces[i], name, type, pc, ps);
        if (mi != null) return mi;
      }
    }
    return null;
  }
  /**
   * Works the same way as findMethod, but for fields: first the declared fields, then the
   * interfaces depth-first.
   */
  private static Field findField(Class cls, String name, Class type) {
    Field f = findDeclaredField(cls, name, type);
    if (f != null) return f;
    Class[] ifaces = cls.getInterfaces();
    if (ifaces != null) {
      for (int i = 0; i < ifaces.length; i++) {
        Field fi = findField(ifaces[i], name, type);
        if (fi != null) return fi;
      }
    }
    return null;
  }
  /**
   * Matches on name, identical return type, parameter count and each parameter type by identity,
   * so a subtype or supertype never counts as a match.
   */
  private static Method findDeclaredMethod(Class cls, String name, Class type, int pc, Class[] ps) {
    Method[] declared = cls.getDeclaredMethods();
    for (int i = 0; i < declared.length; i++) {
      Method m = declared[i];
      if (!m.getName().equals(name)) continue;
      if (m.getReturnType() != type) continue;
      Class[] mp = m.getParameterTypes();
      if (mp.length != pc) continue;
      int j = 0;
      // The loop breaks on the first parameter that differs and returns the method once all pc
      // parameters have matched; with zero parameters it returns at once.
      do {
        if (j < pc) {
          if (mp[j] != ps[j]) {
            break;
          }
          j++;
          continue;
        }
        return m;
      } while (true);
    }
    return null;
  }
  private static Field findDeclaredField(Class cls, String name, Class type) {
    Field[] declared = cls.getDeclaredFields();
    for (int i = 0; i < declared.length; i++) {
      Field f = declared[i];
      if (!f.getName().equals(name)) continue;
      if (f.getType() != type) continue;
      return f;
    }
    return null;
  }
  /**
   * Fills the tables before any lookup runs. Entry 1 is preset to the int type with its name
   * already set, so decodeName skips it and resolveClass returns int as is.
   */
  private static void initTables() {
    resolved[0] = "";
    resolved[1] = Integer.TYPE;
    names[1] = "java/lang/Integer";
    resolved[2] = "";
    resolved[3] = "";
    resolved[4] = "";
  }
  // Decrypts the entry selected by the key's top bits once and caches it in names.
  private static int decodeName(long constant) {
    // The top 18 bits of the key select the table entry, and bits 42 to 47 select the base offset
    // from the 64-case switch below.
    int i = (int)(constant >>> 46);
    // A decoded name is cached in names, so each entry is decoded at most once; non-string entries
    // are never decoded.
    if (names[i] != null) return i;
    Object content = resolved[i];
    if (!(content instanceof String)) return i;
    int base;
    switch ((int)(constant >>> 42) & 63) {
      case 0: base = 58; break;
      case 1: base = 50; break;
      case 2: base = 24; break;
      case 3: base = 33; break;
      case 4: base = 61; break;
      case 5: base = 12; break;
      case 6: base = 31; break;
      case 7: base = 7; break;
      case 8: base = 16; break;
      case 9: base = 11; break;
      case 10: base = 42; break;
      case 11: base = 8; break;
      case 12: base = 13; break;
      case 13: base = 23; break;
      case 14: base = 53; break;
      case 15: base = 41; break;
      case 16: base = 1; break;
      case 17: base = 14; break;
      case 18: base = 0; break;
      case 19: base = 26; break;
      case 20: base = 35; break;
      case 21: base = 18; break;
      case 22: base = 52; break;
      case 23: base = 38; break;
      case 24: base = 2; break;
      case 25: base = 51; break;
      case 26: base = 4; break;
      case 27: base = 54; break;
      case 28: base = 59; break;
      case 29: base = 5; break;
      case 30: base = 32; break;
      case 31: base = 46; break;
      case 32: base = 19; break;
      case 33: base = 15; break;
      case 34: base = 56; break;
      case 35: base = 49; break;
      case 36: base = 25; break;
      case 37: base = 17; break;
      case 38: base = 21; break;
      case 39: base = 3; break;
      case 40: base = 44; break;
      case 41: base = 10; break;
      case 42: base = 9; break;
      case 43: base = 36; break;
      case 44: base = 28; break;
      case 45: base = 47; break;
      case 46: base = 29; break;
      case 47: base = 60; break;
      case 48: base = 39; break;
      case 49: base = 40; break;
      case 50: base = 63; break;
      case 51: base = 57; break;
      case 52: base = 27; break;
      case 53: base = 6; break;
      case 54: base = 43; break;
      case 55: base = 55; break;
      case 56: base = 22; break;
      case 57: base = 34; break;
      case 58: base = 37; break;
      case 59: base = 48; break;
      case 60: base = 45; break;
      case 61: base = 20; break;
      case 62: base = 62; break;
      default: base = 30; break;
    }
    int kc;
    kc = 6;
    int[] keys = new int[kc];
    for (int i0 = 0; i0 < kc; i0++) {
      // The low 42 bits give six 7-bit key values, taken high group first, each reduced by base
      // modulo 128. For example, a group of 5 with base 12 gives 5 - 12 + 128 = 121.
      int k = (int)(constant >>> (7 * (kc - i0 - 1))) & 127;
      k -= base;
      if (k < 0) k += 128;
      keys[i0] = k;
    }
    char[] cs = ((String)content).toCharArray();
    for (int i0 = 0; i0 < cs.length; i0++) {
      // The keys are applied in a cycle over the characters; a zero key stops decoding and leaves
      // the remaining characters as stored.
      int kx = keys[i0 % keys.length];
      if (kx == 0) break;
      cs[i0] ^= (char)kx;
    }
    names[i] = new String(cs);
    return i;
  }
  /**
   * Throws t as it is, checked or not; the declared return type lets callers write throw
   * rethrowUnchecked(e) so the compiler sees the path end.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
    throw (T)t;
  }
  /**
   * Links a call site on first use, cached in slot 0, and calls its target with the message id and
   * key to obtain the text. decodeText1 to decodeText7 repeat this with slots 2 to 8. A linkage
   * failure is cached and rethrown on every call.
   */
  private static String decodeText0(int i, long key) {
    KeySlot s = KeySlot.keys.get(0);
    if (s == null) try {
      Object h1 = KeySlot.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decodeTextType());
      s = KeySlot.emit(0, h1, null);
    } catch (LinkageError le) {
      s = KeySlot.emit(0, null, le);
    }
    try {
      return (String)((CallSite)s.load()).getTarget().invokeExact(i, key);
    } catch (Throwable e) {
      throw KeySlot.pass(e);
    }
  }
  /**
   * Looks up, once, a static method of this class with bootstrapCallSite's signature and caches it
   * in slot 1, mapping each reflective failure to a LinkageError.
   */
  private static MethodHandle bootstrapCallSiteHandle() {
    KeySlot s = KeySlot.keys.get(1);
    if (s == null) try {
      MethodHandle h = MethodHandles.lookup().findStatic(InvitePanel.class, "", bootstrapCallSiteType());
      s = KeySlot.emit(1, h, null);
    } catch (IllegalAccessException ex) {
      s = KeySlot.emit(1, null, KeySlot.unpack(ex));
    } catch (NoSuchMethodException ex) {
      s = KeySlot.emit(1, null, KeySlot.unpack(ex));
    } catch (LinkageError le) {
      s = KeySlot.emit(1, null, le);
    }
    return (MethodHandle)s.load();
  }
  private static MethodType bootstrapCallSiteType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {
      MethodHandles.Lookup.class, String.class, MethodType.class
    });
  }
  private static MethodType decodeTextType() {
    return MethodType.methodType(String.class, new Class<?>[] {
      int.class, long.class
    });
  }

  private static String decodeText1(int i, long key) {
    KeySlot s = KeySlot.keys.get(2);
    if (s == null) try {
      Object h1 = KeySlot.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decodeTextType());
      s = KeySlot.emit(2, h1, null);
    } catch (LinkageError le) {
      s = KeySlot.emit(2, null, le);
    }
    try {
      // invokeExact needs the target type to be exactly (int, long) to String, which KeySlot.site
      // has already checked.
      return (String)((CallSite)s.load()).getTarget().invokeExact(i, key);
    } catch (Throwable e) {
      throw KeySlot.pass(e);
    }
  }
  private static String decodeText2(int i, long key) {
    KeySlot s = KeySlot.keys.get(3);
    if (s == null) try {
      Object h1 = KeySlot.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decodeTextType());
      s = KeySlot.emit(3, h1, null);
    } catch (LinkageError le) {
      s = KeySlot.emit(3, null, le);
    }
    try {
      return (String)((CallSite)s.load()).getTarget().invokeExact(i, key);
    } catch (Throwable e) {
      throw KeySlot.pass(e);
    }
  }
  private static String decodeText3(int i, long key) {
    KeySlot s = KeySlot.keys.get(4);
    if (s == null) try {
      Object h1 = KeySlot.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decodeTextType());
      s = KeySlot.emit(4, h1, null);
    } catch (LinkageError le) {
      s = KeySlot.emit(4, null, le);
    }
    try {
      return (String)((CallSite)s.load()).getTarget().invokeExact(i, key);
    } catch (Throwable e) {
      throw KeySlot.pass(e);
    }
  }
  private static String decodeText4(int i, long key) {
    KeySlot s = KeySlot.keys.get(5);
    if (s == null) try {
      Object h1 = KeySlot.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decodeTextType());
      s = KeySlot.emit(5, h1, null);
    } catch (LinkageError le) {
      s = KeySlot.emit(5, null, le);
    }
    try {
      return (String)((CallSite)s.load()).getTarget().invokeExact(i, key);
    } catch (Throwable e) {
      throw KeySlot.pass(e);
    }
  }
  private static String decodeText5(int i, long key) {
    KeySlot s = KeySlot.keys.get(6);
    if (s == null) try {
      Object h1 = KeySlot.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decodeTextType());
      s = KeySlot.emit(6, h1, null);
    } catch (LinkageError le) {
      s = KeySlot.emit(6, null, le);
    }
    try {
      return (String)((CallSite)s.load()).getTarget().invokeExact(i, key);
    } catch (Throwable e) {
      throw KeySlot.pass(e);
    }
  }
  private static String decodeText6(int i, long key) {
    KeySlot s = KeySlot.keys.get(7);
    if (s == null) try {
      Object h1 = KeySlot.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decodeTextType());
      s = KeySlot.emit(7, h1, null);
    } catch (LinkageError le) {
      s = KeySlot.emit(7, null, le);
    }
    try {
      return (String)((CallSite)s.load()).getTarget().invokeExact(i, key);
    } catch (Throwable e) {
      throw KeySlot.pass(e);
    }
  }
  private static String decodeText7(int i, long key) {
    KeySlot s = KeySlot.keys.get(8);
    if (s == null) try {
      Object h1 = KeySlot.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decodeTextType());
      s = KeySlot.emit(8, h1, null);
    } catch (LinkageError le) {
      s = KeySlot.emit(8, null, le);
    }
    try {
      return (String)((CallSite)s.load()).getTarget().invokeExact(i, key);
    } catch (Throwable e) {
      throw KeySlot.pass(e);
    }
  }
  /**
   * Decoded member descriptors, indexed by the top bits of a key; null means not yet decoded.
   */
  private static final String[] names = new String[5];
  /**
   * For each index, holds either the still-encoded string or the resolved Class, Field or Method
   * that replaces it.
   */
  private static final Object[] resolved = new Object[5];
  
  static {
    initTables();
  }
  
  /**
   * A write-once cell for a linked value or its linkage error, stored in one of ten shared slots.
   */
  private static final class KeySlot {
    static final AtomicReferenceArray<KeySlot> keys = new AtomicReferenceArray<>(10);
    
    final Object value;
    
    final LinkageError error;
    
    KeySlot(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static KeySlot emit(int pos, Object value, LinkageError error) {
      // compareAndSet keeps the first stored slot; a thread that loses a race gets the winner's
      // slot back, so every caller sees the same value or error.
      keys.compareAndSet(pos, null, new KeySlot(value, error));
      return keys.get(pos);
    }
    
    Object load() {
      // A stored linkage error is rethrown on each load, so a failed link fails every time in the
      // same way.
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    static Object site(MethodHandle h, Object... args) {
      Object result1;
      try {
        result1 = h.invokeWithArguments(args);
        if (!(result1 instanceof CallSite))
          throw new ClassCastException(); 
        // Rejects a call site whose target type differs from the requested MethodType, which is
        // passed as the third argument.
        if (!((CallSite)result1).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException(); 
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        // Errors pass through unchanged, while any other throwable is wrapped as a
        // BootstrapMethodError.
        throw new BootstrapMethodError(ex);
      } 
      return result1;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
      throw (T) th;
    }
    
    /**
     * A cause that is already a LinkageError is returned as is. Otherwise an IllegalAccessError,
     * NoSuchMethodError or NoSuchFieldError is built from the matching exception, with
     * IncompatibleClassChangeError as the default.
     */
    static LinkageError unpack(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError)
        return (LinkageError)ex.getCause(); 
      LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException)
        e = new IllegalAccessError(ex.getMessage()); 
      if (ex instanceof NoSuchMethodException)
        e = new NoSuchMethodError(ex.getMessage()); 
      if (ex instanceof NoSuchFieldException)
        e = new NoSuchFieldError(ex.getMessage()); 
      e.initCause((ex.getCause() == null) ? ex : ex.getCause());
      return e;
    }
    
    /**
     * Requires a handle with at least two parameters whose first is a Lookup. It invokes the
     * handle with the arguments and passes the result through an identity handle of the class
     * given as the third argument, which casts it.
     */
    static Object constant(MethodHandle bm, Object... args) {
      try {
        if (bm.type().parameterCount() < 2 || bm.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class)args[2]).invoke(bm.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      } 
    }
  }
}
