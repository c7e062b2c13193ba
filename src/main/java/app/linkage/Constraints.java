/*
 * Places a grid's children row by row into a set number of columns. reset sizes each column to its
 * widest child and each row to its tallest, resizes the grid to fit, and then places each child at
 * the top-left of its cell. setListener must be called before reset or getRowCount, because both
 * read the grid's children. The static half resolves text, classes, fields and methods at run
 * time: a long key picks a slot in constantCache, decodeIndex turns that slot's string into text
 * in stringCache, and the resolved Class, Field or Method then replaces the string in
 * constantCache. CallSiteCache holds handles and call sites in three cells, storing either the
 * value or the linkage error, and the first entry stored in each cell is the one reused.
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

public class Constraints implements GridLayout {
	
	private final double rowGap;
	private final double columnGap;
	private final int rowLimit;
	private int columnCount;
	private Event grid;
	private final Margins margins;
	/**
	 * This value of rowLimit means the row count follows the number of children instead of being
	 * fixed.
	 */
	public static final int AUTO_ROWS = 5000;
	
	private boolean xAxisEnabled = true;
	private boolean yAxisEnabled = true;

	public Constraints(double columnGap, double rowGap, int rowLimit, int columnCount, Margins margins) {
		this.rowGap = rowGap;
		this.columnGap = columnGap;
		this.rowLimit = rowLimit;
		this.columnCount = columnCount;
		this.margins = margins;
	}
	
	@Override
	public void reset() {
		// Throws when the grid has more children than cells. With AUTO_ROWS the row count is
		// worked out from the child count, so the cells always fit.
		if(getRowCount() * getColumnCount() < grid.getChildren().size()) throw new LayoutException(decodeText(2132, 310453075353370L));
		// The same children are indexed both by column and by row, so widths can be taken per
		// column and heights per row.
		Event5[][] cols = new Event5[getColumnCount()][getRowCount()];
		Event5[][] rows = new Event5[getRowCount()][getColumnCount()];
		int idx = 0;
		int x = 0;
		int y = 0;
		// Children fill each row from left to right. With 3 columns, child index 4 gives x = 4 % 3
		// = 1 and y = 1, because y went up once when index 3 wrapped back to x = 0.
		for(Event5 t : grid.getChildren()) {
			x = 0;
			if(idx != 0) {
				x = idx % getColumnCount();
				if(x == 0) ++y;
			}
			cols[x][y] = t;
			rows[y][x] = t;
			++idx;
		} if(idx > 0) {
			double colWidths[] = new double[getColumnCount()];
			for(int i = 0; i < cols.length; ++i) {
				for(Event5 t : cols[i]) {
					if(t != null && t.getWidth() > colWidths[i]) colWidths[i] = t.getWidth();
				}
			}
			double rowHeights[] = new double[getRowCount()];
			for(int i = 0; i < rows.length; ++i) {
				for(Event5 t : rows[i]) {
					if(t != null && t.getHeight() > rowHeights[i]) rowHeights[i] = t.getHeight();
				}
			}
			double totalWidth = 0;
			for(double w : colWidths) totalWidth += w;
			double totalHeight = 0;
			for(double h : rowHeights) totalHeight += h;
			int rwl = getRowCount() - 1;
			int clm = getColumnCount() - 1;
			// The total adds both margins, the column widths and one gap between each pair of
			// columns. Columns of 10, 20 and 30 with a gap of 5 and margins of 2 on each side give
			// 2 + 2 + 60 + 2 * 5 = 74.
			double xOualifier = margins.left + margins.right + totalWidth + (double)clm * columnGap;
			double yOualifier = margins.top + margins.bottom + totalHeight + (double)rwl * rowGap;
			// disableXAxis stops the height from being set, and disableYAxis stops the width from
			// being set.
			if(xAxisEnabled) grid.getSize().setHeight(yOualifier);
			if(yAxisEnabled) grid.getSize().setWidth(xOualifier);
			// Placement starts inside the top-left margin. Each cell's origin is the sum of the
			// column widths and gaps before it, so a child narrower than its column sits at the
			// column's left edge.
			double xSeek = grid.getX() + margins.left;
			double ySeek = grid.getY() + margins.top;
			for(int i = 0; i < getRowCount(); ++i) {
				for(int j = 0; j < getColumnCount(); ++j) {
					Event5 t = rows[i][j];
					// Only trailing cells of the last row can be empty, because children fill the
					// cells in order.
					if (t == null) continue;
					t.setX(xSeek);
					t.setY(ySeek);
					xSeek += colWidths[j] + getOffset();
				}
				// Each new row starts again at the left margin and moves down by the previous
				// row's height plus the row gap.
				xSeek = grid.getX() + margins.left;
				ySeek += rowHeights[i] + getScale();
			}
		}
	}

	@Override
	public double getScale() {
		return rowGap;
	}

	@Override
	public double getOffset() {
		return columnGap;
	}

	public int getRowCount() {
		// With AUTO_ROWS, the row count is the child count divided by the columns, rounded up: 7
		// children in 3 columns give ceil(2.33) = 3 rows. Any other rowLimit is returned as it is.
		return rowLimit == AUTO_ROWS ? (int)Math.ceil((double)grid.getChildren().size() / getColumnCount()) : rowLimit;
	}

	public int getColumnCount() {
		return columnCount;
	}
	
	public void disableXAxis() {
		xAxisEnabled = false;
	}
	
	public void disableYAxis() {
		yAxisEnabled = false;
	}

	public void setColumnCount(int c) {
		columnCount = c;
	}

	@Override
	public void setListener(Event g) {
		grid = g;
	}

	public Margins getMargins() {
		return margins;
	}

	private static void initStatics() {
		// Slot 1 is preset to the int primitive class, which Class.forName cannot load by name.
		// Its text is filled in too, so decodeIndex skips that slot. The other slots start as
		// strings still to be decoded.
		constantCache[0] = "";
		constantCache[1] = Integer.TYPE;
		stringCache[1] = "java/lang/Integer";
		constantCache[2] = "";
		constantCache[3] = "";
		constantCache[4] = "";
	}

	/**
	 * Resolves text through a call site kept in cell 0. The first call builds the site from the
	 * bootstrap handle with the (int, long) to String type. Every call then invokes its target
	 * with both arguments. A linkage failure is cached and thrown again on each later call.
	 */
	private static String decodeText(int stringId, long dispatchKey) {
		AtomicReferenceArray<CallSiteCache> siteCaches = CallSiteCache.cells;
		CallSiteCache siteCache = siteCaches.get(0);
		if (siteCache == null) {
			try {
				siteCache = CallSiteCache.keep(0,
						CallSiteCache.site(textBootstrapHandle(), MethodHandles.lookup(), "",
								decodeTextType()), null);
			} catch (LinkageError linkError) {
				siteCache = CallSiteCache.keep(0, null, linkError);
			}
		}
		try {
			// pass throws any failure unchanged, checked exceptions included, without wrapping it.
			return (String)((CallSite)siteCache.get()).getTarget().invokeExact(stringId, dispatchKey);
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	// Decodes the cached entry selected by the key in place and returns its index.
	private static int decodeIndex(long dispatchKey) {
		// The top 18 bits of the key give the slot. A slot that already has text, or whose
		// constant is no longer a String, is returned without further work.
		int idx = (int)(dispatchKey >>> 46);
		if (stringCache[idx] != null) {
			return idx;
		}
		Object obj = constantCache[idx];
		if (!(obj instanceof String)) {
			return idx;
		}
		int xorSeed;
		// Bits 42 to 47 of the key pick one of 64 seeds from this table.
		switch ((int)((dispatchKey >>> 42) & 63L)) {
			case 0: {
				xorSeed = 37;
				break;
			}
			case 1: {
				xorSeed = 39;
				break;
			}
			case 2: {
				xorSeed = 51;
				break;
			}
			case 3: {
				xorSeed = 26;
				break;
			}
			case 4: {
				xorSeed = 42;
				break;
			}
			case 5: {
				xorSeed = 45;
				break;
			}
			case 6: {
				xorSeed = 9;
				break;
			}
			case 7: {
				xorSeed = 60;
				break;
			}
			case 8: {
				xorSeed = 38;
				break;
			}
			case 9: {
				xorSeed = 15;
				break;
			}
			case 10: {
				xorSeed = 47;
				break;
			}
			case 11: {
				xorSeed = 18;
				break;
			}
			case 12: {
				xorSeed = 33;
				break;
			}
			case 13: {
				xorSeed = 52;
				break;
			}
			case 14: {
				xorSeed = 11;
				break;
			}
			case 15: {
				xorSeed = 54;
				break;
			}
			case 16: {
				xorSeed = 6;
				break;
			}
			case 17: {
				xorSeed = 41;
				break;
			}
			case 18: {
				xorSeed = 4;
				break;
			}
			case 19: {
				xorSeed = 30;
				break;
			}
			case 20: {
				xorSeed = 13;
				break;
			}
			case 21: {
				xorSeed = 35;
				break;
			}
			case 22: {
				xorSeed = 43;
				break;
			}
			case 23: {
				xorSeed = 17;
				break;
			}
			case 24: {
				xorSeed = 19;
				break;
			}
			case 25: {
				xorSeed = 62;
				break;
			}
			case 26: {
				xorSeed = 46;
				break;
			}
			case 27: {
				xorSeed = 61;
				break;
			}
			case 28: {
				xorSeed = 24;
				break;
			}
			case 29: {
				xorSeed = 53;
				break;
			}
			case 30: {
				xorSeed = 27;
				break;
			}
			case 31: {
				xorSeed = 34;
				break;
			}
			case 32: {
				xorSeed = 55;
				break;
			}
			case 33: {
				xorSeed = 59;
				break;
			}
			case 34: {
				xorSeed = 32;
				break;
			}
			case 35: {
				xorSeed = 20;
				break;
			}
			case 36: {
				xorSeed = 40;
				break;
			}
			case 37: {
				xorSeed = 25;
				break;
			}
			case 38: {
				xorSeed = 48;
				break;
			}
			case 39: {
				xorSeed = 14;
				break;
			}
			case 40: {
				xorSeed = 57;
				break;
			}
			case 41: {
				xorSeed = 21;
				break;
			}
			case 42: {
				xorSeed = 1;
				break;
			}
			case 43: {
				xorSeed = 50;
				break;
			}
			case 44: {
				xorSeed = 23;
				break;
			}
			case 45: {
				xorSeed = 8;
				break;
			}
			case 46: {
				xorSeed = 7;
				break;
			}
			case 47: {
				xorSeed = 16;
				break;
			}
			case 48: {
				xorSeed = 22;
				break;
			}
			case 49: {
				xorSeed = 49;
				break;
			}
			case 50: {
				xorSeed = 3;
				break;
			}
			case 51: {
				xorSeed = 10;
				break;
			}
			case 52: {
				xorSeed = 12;
				break;
			}
			case 53: {
				xorSeed = 58;
				break;
			}
			case 54: {
				xorSeed = 44;
				break;
			}
			case 55: {
				xorSeed = 56;
				break;
			}
			case 56: {
				xorSeed = 28;
				break;
			}
			case 57: {
				xorSeed = 63;
				break;
			}
			case 58: {
				xorSeed = 0;
				break;
			}
			case 59: {
				xorSeed = 5;
				break;
			}
			case 60: {
				xorSeed = 36;
				break;
			}
			case 61: {
				xorSeed = 29;
				break;
			}
			case 62: {
				xorSeed = 2;
				break;
			}
			default: {
				xorSeed = 31;
				break;
			}
		}
		// Six 7-bit groups taken from the low 42 bits, each minus the seed modulo 128, form a key
		// that repeats across the text. A group of 10 with a seed of 30 gives 10 - 30 + 128 = 108.
		int[] passKey = new int[6];
		for (int n = 0; n < passKey.length; ++n) {
			int segment = (int)((dispatchKey >>> 7 * (5 - n)) & 127L);
			segment -= xorSeed;
			if (segment < 0) {
				segment += 128;
			}
			passKey[n] = segment;
		}
		char[] buffer = ((String)obj).toCharArray();
		for (int j = 0; j < buffer.length; ++j) {
			int v = passKey[j % passKey.length];
			// A zero key entry ends the pass and leaves the remaining characters unchanged.
			if (v == 0) break;
			buffer[j] = (char)((buffer[j]) ^ v);
		}
		// The result is cached by slot, so later calls return at the first check.
		stringCache[idx] = new String(buffer);
		return idx;
	}

	private static MethodType textBootstrapType() {
		return MethodType.methodType(CallSite.class,
				MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodType decodeTextType() {
		return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
	}

	/**
	 * Looks up a static method of this class with the bootstrap type on first use. It keeps the
	 * handle in cell 1, or the failure converted by CallSiteCache.failure.
	 */
	private static MethodHandle textBootstrapHandle() {
		AtomicReferenceArray<CallSiteCache> siteCaches = CallSiteCache.cells;
		CallSiteCache siteCache = siteCaches.get(1);
		if (siteCache == null) {
			try {
				siteCache = CallSiteCache.keep(1,
						MethodHandles.lookup().findStatic(
								Constraints.class, "",
								textBootstrapType()), null);
			} catch (ReflectiveOperationException reflectError) {
				siteCache = CallSiteCache.keep(1, null,
						CallSiteCache.failure(reflectError));
			} catch (LinkageError linkError) {
				siteCache = CallSiteCache.keep(1, null, linkError);
			}
		}
		return (MethodHandle)siteCache.get();
	}

	/**
	 * Builds a mutable call site whose first target collects all call arguments into an Object
	 * array. It passes that array, with the lookup, the site, the name and the type placed in
	 * front, to the handle from collectorBootstrapHandle. explicitCastArguments adapts that
	 * handle's Object return to the call's own type.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType invokedType) {
		MutableCallSite siteCache = new MutableCallSite(invokedType);
		try {
			MethodHandle target = MethodHandles.insertArguments(
					collectorBootstrapHandle().asCollector(Object[].class, invokedType.parameterCount()),
					0, lookup, siteCache, methodName, invokedType);
			siteCache.setTarget(MethodHandles.explicitCastArguments(target, invokedType));
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + methodName + " : " + invokedType.toString(), e);
		}
		return siteCache;
	}

	private static MethodType collectorBootstrapType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
	}


	/**
	 * Same pattern as textBootstrapHandle, for the collector type, kept in cell 2.
	 */
	private static MethodHandle collectorBootstrapHandle() {
		AtomicReferenceArray<CallSiteCache> siteCaches = CallSiteCache.cells;
		CallSiteCache siteCache = siteCaches.get(2);
		if (siteCache == null) {
			try {
				siteCache = CallSiteCache.keep(2,
						MethodHandles.lookup().findStatic(
								Constraints.class, "",
								collectorBootstrapType()), null);
			} catch (ReflectiveOperationException reflectError) {
				siteCache = CallSiteCache.keep(2, null,
						CallSiteCache.failure(reflectError));
			} catch (LinkageError linkError) {
				siteCache = CallSiteCache.keep(2, null, linkError);
			}
		}
		return (MethodHandle)siteCache.get();
	}

	/**
	 * The last argument is taken as the long key and the member handle is resolved. That handle
	 * becomes the site's target, so later calls go straight to the member. The current call is
	 * then made through the same handle, with the array spread back into separate arguments.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite siteCache, String methodName, MethodType invokedType, Object[] vals) {
		try {
			long h = (Long)vals[vals.length - 1];
			MethodHandle mh = resolveHandle(lookup, siteCache, methodName, invokedType, h);
			siteCache.setTarget(MethodHandles.explicitCastArguments(mh, invokedType));
			return mh.asSpreader(Object[].class, vals.length).invoke(vals);
		} catch (Throwable t) {
			// rethrow throws t unchanged. Its return type only lets this line be written as a
			// throw.
			RuntimeException ex = Constraints.rethrow(t);
			throw ex;
		}
	}

	// The first character of the name selects the kind of member handle to look up.
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite siteCache, String methodName, MethodType invokedType, long l) {
		Field field = null;
		Method method = null;
		try {
			MethodHandle mh;
			// The four field cases give a static setter, a static getter, an instance setter and
			// an instance getter. Any other first character resolves a method instead.
			switch (methodName.charAt(0)) {
				case 'X': {
					field = Constraints.resolveField(l);
					Class<?> owner = field.getDeclaringClass();
					String name = field.getName();
					Class<?> type = field.getType();
					mh = lookup.findStaticSetter(owner, name, type);
					break;
				}
				case 'À': {
					field = Constraints.resolveField(l);
					Class<?> owner = field.getDeclaringClass();
					String name = field.getName();
					Class<?> type = field.getType();
					mh = lookup.findStaticGetter(owner, name, type);
					break;
				}
				case 'Â': {
					field = Constraints.resolveField(l);
					Class<?> owner = field.getDeclaringClass();
					String name = field.getName();
					Class<?> type = field.getType();
					mh = lookup.findSetter(owner, name, type);
					break;
				}
				case 'Ù': {
					field = Constraints.resolveField(l);
					Class<?> owner = field.getDeclaringClass();
					String name = field.getName();
					Class<?> type = field.getType();
					mh = lookup.findGetter(owner, name, type);
					break;
				}
				default: {
					method = Constraints.resolveMethod(l);
					Class owner = method.getDeclaringClass();
					String name = method.getName();
					MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
					char c = methodName.charAt(0);
					// For methods, 'ð' selects a virtual lookup, 'W' a static lookup, and any
					// other character a special lookup with the owner as the caller.
					if (c == 'ð') {
						mh = lookup.findVirtual(owner, name, type);
						break;
					}
					if (c == 'W') {
						mh = lookup.findStatic(owner, name, type);
						break;
					}else {
						mh = lookup.findSpecial(owner, name, type, owner);
						break;
					}
				}
			}
			// The key is still the last argument of every call, so a long parameter is dropped at
			// that position and the member handle takes it and ignores it.
			mh = MethodHandles.dropArguments(mh, invokedType.parameterCount() - 1, Long.TYPE);
			return mh;
		} catch (Exception e) {
			// The message names the member being resolved, or " null " when the failure came
			// before any field or method was found.
			throw new RuntimeException(
					e.getClass().getName() + " : " + (field != null ? field.toString() : method != null ? method.toString() : " null ") + " : " + e.toString());
		}
	}

	public static void setCellSlots(Cell[] arr) {
		cellSlots = arr;
	}

	public static Cell[] getCellSlots() {
		return cellSlots;
	}

	/**
	 * Matches the exact name and type among fields declared on this class only. Returns the first
	 * match, or null.
	 */
	private static Field findDeclaredField(Class<?> cls, String name, Class<?> type) {
		Field[] fields;
		Field[] arrField = fields = cls.getDeclaredFields();
		int n = arrField.length;
		for (int i = 0; i < n; ++i) {
			Field field;
			Field f = field = arrField[i];
			if (!((Field)f).getName().equals(name) || ((Field)f).getType() != type) continue;
			return f;
		}
		return null;
	}

	/**
	 * Checks the class first, then each of its interfaces depth-first in declaration order.
	 */
	private static Field findFieldInInterfaces(Class<?> cls, String name, Class<?> type) {
		Class<?>[] interfaces;
		Field field = Constraints.findDeclaredField(cls, name, type);
		if (field != null) {
			return field;
		}
		Class<?>[] arrClass = interfaces = cls.getInterfaces();
		if (arrClass != null) {
			for (int i = 0; i < arrClass.length; ++i) {
				Field f = Constraints.findFieldInInterfaces(arrClass[i], name, type);
				if (f == null) continue;
				return f;
			}
		}
		return null;
	}

	/**
	 * The text in a slot has three parts split by character 8: a base-36 key for the owner class,
	 * the field name, and a base-36 key for the field type. The resolved Field replaces the
	 * string, so the parsing runs once per slot.
	 */
	private static Field resolveField(long dispatchKey) {
		int idx = Constraints.decodeIndex(dispatchKey);
		Object obj = constantCache[idx];
		if (!(obj instanceof String)) {
			return (Field)obj;
		}
		String token = stringCache[idx];
		int p1 = token.indexOf(8);
		Class<?> cls = Constraints.resolveClass(Long.parseLong(token.substring(0, p1), 36));
		int p2 = token.indexOf(8, ++p1);
		String name = token.substring(p1, p2);
		Class<?> type = Constraints.resolveClass(Long.parseLong(token.substring(++p2), 36));
		Class<?> current = cls;
		// Walks up from the owner through its superclasses, checking each class's own fields and
		// then its interfaces. The walk ends after java.lang.Object has been checked.
		while (true) {
			Field field;
			Class<?>[] interfaces;
			if ((field = Constraints.findDeclaredField(current, name, type)) != null) {
				constantCache[idx] = field;
				return field;
			}
			Class<?>[] arrClass = interfaces = current.getInterfaces();
			if (arrClass != null) {
				for (int i = 0; i < arrClass.length; ++i) {
					Field f = Constraints.findFieldInInterfaces(arrClass[i], name, type);
					if (f == null) continue;
					constantCache[idx] = f;
					return f;
				}
			}
			if (current.getName().equals("java.lang.Object")) break;
			if ((current = current.getSuperclass()) != null) continue;
			// When a class has no superclass and is not Object, as with an interface, the walk
			// goes on from a class resolved through a fixed key.
			current = Constraints.resolveClass(225768553409348L);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(name);
		throw new RuntimeException(sb.toString());
	}

	/**
	 * Loads the class named by the slot's text on first use and caches the Class in that slot. A
	 * load failure becomes a RuntimeException that carries only the original message text.
	 */
	private static Class<?> resolveClass(long dispatchKey) {
		Object obj = null;
		int idx = Constraints.decodeIndex(dispatchKey);
		obj = constantCache[idx];
		try {
			if (obj instanceof String) {
				obj = Class.forName(stringCache[idx]);
				constantCache[idx] = obj;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class<?>)obj;
	}

	/**
	 * Requires an exact match of name, return type, parameter count and each parameter type. No
	 * widening or boxing is considered.
	 */
	private static Method findDeclaredMethod(Class<?> cls, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
		Method[] methods;
		Method[] arrMethod = methods = cls.getDeclaredMethods();
		int n = arrMethod.length;
		for (int i = 0; i < n; ++i) {
			Method method;
			Method m = method = arrMethod[i];
			if (!((Method)m).getName().equals(name) || ((Method)m).getReturnType() != returnType) continue;
			Class<?>[] mp = m.getParameterTypes();
			if (mp.length != paramCount) continue;
			boolean match = true;
			for (int j = 0; j < paramCount; ++j) {
				if (mp[j] == paramTypes[j]) continue;
				match = false;
				break;
			}
			if (!match) continue;
			return m;
		}
		return null;
	}

	private static Method findMethodInInterfaces(Class<?> cls, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
		Class<?>[] interfaces;
		Method method = Constraints.findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
		if (method != null) {
			return method;
		}
		Class<?>[] arrClass = interfaces = cls.getInterfaces();
		if (arrClass != null) {
			for (int i = 0; i < arrClass.length; ++i) {
				Method m = Constraints.findMethodInInterfaces(arrClass[i], name, returnType, paramCount, paramTypes);
				if (m == null) continue;
				return m;
			}
		}
		return null;
	}

	/**
	 * The text holds the owner key and the name, then one base-36 type key per segment, each
	 * followed by character 8. The resolved Method is cached in the slot.
	 */
	private static Method resolveMethod(long dispatchKey) {
		int idx = Constraints.decodeIndex(dispatchKey);
		Object obj = constantCache[idx];
		if (!(obj instanceof String)) {
			return (Method)obj;
		}
		String token = stringCache[idx];
		int p1 = token.indexOf(8);
		Class<?> cls = Constraints.resolveClass(Long.parseLong(token.substring(0, p1), 36));
		int p2 = token.indexOf(8, ++p1);
		String name = token.substring(p1, p2);
		// Counts the separators after the name. For "A\bR\b" after the name, pct ends at 2, which
		// means one parameter type and one return type.
		int pct = -1;
		int j = p2;
		do {
			++pct;
			++j;
		} while ((j = token.indexOf(8, j)) > -1);
		Class<?>[] paramTypes = new Class[pct - 1];
		Class<?> returnType = null;
		// The parameter types come first; the last type read is the return type.
		int start = p2 + 1;
		for (int n = 0; n < pct; ++n) {
			int end = token.indexOf(8, start);
			returnType = Constraints.resolveClass(Long.parseLong(token.substring(start, end), 36));
			if (n < paramTypes.length) {
				paramTypes[n] = returnType;
			}
			start = end + 1;
		}
		Class<?> current = cls;
		// Superclasses are searched first for a declared match. Only after that does a second walk
		// check the interfaces of the owner and of each superclass.
		while (true) {
			Method method;
			if ((method = Constraints.findDeclaredMethod(current, name, returnType, paramTypes.length, paramTypes)) != null) {
				constantCache[idx] = method;
				return method;
			}
			if (current.getName().equals("java.lang.Object")) break;
			if ((current = current.getSuperclass()) != null) continue;
			Constraints.resolveClass(225768553409348L);
			break;
		}
		current = cls;
		while (true) {
			Class<?>[] interfaces;
			Class<?>[] arrClass = interfaces = current.getInterfaces();
			if (arrClass != null) {
				for (j = 0; j < arrClass.length; ++j) {
					Method m = Constraints.findMethodInInterfaces(arrClass[j], name, returnType, paramTypes.length, paramTypes);
					if (m == null) continue;
					constantCache[idx] = m;
					return m;
				}
			}
			if (current.getName().equals("java.lang.Object")) break;
			if ((current = current.getSuperclass()) != null) continue;
			current = Constraints.resolveClass(225768553409348L);
		}
		// The message lists the owner, return type, name and parameter types that found no match.
		StringBuffer sb = new StringBuffer();
		sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnType.getName()).append(' ').append(name);
		sb.append('(');
		j = 0;
		while (j < paramTypes.length) {
			sb.append(paramTypes[j].getName());
			if (++j < paramTypes.length) {
				sb.append(", ");
			}
		}
		sb.append(')');
		throw new RuntimeException(sb.toString());
	}

	private static Cell[] cellSlots;
	private static final Object[] constantCache;
	private static final String[] stringCache;

	static {
		// Both caches have five slots, matching the largest index initStatics fills.
		constantCache = new Object[5];
		stringCache = new String[5];
		Constraints.initStatics();
		// The cell array is created only if none has been set.
		if (Constraints.getCellSlots() == null) {
			Constraints.setCellSlots(new Cell[2]);
		}
	}

	private static LayoutException unwrap(LayoutException th) {
		return th;
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Holds either a resolved object or the linkage error from resolving it. get throws the stored
	 * error on every call instead of retrying.
	 */
	private static final class CallSiteCache {
		/**
		 * Three cells, used by decodeText, textBootstrapHandle and collectorBootstrapHandle in
		 * that order.
		 */
		static final AtomicReferenceArray<CallSiteCache> cells;
		final Object value;
		final LinkageError error;

		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteCache keep(int cellId, Object value, LinkageError error) {
			// compareAndSet keeps the entry stored first, so threads that race all get the same
			// entry back even if each one built its own.
			cells.compareAndSet(cellId, null, new CallSiteCache(value, error));
			return cells.get(cellId);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Turns a reflective failure into the matching linkage error. Access, missing-method and
		 * missing-field failures get their own error type, and any other failure becomes
		 * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as it
		 * is.
		 */
		static LinkageError failure(ReflectiveOperationException reflectError) {
			LinkageError linkError;
			if (reflectError.getCause() instanceof LinkageError) {
				return (LinkageError)reflectError.getCause();
			}
			linkError = new IncompatibleClassChangeError(reflectError.getMessage());
			if (reflectError instanceof IllegalAccessException) {
				linkError = new IllegalAccessError(reflectError.getMessage());
			}
			if (reflectError instanceof NoSuchMethodException) {
				linkError = new NoSuchMethodError(reflectError.getMessage());
			}
			if (reflectError instanceof NoSuchFieldException) {
				linkError = new NoSuchFieldError(reflectError.getMessage());
			}
			linkError.initCause(reflectError.getCause() != null ? reflectError.getCause() : reflectError);
			return linkError;
		}

		/**
		 * Runs a bootstrap handle and accepts the result only if it is a CallSite whose target
		 * type equals args[2], the requested type. Errors pass through unchanged, and any other
		 * failure becomes BootstrapMethodError.
		 */
		static Object site(MethodHandle handle, Object ... args) {
			Object siteValue;
			try {
				siteValue = handle.invokeWithArguments(args);
				if (!(siteValue instanceof CallSite)) {
					throw new ClassCastException();
				}
				CallSite createdSite = (CallSite)siteValue;
				if (!createdSite.getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable invokeError) {
				throw new BootstrapMethodError(invokeError);
			}
			return siteValue;
		}

		/**
		 * Requires a handle that takes a Lookup first and has at least two parameters. It runs the
		 * handle and passes the result through an identity handle for the class in args[2], which
		 * casts the result to that class.
		 */
		static Object constant(MethodHandle handle, Object ... args) {
			try {
				if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)((Class)args[2])).invoke(handle.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}

		static {
			cells = new AtomicReferenceArray<CallSiteCache>(3);
		}
	}

}
