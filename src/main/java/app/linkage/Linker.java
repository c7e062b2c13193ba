/*
 * Resolves classes, methods and fields from packed long keys on first use, binds them into mutable
 * call sites, and handles an event by writing one of two text pairs to a panel. Each key selects a
 * slot shared by the names and cache tables. decodeIndex turns a slot's raw string into a
 * descriptor in names, and resolveClass, resolveMethod and resolveField then replace the cache
 * entry with the reflective object they find. Call sites made by bootstrap use createHandle on
 * their first call and then retarget themselves, and each handle or site built here is created
 * once per slot of LinkCell.cells and reused.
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

class Linker implements Handler {
	/**
	 * Receives the message and label text chosen in dispatch.
	 */
	final TextPanel output;
	/**
	 * Passed to AppConfig.resolve in dispatch to obtain the key looked up in the registry.
	 */
	final AppConfig context;

	
	Linker(AppConfig context,TextPanel output) {
		this.context=context;
		this.output=output;
	}
	
	 /**
	  * Decoded descriptor per slot; a non-null entry marks the slot as decoded, so decodeIndex
	  * returns early on every later call for it.
	  */
	 private static final String[] names = new String[5];
	/**
	 * Per slot, holds either the raw string still to be decoded and resolved or, once resolved,
	 * the Class, Method or Field found; the index into both arrays comes from the key.
	 */
	private static final Object[] cache = new Object[5];
    static {
    
    // Runs before any static method here, so the resolvers never see unfilled slots.
    initTables();
    }
    
    private static void initTables() {
        cache[0]="";
        // Slot 1 starts resolved: its cache entry is already a Class, so resolveClass returns it
        // directly and never calls Class.forName with this name.
        names[1]="java/lang/Integer";
        cache[1]=int.class;
        cache[2]="";
        cache[3]="";
        cache[4]="";

      
    }
	 
	  // Decodes the table entry selected by the key in place and returns its index.
	  private static int decodeIndex(long key) {
	      char shift;
	      // The top 18 bits of the key pick the slot; with five slots, a key must keep this value
	      // within 0..4 or the array access throws.
	      int index = (int)(key >>> 46);
	      if (names[index] != null) {
	         return index;
	      } else if (!(cache[index] instanceof String)) {
	         return index;
	      } else {
	         // Bits 42..47 of the key select a shift value in 0..63 from a fixed table; selector
	         // 63 falls to the default.
	         switch((int)(key >>> 42 & 63L)) {
	         case 0:
	            shift = 13;
	            break;
	         case 1:
	            shift = 30;
	            break;
	         case 2:
	            shift = 35;
	            break;
	         case 3:
	            shift = 21;
	            break;
	         case 4:
	            shift = 50;
	            break;
	         case 5:
	            shift = 32;
	            break;
	         case 6:
	            shift = 42;
	            break;
	         case 7:
	            shift = 58;
	            break;
	         case 8:
	            shift = 7;
	            break;
	         case 9:
	            shift = 39;
	            break;
	         case 10:
	            shift = 44;
	            break;
	         case 11:
	            shift = 16;
	            break;
	         case 12:
	            shift = 61;
	            break;
	         case 13:
	            shift = 19;
	            break;
	         case 14:
	            shift = 55;
	            break;
	         case 15:
	            shift = 2;
	            break;
	         case 16:
	            shift = 38;
	            break;
	         case 17:
	            shift = 28;
	            break;
	         case 18:
	            shift = 15;
	            break;
	         case 19:
	            shift = 18;
	            break;
	         case 20:
	            shift = 27;
	            break;
	         case 21:
	            shift = 59;
	            break;
	         case 22:
	            shift = 11;
	            break;
	         case 23:
	            shift = 49;
	            break;
	         case 24:
	            shift = 34;
	            break;
	         case 25:
	            shift = 5;
	            break;
	         case 26:
	            shift = 51;
	            break;
	         case 27:
	            shift = 23;
	            break;
	         case 28:
	            shift = 62;
	            break;
	         case 29:
	            shift = 46;
	            break;
	         case 30:
	            shift = 33;
	            break;
	         case 31:
	            shift = 24;
	            break;
	         case 32:
	            shift = 1;
	            break;
	         case 33:
	            shift = 14;
	            break;
	         case 34:
	            shift = 57;
	            break;
	         case 35:
	            shift = 10;
	            break;
	         case 36:
	            shift = 17;
	            break;
	         case 37:
	            shift = 56;
	            break;
	         case 38:
	            shift = 3;
	            break;
	         case 39:
	            shift = 12;
	            break;
	         case 40:
	            shift = 8;
	            break;
	         case 41:
	            shift = 9;
	            break;
	         case 42:
	            shift = 63;
	            break;
	         case 43:
	            shift = 54;
	            break;
	         case 44:
	            shift = 45;
	            break;
	         case 45:
	            shift = 41;
	            break;
	         case 46:
	            shift = 47;
	            break;
	         case 47:
	            shift = 48;
	            break;
	         case 48:
	            shift = 25;
	            break;
	         case 49:
	            shift = 4;
	            break;
	         case 50:
	            shift = 6;
	            break;
	         case 51:
	            shift = 43;
	            break;
	         case 52:
	            shift = 20;
	            break;
	         case 53:
	            shift = 37;
	            break;
	         case 54:
	            shift = 36;
	            break;
	         case 55:
	            shift = 29;
	            break;
	         case 56:
	            shift = 40;
	            break;
	         case 57:
	            shift = 0;
	            break;
	         case 58:
	            shift = 31;
	            break;
	         case 59:
	            shift = 53;
	            break;
	         case 60:
	            shift = 22;
	            break;
	         case 61:
	            shift = 26;
	            break;
	         case 62:
	            shift = 52;
	            break;
	         default:
	            shift = 60;
	         }

	         // Six 7-bit groups from the low 42 bits of the key, each lowered by the shift modulo
	         // 128, form a mask applied in a repeating cycle.
	         int[] masks = new int[6];

	         int position;
	         for(position = 0; position < masks.length; ++position) {
	            // Position 0 reads bits 35..41 and position 5 reads bits 0..6; for example a group
	            // of 10 with shift 13 gives -3, which the next step wraps to 125.
	            int value = (int)(key >>> 7 * (5 - position) & 127L) - shift;
	            if (value < 0) {
	               value += 128;
	            }

	            masks[position] = value;
	         }

	         // toCharArray returns a copy, so the raw string stays in cache and still signals that
	         // the slot is unresolved.
	         char[] chars = ((String)cache[index]).toCharArray();

	         for(position = 0; position < chars.length; ++position) {
	            // Masks repeat every six characters: character 7 uses masks[1].
	            int mask = masks[position % masks.length];
	            // A zero mask stops decoding, leaving that character and all later ones unchanged.
	            if (mask == 0) {
	               break;
	            }

	            chars[position] ^= mask;
	         }

	         // Only names is written here; cache keeps the raw string until a resolver replaces it
	         // with the object found.
	         names[index] = new String(chars);
	         return index;
	      }
	   }
	 
	 /**
	  * Returns the Class for a key, loading it by its decoded name on first use and caching it, so
	  * later calls skip both decoding and Class.forName.
	  */
	 private static Class resolveClass(long key) {
	      Object resolved = null;
	      int index = decodeIndex(key);
	      Object entry = cache[index];

	      try {
	         if (entry instanceof String) {
	            Class type = Class.forName(names[index]);
	            cache[index] = type;
	            return type;
	         }
	      } catch (Exception e) {
	         // Any lookup failure becomes an unchecked RuntimeException carrying only the original
	         // exception's text.
	         throw new RuntimeException(e.toString());
	      }
	      return (Class)entry;
	   }
	 
	 /**
	  * Searches the class's own declared methods first, then its interfaces and their
	  * superinterfaces depth-first; superclasses are not searched here, resolveMethod walks them
	  * itself. Returns null when nothing matches.
	  */
	 private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
	      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
	      if (method != null) {
	         return method;
	      } else {
	         Class[] interfaces;
	         if ((interfaces = owner.getInterfaces()) != null) {
	            for(int i = 0; i < interfaces.length; ++i) {
	               if ((method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
	                  return method;
	               }
	            }
	         }

	         return null;
	      }
	   }

	   /**
	    * Requires an exact name, the identical return type and identical parameter types in order,
	    * so a method taking Object does not match a requested String parameter.
	    */
	   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
	      Method[] methods = owner.getDeclaredMethods();

	      for(Method method : methods) {
	         if (method.getName().equals(name) && method.getReturnType() == returnType) {
	            Class[] declaredTypes;
	            if ((declaredTypes = method.getParameterTypes()).length == parameterCount) {
	               int matched;
	               // Stops at the first differing parameter; reaching parameterCount means every
	               // one matched, which is immediate for a method without parameters.
	               for(matched = 0; matched < parameterCount && declaredTypes[matched] == parameterTypes[matched]; ++matched) {
	               }

	               if (matched >= parameterCount) {
	                  return method;
	               }
	            }
	         }
	      }

	      return null;
	   }
	   // Entries hold owner, name and types separated by '\b'; class keys are in base 36, the last type is the return type.
	   private static Method resolveMethod(long key) {
	      int index = decodeIndex(key);
	      Object entry = cache[index];
	      Class owner;
	      int parameterCount;
	      if (entry instanceof String) {
	         String descriptor = names[index];
	         // Separators are backspace characters (code 8); the text before the first one is the
	         // owner's class key in base 36, resolved like any other key.
	         int end = descriptor.indexOf(8);
	         owner = resolveClass(Long.parseLong(descriptor.substring(0, end), 36));
	         int start = end + 1;
	         end = descriptor.indexOf(8, start);
	         String name = descriptor.substring(start, end);
	         // Counts the separators after the name separator; each type key, the return type
	         // included, must end with one. With O\bn\bA\bR\b the loop finds two, so typeCount is
	         // 2, one parameter A and return type R.
	         int typeCount = -1;
	         int cursor = end;

	         while(true) {
	            ++typeCount;
	            ++cursor;
	            if ((cursor = descriptor.indexOf(8, cursor)) <= -1) {
	               // All type keys but the last are parameters.
	               Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
	               Class returnType = null;
	               start = end + 1;

	               for(int i = 0; i < typeCount; ++i) {
	                  end = descriptor.indexOf(8, start);
	                  // Holds each type in turn, so after the loop it is the last one, the return
	                  // type.
	                  returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
	                  if (i < parameterCount) {
	                     parameterTypes[i] = returnType;
	                  }

	                  start = end + 1;
	               }

	               Class ancestor = null;
	               Class current = owner;

	               Method method;
	               // First pass: walks the superclass chain looking only at declared methods,
	               // stopping at java.lang.Object or at a class without a superclass.
	               while((method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes)) == null) {
	                  if (current.getName().equals("java.lang.Object")) {
	                     break;
	                  }
	                  if ((current = current.getSuperclass()) == null) {
	                     ancestor = resolveClass(254816507447359L);
	                     break;
	                  }
	               }

	               if (method != null) {
	                  // Caching the Method replaces the raw string, so later calls take the branch
	                  // at the end and return it directly.
	                  cache[index] = method;
	                  return method;
	               }

	               // Second pass: starting again from the owner, searches each class's interfaces
	               // with findMethod before moving to its superclass.
	               ancestor = owner;

	               Class[] interfaces;
	               do {
	                  if ((interfaces = ancestor.getInterfaces()) != null) {
	                     for(int i = 0; i < interfaces.length; ++i) {
	                        if ((method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
	                           cache[index] = method;
	                           return method;
	                        }
	                     }
	                  }

	                  if (ancestor.getName().equals("java.lang.Object")) {
	                     break;
	                  }

	                  if ((ancestor = ancestor.getSuperclass()) == null) {
	                     // A class with no superclass continues the walk from the class resolved
	                     // for a fixed key, so the loop ends only on reaching a class named
	                     // java.lang.Object or a match.
	                     ancestor = resolveClass(254816507447359L);
	                  }
	               } while(true);

	               // Both passes failed; the message reads like "NoSuchMethodException in Owner
	               // Ret name(P1, P2)".
	               StringBuffer message = new StringBuffer();
	               message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

	               for(int i = 0; i < parameterTypes.length; ++i) {
	                  message.append(parameterTypes[i].getName());
	                  if (i + 1 < parameterTypes.length) {
	                     message.append(", ");
	                  }
	               }

	               message.append(')');
	               throw new RuntimeException(message.toString());
	            }
	         }
	      } else {
	         return (Method)entry;
	      }
	   }
	   
	   

	
	 /**
	  * Same order as findMethod: own declared fields first, then interfaces depth-first, matching
	  * exact name and identical type; null when none match.
	  */
	 private static Field findField(Class owner, String name, Class type) {
	      Field field = findDeclaredField(owner, name, type);
	      if (field != null) {
	         return field;
	      } else {
	         Class[] interfaces;
	         if ((interfaces = owner.getInterfaces()) != null) {
	            for(int i = 0; i < interfaces.length; ++i) {
	               if ((field = findField(interfaces[i], name, type)) != null) {
	                  return field;
	               }
	            }
	         }

	         return null;
	      }
	   }

	   private static Field findDeclaredField(Class owner, String name, Class type) {
	      Field[] fields = owner.getDeclaredFields();

	      for(Field field : fields) {
	         if (field.getName().equals(name) && field.getType() == type) {
	            return field;
	         }
	      }

	      return null;
	   }


	   /**
	    * Descriptors hold owner key, name and one type key separated by backspace; unlike method
	    * descriptors, the type key runs to the end of the string without a trailing separator.
	    */
	   private static Field resolveField(long key) {
	      int index = decodeIndex(key);
	      Object entry = cache[index];
	      Class owner;
	      if (entry instanceof String) {
	         String descriptor = names[index];
	         int end = descriptor.indexOf(8);
	         owner = resolveClass(Long.parseLong(descriptor.substring(0, end), 36));
	         int start = end + 1;
	         int typeStart = descriptor.indexOf(8, start);
	         String name = descriptor.substring(start, typeStart);
	         ++typeStart;
	         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(typeStart), 36));

	         Class current;
	         // For each class from the owner upward, checks declared fields and then that class's
	         // interfaces; a class without a superclass continues from the class resolved for a
	         // fixed key.
	         search: for(current = owner; (entry = findDeclaredField(current, name, fieldType)) == null; current = current.getSuperclass() != null ? current.getSuperclass() : resolveClass(254816507447359L)) {
	            Class[] interfaces;
	            if ((interfaces = current.getInterfaces()) != null) {
	               for(int i = 0; i < interfaces.length; ++i) {
	                  if ((entry = findField(interfaces[i], name, fieldType)) != null) {
	                     cache[index] = entry;
	                     break search;
	                  }
	               }
	            }

	            // Reaching java.lang.Object without a match throws, so the loop never runs past
	            // Object.
	            if (current.getName().equals("java.lang.Object")) {
	               StringBuffer message = new StringBuffer();
	               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
	               throw new RuntimeException(message.toString());
	            }
	         }

	         // Caches the Field whether it came from a declared field or from the interface
	         // search, so later calls return it at once.
	         cache[index] = entry;
	         return (Field)entry;
	      } else {
	         return (Field)entry;
	      }
	   }
	 
	 /**
	  * Builds the site for a dynamic call: the target gathers all call arguments into an Object[]
	  * and passes them, after the bound lookup, site, name and type, to the handle from
	  * invokeBootstrapHandle, a static Linker method typed as invokeType describes, the shape
	  * invokeLinked has. explicitCastArguments adapts its Object result to the site's type.
	  */
	 private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
	      MutableCallSite site = new MutableCallSite(type);

	      try {
	         MethodHandle handle = invokeBootstrapHandle();
	         MethodHandle target = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(handle.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type);
	         site.setTarget(target);
	         return site;
	      } catch (Exception e) {
	         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
	      }
	   }
	 
	 /**
	  * Looks the handle up once and keeps it in cell 0; a failed lookup is stored as a
	  * LinkageError, so every later call rethrows that same error from get().
	  */
	 private static MethodHandle invokeBootstrapHandle() {
	      int cell = 0;
	      Linker.LinkCell linked = (Linker.LinkCell)Linker.LinkCell.cells.get(cell);
	      if (linked == null) {
	         try {
	            linked = Linker.LinkCell.keep(cell, MethodHandles.lookup().findStatic(Linker.class, "", invokeType()), null);
	         } catch (ReflectiveOperationException error) {
	            linked = Linker.LinkCell.keep(cell, null, Linker.LinkCell.failure(error));
	         } catch (LinkageError error) {
	            linked = Linker.LinkCell.keep(cell, null, error);
	         }
	      }

	      return (MethodHandle)linked.get();
	   }
	 
	 private static MethodType invokeType() {
	      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
	      return MethodType.methodType(Object.class, parameters);
	   }
	 
	 /**
	  * The first character of the call name picks the operation: 'R', 'k', 'e' and char 255 give
	  * an instance getter, instance setter, static getter and static setter for the resolved
	  * field; otherwise '¢' gives a virtual, '¥' a static and any other character a special method
	  * handle with the owner as caller.
	  */
	 private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
		   MethodHandle handle = null;
		      Field field = null;
		      Method method = null;
		      char kind = name.charAt(0);

		      try {
		         if (kind == 'R' || kind == 'k' || kind == 'e' || kind == 255) {
		            field = resolveField(key);
		            Class owner = field.getDeclaringClass();
		            String fieldName = field.getName();
		            Class fieldType = field.getType();
		            if (kind == 'R') {
		               handle = lookup.findGetter(owner, fieldName, fieldType);
		            } else if (kind == 'k') {
		               handle = lookup.findSetter(owner, fieldName, fieldType);
		            } else if (kind == 'e') {
		               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
		            } else {
		               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
		            }
		         } else {
		            method = resolveMethod(key);
		            Class owner = method.getDeclaringClass();
		            String methodName = method.getName();
		            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
		            if (kind == '¢') {
		               handle = lookup.findVirtual(owner, methodName, methodType);
		            } else if (kind == '¥') {
		               handle = lookup.findStatic(owner, methodName, methodType);
		            } else {
		               handle = lookup.findSpecial(owner, methodName, methodType, owner);
		            }
		         }

		         // The site's last parameter is the long key, so a long is inserted there as an
		         // ignored argument; for a site typed (int, long)String the handle then takes the
		         // key and discards it.
		         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
		      } catch (Exception e) {
		         // The message names the exception class, the field or method resolved so far (or
		         // " null " if none) and the exception text.
		         StringBuilder message = new StringBuilder();
		        message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
		         throw new RuntimeException(message.toString());
		      }
		   }
	 
	 /**
	  * Called through the bootstrap target on the first call of a site; the key must be the
	  * trailing argument as a Long.
	  */
	 @SuppressWarnings("unused")
	private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
	      try {
	         MethodHandle handle = createHandle(lookup, site, name, type, (Long)arguments[arguments.length - 1]);
	         // After retargeting, later calls through the site go straight to the member handle;
	         // this first call is completed here by spreading the collected arguments.
	         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
	         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
	      } catch (Throwable thrown) {
	         throw rethrowUnchecked(thrown);
	      }
	   }
	 
	  @SuppressWarnings("unchecked")
	  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
	      throw (T) thrown;
	   }
	  
	  
	  @Override
		public void dispatch(Event5 event) {
			try {
				if (Client.service.getRegistry().find(AppConfig.resolve(context).getKey()) != null)
					{
					output.write(stringSite0(5963,346089027889365L));
					output.getLabel4().setText(stringSite1(5964,346089027889365L));
					}
				else
					{output.write(stringSite2(5965,346089027889365L));
					output.getLabel4().setText(stringSite3(5966,346089027889365L));
					}
			} catch (GameException e) {
				// passThrough returns the exception unchanged, so it is rethrown as is.
				throw passThrough(e);
			}
		}
	  
	  private static GameException passThrough(GameException exception) {
		  return exception;
	   }
	  
	  
	  
		/**
		 * Uses cell 5; the other string sites follow the same steps with cells 1, 3 and 4.
		 */
		private static String stringSite3(int id, long key) {
	       Linker.LinkCell linked = (Linker.LinkCell)Linker.LinkCell.cells.get(5);
	       if (linked == null) {
	          try {
	             // If two threads race here, keep stores only the first cell and both use it.
	             linked = Linker.LinkCell.keep(5, Linker.LinkCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
	          } catch (LinkageError error) {
	             linked = Linker.LinkCell.keep(5, null, error);
	          }
	       }

	       try {
	          return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
	       } catch (Throwable thrown) {
	          throw Linker.LinkCell.pass(thrown);
	       }
	    }
	  
	    private static String stringSite2(int id, long key) {
	       Linker.LinkCell linked = (Linker.LinkCell)Linker.LinkCell.cells.get(4);
	       if (linked == null) {
	          try {
	             linked = Linker.LinkCell.keep(4, Linker.LinkCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
	          } catch (LinkageError error) {
	             linked = Linker.LinkCell.keep(4, null, error);
	          }
	       }

	       try {
	          return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
	       } catch (Throwable thrown) {
	          throw Linker.LinkCell.pass(thrown);
	       }
	    }
	    
	    private static String stringSite1(int id, long key) {
	       Linker.LinkCell linked = (Linker.LinkCell)Linker.LinkCell.cells.get(3);
	       if (linked == null) {
	          try {
	             linked = Linker.LinkCell.keep(3, Linker.LinkCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
	          } catch (LinkageError error) {
	             linked = Linker.LinkCell.keep(3, null, error);
	          }
	       }

	       try {
	          return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
	       } catch (Throwable thrown) {
	          throw Linker.LinkCell.pass(thrown);
	       }
	    }
	    
	    /**
	     * Builds a call site once with siteBootstrapHandle and siteType, (int, long) to String,
	     * keeps it in cell 1, then calls its target with the id and key.
	     */
	    private static String stringSite0(int id, long key) {
	       Linker.LinkCell linked = (Linker.LinkCell)Linker.LinkCell.cells.get(1);
	       if (linked == null) {
	          try {
	             linked = Linker.LinkCell.keep(1, Linker.LinkCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
	          } catch (LinkageError error) {
	             linked = Linker.LinkCell.keep(1, null, error);
	          }
	       }

	       try {
	          return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
	       } catch (Throwable thrown) {
	          throw Linker.LinkCell.pass(thrown);
	       }
	    }
	    
	    /**
	     * Looks the site bootstrap handle up once and keeps it, or its LinkageError, in cell 2 for
	     * all four string sites.
	     */
	    private static MethodHandle siteBootstrapHandle() {
	       int cell = 2;
	       Linker.LinkCell linked = (Linker.LinkCell)Linker.LinkCell.cells.get(cell);
	       if (linked == null) {
	          try {
	             linked = Linker.LinkCell.keep(cell, MethodHandles.lookup().findStatic(Linker.class, "", siteBootstrapType()), null);
	          } catch (ReflectiveOperationException error) {
	             linked = Linker.LinkCell.keep(cell, null, Linker.LinkCell.failure(error));
	          } catch (LinkageError error) {
	             linked = Linker.LinkCell.keep(cell, null, error);
	          }
	       }

	       return (MethodHandle)linked.get();
	    }
	    
	    private static MethodType siteType() {
	       Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
	       return MethodType.methodType(String.class, parameters);
	    }
	    
	    private static MethodType siteBootstrapType() {
	       Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
	       return MethodType.methodType(CallSite.class, parameters);
	    }
	    
	    /**
	     * Holds either a linked value or the LinkageError from linking it; the six cells are
	     * indexed 0 to 5 by the handles and sites above.
	     */
	    private static final class LinkCell {
	        static final AtomicReferenceArray<Linker.LinkCell> cells = new AtomicReferenceArray(6);
	        final Object value;
	        final LinkageError error;

	        LinkCell(Object value, LinkageError error) {
	           this.value = value;
	           this.error = error;
	        }

	        static Linker.LinkCell keep(int cell, Object value, LinkageError error) {
	           Linker.LinkCell created = new Linker.LinkCell(value, error);
	           // Only the first keep for a cell stores its holder; every caller returns what is
	           // stored, so losing racers drop their own.
	           cells.compareAndSet(cell, null, created);
	           return (Linker.LinkCell)cells.get(cell);
	        }

	        /**
	         * A stored error is thrown on each access rather than retrying the link.
	         */
	        Object get() {
	           if (this.error != null) {
	              throw this.error;
	           } else {
	              return this.value;
	           }
	        }

	        /**
	         * Runs the bootstrap and requires a CallSite whose target type equals the requested
	         * type in arguments[2]; other failures that are not Errors become
	         * BootstrapMethodError.
	         */
	        static Object site(MethodHandle bootstrap, Object... arguments) {
	           try {
	              Object made = bootstrap.invokeWithArguments(arguments);
	              if (!(made instanceof CallSite)) {
	                 throw new ClassCastException();
	              }
	              if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
	                 throw new WrongMethodTypeException();
	              }
	              return made;
	           } catch (Error error) {
	              throw error;
	           } catch (Throwable thrown) {
	              throw new BootstrapMethodError(thrown);
	           }
	        }

	        static Object constant(MethodHandle bootstrap, Object... arguments) {
	           try {
	              if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
	                 return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
	              } else {
	                 throw new BootstrapMethodError();
	              }
	           } catch (Error error) {
	              throw error;
	           } catch (Throwable thrown) {
	              throw new BootstrapMethodError(thrown);
	           }
	        }

	        /**
	         * Maps a reflective lookup failure to the matching LinkageError, reusing a
	         * LinkageError cause if present; for example, NoSuchFieldException becomes
	         * NoSuchFieldError with the same message and chained cause, and any other kind becomes
	         * IncompatibleClassChangeError.
	         */
	        static LinkageError failure(ReflectiveOperationException thrown) {
	           if (thrown.getCause() instanceof LinkageError) {
	              return (LinkageError)thrown.getCause();
	           } else {
	              Object error = new IncompatibleClassChangeError(thrown.getMessage());
	              if (thrown instanceof IllegalAccessException) {
	                 error = new IllegalAccessError(thrown.getMessage());
	              }

	              if (thrown instanceof NoSuchMethodException) {
	                 error = new NoSuchMethodError(thrown.getMessage());
	              }

	              if (thrown instanceof NoSuchFieldException) {
	                 error = new NoSuchFieldError(thrown.getMessage());
	              }

	              ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
	              return (LinkageError)error;
	           }
	        }

	        @SuppressWarnings("unchecked")
	        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
	           throw (T) thrown;
	        }
	     }
}
