/*
 * Runs a fixed sequence of tutorial steps as a small state machine over Outcome, tracking the
 * current step and showing intro, progress or finish panels on a shared TutorialView. It also
 * carries a lazy member-linking layer: a long key names a slot in cache, decodeString turns that
 * slot's stored text into a descriptor, and resolveClass, resolveField and resolveMethod replace
 * the text with the reflected class, field or method. resolveHandle turns such a member into a
 * method handle, and bootstrap and linkCallSite install it into a mutable call site on that site's
 * first call. Linkage keeps the bootstrap handles and the call site, or the error met while making
 * them, in shared atomic cells. The static initialiser must fill the tables before any key is
 * resolved, and complete is the shown caller that fetches message text through linkSite0.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TutorialFlow {

	/**
	 * Decoded text for each slot, filled the first time decodeString handles that slot; a non-null
	 * entry skips decoding from then on, and slot numbers match those of cache.
	 */
	private static final String[] decodedStrings = new String[5];

	// Decodes the masked string whose slot and key are packed into the given value and caches the result.
	private static int decodeString(long key) {
		// The top 18 bits of the key pick the slot; the mask keeps all of them, so a key must
		// carry a slot below 5.
		int index = (int) (key >>> 46 & -1L);
		if (decodedStrings[index] != null)
			return index;
		// A slot whose cache entry is no longer a String, because it already holds a resolved
		// Class, Field or Method, is left as it is.
		Object cached = cache[index];
		if (!(cached instanceof String))
			return index;
		String encoded = (String) cached;
		int shift;
		// Bits 42 to 47 select one of 64 shift amounts; only selector 63 reaches the default.
		switch ((int) (key >>> 42 & 63L)) {
		case 0:
			shift = 26;
			break;
		case 1:
			shift = 5;
			break;
		case 2:
			shift = 62;
			break;
		case 3:
			shift = 10;
			break;
		case 4:
			shift = 23;
			break;
		case 5:
			shift = 43;
			break;
		case 6:
			shift = 35;
			break;
		case 7:
			shift = 33;
			break;
		case 8:
			shift = 37;
			break;
		case 9:
			shift = 49;
			break;
		case 10:
			shift = 21;
			break;
		case 11:
			shift = 16;
			break;
		case 12:
			shift = 15;
			break;
		case 13:
			shift = 22;
			break;
		case 14:
			shift = 60;
			break;
		case 15:
			shift = 1;
			break;
		case 16:
			shift = 17;
			break;
		case 17:
			shift = 7;
			break;
		case 18:
			shift = 50;
			break;
		case 19:
			shift = 54;
			break;
		case 20:
			shift = 24;
			break;
		case 21:
			shift = 53;
			break;
		case 22:
			shift = 0;
			break;
		case 23:
			shift = 11;
			break;
		case 24:
			shift = 8;
			break;
		case 25:
			shift = 58;
			break;
		case 26:
			shift = 19;
			break;
		case 27:
			shift = 12;
			break;
		case 28:
			shift = 61;
			break;
		case 29:
			shift = 48;
			break;
		case 30:
			shift = 44;
			break;
		case 31:
			shift = 6;
			break;
		case 32:
			shift = 25;
			break;
		case 33:
			shift = 63;
			break;
		case 34:
			shift = 40;
			break;
		case 35:
			shift = 4;
			break;
		case 36:
			shift = 2;
			break;
		case 37:
			shift = 59;
			break;
		case 38:
			shift = 47;
			break;
		case 39:
			shift = 14;
			break;
		case 40:
			shift = 27;
			break;
		case 41:
			shift = 55;
			break;
		case 42:
			shift = 56;
			break;
		case 43:
			shift = 3;
			break;
		case 44:
			shift = 18;
			break;
		case 45:
			shift = 41;
			break;
		case 46:
			shift = 31;
			break;
		case 47:
			shift = 9;
			break;
		case 48:
			shift = 39;
			break;
		case 49:
			shift = 13;
			break;
		case 50:
			shift = 28;
			break;
		case 51:
			shift = 46;
			break;
		case 52:
			shift = 30;
			break;
		case 53:
			shift = 52;
			break;
		case 54:
			shift = 32;
			break;
		case 55:
			shift = 20;
			break;
		case 56:
			shift = 51;
			break;
		case 57:
			shift = 36;
			break;
		case 58:
			shift = 29;
			break;
		case 59:
			shift = 34;
			break;
		case 60:
			shift = 42;
			break;
		case 61:
			shift = 57;
			break;
		case 62:
			shift = 45;
			break;
		default:
			shift = 38;
			break;
		}
		// The low 42 bits hold six 7-bit groups, most significant first, and each has the shift
		// subtracted modulo 128; for example a group of 3 with shift 5 gives 3 - 5 + 128 = 126.
		int[] mask = new int[6];
		for (int i = 0; i < 6; i++) {
			int value = (int) (key >>> (5 - i) * 7
					& 127L);
			value = value - shift;
			if (value < 0) {
				value += 128;
			}
			mask[i] = value;
		}
		char[] chars = encoded.toCharArray();
		// Characters are XORed with the mask in turn, so character i uses mask[i % 6]; a zero mask
		// value stops the loop and leaves the remaining characters unchanged.
		for (int i = 0; i < chars.length; i++) {
			int value = mask[i % mask.length];
			if (value == 0) {
				break;
			}
			chars[i] ^= value;
		}
		decodedStrings[index] = new String(chars);
		return index;
	}

	/**
	 * Serves as the first target of every site made by bootstrap: the final argument is the long
	 * key naming the member, the site is retargeted so later calls go straight to that member, and
	 * this first call is finished by spreading the collected arguments into the new handle. Any
	 * failure, checked or not, is passed on unchanged through rethrowUnchecked.
	 */
	private static Object linkCallSite(MethodHandles.Lookup pLookup, MutableCallSite pSite, String pTag, MethodType pType, Object[] pArgs) {
		MethodHandle handle;
		MethodHandle spreader;
		try {
			handle = resolveHandle(pLookup, pSite, pTag, pType,
					((Long) pArgs[pArgs.length - 1]).longValue());
			// setTarget requires a handle of exactly the site's type, so the resolved handle is
			// adapted with explicit casts first.
			pSite.setTarget(MethodHandles.explicitCastArguments(handle, pType));
			spreader = handle.asSpreader(Object[].class, pArgs.length);
			Object result = spreader.invoke(pArgs);
			return result;
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup pLookup, MutableCallSite pSite, String pTag, MethodType pMType, long arg) {
		Field m = null;
		Method mm = null;
		try {
			MethodHandle handle;
			char tag = pTag.charAt(0);
			if (tag != 'C' && tag != '\u00df' && tag != 'Q' && tag != '\u00f5') {
				mm = resolveMethod(arg);
				Class owner = mm.getDeclaringClass();
				String name = mm.getName();
				MethodType type = MethodType.methodType(mm
						.getReturnType(), mm.getParameterTypes());
				if (tag == '\u00a3') {
					handle = pLookup.findVirtual(owner, name, type);
				} else if (tag == '\u00e3') {
					handle = pLookup.findStatic(owner, name, type);
				} else {
					handle = pLookup.findSpecial(owner, name, type, owner);
				}
			} else {
				m = resolveField(arg);
				Class<?> owner = m.getDeclaringClass();
				String name = m.getName();
				Class type = m.getType();
				if (tag == 'C') {
					handle = pLookup.findGetter(owner, name, type);
				} else if (tag == '\u00df') {
					handle = pLookup.findSetter(owner, name, type);
				} else if (tag == 'Q') {
					handle = pLookup.findStaticGetter(owner, name, type);
				} else {
					handle = pLookup.findStaticSetter(owner, name, type);
				}
			}
			// The call site still passes the key as its trailing long argument, so an ignored long
			// parameter is appended at the end to make the handle's shape match the site's.
			handle = MethodHandles.dropArguments(handle,
					pMType.parameterCount() - 1, long.class);
			return handle;
		} catch (Exception e) {
			// The message names the field or method resolved so far, or " null " when no member
			// was resolved before the failure.
			throw new RuntimeException(e
					.getClass().getName()
					+ " : "
					+ (m != null ? m.toString() : mm != null ? mm.toString()
							: " null ") + " : " + e.toString());
		}
	}

	/**
	 * The site's initial target is linkCallSite with lookup, site, name and type already bound and
	 * all call arguments gathered into an Object array, so the first invocation resolves the
	 * member and relinks the site.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup pLookup, String pName, MethodType pType) {
		MutableCallSite site = new MutableCallSite(pType);
		try {
			MethodHandle mh = MethodHandles.insertArguments(bootstrapHandle0()
					.asCollector(Object[].class, pType.parameterCount()), 0, pLookup,
					site, pName, pType);
			site.setTarget(MethodHandles.explicitCastArguments(mh, pType));
			return site;
		} catch (Exception e) {
			throw new RuntimeException(" : "
					+ pName + " : " + pType.toString(), e);
		}
	}

	/**
	 * The unchecked cast to the type variable lets any Throwable escape without being declared;
	 * the RuntimeException return type only lets callers write throw rethrowUnchecked(...).
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable cause) throws T {
		throw (T) cause;
	}

	/**
	 * Type of linkCallSite: the four fixed linkage values plus the collected argument array,
	 * returning Object.
	 */
	private static MethodType bootstrapHandle0Type() {
		Class<?>[] parameterTypes = { MethodHandles.Lookup.class,
				MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType(Object.class, parameterTypes);
	}

	/**
	 * The lookup runs once and its handle, or the LinkageError it raised, is stored in cell 0;
	 * ReflectiveOperationExceptions are first converted by Linkage.failure, so each later call
	 * rethrows that same error from get.
	 */
	private static MethodHandle bootstrapHandle0() {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, MethodHandles.lookup().findStatic(TutorialFlow.class, "",
						bootstrapHandle0Type()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(0, null,
						Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapHandle1Type() {
		Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class,
				MethodType.class };
		return MethodType.methodType(CallSite.class, parameterTypes);
	}

	/**
	 * Same caching scheme as bootstrapHandle0, but in cell 2 and for the three-argument CallSite
	 * bootstrap type.
	 */
	private static MethodHandle bootstrapHandle1() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, MethodHandles.lookup().findStatic(TutorialFlow.class, "",
						bootstrapHandle1Type()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(2, null,
						Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * The exact type linkSite0 invokes with: an int and a long in, a String out.
	 */
	private static MethodType siteType2() {
		Class<?>[] parameterTypes = { int.class, long.class };
		return MethodType.methodType(String.class, parameterTypes);
	}

	/**
	 * The call site is made on first use through Linkage.site and cached in cell 1; invokeExact
	 * needs the argument types and the cast String result to match siteType2 exactly, and
	 * throwables from the target are passed on unwrapped.
	 */
	private static String linkSite0(int p0, long p1) {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, Linkage.site(bootstrapHandle1(),
						MethodHandles.lookup(), "",
						siteType2()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget()
					.invokeExact(p0, p1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Holds one lazily resolved value or the LinkageError met while resolving it; cells 0, 1 and 2
	 * hold the first bootstrap handle, the call site and the second bootstrap handle.
	 */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(
				3);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets only the first store win, and reading the cell back makes racing
		 * threads all use that winner even after computing their own.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A recorded failure is rethrown on every access instead of resolving again.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * arguments[2] is the requested MethodType, and the produced site's target must have
		 * exactly that type; Errors pass through as they are, while any other throwable is wrapped
		 * in a BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) made).getTarget().type()
						.equals(arguments[2])) {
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
		 * The bootstrap must take at least two parameters with a Lookup first; invoking the
		 * identity handle for the class in arguments[2] casts the bootstrap's result to that class
		 * and fails if it does not fit.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles.identity((Class<?>) arguments[2]).invoke(
							bootstrap.invokeWithArguments(arguments));
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned directly; otherwise the exception type chooses
		 * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
		 * IncompatibleClassChangeError for anything else, keeping the cause, or the exception
		 * itself, as the new error's cause.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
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

				error.initCause(thrown.getCause() == null ? thrown
						: thrown.getCause());
				return error;
			}
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown)
				throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Only fields declared by the class itself are checked, with any access but no inherited ones,
	 * and both name and exact type must match; null means none did.
	 */
	private static Field findDeclaredField(Class pClass, String pName, Class pType) {
		Field[] fields = pClass.getDeclaredFields();
		for (Field f : fields) {
			if (f.getName().equals(pName) && f.getType() == pType)
				return f;
		}
		return null;
	}

	/**
	 * Null until the first transition; once it is FINISHED, only INDEX or WELCOME can replace it.
	 */
	private Outcome state;
	private TutorialStep currentStep;
	/**
	 * Step order as registered by the constructor; nextStep and restart index into it.
	 */
	private List<TutorialStep> steps = new ArrayList<>();
	private final TutorialView bus;
	/**
	 * Each slot holds an encoded String until it is resolved, and then the Class, Field or Method
	 * that string names, so every slot is looked up at most once.
	 */
	private static final Object[] cache = new Object[5];

	static {
		// The tables are filled here, before any key can be resolved.
		initTables();
	}

	/**
	 * On first use the slot is decoded and its encoded entry replaced by the loaded class; a
	 * loading failure becomes a RuntimeException carrying only the original exception's text.
	 */
	private static Class resolveClass(long arg) {
		Class c;
		int index = decodeString(arg);
		Object o = cache[index];
		try {
			if (o instanceof String) {
				c = Class
						.forName(decodedStrings[index]);
				cache[index] = c;
				return c;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		c = (Class) o;
		return c;
	}

	/**
	 * Steps are kept in registration order and each is attached to the shared view at once.
	 */
	private void addStep(TutorialStep step) {
		steps.add(step);
		step.attach(bus);
	}

	public void advance() {
		setCurrentStep(nextStep());
	}

	/**
	 * While in the tutorial with a current step, advancing waits for that step's current item to
	 * exist and be complete; in every other case, including no current step, it is allowed unless
	 * the flow is FINISHED.
	 */
	private boolean canAdvance() {
		try {
			if (state == Outcome.IN_TUTORIAL) {
				if (currentStep != null) {
					try {
						if (currentStep.getCurrent() == null)
							return false;
					} catch (GameException e) {
						throw wrapError(e);
					}

					return currentStep.getCurrent().isComplete() == true;
				}
			}

			return state != Outcome.FINISHED;
		} catch (GameException e) {
			throw wrapError(e);
		}
	}

	/**
	 * With no step after the current one, a message whose text comes from the linked call site is
	 * shown and the whole tutorial ends; otherwise only the current step is marked done, which
	 * shows the progress panel.
	 */
	public void complete() {
		try {
			if (nextStep() == null) {
				Client.showMessage(linkSite0(4640, 316043410092378L));
				transitionTo(Outcome.COMPLETED_ALL);
				return;
			}
		} catch (GameException e) {
			throw wrapError(e);
		}

		transitionTo(Outcome.COMPLETED_TUTORIAL);
	}

	public void dispatchFinish() {
		bus.clear();
		bus.show(new Widget[] { new FinishPanel() });
		bus.refresh();
	}

	/**
	 * Needs both a current step and a following one; complete only gets here when nextStep is
	 * non-null.
	 */
	public void dispatchProgress() {
		bus.clear();
		bus.show(new Widget[] { new ProgressPanel(
				currentStep.getName(), nextStep().getName()) });
		bus.refresh();
	}

	/**
	 * Does nothing without a current step or outside IN_TUTORIAL; otherwise finishes the current
	 * step's current item.
	 */
	public void finishStep() {
		try {
			if (getCurrentStep() == null)
				return;

			if (state == Outcome.IN_TUTORIAL)
				try {
					getCurrentStep().getCurrent().finish();
				} catch (GameException e) {
					throw wrapError(e);
				}
		} catch (GameException e) {
			throw wrapError(e);
		}
	}

	public TutorialStep getCurrentStep() {
		return currentStep;
	}

	/**
	 * Checks the type's own fields, then searches its superinterfaces depth-first, returning the
	 * first match.
	 */
	private static Field findFieldInHierarchy(Class cls, String fieldName, Class fieldType) {
		Field f = findDeclaredField(cls, fieldName, fieldType);
		if (f != null)
			return f;
		Class[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				f = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	/**
	 * The descriptor holds three parts split by '\b': the owner's key in base 36, the field name,
	 * and the field type's key in base 36; both keys go through resolveClass, which may decode
	 * further slots.
	 */
	private static Field resolveField(long arg) {
		int index = decodeString(arg);
		Object o = cache[index];
		if (o instanceof String) {
			String descriptor = decodedStrings[index];
			int start = descriptor.indexOf('\b');
			Class owner = resolveClass(
					Long.parseLong(descriptor.substring(0, start), 36));
			start++;
			int nameEnd = descriptor.indexOf('\b', start);
			String name = descriptor.substring(start, nameEnd);
			Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1),
					36));
			// Search order is the class, then its interfaces, then its superclass, ending after
			// java.lang.Object; when getSuperclass returns null, the search goes on from the class
			// held under a fixed key.
			Class searchClass = owner;
			while (true) {
				Field f = findDeclaredField(searchClass, name, type);
				if (f != null) {
					cache[index] = f;
					return f;
				}
				Class[] interfaces = searchClass.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						f = findFieldInHierarchy(interfaces[i], name, type);
						if (f != null) {
							cache[index] = f;
							return f;
						}
					}
				}
				if (searchClass.getName().equals("java.lang.Object"))
					break;
				searchClass = searchClass.getSuperclass();
				if (searchClass == null)
					searchClass = resolveClass(274989317937327L);
			}
			// Reached only after java.lang.Object was searched without a match.
			StringBuffer sa = new StringBuffer();
			sa.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
					.append(type.getName()).append(' ').append(name);
			throw new RuntimeException(sa.toString());
		}
		return (Field) o;

	}

	/**
	 * The view module is fetched before the steps are added because addStep attaches each step to
	 * it; state stays null, so no screen is shown yet.
	 */
	public TutorialFlow() {
		state = null;
		bus = ModuleOverlay.getModule(TutorialView.class);
		addStep(new Host());
		addStep(new BindingPanel());
		addStep(new Locator());
		addStep(new CompletedStep());
	}

	/**
	 * Slots 0, 2, 3 and 4 start as encoded strings awaiting decoding, while slot 1 is pre-resolved
	 * to int.class, so decodeString skips it and resolveClass returns it directly.
	 */
	private static void initTables() {
		cache[0] = "";
		cache[1] = int.class;
		decodedStrings[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * Needs an exact name, return type and parameter count and identical parameter classes; only
	 * methods declared by the given type are considered.
	 */
	private static Method findDeclaredMethod(Class cls, String methName, Class retType, int argCount, Class[] argTypes) {
		Method[] methods = cls.getDeclaredMethods();
		for (Method m : methods) {
			if (m.getName().equals(methName) && m.getReturnType() == retType) {
				Class[] proto = m.getParameterTypes();
				if (proto.length == argCount) {
					int i = 0;
					while (true) {
						if (i < argCount) {
							if (proto[i] != argTypes[i])
								break;
							++i;
							continue;
						}
						return m;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns its argument unchanged so that callers can write throw wrapError(e).
	 */
	private static GameException wrapError(GameException arg) {
		return arg;
	}

	/**
	 * Checks the interface's own methods first, then its superinterfaces depth-first.
	 */
	private static Method findInterfaceMethod(Class iface, String methName, Class retType, int argCount, Class[] argTypes) {
		Method m = findDeclaredMethod(iface, methName, retType, argCount, argTypes);
		if (m != null) {
			return m;
		}
		Class[] parentTypes = iface.getInterfaces();
		if (parentTypes != null) {
			for (int i = 0; i < parentTypes.length; ++i) {
				m = findInterfaceMethod(parentTypes[i], methName, retType, argCount, argTypes);
				if (m != null)
					return m;
			}
		}
		return null;
	}

	// The descriptor holds the owner class, the name, then the parameter types and finally the return type.
	private static Method resolveMethod(long arg) {
		int index = decodeString(arg);
		Object o = cache[index];
		if (o instanceof String) {
			String descriptor = decodedStrings[index];
			int start = descriptor.indexOf('\b');
			Class owner = resolveClass(
					Long.parseLong(descriptor.substring(0, start), 36));
			start++;
			int nameEnd = descriptor.indexOf('\b', start);
			String name = descriptor.substring(start, nameEnd);
			// Each type after the name ends with '\b', and this loop counts those separators; for
			// example "owner\bname\bA\bB\bR\b" gives typeCount 3, argCount 2 for A and B, and
			// return type R.
			int typeCount = -1;
			int pos = nameEnd;
			do {
				typeCount++;
				pos++;
			} while ((pos = descriptor.indexOf('\b', pos)) > -1);

			int argCount = typeCount - 1;
			Class[] argTypes = new Class[argCount];
			Class returnType = null;
			int typeStart = nameEnd + 1;

			// Types are resolved in order; the last one stays in returnType while the others fill
			// argTypes.
			for (int i = 0; i < typeCount; i++) {
				int typeEnd = descriptor.indexOf('\b', typeStart);
				String encodedType = descriptor
						.substring(typeStart, typeEnd);
				returnType = resolveClass(Long.parseLong(encodedType, 36));
				if (i < argCount) {
					argTypes[i] = returnType;
				}

				typeStart = typeEnd + 1;
			}
			Class searchClass = owner;

			// Declared methods are searched up the superclass chain first, and the interfaces of
			// each class in that chain only if this finds nothing.
			while (true) {
				Method m = findDeclaredMethod(searchClass, name, returnType, argCount,
						argTypes);
				if (m != null) {
					cache[index] = m;
					return m;
				}
				if (searchClass.getName().equals("java.lang.Object"))
					break;
				searchClass = searchClass.getSuperclass();
				// When the chain ends without reaching java.lang.Object, the class under the fixed
				// key is resolved and this search stops.
				if (searchClass == null) {
					resolveClass(274989317937327L);
					break;
				}
			}
			Class cls = owner;
			while (true) {
				Class[] interfaces = cls.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						Method m = findInterfaceMethod(interfaces[i], name, returnType, argCount, argTypes);
						if (m != null) {
							cache[index] = m;
							return m;
						}
					}
				}
				if (cls.getName().equals("java.lang.Object"))
					break;
				cls = cls.getSuperclass();
				if (cls == null)
					cls = resolveClass(274989317937327L);
			}
			StringBuffer sa = new StringBuffer();
			sa.append("NoSuchMethodException in ").append(owner.getName())
					.append(' ').append(returnType.getName()).append(' ').append(name)
					.append('(');
			int i = 0;
			while (i < argCount) {
				sa.append(argTypes[i].getName());
				if (++i < argCount) {
					sa.append(", ");
				}

			}

			sa.append(')');
			throw new RuntimeException(sa.toString());
		}
		return (Method) o;

	}

	/**
	 * Returns to the first registered step and enters IN_TUTORIAL.
	 */
	public void restart() {
		setCurrentStep(steps.get(0));
	}

	/**
	 * The last step equal to the current one sets the index; when none matches, as with a null
	 * currentStep, the index stays 0 and the second step is returned. With four steps and the
	 * current one at index 3, 3 + 1 >= 4 gives null.
	 */
	public TutorialStep nextStep() {
		int currentIndex = 0;
		for (int i = 0; i < steps.size(); ++i) {
			if (steps.get(i).equals(currentStep)) {
				currentIndex = i;
			}
		}
		try {
			if (currentIndex + 1 >= steps.size())
				return null;
		} catch (GameException e) {
			throw wrapError(e);
		}

		return steps.get(currentIndex + 1);
	}

	/**
	 * The state changes before the step is swapped, so a FINISHED flow stays FINISHED even though
	 * the step still changes; step must be non-null since resetCurrent is called on it.
	 */
	public void setCurrentStep(TutorialStep step) {
		transitionTo(Outcome.IN_TUTORIAL);
		currentStep = step;
		bus.clear();
		bus.refresh();
		step.resetCurrent();
	}

	public void showIntro() {
		bus.clear();
		bus.show(new Widget[] { new ParentPanel() });
		bus.refresh();
	}

	public void transitionTo(Outcome newstate) {
		try {
			// Once finished, only the index or the welcome screen may be entered again.
			if (state != null && state.equals(Outcome.FINISHED)
					&& !newstate.equals(Outcome.INDEX)
					&& !newstate.equals(Outcome.WELCOME))
				return;
			state = newstate;
			// The state is stored before any screen is shown, so the panels and later canAdvance
			// checks see it; IN_TUTORIAL and the remaining outcomes show nothing here.
			switch (newstate) {
			case WELCOME:
				showIntro();
				break;
			case COMPLETED_ALL:
				dispatchFinish();
				break;
			case COMPLETED_TUTORIAL:
				dispatchProgress();
				break;
			default:
				break;
			}
		} catch (GameException e) {
			throw wrapError(e);
		}
	}

	/**
	 * The view's advance control follows canAdvance, so this must be called again whenever the
	 * state or the current item's completion changes.
	 */
	public void updateNavigation() {
		bus.setAdvanceEnabled(canAdvance());
	}
}
