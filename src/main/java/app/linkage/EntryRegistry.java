/*
 * Keeps a party's member entries with the current entry placed first, a list of pending invites,
 * observers and a lazily built settings map holding one open-invites flag. Adding or removing
 * entries and pending entries calls refreshItems on the change listener when one is set, inside a
 * lock on the changed list. Private static members form a linkage layer: a long key selects a slot
 * whose masked string is unmasked once, parsed into class and member keys, and resolved through
 * reflection into a cached Class, Field or Method. Those members become method handles installed
 * into mutable call sites on first use, and LinkageCell stores each lazily linked handle or call
 * site, or the error that linking raised.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.UnmodifiableView;

public class EntryRegistry {
	private final List<FriendEntry> pendingEntries;
	/**
	 * Read by isOwned; replaced by setCurrent together with the order of entries.
	 */
	private FriendEntry current;
	private final List<FriendEntry> entries;
	/**
	 * Null until the first getSettings call builds it.
	 */
	private Map<SettingKey, ModuleContainer<?, ?>> settings;
	private final BooleanSetting openInvites;
	private final List<PartyObserver> observers;
	private PartyPanel changeListener;
	/**
	 * Unmasked string for each slot, filled in by decodeSlot; a null element means the slot has
	 * not been unmasked yet.
	 */
	private static final String[] stringTable;
	/**
	 * Per slot, a masked String until findClass, findField or resolveMethod replaces it with the
	 * resolved Class, Field or Method.
	 */
	private static final Object[] linkCache = new Object[5];

	static {
		// The table must be allocated before initTables, which writes into slot 1 directly.
		stringTable = new String[5];
		initTables();
	}

	// Picks the table slot from the key and unmasks that slot's string once, caching the result.
	private static int decodeSlot(final long encoded) {
		// The top 18 bits of the key pick the slot; the low 46 bits carry the key selector and six
		// mask groups.
		final int slot = (int) (encoded >>> 46);
		if (stringTable[slot] != null) {
			return slot;
		}
		final Object cached = linkCache[slot];
		// Slots already holding a resolved member or class need no string.
		if (!(cached instanceof String)) {
			return slot;
		}
		int tmp = 0;
		// Bits 42 to 47 select a per-key offset from this table.
		switch ((int) (encoded >>> 42 & 63L)) {
		case 0:
			tmp = 30;
			break;
		case 1:
			tmp = 21;
			break;
		case 2:
			tmp = 17;
			break;
		case 3:
			tmp = 40;
			break;
		case 4:
			tmp = 45;
			break;
		case 5:
			tmp = 31;
			break;
		case 6:
			tmp = 61;
			break;
		case 7:
			tmp = 15;
			break;
		case 8:
			tmp = 38;
			break;
		case 9:
			tmp = 0;
			break;
		case 10:
			tmp = 47;
			break;
		case 11:
			tmp = 54;
			break;
		case 12:
			tmp = 34;
			break;
		case 13:
			tmp = 63;
			break;
		case 14:
			tmp = 12;
			break;
		case 15:
			tmp = 28;
			break;
		case 16:
			tmp = 46;
			break;
		case 17:
			tmp = 26;
			break;
		case 18:
			tmp = 20;
			break;
		case 19:
			tmp = 13;
			break;
		case 20:
			tmp = 10;
			break;
		case 21:
			tmp = 53;
			break;
		case 22:
			tmp = 49;
			break;
		case 23:
			tmp = 27;
			break;
		case 24:
			tmp = 35;
			break;
		case 25:
			tmp = 4;
			break;
		case 26:
			tmp = 1;
			break;
		case 27:
			tmp = 48;
			break;
		case 28:
			tmp = 3;
			break;
		case 29:
			tmp = 19;
			break;
		case 30:
			tmp = 44;
			break;
		case 31:
			tmp = 36;
			break;
		case 32:
			tmp = 56;
			break;
		case 33:
			tmp = 25;
			break;
		case 34:
			tmp = 24;
			break;
		case 35:
			tmp = 59;
			break;
		case 36:
			tmp = 32;
			break;
		case 37:
			tmp = 6;
			break;
		case 38:
			tmp = 33;
			break;
		case 39:
			tmp = 62;
			break;
		case 40:
			tmp = 8;
			break;
		case 41:
			tmp = 57;
			break;
		case 42:
			tmp = 5;
			break;
		case 43:
			tmp = 7;
			break;
		case 44:
			tmp = 23;
			break;
		case 45:
			tmp = 37;
			break;
		case 46:
			tmp = 29;
			break;
		case 47:
			tmp = 16;
			break;
		case 48:
			tmp = 41;
			break;
		case 49:
			tmp = 60;
			break;
		case 50:
			tmp = 55;
			break;
		case 51:
			tmp = 22;
			break;
		case 52:
			tmp = 18;
			break;
		case 53:
			tmp = 58;
			break;
		case 54:
			tmp = 52;
			break;
		case 55:
			tmp = 2;
			break;
		case 56:
			tmp = 50;
			break;
		case 57:
			tmp = 39;
			break;
		case 58:
			tmp = 14;
			break;
		case 59:
			tmp = 51;
			break;
		case 60:
			tmp = 43;
			break;
		case 61:
			tmp = 42;
			break;
		case 62:
			tmp = 9;
			break;
		default:
			tmp = 11;
			break;
		}
		final int key = tmp;
		final int[] masks = new int[6];
		for (int j = 0; j < masks.length; ++j) {
			// Each of the six 7-bit groups in the low 42 bits, minus the offset and wrapped into
			// 0..127, gives one mask; for example a group of 5 with offset 30 gives -25, wrapped
			// to 103.
			int m = (int) (encoded >>> 7 * (5 - j) & 127L) - key;
			if (m < 0) {
				m += 128;
			}
			masks[j] = m;
		}
		final char[] chars = ((String) cached).toCharArray();
		// Masks repeat every six characters; a zero mask ends unmasking and leaves the remaining
		// characters unchanged.
		for (int j = 0; j < chars.length; ++j) {
			final int m2 = masks[j % masks.length];
			if (m2 == 0) {
				break;
			}
			final char[] array = chars;
			final int n = j;
			array[n] ^= (char) m2;
		}
		stringTable[slot] = new String(chars);
		return slot;
	}

	public void addPending(final FriendEntry entry) {
		synchronized (this.pendingEntries) {
			this.pendingEntries.add(entry);
			if (this.changeListener != null) {
				this.changeListener.refreshItems();
			}
		}
	}

	public void removePending(final FriendEntry entry) {
		synchronized (this.pendingEntries) {
			this.pendingEntries.remove(entry);
			if (this.changeListener != null) {
				this.changeListener.refreshItems();
			}
		}
	}

	// Puts the new current entry first; the entry it replaces moves to the end.
	public void setCurrent(final FriendEntry current) {
		this.current = current;
		this.entries.remove(current);
		// Precondition: entries must not be empty, or set(0, ...) throws. Example: [A, B, C] with
		// current C becomes [A, B], then [C, B], then [C, B, A]; with current A, [A, B] becomes
		// [B], then [A], then [A, B].
		final FriendEntry old = this.entries.set(0, current);
		try {
			if (old != null) {
				this.entries.add(old);
			}
		} catch (GameException gameEx) {
			final GameException ex = gameEx;
			throw wrapException(ex);
		}
		try {
			if (this.changeListener != null) {
				this.changeListener.refreshItems();
			}
		} catch (GameException e) {
			throw wrapException(e);
		}
	}

	/**
	 * Tries the declared methods of the given type, then each of its interfaces depth-first,
	 * returning the first exact match or null.
	 */
	private static Method findMethodInHierarchy(final Class owner, final String name, final Class returnType,
			final int paramCount, final Class[] paramTypes) {
		final Method method = matchMethod(owner, name, returnType, paramCount, paramTypes);
		if (method != null) {
			return method;
		}
		final Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				final Method result = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	public boolean isOwned() {
		try {
			// When the open-invites setting computes true, every member counts as owning the
			// party; otherwise only when the current entry equals the local user's own entry.
			if (this.openInvites.compute()) {
				return true;
			}
		} catch (GameException gameEx) {
			final GameException gameException = gameEx;
			throw wrapException(gameException);
		}
		return this.getCurrent().equals(Client.INSTANCE.getFriendManager().getSelf());
	}

	private static GameException wrapException(final GameException ex) {
		return ex;
	}

	/**
	 * Runs on the first call through a site: resolves the handle from the long key that the call
	 * passes as its last argument, relinks the site so later calls go straight to that handle,
	 * then makes this first call itself with the arguments spread.
	 */
	private static Object bootstrapInvoke(final MethodHandles.Lookup lookup, final MutableCallSite site,
			final String desc, final MethodType type, final Object[] args) {
		try {
			final MethodHandle target = resolveHandle(lookup, site, desc, type, (long) args[args.length - 1]);
			site.setTarget(MethodHandles.explicitCastArguments(target, type));
			return target.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			// rethrow lets checked exceptions from the target pass through without being declared.
			throw rethrow(t);
		}
	}

	/**
	 * Returns the backing list itself; the annotation marks it read-only for callers, and
	 * additions go through addObserver.
	 */
	public @UnmodifiableView List<PartyObserver> getObservers() {
		return this.observers;
	}

	public void addEntry(final FriendEntry entry) {
		synchronized (this.entries) {
			this.entries.add(entry);
			if (this.changeListener != null) {
				this.changeListener.refreshItems();
			}
		}
	}

	/**
	 * Parses the unmasked string as owner key, field name and type key, separated by character
	 * code 8; both keys are base-36 longs resolved through findClass.
	 */
	private static Field findField(final long encoded) {
		final int slot = decodeSlot(encoded);
		final Object cached = linkCache[slot];
		if (cached instanceof String) {
			final String resolved = stringTable[slot];
			int pos = resolved.indexOf(8);
			final Class ownerClass = findClass(Long.parseLong(resolved.substring(0, pos), 36));
			++pos;
			int end = resolved.indexOf(8, pos);
			final String fieldName = resolved.substring(pos, end);
			final Class valueClass = findClass(Long.parseLong(resolved.substring(++end), 36));
			Class currentClass = ownerClass;
			// Walks the superclass chain from the owner, checking each class's declared fields and
			// then its interfaces, and stops after java.lang.Object.
			while (true) {
				final Field result = matchField(currentClass, fieldName, valueClass);
				if (result != null) {
					// Caching the Field in place of the string makes later lookups of this slot
					// return at once.
					linkCache[slot] = result;
					return result;
				}
				final Class[] interfaces = currentClass.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						final Field iResult = findFieldInHierarchy(interfaces[i], fieldName, valueClass);
						if (iResult != null) {
							linkCache[slot] = iResult;
							return iResult;
						}
					}
				}
				if (currentClass.getName().equals("java.lang.Object")) {
					break;
				}
				currentClass = currentClass.getSuperclass();
				// A null superclass, as for an interface, continues the walk from the class named
				// by the fixed key.
				if (currentClass == null) {
					currentClass = findClass(226361865820176L);
				}
			}
			final StringBuffer msg = new StringBuffer();
			msg.append("NoSuchFieldException").append(" in ").append(ownerClass.getName()).append(' ')
					.append(valueClass.getName()).append(' ').append(fieldName);
			throw new RuntimeException(msg.toString());
		}
		return (Field) cached;
	}

	/**
	 * Loads the class named by the slot's unmasked string on first use and caches it; a load
	 * failure becomes a RuntimeException carrying only its message.
	 */
	private static Class findClass(final long encoded) {
		Object result = null;
		final int slot = decodeSlot(encoded);
		final Object cached = linkCache[slot];
		try {
			if (cached instanceof String) {
				result = Class.forName(stringTable[slot]);
				linkCache[slot] = result;
				return (Class) result;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		result = cached;
		return (Class) result;
	}

	/**
	 * Types are compared by identity, so a subtype or a boxed type does not match; among several
	 * matches the first in getDeclaredMethods order wins.
	 */
	private static Method matchMethod(final Class owner, final String name, final Class returnType,
			final int paramCount, final Class[] paramTypes) {
		final Method[] methods = owner.getDeclaredMethods();
		for (final Method m : methods) {
			if (!m.getName().equals(name)) {
				continue;
			}
			if (m.getReturnType() != returnType) {
				continue;
			}
			final Class[] actual = m.getParameterTypes();
			if (actual.length != paramCount) {
				continue;
			}
			int k = 0;
			while (k < paramCount) {
				if (actual[k] != paramTypes[k]) {
					break;
				}
				++k;
			}
			if (k == paramCount) {
				return m;
			}
		}
		return null;
	}

	private static Field findFieldInHierarchy(final Class owner, final String name, final Class valueClass) {
		final Field field = matchField(owner, name, valueClass);
		if (field != null) {
			return field;
		}
		final Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				final Field result = findFieldInHierarchy(interfaces[i], name, valueClass);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	public @UnmodifiableView List<FriendEntry> getEntries() {
		return this.entries;
	}

	/**
	 * Slot 1 starts with a resolved class, so findClass returns it without unmasking; the other
	 * slots start with masked strings.
	 */
	private static void initTables() {
		final Object[] cache = linkCache;
		cache[0] = "\n\r\t";
		cache[1] = Integer.TYPE;
		stringTable[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	public void removeEntry(final FriendEntry entry) {
		synchronized (this.entries) {
			this.entries.remove(entry);
			if (this.changeListener != null) {
				this.changeListener.refreshItems();
			}
		}
	}

	/**
	 * The leader becomes the current entry, users fill entries and invites fill the pending list,
	 * each obtained through createEntry.
	 */
	public EntryRegistry(final PartyInfo partyInfo) {
		this.entries = new ArrayList<FriendEntry>();
		this.pendingEntries = new ArrayList<FriendEntry>();
		this.observers = new ArrayList<PartyObserver>();
		this.openInvites = BooleanSetting.create(null, stringSite0(5448, 307859690290567L),
				false);
		this.current = this.createEntry(partyInfo.getLeader());
		for (final GroupMember user : partyInfo.getUsers()) {
			this.entries.add(this.createEntry(user));
		}
		for (final GroupMember invitedUser : partyInfo.getInvites()) {
			this.pendingEntries.add(this.createEntry(invitedUser));
		}
	}

	public EntryRegistry(final FriendEntry currentPlayer) {
		this.entries = new ArrayList<FriendEntry>();
		this.pendingEntries = new ArrayList<FriendEntry>();
		this.observers = new ArrayList<PartyObserver>();
		this.openInvites = BooleanSetting.create(null, stringSite1(5447, 307859690290567L),
				false);
		// The single player becomes the current and only entry, at level 0.
		this.current = (this.current = currentPlayer);
		this.current.setLevel(0);
		this.entries.add(currentPlayer);
	}

	public Map<SettingKey, ModuleContainer<?, ?>> getSettings() {
		if (this.settings == null) {
			// LinkedHashMap keeps insertion order; each container is given the id of its key
			// before the map is first returned.
			this.settings = new LinkedHashMap<SettingKey, ModuleContainer<?, ?>>();
			this.settings.put(SettingKey.OPEN_INVITES, this.openInvites);
			for (final Map.Entry<SettingKey, ModuleContainer<?, ?>> setting : this.settings.entrySet()) {
				setting.getValue().setId(setting.getKey().getId());
			}
		}
		return this.settings;
	}

	public @UnmodifiableView List<FriendEntry> getPendingEntries() {
		return this.pendingEntries;
	}

	public BooleanSetting getOpenInvites() {
		return this.openInvites;
	}

	private static Field matchField(final Class owner, final String name, final Class valueClass) {
		final Field[] fields = owner.getDeclaredFields();
		for (final Field f : fields) {
			if (!f.getName().equals(name)) {
				continue;
			}
			if (f.getType() != valueClass) {
				continue;
			}
			return f;
		}
		return null;
	}

	/**
	 * Unlike removePending, this removes without notifying the change listener.
	 */
	public void discardPending(final FriendEntry entry) {
		synchronized (this.pendingEntries) {
			this.pendingEntries.remove(entry);
		}
	}

	public void addObserver(final PartyObserver cmp) {
		synchronized (this.observers) {
			this.observers.add(cmp);
		}
		// Registration happens outside the lock on observers.
		ObserverRegistry.register(cmp);
	}

	/**
	 * Reuses the cached entry for the user id when one exists, so the same user maps to one
	 * FriendEntry; the level is reset from the group user id on every call.
	 */
	private FriendEntry createEntry(final GroupMember user) {
		final FriendEntry entry = Client.INSTANCE.getFriendManager().getEntryCache().getOrCreate(user.getUserId(),
				() -> new FriendEntry(user));
		entry.setLevel(user.getGroupUserId());
		return entry;
	}

	@Nullable
	public FriendEntry findEntry(final long user) {
		// Linear search over members by session id; returns the first match or null, and pending
		// entries are not searched.
		return this.entries.stream().filter(e -> {
			try {
				return e.getSession().getId() == user;
			} catch (GameException e2) {
				final GameException he = e2;
				throw wrapException(he);
			}
		}).findFirst().orElse(null);
	}

	private static Method resolveMethod(final long encoded) {
		final int slot = decodeSlot(encoded);
		final Object cached = linkCache[slot];
		if (cached instanceof String) {
			final String resolved = stringTable[slot];
			int pos = resolved.indexOf(8);
			final Class ownerClass = findClass(Long.parseLong(resolved.substring(0, pos), 36));
			++pos;
			int end = resolved.indexOf(8, pos);
			final String methodName = resolved.substring(pos, end);
			// Counts the separator-terminated type keys after the name; the last key is the return
			// type and the rest are parameters. Example: three keys after the name give two
			// parameters and count 3.
			int count = -1;
			int tmp = end;
			do {
				++count;
				++tmp;
			} while ((tmp = resolved.indexOf(8, tmp)) > -1);
			final int paramCount = count - 1;
			final Class[] paramTypes = new Class[paramCount];
			Class returnType = null;
			int next = end + 1;
			for (int i = 0; i < count; ++i) {
				end = resolved.indexOf(8, next);
				returnType = findClass(Long.parseLong(resolved.substring(next, end), 36));
				if (i < paramCount) {
					paramTypes[i] = returnType;
				}
				next = end + 1;
			}
			Class currentClass = ownerClass;
			// First pass checks declared methods up the superclass chain; a second pass, below,
			// checks each class's interfaces.
			while (true) {
				final Method result = matchMethod(currentClass, methodName, returnType, paramCount, paramTypes);
				if (result != null) {
					linkCache[slot] = result;
					return result;
				}
				if (currentClass.getName().equals("java.lang.Object")) {
					break;
				}
				currentClass = currentClass.getSuperclass();
				if (currentClass == null) {
					findClass(226361865820176L);
					break;
				}
			}
			currentClass = ownerClass;
			while (true) {
				final Class[] interfaces = currentClass.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						final Method iResult = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount,
								paramTypes);
						if (iResult != null) {
							linkCache[slot] = iResult;
							return iResult;
						}
					}
				}
				if (currentClass.getName().equals("java.lang.Object")) {
					break;
				}
				currentClass = currentClass.getSuperclass();
				if (currentClass == null) {
					currentClass = findClass(226361865820176L);
				}
			}
			// Reached only when neither pass found a match; the message lists the owner, return
			// type, name and parameter types.
			final StringBuffer msg = new StringBuffer();
			msg.append("NoSuchMethodException").append(" in ").append(ownerClass.getName()).append(' ')
					.append(returnType.getName()).append(' ').append(methodName).append('(');
			for (int j = 0; j < paramCount; ++j) {
				msg.append(paramTypes[j].getName());
				if (j + 1 < paramCount) {
					msg.append(", ");
				}
			}
			msg.append(')');
			throw new RuntimeException(msg.toString());
		}
		return (Method) cached;
	}

	@Nullable
	public FriendEntry findEntryFor(final PlayerProfile player) {
		return this.findEntry(player.getId());
	}

	public FriendEntry getCurrent() {
		return this.current;
	}

	// The descriptor's first char selects the handle kind: field getter/setter (static or not) or method call.
	private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite site,
			final String desc, final MethodType type, final long encoded) {
		// Field codes: '£' getter, 'û' setter, 'ª' static getter, 'Û' static setter. Method codes:
		// 'Ô' virtual, 'w' static, and any other character a special call with the owner as
		// caller.
		final char opcode = desc.charAt(0);
		MethodHandle handle = null;
		Field field = null;
		Method method = null;
		try {
			if (opcode == 'û' || opcode == '£' || opcode == 'ª' || opcode == 'Û') {
				field = findField(encoded);
				final Class owner = field.getDeclaringClass();
				final String name = field.getName();
				final Class fieldType = field.getType();
				if (opcode == '£') {
					handle = lookup.findGetter(owner, name, fieldType);
				} else if (opcode == 'û') {
					handle = lookup.findSetter(owner, name, fieldType);
				} else if (opcode == 'ª') {
					handle = lookup.findStaticGetter(owner, name, fieldType);
				} else {
					handle = lookup.findStaticSetter(owner, name, fieldType);
				}
			} else {
				method = resolveMethod(encoded);
				final Class owner = method.getDeclaringClass();
				final String name = method.getName();
				final MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (opcode == 'Ô') {
					handle = lookup.findVirtual(owner, name, mt);
				} else if (opcode == 'w') {
					handle = lookup.findStatic(owner, name, mt);
				} else {
					handle = lookup.findSpecial(owner, name, mt, owner);
				}
			}
			// The call site passes the long key as its last argument; dropping that parameter lets
			// the member handle accept and ignore it.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
		} catch (Exception e) {
			final StringBuilder msg = new StringBuilder();
			final String element = "";
			msg.append(e.getClass().getName()).append(element).append(" : ")
					.append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null "))
					.append(" : ").append(e.toString());
			throw new RuntimeException(msg.toString());
		}
	}

	private static CallSite createCallSite(final MethodHandles.Lookup lookup, final String name,
			final MethodType type) {
		// The initial target is the bootstrap handle with lookup, site, name and type bound in
		// front and the call's arguments gathered into an Object[], so the first call runs the
		// bootstrap and relinks the site.
		final MutableCallSite site = new MutableCallSite(type);
		try {
			site.setTarget(MethodHandles
					.explicitCastArguments(
							MethodHandles
									.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0,
											lookup, site, name, type),
							type));
			return site;
		} catch (Exception e) {
			final StringBuilder msg = new StringBuilder();
			final String element = "";
			msg.append(element).append(" : ").append(name).append(" : ").append(type.toString());
			throw new RuntimeException(msg.toString(), e);
		}
	}

	/**
	 * Only one listener is held; a new one replaces the previous, and null turns refreshing off.
	 */
	public void setChangeListener(final PartyPanel changeListener) {
		this.changeListener = changeListener;
	}

	/**
	 * The cast to T is erased at run time, so the original Throwable, checked or not, is thrown
	 * unchanged.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Links the call site in cell 0 on first use and caches either it or the linkage error;
	 * invokeExact needs the (int, long)String shape that stringType gives.
	 */
	private static String stringSite0(final int a0, final long a1) {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(0,
						LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				cell = LinkageCell.keep(0, null, e);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(a0, a1);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	/**
	 * Cell 1 holds the bootstrap handle; a reflective failure is turned into the matching
	 * LinkageError and cached, so later calls rethrow that same error.
	 */
	private static MethodHandle bootstrapHandle0() {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(EntryRegistry.class, "", bootstrapType0()),
						null);
			} catch (ReflectiveOperationException e) {
				cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
			} catch (LinkageError e2) {
				cell = LinkageCell.keep(1, null, e2);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * The usual call-site bootstrap shape: lookup, name and requested type in, CallSite out.
	 */
	private static MethodType bootstrapType0() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodType stringType() {
		return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
	}

	/**
	 * Same as stringSite0, but with its own call site in cell 2.
	 */
	private static String stringSite1(final int i1, final long l1) {
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(2,
						LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				cell = LinkageCell.keep(2, null, e);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(i1, l1);
		} catch (Throwable t) {
			throw LinkageCell.pass(t);
		}
	}

	/**
	 * Cell 3 holds the bootstrap handle whose shape, bootstrapType1, takes the lookup, site, name,
	 * type and collected arguments.
	 */
	private static MethodHandle bootstrapHandle1() {
		LinkageCell cell = LinkageCell.cells.get(3);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(3, MethodHandles.lookup().findStatic(EntryRegistry.class, "", bootstrapType1()),
						null);
			} catch (ReflectiveOperationException e) {
				cell = LinkageCell.keep(3, null, LinkageCell.failure(e));
			} catch (LinkageError e2) {
				cell = LinkageCell.keep(3, null, e2);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType bootstrapType1() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class);
	}

	/**
	 * Holds either a linked value or the LinkageError raised while linking; get returns the value
	 * or rethrows that error on every call.
	 */
	private static final class LinkageCell {
		final Object value;
		final LinkageError error;
		static final AtomicReferenceArray<LinkageCell> cells;

		LinkageCell(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets the first writer win, so threads racing to link a slot all end up
		 * using the same stored cell.
		 */
		static LinkageCell keep(final int slot, final Object value, final LinkageError error) {
			LinkageCell.cells.compareAndSet(slot, null, new LinkageCell(value, error));
			return LinkageCell.cells.get(slot);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(final MethodHandle boot, final Object... values) {
			try {
				final Object result = boot.invokeWithArguments(values);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				// values[2] is the requested MethodType; a site whose target has another type is
				// rejected.
				if (!((CallSite) result).getTarget().type().equals(values[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Checks that the bootstrap takes a Lookup first and at least two parameters, then passes
		 * the result through identity of the class in values[2], so a result of the wrong type
		 * fails and is reported as a BootstrapMethodError.
		 */
		static Object constant(final MethodHandle boot, final Object... values) {
			try {
				if (boot.type().parameterCount() < 2
						|| boot.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class) values[2]).invoke(boot.invokeWithArguments(values));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Maps a reflective exception to the LinkageError of the same kind, falling back to
		 * IncompatibleClassChangeError; the original cause, or the exception itself, is kept as
		 * the cause.
		 */
		static LinkageError failure(final ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				result = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(e.getMessage());
			}
			result.initCause((e.getCause() != null) ? e.getCause() : e);
			return result;
		}

		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T) t;
		}

		static {
			// Four cells: string sites at 0 and 2, bootstrap handles at 1 and 3.
			cells = new AtomicReferenceArray<LinkageCell>(4);
		}
	}
}
