/*
 * Draws a fixed-size selectable row (background, a small textured square near its right edge, a
 * text label) and keeps a selected flag that deselect leaves set while the mouse is over the row.
 * The texture argument comes from callSiteString, which links a call site once through a looked-up
 * bootstrap handle and invokes it with an int and a long key. Sites made by bootstrap run
 * bootstrapInvoke on their first call, which turns the trailing key into a field or method handle
 * and retargets the site so later calls go straight to that handle. Keys index the shared resolved
 * and decoded tables, whose string entries are replaced by the reflected Class, Field or Method
 * once found, while CallSiteCache keeps each linked handle or linkage error in one atomic slot.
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

public class SelectableLabel extends ClickHandler2 {
	/**
	 * Child widgets handed to the constructor; the array reference is stored as given and returned
	 * by getChildren2, so callers share it.
	 */
	private final Widget4[] children2;

	private Color color = Palette.accent;
	private String label6;
	/**
	 * Set by select and cleared only by deselect; draw reads it to choose the selected or normal
	 * background and text colours.
	 */
	private boolean selected;
	/**
	 * Side length of the square texture drawn at the right edge, also used to centre that square
	 * vertically.
	 */
	private float padding2 = 4;
	private double width;

	public SelectableLabel(String drawId, double width, Widget4... children2) {
		label6 = drawId;
		this.width = width;
		this.children2 = children2;
	}

	@Override
	public void reset4() {

	}

	@Override
	public double getPreferredWidth() {
		// Preferred size is fixed at 110 by 20 regardless of the label or the width passed to the
		// constructor.
		return 110;
	}

	@Override
	public double getPreferredHeight() {
		return 20;
	}

	@Override
	public void draw() {

		float fontSize = 6.88f;

		// The painter is obtained for the width given at construction, and its measurement of
		// label6 feeds the label's placement below.
		Painter painter = getPainter(width);

		double labelWidth = painter.getWidth(label6);

		double x = getY() + getHeight() / 2 - labelWidth / 2;
		double x2 = getY() + getHeight() / 2 - fontSize / 2;
		// Top of the texture square so that it sits centred in the row; for example with getY()
		// 100, height 20 and padding2 4 this gives 100 + 10 - 2 = 108.
		double x3 = getY() + getHeight() / 2 - padding2 / 2;

		Color c = Palette.background;

		Color selectableTextColor = Palette.foreground;

		// Both colours switch together, so a selected row gets the selected background and
		// selected text colour as a pair.
		if (selected) {
			c = Palette.selectedBackground;
			selectableTextColor = Palette.selectedForeground;
		}

		// The background fills the whole bounds first so the texture and label drawn afterwards
		// appear on top of it.
		Text.drawRectFloat(getX(), getY(), getWidth(), getHeight(), c);

		// The square's left edge is 10 units in from the right edge (two margins of 5), and it is
		// padding2 wide and high.
		TextureDraw.drawTextureSized(color, (float) getX() + (float) getWidth() - 5 - 5, (float) x3,
				callSiteString(1340, 327126912124938L), padding2, padding2, false);

		// The label starts 5 units in from the left edge, matching the right-hand margin used for
		// the texture.
		painter.drawString(label6, getX() + 5, x, selectableTextColor);
	}

	@Override
	public void select() {
		selected = true;
	}

	@Override
	public void deselect() {
		// Deselecting a row that is not selected does nothing.
		if (!selected)
			return;
		// While the pointer is over the row the selection is kept, so a deselect pass does not
		// clear a row the user is hovering on.
		if (isMouseOver())
			return;
		selected = false;
	}

	public String getLabel6() {
		return label6;
	}

	public Widget4[] getChildren2() {
		return children2;
	}

	/**
	 * Decoded descriptors, filled lazily by decodeIndex; a non-null slot means that index has
	 * already been decoded and is skipped next time.
	 */
	private static final String[] decoded;
	/**
	 * Per-index cache that starts as a String or Class and is overwritten by the resolved Class,
	 * Field or Method on first lookup.
	 */
	private static final Object[] resolved = new Object[5];

	static {
		decoded = new String[5];
		initTables();
	}

	private static void initTables() {
		Object[] entries = resolved;
		entries[0] = "";
		// Slot 1 is preset to a Class with its decoded slot filled, so decodeIndex returns at once
		// and resolveClass hands back int.class directly.
		entries[1] = int.class;
		decoded[1] = "java/lang/Integer";
		entries[2] = "";
		entries[3] = "";
		entries[4] = "";
	}

	/**
	 * Creates a MutableCallSite whose first target gathers all call arguments into an Object[] and
	 * forwards them, together with lookup, site, name and type, to the handle from invokeHandle.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			// asCollector packs every parameter of the site's type into one trailing Object[] so
			// the forwarded handle can take any call shape.
			MethodHandle collector = invokeHandle().asCollector(Object[].class, type.parameterCount());
			MethodHandle bound = MethodHandles.insertArguments(collector, 0, lookup, site, name, type);
			// explicitCastArguments adapts the bound (Object[]-collecting) handle back to the
			// exact site type, as a call site target must match it.
			site.setTarget(MethodHandles.explicitCastArguments(bound, type));
			return site;
		} catch (Exception e) {
			String message = "";
			message = message + " : " + name + " : " + type.toString();
			throw new RuntimeException(message, e);
		}
	}

	/**
	 * Runs on a site's first invocation: links the real handle from the trailing key, installs it
	 * as the site target so later calls skip this path, then performs the current call with it.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name,
			MethodType type, Object[] arguments) {
		try {
			// The long key is always the final call argument; a call whose last argument is not a
			// Long fails with ClassCastException here.
			long key = (Long) arguments[arguments.length - 1];
			MethodHandle handle = linkMethodHandle(lookup, site, name, type, key);
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// Spreads the collected array back into separate arguments; the key is passed too and
			// discarded by the dropArguments wrapper from linkMethodHandle.
			MethodHandle spreader = handle.asSpreader(Object[].class, arguments.length);
			return spreader.invoke(arguments);
		} catch (Throwable thrown) {
			// Any failure, checked or not, is rethrown unchanged via rethrow rather than wrapped.
			throw rethrow(thrown);
		}
	}

	/**
	 * Chooses the lookup operation from the first character of name: codes 85, 245, 252 and any
	 * other value among 83 select getter, setter, static getter and static setter on a field; 162
	 * selects virtual, 114 static and anything else special on a method.
	 */
	private static MethodHandle linkMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name,
			MethodType type, long key) {
		char kind = name.charAt(0);
		Field field = null;
		Method method = null;

		try {
			MethodHandle handle;
			if (kind != 85 && kind != 245 && kind != 252 && kind != 83) {
				method = findMethod(key);
				Class owner = method.getDeclaringClass();
				String memberName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// The method type is rebuilt from the reflected Method so the lookup matches its
				// exact signature.
				if (kind == 162) {
					handle = lookup.findVirtual(owner, memberName, methodType);
				} else if (kind == 114) {
					handle = lookup.findStatic(owner, memberName, methodType);
				} else {
					handle = lookup.findSpecial(owner, memberName, methodType, owner);
				}
			} else {
				// Field kinds resolve a Field from the key and use its declared type for the
				// getter or setter lookup.
				field = resolveField(key);
				Class owner = field.getDeclaringClass();
				String memberName = field.getName();
				Class fieldType = field.getType();
				if (kind == 85) {
					handle = lookup.findGetter(owner, memberName, fieldType);
				} else if (kind == 245) {
					handle = lookup.findSetter(owner, memberName, fieldType);
				} else if (kind == 252) {
					handle = lookup.findStaticGetter(owner, memberName, fieldType);
				} else {
					handle = lookup.findStaticSetter(owner, memberName, fieldType);
				}
			}

			// the trailing long key is not passed on to the target
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			// The message names the exception class and whichever member was resolved before the
			// failure, or " null " if none was.
			StringBuilder builder = new StringBuilder();
			builder.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	/**
	 * Throws any Throwable without declaring it, since the unchecked cast to T is erased; the
	 * return type only lets callers write throw rethrow(...).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	// Resolves the string through a lazily linked call site.
	private static String callSiteString(int argument, long key) {
		// Slot 0 of CallSiteCache holds the linked call site; only the first call that finds it
		// empty builds one.
		CallSiteCache linked = CallSiteCache.cells.get(0);
		if (linked == null) {
			try {
				// The site is built from the bootstrap handle with a fresh lookup, a name and the
				// (int, long) -> String type; site checks that its target has exactly that type.
				linked = CallSiteCache.keep(0,
						CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", hasString()), null);
			} catch (LinkageError error) {
				// A linkage failure is cached in slot 0 as well, so each later call rethrows the
				// same error instead of retrying.
				linked = CallSiteCache.keep(0, null, error);
			}
		}

		try {
			// invokeExact needs the argument types to match the site type exactly, which is why
			// argument is int and key is long here.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument, key);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Finds and caches, in slot 1, a static handle on this class with the (Lookup, String,
	 * MethodType) -> CallSite shape; lookup failures are turned into a LinkageError and cached.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCache linked = CallSiteCache.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(1,
						MethodHandles.lookup().findStatic(SelectableLabel.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(1, null, error);
			}
		}

		// get rethrows the cached error when lookup failed, so callers never receive a null handle
		// from a failed lookup.
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType hasString() {
		Class<?>[] parameters = { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same caching pattern as bootstrapHandle, in slot 2, for a static handle with the
	 * bootstrapInvoke-shaped signature that bootstrap forwards first calls to.
	 */
	private static MethodHandle invokeHandle() {
		CallSiteCache linked = CallSiteCache.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(2,
						MethodHandles.lookup().findStatic(SelectableLabel.class, "", invokeType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteCache.keep(2, null, CallSiteCache.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(2, null, error);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static MethodType invokeType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

	// Decodes the table entry selected by the key once and returns its index.
	private static int decodeIndex(long key) {
		// The top 18 bits of the key select the table slot, for example a key equal to 3L << 46
		// gives index 3.
		int index = (int) (key >>> 46);
		if (decoded[index] != null) {
			return index;
		}
		Object entry = resolved[index];
		// Entries already resolved to a Class, Field or Method need no decoding, so only String
		// entries continue.
		if (!(entry instanceof String)) {
			return index;
		}
		int shift;
		// Bits 42 to 47 of the key pick a per-key offset that is subtracted from each mask byte
		// below.
		switch ((int) (key >>> 42 & 0x3fL)) {
		case 0: shift = 9; break;
		case 1: shift = 8; break;
		case 2: shift = 28; break;
		case 3: shift = 35; break;
		case 4: shift = 4; break;
		case 5: shift = 7; break;
		case 6: shift = 36; break;
		case 7: shift = 45; break;
		case 8: shift = 53; break;
		case 9: shift = 39; break;
		case 10: shift = 22; break;
		case 11: shift = 32; break;
		case 12: shift = 62; break;
		case 13: shift = 58; break;
		case 14: shift = 54; break;
		case 15: shift = 55; break;
		case 16: shift = 13; break;
		case 17: shift = 52; break;
		case 18: shift = 18; break;
		case 19: shift = 59; break;
		case 20: shift = 46; break;
		case 21: shift = 11; break;
		case 22: shift = 44; break;
		case 23: shift = 63; break;
		case 24: shift = 0; break;
		case 25: shift = 20; break;
		case 26: shift = 56; break;
		case 27: shift = 21; break;
		case 28: shift = 5; break;
		case 29: shift = 10; break;
		case 30: shift = 3; break;
		case 31: shift = 37; break;
		case 32: shift = 6; break;
		case 33: shift = 41; break;
		case 34: shift = 15; break;
		case 35: shift = 48; break;
		case 36: shift = 26; break;
		case 37: shift = 40; break;
		case 38: shift = 30; break;
		case 39: shift = 2; break;
		case 40: shift = 14; break;
		case 41: shift = 51; break;
		case 42: shift = 19; break;
		case 43: shift = 12; break;
		case 44: shift = 49; break;
		case 45: shift = 43; break;
		case 46: shift = 17; break;
		case 47: shift = 25; break;
		case 48: shift = 61; break;
		case 49: shift = 33; break;
		case 50: shift = 16; break;
		case 51: shift = 29; break;
		case 52: shift = 27; break;
		case 53: shift = 38; break;
		case 54: shift = 47; break;
		case 55: shift = 31; break;
		case 56: shift = 60; break;
		case 57: shift = 50; break;
		case 58: shift = 57; break;
		case 59: shift = 34; break;
		case 60: shift = 23; break;
		case 61: shift = 24; break;
		case 62: shift = 1; break;
		default: shift = 42; break;
		}
		// The low 42 bits form six 7-bit groups, highest first, each reduced by shift modulo 128;
		// for example a group of 5 with shift 9 gives 5 - 9 + 128 = 124.
		int[] mask = new int[6];
		for (int i = 0; i < 6; i++) {
			int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
			if (value < 0) {
				value += 128;
			}
			mask[i] = value;
		}
		char[] chars = ((String) entry).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int value = mask[i % mask.length];
			// A zero mask value ends the XOR loop, leaving the remaining characters of the entry
			// as they are.
			if (value == 0) {
				break;
			}
			chars[i] ^= value;
		}
		// Storing the result marks the index as decoded, so each entry is decoded at most once.
		decoded[index] = new String(chars);
		return index;
	}

	/**
	 * Returns the Class for a key, loading it by name on first use and caching the Class in
	 * resolved so later calls skip Class.forName.
	 */
	private static Class resolveClass(long key) {
		int index = decodeIndex(key);
		Object entry = resolved[index];

		Class type;
		try {
			if (entry instanceof String) {
				type = Class.forName(decoded[index]);
				resolved[index] = type;
				return type;
			}
		} catch (Exception e) {
			// Loading failures are rethrown as RuntimeException carrying only the original
			// exception's text, without the cause attached.
			throw new RuntimeException(e.toString());
		}
		type = (Class) entry;
		return type;
	}

	/**
	 * Resolves a Field from a descriptor of owner key, name and type key separated by the
	 * character with code 8, the keys being base-36 numbers passed to resolveClass.
	 */
	private static Field resolveField(long key) {
		int index = decodeIndex(key);
		Object entry = resolved[index];
		if (entry instanceof String) {
			String descriptor = decoded[index];
			int start = descriptor.indexOf(8);
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
			++start;
			int end = descriptor.indexOf(8, start);
			String name = descriptor.substring(start, end);
			++end;
			Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));
			Class current = owner;

			// Searches the owner's declared fields, then its interfaces recursively, then moves to
			// the superclass, stopping with an exception after the Object level is searched.
			while (true) {
				Field field = findField(current, name, fieldType);
				if (field != null) {
					resolved[index] = field;
					return field;
				}

				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						Field inherited = findFieldInHierarchy(interfaces[i], name, fieldType);
						if (inherited != null) {
							resolved[index] = inherited;
							return inherited;
						}
					}
				}

				if (current.getName().equals("java.lang.Object")) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
							.append(fieldType.getName()).append(' ').append(name);
					throw new RuntimeException(buffer.toString());
				}

				current = current.getSuperclass();
				// When getSuperclass returns null the search continues from the class resolved by
				// a fixed key instead of ending.
				if (current == null) {
					current = resolveClass(257483764161125L);
				}
			}
		} else {
			return (Field) entry;
		}
	}

	/**
	 * Resolves a Method from a descriptor of owner key, name, then one key per parameter and a
	 * final key for the return type, each token ended by the code-8 separator, caching the Method
	 * in resolved.
	 */
	private static Method findMethod(long key) {
		int index = decodeIndex(key);
		Object entry = resolved[index];
		if (entry instanceof String) {
			String descriptor = decoded[index];
			int start = descriptor.indexOf(8);
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
			++start;
			int end = descriptor.indexOf(8, start);
			String name = descriptor.substring(start, end);
			int count = -1;
			int position = end;

			// Counts separators after the name; for owner, name, A, B, R each followed by a
			// separator this gives count 3, so two parameters and return type R.
			do {
				++count;
				++position;
			} while ((position = descriptor.indexOf(8, position)) > -1);

			// the last type in the descriptor is the return type
			int parameterCount = count - 1;
			Class[] parameterTypes = new Class[parameterCount];
			Class returnType = null;
			int next = end + 1;

			// Every type key is resolved in order; after the loop returnType holds the last one,
			// and the earlier ones fill parameterTypes.
			for (int i = 0; i < count; ++i) {
				int separator = descriptor.indexOf(8, next);
				returnType = resolveClass(Long.parseLong(descriptor.substring(next, separator), 36));
				if (i < parameterCount) {
					parameterTypes[i] = returnType;
				}

				next = separator + 1;
			}

			Class current = owner;

			// First pass searches declared methods up the superclass chain, matching name, return
			// type and every parameter type exactly.
			while (true) {
				Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
				if (method != null) {
					resolved[index] = method;
					return method;
				}

				if (current.getName().equals("java.lang.Object")) {
					break;
				}

				if ((current = current.getSuperclass()) == null) {
					resolveClass(257483764161125L);
					break;
				}
			}

			// Second pass walks the same chain again but searches each class's interfaces
			// recursively, so a class method is preferred over an interface method.
			Class searched = owner;

			while (true) {
				Class[] interfaces;
				if ((interfaces = searched.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						Method method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount,
								parameterTypes);
						if (method != null) {
							resolved[index] = method;
							return method;
						}
					}
				}

				if (searched.getName().equals("java.lang.Object")) {
					break;
				}

				if ((searched = searched.getSuperclass()) == null) {
					searched = resolveClass(257483764161125L);
				}
			}

			// Reaching here means neither pass matched; the message lists owner, return type, name
			// and parameter types.
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
					.append(returnType.getName()).append(' ').append(name).append('(');

			int i = 0;
			while (i < parameterCount) {
				buffer.append(parameterTypes[i].getName());
				if (++i < parameterCount) {
					buffer.append(", ");
				}
			}

			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		} else {
			return (Method) entry;
		}
	}

	/**
	 * Returns the first declared field matching both name and exact type, or null; inherited
	 * fields are not checked here.
	 */
	private static Field findField(Class owner, String name, Class type) {
		for (Field field : owner.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}

		return null;
	}

	/**
	 * Depth-first search of an interface and its super-interfaces, returning the first match found
	 * or null.
	 */
	private static Field findFieldInHierarchy(Class owner, String name, Class type) {
		Field field = findField(owner, name, type);
		if (field != null) {
			return field;
		} else {
			Class[] interfaces = owner.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					Field inherited = findFieldInHierarchy(interfaces[i], name, type);
					if (inherited != null) {
						return inherited;
					}
				}
			}

			return null;
		}
	}

	/**
	 * Matches by name, identical return type and identical parameter types in order; a
	 * zero-parameter descriptor matches a zero-argument method on name and return type alone.
	 */
	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount,
			Class[] parameterTypes) {
		for (Method method : owner.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] types = method.getParameterTypes();
				if (types.length == parameterCount) {
					int i = 0;
					while (true) {
						if (i >= parameterCount) {
							return method;
						}
						if (types[i] != parameterTypes[i]) {
							break;
						}
						i++;
					}
				}
			}
		}

		return null;
	}

	private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount,
			Class[] parameterTypes) {
		Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
		if (method != null) {
			return method;
		} else {
			Class[] interfaces = owner.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount,
							parameterTypes);
					if (inherited != null) {
						return inherited;
					}
				}
			}

			return null;
		}
	}

	/**
	 * One immutable cell per cached value, holding either the value or the LinkageError raised
	 * while creating it.
	 */
	private static final class CallSiteCache {
		/**
		 * Three slots: 0 for the call site, 1 for the bootstrap handle and 2 for the forwarding
		 * handle used by bootstrap.
		 */
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteCache keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps the first stored cell, so when threads race each one returns the
			// same winning value or error.
			cells.compareAndSet(cell, null, new CallSiteCache(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * Invokes the bootstrap handle and accepts its result only if it is a CallSite whose
		 * target type equals the requested type, which is the third argument.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				// Errors pass through as they are; any other throwable is wrapped in
				// BootstrapMethodError.
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
		 * Uses the cause directly when it is already a LinkageError; otherwise maps access,
		 * missing method and missing field exceptions to the matching Error, with
		 * IncompatibleClassChangeError for the rest.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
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
			// The new Error's cause is the original exception's cause if it has one, otherwise the
			// exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
