package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PageView extends Panel {

	private final LayoutPanel model;
	
	private final LoginPanel state = new LoginPanel();
	
	private final TextField tracker = new ActionItem(this, linkString0(5522, 336694533818754L));

	public PageView() {	
		super(105.0, 150.0);
		
		setTitle(Palette.defaultTitle);
		getHierarchy().setText(linkString3(5523, 336694533818754L));
		tracker.setEnabled(true);

		addChild(state);
		addChild(new FixedBox(1.0, 2.0));
		addChild(tracker);
		model = new LayoutPanel();
		addChild(new Slider(3.0, model));
		
	}
	
	@Override
	public void tick() {
		super.tick();
	}
	
	public LayoutPanel getModel() {
		return model;
	}
	
	private void removeByName(String val) {
		if(val.isEmpty()) {
			return;
		}
		
		final Session session = Game.instance.getSession();
		
		DefaultResourceCache<? extends Resource> has = null;
		for(DefaultResourceCache<? extends Resource> entry : session.getFriendList().getEntries()) {
			if(entry.getCached().getName().equals(val)) {
				has = entry;
				break;
			}
		}
		
		if(has != null) {
			Notifier.notify(new NotificationLabel(Level.SUCCESS, 
					linkString1(5524, 336694533818754L) + val + linkString2(5525, 336694533818754L)));
			Game.instance.getSession().getFriendList().remove((FriendCache) has);
		}else {
			Linker.sendFriendRequest(val);
		}
		
	}

	static void invokeRemoveByName(PageView view, String name) {
		view.removeByName(name);
	}
	

	private static GameException unwrap(final GameException e) { return e; }

	private static Field findField(Class<?> installClass, final String name, final Class<?> lookupClass) {
		  final Field f = findDeclaredField(installClass, name, lookupClass);
		  if (f != null) return f;
		  
		  {
		    final Class<?>[] interfaces = installClass.getInterfaces();
		    if (interfaces != null) {
		      for (int i = 0; i < interfaces.length; i++) {
		        final Field f2 = findField(interfaces[i], name, lookupClass);
		        if (f2 != null) return f2;
		      }
		    }
		  }
		  
		  return null;
		}

	private static Field findDeclaredField(final Class<?> installClass, final String name, final Class<?> lookupClass) {
		for (final Field f : installClass.getDeclaredFields())
		    if ((f.getName().equals(name)) && (f.getType() == lookupClass)) return f;
		  return null;
		}

	// The first character of the call site name selects the kind of member handle.
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite cs, String name, MethodType type, long arg) {
		final char tag = name.charAt(0);
		Field f = null;
		Method m = null;
		MethodHandle mh = null;
		
		try {
			
			if(tag == 249 | tag == 195 | tag == 221 | tag == 217) {
				f = resolveField(arg);
				final Class<?> declaringClass = f.getDeclaringClass();
				final String fieldName = f.getName();
				final Class<?> fieldType = f.getType();
				if(tag == 249){
					mh = lookup.findGetter(declaringClass, fieldName, fieldType);
				}else
				if(tag == 195){
					mh = lookup.findSetter(declaringClass, fieldName, fieldType);
				}else
				if(tag == 221){
					mh = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
				}else{
					mh = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
				}
			}else{
			
			m = resolveMethod(arg);
			
			final Class<?> declaringClass = m.getDeclaringClass();
			final String methodName = m.getName();
			final MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
			
				
					if(tag == 196) {
						mh = lookup.findVirtual(declaringClass, methodName, methodType);
					}else
					if(tag == 254) {
						mh = lookup.findStatic(declaringClass, methodName, methodType);
					}else 
					{
						mh = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
					}
				
			}
			
			
			mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
			
			return mh;
			
		}catch(final Exception e) {
			
			final StringBuilder sb = new StringBuilder();
			
			sb.append(e.getClass().getName()).append(" : ").append(((f != null)? f.toString() : (m != null)? m.toString() : " null ")).append(" : ").append(e.toString());
				
			throw new RuntimeException(sb.toString());
			
		}
		
	}

	private static Object invokeBootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite cs, String name, java.lang.invoke.MethodType type, java.lang.Object[] args) {
		  try {
			final MethodHandle mh = resolveHandle(lookup, cs, name, type, (long)args[args.length - 1]);
			cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
		    return mh.asSpreader(Object[].class, args.length).invoke(args);
		  } catch(final Throwable e) {
		    throw rethrow(e);
		  }
		  
		}

	private static Field resolveField(long arg) {
		final int cls;
		
		cls = decodeString(arg);
		
				final Object o = cache[cls];
				if (o instanceof String) {
				  final String info = strings[cls];
				  int s = info.indexOf(8);
				  final Class<?> installClass = resolveClass(Long.parseLong(info.substring(0, s), 36));
				  final String name = info.substring(++s, s = info.indexOf(8, s));
				  final Class<?> lookupClass = resolveClass(Long.parseLong(info.substring(++s), 36));
				  
				  Class<?> clazz = installClass;
				  for (;;) {
				    
				    final Field f1 = findDeclaredField(clazz, name, lookupClass);
				    if (f1 != null) {
				      cache[cls] = f1;
				      return f1;
				    }
				    
				    final Class<?>[] interfaces = clazz.getInterfaces();
				    if (interfaces != null) {
				      for (int i = 0; i < interfaces.length; ++i) {
				        final Field f2 = findField(interfaces[i], name, lookupClass);
				        if (f2 != null) {
				          cache[cls] = f2;
				          return f2;
				        }
				      }
				    }
				    
				    if (clazz.getName().equals("java.lang.Object")) break;
				    if ((clazz = clazz.getSuperclass()) == null) clazz = resolveClass(236042072602862L);
				  }
				  
				  final StringBuffer sb = new StringBuffer();
				  sb.append("NoSuchFieldException in ").append(installClass.getName()).append(' ');
				    sb.append(lookupClass.getName()).append(' ').append(name);
				    throw new RuntimeException(sb.toString());
				}else
				
				{
				  return (Field) o;
				}
				
	}

	private static Class<?> resolveClass(long arg) {
		final int cls = decodeString(arg);
		Object o = null;
	    
		try{
		
			if ((o = cache[cls]) instanceof String) {
		      final Class<?> c = Class.forName(strings[cls]);
		      cache[cls] = c;
		      return c;
		    }
	    }catch(final Exception ex) {
	      throw new RuntimeException(ex.toString());
	    }
		return (Class<?>) o;
		
	}

	private static Method resolveMethod(long arg) {
		final int index;
	    
	    index = decodeString(arg);
	    
	    	final Object o = cache[index];
	    	if (o instanceof String) {
	    	  final String s = strings[index];
	    	  int p = s.indexOf(8);
	    	  final Class<?> installClass = resolveClass(Long.parseLong(s.substring(0, p), 36));
	    	  final String name = s.substring(++p, p = s.indexOf(8, p));
	    	  final int nameEnd = p;
	    	  int c = -1;
	    	  do
	    	    ++c;
	    	  while ((p = s.indexOf(8, ++p)) > -1);
	    	  final Class<?>[] params = new Class[c - 1];
	    	  Class<?> returnType = null;
	    	  for (int i = 0, x = nameEnd + 1; i < c; i++) {
	    	    p = s.indexOf(8, x);
	    	    returnType = resolveClass(Long.parseLong(s.substring(x, p), 36));
	    	    if (i < params.length) params[i] = returnType;
	    	    x = p + 1;
	    	  }
	    	  
	    	  Class<?> clazz = installClass;
	    	  for (;;) {
	    	    
	    	    final Method m1 = findDeclaredMethod(clazz, name, returnType, params.length, params);
	    	    if (m1 != null) {
	    	      cache[index] = m1;
	    	      return m1;
	    	    }
	    	    
	    	    if (clazz.getName().equals("java.lang.Object")) break;
	    	    if ((clazz = clazz.getSuperclass()) == null) {
	    	      resolveClass(236042072602862L);
	    	      break;
	    	    }
	    	  }
	    	  
	    	  clazz = installClass;
	    	  for (;;) {
	    	    
	    	    final Class<?>[] interfaces = clazz.getInterfaces();
	    	    if (interfaces != null) {
	    	      for (int i = 0; i < interfaces.length; i++) {
	    	        	
	    	        final Method m2 = findMethod(interfaces[i], name, returnType, params.length, params);
	    	        
	    	        if (m2 != null) {
	    	          cache[index] = m2;
	    	          return m2;
	    	        }
	    	        
	    	      }
	    	    }
	    	    
	    	    if (clazz.getName().equals("java.lang.Object")) break;
	    	    if ((clazz = clazz.getSuperclass()) == null) clazz = resolveClass(236042072602862L);
	    	    
	    	  }
	    	  
	    	  final StringBuffer sb = new StringBuffer();
	    	  sb.append("NoSuchMethodException in ").append(installClass.getName()).append(' ');
	    	  sb.append(returnType.getName()).append(' ').append(name).append('(');
	    	  for (int i = 0; i < params.length;) {
	    	    sb.append(params[i].getName());
	    	    if (++i < params.length) sb.append(", ");
	    	  }
	    	  sb.append(')');
	    	  throw new RuntimeException(sb.toString());
	    	}else
	    	{
	    	  return (Method) o;
	    	}
	    	
	}

	private static Method findMethod(Class<?> installClass, final String name, final Class<?> returnType, int paramLength, final Class<?>[] params) {
		final Method declared = findDeclaredMethod(installClass, name, returnType, paramLength, params);
		if (declared != null) return declared;
		
		{
		  final Class<?>[] interfaces = installClass.getInterfaces();
		  if (interfaces != null) {
		    for (int i = 0; i < interfaces.length; i++) {
		      
		      final Method inherited = findMethod(interfaces[i], name, returnType, paramLength, params);
		      if (inherited != null) return inherited;
		    }
		  }
		}
		  
		  return null;
		}

	private static Method findDeclaredMethod(final Class<?> installClass, final String name, final Class<?> returnType, int paramLength, final Class<?>[] params) {
		methods:
		for (final Method m : installClass.getDeclaredMethods()) {
		    if (m.getName().equals(name) && (m.getReturnType() == returnType)) {
		      final Class<?>[] parameterTypes = m.getParameterTypes();
		      if (parameterTypes.length != paramLength) continue;
		      for (int i = 0; i < paramLength; ++i)
		        if (parameterTypes[i] != params[i]) continue methods;
		      return m;
		    }
		  }
		  return null;
		}

	private static final java.lang.String[] strings = new java.lang.String[5];
	private static final java.lang.Object[] cache = new java.lang.Object[5];
	static {
	  strings[1] = "java/lang/Integer";
	  cache[1] = int.class;
	  cache[0] = cache[2] = cache[3] = cache[4] = "";
	}

	// Decodes the cached entry selected by the key in place and keeps the plain text in strings.
	private static int decodeString(final long val) {
		final int index = (int)(val >>> 46);
		if (strings[index] != null) return index;
		final Object o = cache[index];
		if (!(o instanceof String)) return index;
		final String encoded = (String) o;
		final int seed = (int)(val >>> 42 & 63);
		final int x;
		switch (seed) {
		  case 0: x = 33; break;
		  case 1: x = 22; break;
		  case 2: x = 17; break;
		  case 3: x = 54; break;
		  case 4: x = 11; break;
		  case 5: x = 59; break;
		  case 6: x = 51; break;
		  case 7: x = 40; break;
		  case 8: x = 28; break;
		  case 9: x = 8; break;
		  case 10: x = 45; break;
		  case 11: x = 42; break;
		  case 12: x = 63; break;
		  case 13: x = 57; break;
		  case 14: x = 10; break;
		  case 15: x = 47; break;
		  case 16: x = 6; break;
		  case 17: x = 5; break;
		  case 18: x = 60; break;
		  case 19: x = 56; break;
		  case 20: x = 53; break;
		  case 21: x = 25; break;
		  case 22: x = 52; break;
		  case 23: x = 41; break;
		  case 24: x = 0; break;
		  case 25: x = 3; break;
		  case 26: x = 14; break;
		  case 27: x = 48; break;
		  case 28: x = 49; break;
		  case 29: x = 32; break;
		  case 30: x = 29; break;
		  case 31: x = 16; break;
		  case 32: x = 31; break;
		  case 33: x = 18; break;
		  case 34: x = 9; break;
		  case 35: x = 50; break;
		  case 36: x = 34; break;
		  case 37: x = 21; break;
		  case 38: x = 30; break;
		  case 39: x = 55; break;
		  case 40: x = 24; break;
		  case 41: x = 62; break;
		  case 42: x = 38; break;
		  case 43: x = 26; break;
		  case 44: x = 39; break;
		  case 45: x = 19; break;
		  case 46: x = 23; break;
		  case 47: x = 7; break;
		  case 48: x = 44; break;
		  case 49: x = 43; break;
		  case 50: x = 37; break;
		  case 51: x = 58; break;
		  case 52: x = 15; break;
		  case 53: x = 4; break;
		  case 54: x = 13; break;
		  case 55: x = 27; break;
		  case 56: x = 46; break;
		  case 57: x = 1; break;
		  case 58: x = 2; break;
		  case 59: x = 61; break;
		  case 60: x = 35; break;
		  case 61: x = 36; break;
		  case 62: x = 20; break;
		  default: x = 12;
		}
		int z = 0;
		final int[] keys = new int[6];
		for (int i = 0, l = keys.length; i < l; i++) {
		  int w = (int)(val >>> (7 * (5 - i)) & 127) - x;
		  if (w < 0) w += 128;
		  keys[i] = w;
		}
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
		  if ((z = keys[i % keys.length]) == 0) break;
		  chars[i] ^= z;
		}
		strings[index] = new String(chars);
		return index;
	}

	private static CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type) {
		 final MutableCallSite cs = new MutableCallSite(type);
		  try {
		    cs.setTarget(MethodHandles.explicitCastArguments(
		        MethodHandles.insertArguments(linkHandle1().asCollector(Object[].class, type.parameterCount()), 0, lookup, cs, name, type),
		        type));
		    return cs;
		  } catch (final Exception e) {
		    throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
		  }
		}

	private static <T extends Throwable> RuntimeException rethrow(final Throwable e) throws T { throw (T) e; }

	private static final class CallSiteCache {
		  static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(6);
		  final Object callSite;
		  final LinkageError failure;
		  CallSiteCache(Object callSite, LinkageError failure) { this.callSite = callSite; this.failure = failure; }

		  static CallSiteCache keep(int id, Object callSite, LinkageError failure) {
		    cells.compareAndSet(id, null, new CallSiteCache(callSite, failure));
		    return cells.get(id);
		  }
		  
		  Object get() { if (failure != null) throw failure; else { return callSite; } }

		  static Object site(java.lang.invoke.MethodHandle bsm, java.lang.Object... args) {
		    try {
		      final Object cs = bsm.invokeWithArguments(args);
		      if (!(cs instanceof CallSite)) throw new ClassCastException();
		      if (!((CallSite) cs).getTarget().type().equals(args[2])) {
		        throw new WrongMethodTypeException();
		      }
		      return cs;
		    } catch(final Error e) {
		      throw e;
		    } catch(final Throwable e) {
		      throw new BootstrapMethodError(e);
		    }
		    
		  }

		  static Object constant(MethodHandle bsm, java.lang.Object... args) {
		    try {
		      if (bsm.type().parameterCount() < 2) throw new BootstrapMethodError();
		      if (bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
		      return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
		    } catch(final Error e) {
		      throw e;
		    } catch(final Throwable e) {
		      throw new BootstrapMethodError(e);
		    }
		  }

	  static LinkageError failure(ReflectiveOperationException ex) {
	    if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
	    LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
	    if (ex instanceof IllegalAccessException) e = new IllegalAccessError(ex.getMessage());
	    if (ex instanceof NoSuchMethodException) e = new NoSuchMethodError(ex.getMessage());
	    if (ex instanceof NoSuchFieldException) e = new NoSuchFieldError(ex.getMessage());
	    e.initCause(ex.getCause() == null ? ex : ex.getCause());
	    return e;
	  }
	  static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
	}

	private static MethodType linkType1() {
		return MethodType.methodType(java.lang.String.class, new java.lang.Class<?>[] { int.class, long.class });
	}

	private static java.lang.String linkString1(int hash, long link) {
		CallSiteCache cache = CallSiteCache.cells.get(3);
		if (cache == null)
			try { cache = CallSiteCache.keep(3, CallSiteCache.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null); }
			catch(LinkageError e) { cache = CallSiteCache.keep(3, null, e); }
		try { return (java.lang.String) ((CallSite) cache.get()).getTarget().invokeExact(hash, link); }
		catch (Throwable e) { throw CallSiteCache.pass(e); }
	}

	private static MethodHandle linkHandle0() {
		CallSiteCache cache = CallSiteCache.cells.get(1);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(1,
						java.lang.invoke.MethodHandles.lookup().findStatic(PageView.class,
								"", linkType0()), null);
			} catch (java.lang.ReflectiveOperationException e) {
				cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
			} catch (java.lang.LinkageError e) {
				cache = CallSiteCache.keep(1, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) cache.get();
	}

	private static MethodType linkType2() {
		return MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[] { 
				java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class });
	}

	private static MethodType linkType0() {
		return MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[] {
			java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class });
	}

	private static java.lang.String linkString0(int hash, long link) {
		CallSiteCache cache = CallSiteCache.cells.get(0);
		if (cache == null)
			try { cache = CallSiteCache.keep(0, CallSiteCache.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null); }
			catch(LinkageError e) { cache = CallSiteCache.keep(0, null, e); }
		try { return (java.lang.String) ((CallSite) cache.get()).getTarget().invokeExact(hash, link); }
		catch (Throwable e) { throw CallSiteCache.pass(e); }
	}

	private static java.lang.String linkString3(int hash, long link) {
		CallSiteCache cache = CallSiteCache.cells.get(5);
		if (cache == null)
			try { cache = CallSiteCache.keep(5, CallSiteCache.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null); }
			catch(LinkageError e) { cache = CallSiteCache.keep(5, null, e); }
		try { return (java.lang.String) ((CallSite) cache.get()).getTarget().invokeExact(hash, link); }
		catch (Throwable e) { throw CallSiteCache.pass(e); }
	}

	private static MethodHandle linkHandle1() {
		CallSiteCache cache = CallSiteCache.cells.get(2);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(2,
						java.lang.invoke.MethodHandles.lookup().findStatic(PageView.class,
								"", linkType2()), null);
			} catch (java.lang.ReflectiveOperationException e) {
				cache = CallSiteCache.keep(2, null, CallSiteCache.failure(e));
			} catch (java.lang.LinkageError e) {
				cache = CallSiteCache.keep(2, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) cache.get();
	}

	private static java.lang.String linkString2(int hash, long link) {
		CallSiteCache cache = CallSiteCache.cells.get(4);
		if (cache == null)
			try { cache = CallSiteCache.keep(4, CallSiteCache.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null); }
			catch(LinkageError e) { cache = CallSiteCache.keep(4, null, e); }
		try { return (java.lang.String) ((CallSite) cache.get()).getTarget().invokeExact(hash, link); }
		catch (Throwable e) { throw CallSiteCache.pass(e); }
	}
	
}
