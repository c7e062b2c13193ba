/*
 * Sends one HTTP request with stored headers and an optional body, and returns the response text
 * or a Gson JsonObject parsed from it. Callers chain the header and body setters, then call
 * getJson or executeRequest; the connection is opened lazily through getConnection and connect.
 * Some header names and method names come from the decodeString methods. Each decodeString method
 * links a call site through getCallSiteBootstrap on first use and keeps it in a LinkageCache cell.
 * The static resolved and names arrays are shared by decodeSlot, resolveClass, resolveMethod,
 * resolveField and bindHandle, which turn packed long keys into classes, members and method
 * handles.
 */
package app.linkage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class JsonRequest {
	/**
	 * Both are fixed at construction; method is compared ignoring case against decoded strings in
	 * connect and executeRequest.
	 */
	private final String url, method;
	/**
	 * Stays null until setBody; it is written only when executeRequest takes its output branch.
	 */
	private String body;
	/**
	 * Set at the end of connect and reused by getConnection, so headers added after the first
	 * connect are not applied to it.
	 */
	private HttpURLConnection connection;

	/**
	 * connect turns every key and value into a string with toString, so a null key or value throws
	 * NullPointerException there; a repeated key keeps only the last value put.
	 */
	private Map<Object, Object> headers = new HashMap<>();
	
	public JsonRequest(String url, String method) {
		this.url = url;
		this.method = method;
	}

	/**
	 * Stores value under one fixed decoded header name; a second call replaces the first value.
	 */
	public JsonRequest setHeader(String value) {
		return putHeader(decodeString4(573,305505477526890L), value);
	}

	/**
	 * Uses a different fixed decoded header name, so it never overwrites what setHeader stored.
	 */
	public JsonRequest setHeaderValue(String value) {
		return putHeader(decodeString1(574,305505477526890L), value);
	}

	/**
	 * Returns this so calls can be chained before connect or executeRequest.
	 */
	public JsonRequest putHeader(Object key, Object value) {
		headers.put(key, value);
		return this;
	}

	/**
	 * Joins key, a decoded string and value into one text and stores it through setHeaderValue, so
	 * every call shares that one header slot and only the last pair survives.
	 */
	public JsonRequest setNamedHeader(String key, String value) {
		return setHeaderValue(key + decodeString0(575,305505477526890L) + value);
	}

	public JsonRequest setBody(String body) {
		this.body = body;
		return this;
	}

	/**
	 * Opens a new connection on each call and replaces the stored one; HttpURLConnection sends
	 * nothing until a stream or the response code is requested.
	 */
	public void connect() throws IOException {
		URL url = new URL(this.url);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod(method);

			// Output is enabled only when the method matches this decoded string, ignoring case.
			if(method.equalsIgnoreCase(decodeString2(576,305505477526890L))) connection.setDoOutput(true);
		} catch(IOException e) {
			// asIOException returns e itself, so the original exception is rethrown unchanged.
			throw asIOException(e);
		}
		connection.setDoInput(true);
		connection.setInstanceFollowRedirects(true);
		connection.setUseCaches(false);
		// Connect and read each fail with a SocketTimeoutException, an IOException, after 5000
		// milliseconds.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);

		// Headers are copied only at this point, so later putHeader calls have no effect on this
		// connection.
		for(Map.Entry<Object, Object> header : headers.entrySet()) connection.setRequestProperty(header.getKey().toString(), header.getValue().toString());

		// Assigned only after all setup succeeds, so a failure above leaves the earlier
		// connection, or null, in place.
		this.connection = connection;
	}

	/**
	 * Connects only while no connection is stored; later calls return the same object.
	 */
	public HttpURLConnection getConnection() throws IOException {
        try {
            if(connection == null) connect();
        } catch(IOException e) {
            throw asIOException(e);
        }
        return connection;
    }

	/**
	 * getAsJsonObject throws IllegalStateException when the top-level JSON value is not an object.
	 */
	public JsonObject getJson() {
		return new JsonParser().parse(executeRequest()).getAsJsonObject();
	}

	/**
	 * Returns the whole response body on status 200; returns null on any other status or on an
	 * IOException, whose stack trace is printed.
	 */
	public String executeRequest() {
		try {
			HttpURLConnection connection = getConnection();

			try {
				// The body is written only when the method matches this decoded string, ignoring
				// case.
				if(method.equalsIgnoreCase(decodeString3(577,305505477526890L))) {
					try {
						if(connection == null) connect();

					} catch(IOException e) {
						throw asIOException(e);
					}

					// Uses the platform default charset; a null body makes write throw
					// NullPointerException, which is not an IOException and so is not caught here.
					OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
					wr.write(body);
					wr.flush();
					// Closing the writer finishes the request body before getResponseCode reads
					// the reply.
					wr.close();
				}
			} catch(IOException e) {
				throw asIOException(e);
			}
			// Every code except exactly 200 gives null, including other 2xx codes such as 201 or
			// 204.
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

			// The response is decoded with the platform default charset.
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			String inputLine;
			// readLine drops line terminators, so a reply of several lines is joined into one
			// string; JSON whitespace between tokens does not change the parse.
			StringBuilder builder = new StringBuilder();
			try {
				while((inputLine = in.readLine()) != null) builder.append(inputLine);
			} catch(IOException e) {
				throw asIOException(e);
			}
			in.close();

			return builder.toString();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Per-slot cache: a String entry means the slot is not yet resolved, and it is replaced by the
     * Class, Method or Field it names; slot 1 starts as int.class.
     */
    private static final Object[] resolved = new Object[5];

    /**
     * Decoded text per slot, filled lazily by decodeSlot; a non-null entry means the slot is
     * already decoded.
     */
    private static final String[] names = new String[5];

	static {
        // Must run before any decode or resolve call, because those read slots by index.
        initCache();
    }

    // The slot index sits in the key's top bits; the entry is decoded once and cached in names.
    private static int decodeSlot(long p0) {
        int j;
        int k;
        // The top 18 bits give the slot, so a key whose value there is 5 or more throws
        // ArrayIndexOutOfBoundsException on these five-slot arrays.
        int slot = (int)(p0 >>> 46);
        if (names[slot] != null) {
            return slot;
        }
        Object obj = resolved[slot];
        // Entries that are not Strings, such as a resolved Class, have no text to decode.
        if (!(obj instanceof String)) {
            return slot;
        }
        // Bits 42 to 47 select the offset k; across the 64 cases each k from 0 to 63 appears once.
        switch ((int)(p0 >>> 42 & 63)) {
            case 0: k=34; break;
            case 1: k=7; break;
            case 2: k=10; break;
            case 3: k=54; break;
            case 4: k=18; break;
            case 5: k=39; break;
            case 6: k=28; break;
            case 7: k=42; break;
            case 8: k=61; break;
            case 9: k=23; break;
            case 10: k=21; break;
            case 11: k=16; break;
            case 12: k=52; break;
            case 13: k=27; break;
            case 14: k=49; break;
            case 15: k=13; break;
            case 16: k=8; break;
            case 17: k=17; break;
            case 18: k=26; break;
            case 19: k=31; break;
            case 20: k=59; break;
            case 21: k=20; break;
            case 22: k=11; break;
            case 23: k=48; break;
            case 24: k=44; break;
            case 25: k=47; break;
            case 26: k=35; break;
            case 27: k=15; break;
            case 28: k=53; break;
            case 29: k=24; break;
            case 30: k=19; break;
            case 31: k=14; break;
            case 32: k=62; break;
            case 33: k=46; break;
            case 34: k=40; break;
            case 35: k=5;break;
            case 36: k=57; break;
            case 37: k=0; break;
            case 38: k=55; break;
            case 39: k=63; break;
            case 40: k=56; break;
            case 41: k=38; break;
            case 42: k=4; break;
            case 43: k=12; break;
            case 44: k=3; break;
            case 45: k=37; break;
            case 46: k=32; break;
            case 47: k=2; break;
            case 48: k=29; break;
            case 49: k=43; break;
            case 50: k=1; break;
            case 51: k=22; break;
            case 52: k=33; break;
            case 53: k=9; break;
            case 54: k=50; break;
            case 55: k=60; break;
            case 56: k=51; break;
            case 57: k=6; break;
            case 58: k=36; break;
            case 59: k=25; break;
            case 60: k=41; break;
            case 61: k=30; break;
            case 62: k=45; break;
            default:
                k=58;
                break;
        }
        // Six key values come from 7-bit groups of p0, highest first (bits 35 to 41 down to bits 0
        // to 6), each reduced by k and wrapped into 0..127; for example a group of 5 with k 34
        // gives 5 - 34 + 128 = 99.
        int[] numArray = new int[6];
        for (int i2 = 0; i2 < 6; i2++) {
            int n = (int)(p0 >>> 7 * (5 - i2) & 127) - k;
            if (n < 0) {
                n += 128;
            }
            numArray[i2] = n;
        }
        char[] charArray = ((String)obj).toCharArray();
        int n3 = 0;
        // Characters are XORed with the six key values in turn, cycling every six characters; a
        // key value of 0 stops the loop and leaves the remaining characters as stored.
        while (n3 < charArray.length) {
            j = numArray[n3 % numArray.length];
            if (j == 0) {
                break;
            }
            int n3j = charArray[n3];
            n3j ^= j;
            charArray[n3++] = (char)n3j;
        }
        // Cached so the next call for this slot returns at the names check without decoding again.
        names[slot] = new String(charArray);
        return slot;
    }

    /**
     * Runs on the first call through a site linked by bootstrapCallSite: the last collected
     * argument is the long key, bindHandle resolves it to a handle, the site is retargeted so
     * later calls go straight to that handle, and this first call is completed with the same
     * arguments.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, MutableCallSite mutablecallsite, String s, MethodType methodType, Object[] object) {
        try {
        	MethodHandle m = bindHandle(lookup, mutablecallsite, s, methodType, ((Long) object[object.length - 1]).longValue());
            mutablecallsite.setTarget(MethodHandles.explicitCastArguments(m, methodType));
            // The handle from bindHandle accepts and ignores a trailing long, so the whole
            // argument array, key included, can be spread into it.
            return (Object) m.asSpreader(Object[].class, object.length).invoke(object);
        } catch (Throwable undeclared) { throw rethrowUnchecked(undeclared); }
    }

    /**
     * Slot 1 is preset in both arrays, so it never goes through decodeSlot's XOR step; slots 0 and
     * 2 to 4 hold Strings, which marks them as unresolved.
     */
    private static void initCache() {
        names[1] = "java/lang/Integer";
        resolved[0] = "";
        resolved[1] = int.class;
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Builds a mutable site whose first target collects all call arguments into an Object[] and
     * passes them to the getBootstrap handle, after lookup, site, name and type have been inserted
     * in front; any Exception becomes a RuntimeException carrying name and type.
     */
    @SuppressWarnings("unused")
	private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(getBootstrap().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
        }
        catch (Exception t) {
            throw new RuntimeException(""+" : " + name + " : " + type.toString(), (Throwable)t);
        }
        return site;
    }

    /**
     * Searches only the fields cl declares and needs both the name and the exact field type to
     * match; returns null when none does.
     */
    private static Field findDeclaredField(final Class cl, final String n, final Class t) {
        final Field[] declaredFields = cl.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            if (declaredFields[i].getName().equals(n) && declaredFields[i].getType() == t) {
                return declaredFields[i];
            }
        }
        return null;
    }

    /**
     * Checks cl, then its interfaces depth-first in declaration order; superclasses are not
     * searched here, because resolveField walks them itself.
     */
    private static Field findFieldInHierarchy(final Class cl, final String n, final Class t) {
        final Field field = findDeclaredField(cl, n, t);
        if (field != null) {
            return field;
        }
        final Class[] interfaces = cl.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field findFieldInHierarchy = findFieldInHierarchy(interfaces[i], n, t);
                if (findFieldInHierarchy != null) {
                    return findFieldInHierarchy;
                }
            }
        }
        return null;
    }

    /**
     * A method matches on name, identical return type and parameter count, and identical classes
     * at each position; params must hold at least numParams entries.
     */
    private static Method findDeclaredMethod(final Class cl, final String n, final Class rt, final int numParams, final Class[] params) {
        final Method[] declaredMethods = cl.getDeclaredMethods();
        for (int i = 0; i < declaredMethods.length; ++i) {
            if (declaredMethods[i].getName().equals(n) && declaredMethods[i].getReturnType() == rt) {
                final Class[] parameterTypes = declaredMethods[i].getParameterTypes();
                if (parameterTypes.length == numParams) {
                    int n2;
                    // Stops at the first parameter that differs; n2 reaches numParams only when
                    // all match, which includes the case of no parameters.
                    for (n2 = 0; n2 < numParams && parameterTypes[n2] == params[n2]; ++n2) {}
                    if (n2 == numParams) {
                        return declaredMethods[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same order as findFieldInHierarchy: the methods cl declares first, then each interface
     * recursively.
     */
    private static Method findMethodInHierarchy(final Class cl, final String n, final Class rt, final int numParams, final Class[] params) {
        final Method declaredMethod = findDeclaredMethod(cl, n, rt, numParams, params);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class[] interfaces = cl.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method findMethodInHierarchy = findMethodInHierarchy(interfaces[i], n, rt, numParams, params);
                if (findMethodInHierarchy != null) {
                    return findMethodInHierarchy;
                }
            }
        }
        return null;
    }

    /**
     * On first use, loads the decoded name with Class.forName and stores the Class in place of the
     * String; a load failure becomes a RuntimeException holding only the message text.
     */
    private static Class resolveClass(long n) {
        final int slot = decodeSlot(n);
        final Object o2 = resolved[slot];
        try {
            if (o2 instanceof String) {
                final Class o = Class.forName(names[slot]);
                resolved[slot] = o;
                return o;
            }
        }
        catch (Exception t) {
            throw new RuntimeException(t.toString());
        }
        return (Class)o2;
    }

    // Entry layout: owner class, method name, then the parameter types followed by the return type.
    private static Method resolveMethod(long n) {
        final int slot = decodeSlot(n);
        final Object method = resolved[slot];
        if (method instanceof String) {
            final String s = names[slot];
            // Character 8 separates the parts; class references are base-36 numbers that are
            // turned back into keys for resolveClass.
            int index = s.indexOf(8);
            final Class classInternal = resolveClass(Long.parseLong(s.substring(0, index), 36));
            index++;
            final int index2 = s.indexOf(8, index);
            final String substring = s.substring(index, index2);
            // Counts the type entries after the name, each ending with character 8; one parameter
            // plus a return type gives count 2, an array of 1, and class1 left as the return type.
            int count = -1;
            int next = index2;
            do {
                count++;
                next++;
            } while ((next = s.indexOf(8, next)) > -1);
            final Class[] array = new Class[count - 1];
            Class class1 = null;
            int start = index2 + 1;
            for (int i = 0; i < count; ++i) {
                final int index3 = s.indexOf(8, start);
                class1 = resolveClass(Long.parseLong(s.substring(start, index3), 36));
                if (i < array.length) {
                    array[i] = class1;
                }
                start = index3 + 1;
            }
            // First walks the superclass chain, checking only the methods each class declares.
            Class superclass = classInternal;
            while (true) {
                final Method declaredMethod = findDeclaredMethod(superclass, substring, class1, array.length, array);
                if (declaredMethod != null) {
                    resolved[slot] = declaredMethod;
                    return declaredMethod;
                }
                if (superclass.getName().equals("java.lang.Object")) {
                    break;
                }
                // When the chain ends before reaching Object, a fixed class key is resolved and
                // the walk stops.
                if ((superclass = superclass.getSuperclass()) == null) {
                    resolveClass(251983488755803L);
                    break;
                }
            }
            // Then checks the interfaces of each class in the chain; a null superclass continues
            // from the class that the fixed key resolves to.
            Class interfaceMethod = classInternal;
            while (true) {
                final Class[] interfaces = interfaceMethod.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        final Method interfaceMethod2 = findMethodInHierarchy(interfaces[j], substring, class1, array.length, array);
                        if (interfaceMethod2 != null) {
                            resolved[slot] = interfaceMethod2;
                            return interfaceMethod2;
                        }
                    }
                }
                if (interfaceMethod.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((interfaceMethod = interfaceMethod.getSuperclass()) == null) {
                    interfaceMethod = resolveClass(251983488755803L);
                }
            }
            index = 0;
            final StringBuffer sb = new StringBuffer();
            // The failure message lists the owner class, the return type, the name and the
            // parameter types.
            sb.append("NoSuchMethodException in ").append(classInternal.getName()).append(' ').append(class1.getName()).append(' ').append(substring).append('(');
            while (index < array.length) {
                sb.append(array[index].getName());
                if (++index < array.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)method;
    }

    // Entry layout: owner class, field name, field type.
    private static Field resolveField(long n) {
        final int index = decodeSlot(n);
        final Object cached = resolved[index];
        if (cached instanceof String) {
            final String s = names[index];
            // Unlike method entries, the field type reference runs to the end of the string with
            // no trailing separator.
            final int index2 = s.indexOf(8);
            final Class classInternal = resolveClass(Long.parseLong(s.substring(0, index2), 36));
            final int index3 = s.indexOf(8, index2 + 1);
            final String substring = s.substring(index2 + 1, index3);
            final Class type = resolveClass(Long.parseLong(s.substring(index3 + 1), 36));
            Class cl = classInternal;
            // At each level the declared fields are checked first, then the interfaces
            // recursively, then the walk moves to the superclass; reaching Object with no match
            // throws.
            while (true) {
                final Field field = findDeclaredField(cl, substring, type);
                if (field != null) {
                    resolved[index] = field;
                    return field;
                }
                final Class[] interfaces = cl.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], substring, type);
                        if (fieldInHierarchy != null) {
                            resolved[index] = fieldInHierarchy;
                            return fieldInHierarchy;
                        }
                    }
                }
                if (cl.getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(classInternal.getName()).append(' ').append(type.getName()).append(' ').append(substring);
                    throw new RuntimeException(sb.toString());
                }
                cl = cl.getSuperclass();
                // A null superclass, as for an interface, continues from the class resolved by a
                // fixed key.
                if (cl == null) {
                    cl = resolveClass(251983488755803L);
                }
            }
        }
        return (Field)cached;
    }

    /**
     * Throws t itself through an unchecked cast, so a checked exception leaves without being
     * declared; the return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T)t;
    }

    private static MethodHandle bindHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final long n) {
        final char char1 = s.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle methodHandle;
        try {
            if (char1 == 'p' || char1 == 'h' || char1 == '\u00ee' || char1 == '\u00f4') {
                field = resolveField(n);
                final Class declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> type = field.getType();
                if (char1 == 'p') {
                    methodHandle = lookup.findGetter(declaringClass, name, type);
                }
                else if (char1 == 'h') {
                    methodHandle = lookup.findSetter(declaringClass, name, type);
                }
                else if (char1 == '\u00ee') {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, type);
                }
                else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            else {
                method = resolveMethod(n);
                final Class declaringClass2 = method.getDeclaringClass();
                final String name2 = method.getName();
                // The handle type is rebuilt from the reflected method, so it matches the
                // declaration exactly.
                final MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (char1 == '\u00e3') {
                    methodHandle = lookup.findVirtual(declaringClass2, name2, methodType2);
                }
                else if (char1 == 'v') {
                    methodHandle = lookup.findStatic(declaringClass2, name2, methodType2);
                }
                else {
                    // The caller class passed to findSpecial is the declaring class itself.
                    methodHandle = lookup.findSpecial(declaringClass2, name2, methodType2, declaringClass2);
                }
            }
            // Adds a trailing long parameter that the handle ignores, matching the key that call
            // sites pass as their last argument.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, long.class);
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ");
            String object = null;
            if (field != null) {
                object = field.toString();
            }
            else if (method != null) {
                object = method.toString();
            }
            else {
                object = " null ";
            }
            sb.append(object);
            sb.append(" : ");
            sb.append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Links a call site of type (int, long)String once and keeps it in cell 0, then calls its
     * target with both numbers; decodeString1 to decodeString4 repeat this with cells 2 to 5.
     */
    private static String decodeString0(final int n, final long n2) {
        LinkageCache result = LinkageCache.cells.get(0);
        if (result == null) {
            try {
                result = LinkageCache.keep(0, LinkageCache.site(getCallSiteBootstrap(), MethodHandles.lookup(), "", stringDecodeType()), null);
            }
            catch (LinkageError error) {
                // A LinkageError is stored as well, so every later call rethrows the same error
                // without trying to link again.
                result = LinkageCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which LinkageCache.site has
            // already checked against the target.
            return (String)((CallSite)result.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Finds a static method of this class with callSiteBootstrapType and keeps the handle in cell
     * 1; a reflective failure becomes the matching LinkageError, which is stored too.
     */
    private static MethodHandle getCallSiteBootstrap() {
        LinkageCache result = LinkageCache.cells.get(1);
        if (result == null) {
            try {
                result = LinkageCache.keep(1, MethodHandles.lookup().findStatic(JsonRequest.class, "", callSiteBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                result = LinkageCache.keep(1, null, LinkageCache.failure(ex));
            }
            catch (LinkageError error) {
                result = LinkageCache.keep(1, null, error);
            }
        }
        return (MethodHandle)result.get();
    }

    /**
     * The type bootstrapCallSite is declared with.
     */
    private static MethodType callSiteBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * The type every decodeString call site must have.
     */
    private static MethodType stringDecodeType() {
        return MethodType.methodType(String.class, new Class<?>[] { Integer.TYPE, Long.TYPE });
    }

    /**
     * The type bootstrap is declared with, which getBootstrap needs for its lookup.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

	/**
	 * Same linking as decodeString0, using cell 2.
	 */
	private static String decodeString1(final int n, final long n2) {
        LinkageCache result = LinkageCache.cells.get(2);
        if (result == null) {
            try {
                result = LinkageCache.keep(2, LinkageCache.site(getCallSiteBootstrap(), MethodHandles.lookup(), "", stringDecodeType()), null);
            }
            catch (LinkageError error) {
                result = LinkageCache.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Same linking as decodeString0, using cell 3.
     */
    private static String decodeString2(final int n, final long n2) {
        LinkageCache result = LinkageCache.cells.get(3);
        if (result == null) {
            try {
                result = LinkageCache.keep(3, LinkageCache.site(getCallSiteBootstrap(), MethodHandles.lookup(), "", stringDecodeType()), null);
            }
            catch (LinkageError error) {
                result = LinkageCache.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Same linking as decodeString0, using cell 4.
     */
    private static String decodeString3(final int n, final long n2) {
        LinkageCache result = LinkageCache.cells.get(4);
        if (result == null) {
            try {
                result = LinkageCache.keep(4, LinkageCache.site(getCallSiteBootstrap(), MethodHandles.lookup(), "", stringDecodeType()), null);
            }
            catch (LinkageError error) {
                result = LinkageCache.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Same linking as decodeString0, using cell 5.
     */
    private static String decodeString4(final int n, final long n2) {
        LinkageCache result = LinkageCache.cells.get(5);
        if (result == null) {
            try {
                result = LinkageCache.keep(5, LinkageCache.site(getCallSiteBootstrap(), MethodHandles.lookup(), "", stringDecodeType()), null);
            }
            catch (LinkageError error) {
                result = LinkageCache.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Finds a static method of this class with bootstrapType and keeps the handle in cell 6, with
     * the same failure mapping as getCallSiteBootstrap.
     */
    private static MethodHandle getBootstrap() {
        LinkageCache result = LinkageCache.cells.get(6);
        if (result == null) {
            try {
                result = LinkageCache.keep(6, MethodHandles.lookup().findStatic(JsonRequest.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                result = LinkageCache.keep(6, null, LinkageCache.failure(ex));
            }
            catch (LinkageError error) {
                result = LinkageCache.keep(6, null, error);
            }
        }
        return (MethodHandle)result.get();
    }

    /**
     * Holds one linked value, or the LinkageError its linking failed with, for each numbered cell.
     */
    private static final class LinkageCache
    {
        static final AtomicReferenceArray<LinkageCache> cells;
        final Object value;
        final LinkageError error;

        static {
            // Seven cells: 0 and 2 to 5 hold the decodeString sites, 1 and 6 the two bootstrap
            // handles.
            cells = new AtomicReferenceArray<LinkageCache>(7);
        }

        LinkageCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first result stored for a cell, so threads that race here
         * all get the winner's value or error.
         */
        static LinkageCache keep(final int i, final Object value, final LinkageError error) {
            LinkageCache.cells.compareAndSet(i, null, new LinkageCache(value, error));
            return LinkageCache.cells.get(i);
        }

        /**
         * Rethrows the stored error on every call, so a failed link keeps failing the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the handle with lookup, name and type, and rejects a result that is not a CallSite
         * or whose target type differs from array[2], the requested type; Errors pass through
         * unchanged, and anything else is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns the cause itself when it is already a LinkageError; otherwise picks the matching
         * error, IncompatibleClassChangeError by default, and attaches the cause or ex.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            Object o = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                o = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                o = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                o = new NoSuchFieldError(ex.getMessage());
            }
            ((LinkageError)o).initCause((ex.getCause() == null) ? ex : ex.getCause());
            return (LinkageError)o;
        }

        /**
         * Like rethrowUnchecked: rethrows t unchanged without declaring it.
         */
        @SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }

    /**
     * Returns e itself, so each throw asIOException(e) rethrows the original exception.
     */
    private static IOException asIOException(IOException e) {
        return e;
    }
}
