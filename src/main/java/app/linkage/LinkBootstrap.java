/*
 * Resolves encoded keys to classes, fields and methods at run time and links call sites to them.
 * Each key picks a slot in cache18; a String slot is decoded into names11, parsed, and then
 * replaced by the resolved Class, Field or Method. makeCallSite builds sites whose first call is
 * collected into an Object[] and passed to the handle from bootstrapHandle1, which has
 * bootstrapInvoke's shape. That method resolves a MethodHandle from the trailing long key,
 * installs it as the site's target and runs it. The stringSite methods each link one site lazily
 * and keep the result, or its LinkageError, in a CallSiteLinkage cell. The static block must fill
 * names11 and cache18 before any key is decoded.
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

public class LinkBootstrap extends DynamicLinker5
{
	/**
	 * Assigned by the constructor only when VersionInfo.d() is not 13; otherwise left null.
	 */
	public  DynamicMember          longSite;
	/**
	 * Built after the superclass constructor returns and before the constructor body runs, so
	 * every construction links cell 0 through stringSite0; invokeOn sends each object through it.
	 */
	private final DynamicMember    voidSite = newVarargsFieldRef(stringSite0(1969,302564770549204L), 
                          true, void.class              );
			/**
			 * Assigned only when VersionInfo.d() is 13, so each instance gets exactly one of
			 * boolSite and longSite assigned.
			 */
			public  DynamicMember          boolSite;
			/**
			 * Assigned only when VersionInfo.d() is at least 35; null otherwise.
			 */
			public  DynamicMember          floatSite;
			/**
			 * Decoded names, parallel to cache18; a non-null slot means its string is already
			 * decoded, so decodeName returns at once.
			 */
			private static final String[] names11;
			/**
			 * Per-index cache: a slot starts as an encoded String and, after first resolution,
			 * holds the Class, Field or Method, which later lookups return directly.
			 */
			private static final Object[] cache18 = new Object[5];
 // Decodes the cached name at the index carried in the key, using the key's six 7-bit blocks as the XOR pad
 private static int decodeName(long key18)
				{
					// The top 18 bits choose the slot; both arrays hold 5 entries, so an index of
					// 5 or more throws ArrayIndexOutOfBoundsException.
					int index = (int)(key18>>>(64-18));
					// Already decoded; the following check also returns when the slot already
					// holds a resolved object.
					if(names11[index] != null) return index;
					Object cachedValue = cache18[index];
					if(!(cachedValue instanceof String)) return index;
					int subtract = 0;
					// Bits 42 to 47 pick one of 64 offsets that is subtracted from every pad
					// block.
					switch((int)((key18>>>42) & 0x3fL)){
						
						case  0:                    subtract=28;break;
						case  1:                    subtract=61;break;
						case  2:                    subtract=8;break;
						case  3:                    subtract=9;break;
						case  4:                    subtract=38;break;
						case  5:                    subtract=53;break;
						case  6:                    subtract=29;break;
						case  7:                    subtract=34;break;
						case  8:                    subtract=35;break;
						case  9:                    subtract=3;break;
						case 10:                    subtract=21;break;
						case 11:                    subtract=57;break;
						case 12:                    subtract=10;break;
						case 13:                    subtract=5;break;
						case 14:                    subtract=14;break;
						case 15:                    subtract=30;break;
						case 16:                    subtract=32;break;
						case 17:                    subtract=59;break;
						case 18:                    subtract=60;break;
						case 19:                    subtract=23;break;
						case 20:                    subtract=1;break;
						case 21:                    subtract=49;break;
						case 22:                    subtract=37;break;
						case 23:                    subtract=51;break;
						case 24:                    subtract=45;break;
						case 25:                    subtract=40;break;
						case 26:                    subtract=6;break;
						case 27:                    subtract=33;break;
						case 28:                    subtract=7;break;
						case 29:                    subtract=17;break;
						case 30:                    subtract=13;break;
						case 31:                    subtract=20;break;
						case 32:                    subtract=52;break;
						case 33:                    subtract=18;break;
						case 34:                    subtract=41;break;
						case 35:                    subtract=54;break;
						case 36:                    subtract=42;break;
						case 37:                    subtract=12;break;
						case 38:                    subtract=50;break;
						case 39:                    subtract=16;break;
						case 40:                    subtract=15;break;
						case 41:                    subtract=43;break;
						case 42:                    subtract=56;break;
						case 43:                    subtract=36;break;
						case 44:                    subtract=2;break;
						case 45:                    subtract=22;break;
						case 46:                    subtract=58;break;
						case 47:                    subtract=19;break;
						case 48:                    subtract=55;break;
						case 49:                    subtract=62;break;
						case 50:                    subtract=39;break;
						case 51:                    subtract=46;break;
						case 52:                    subtract=25;break;
						case 53:                    subtract=24;break;
						case 54:                    subtract=11;break;
						case 55:                    subtract=26;break;
						case 56:                    subtract=47;break;
						case 57:                    subtract=0;break;
						case 58:                    subtract=4;break;
						case 59:                    subtract=48;break;
						case 60:                    subtract=27;break;
						case 61:                    subtract=31;break;
						case 62:                    subtract=63;break;
						default:                    subtract=44;break;
					}
					int[] tmp11 = new int[6];
					// Block 0 is bits 35 to 41 and block 5 is bits 0 to 6. Example: a block of 5
					// with subtract 9 gives -4, which the next loop wraps to 124, so each pad
					// value ends in 0..127.
					for(int i = 0; i < 6; i++)	tmp11[i] = ((int)(key18>>>(7*(5-i))) & 0x7f) - subtract;
					for(int i = 0; i < tmp11.length; i++)if(tmp11[i] < 0) tmp11[i] += 128;			
					char[] charArr4 = ((String)cachedValue).toCharArray();
					for(int i = 0; i < charArr4.length; i++)
					{
						// The pad repeats every six characters, so character 7 uses block 1.
						int bint = tmp11[i % tmp11.length];
						// A zero pad value ends decoding, leaving that character and all later
						// ones unchanged.
						if(bint == 0) break;
						charArr4[i] ^= bint;
					}
					// Only names11 is written; cache18 keeps its String so the resolvers can still
					// see that the slot is unresolved.
					names11[index] = new String(charArr4);
					return index;				
				}

	/**
	 * Returns the Class for a key, loading it by its decoded name on first use.
	 */
	private static Class classFor(long className)
	{
		int namei = decodeName(className);
		Object c6 = cache18[namei];
		Class r6;
		try{
			if(c6 instanceof String)
			{
				// The Class replaces the String, so each slot is loaded once.
				cache18[namei] = r6 = Class.forName(names11[namei]);
				return r6;
			}
		}
		catch(Exception e2)
		{
			// Only the exception text survives; the original stack trace is dropped.
			throw new RuntimeException(e2.toString());
		}
		// The slot must hold a Class here; a slot holding a Field or Method would raise
		// ClassCastException.
		r6 = (Class)c6;
		return r6;
	}
			/**
			 * Searches only methods declared by cl3 itself: name by equals, return and parameter
			 * types by identity, so a subtype or boxed type never matches. The first match in
			 * getDeclaredMethods order wins; null means none.
			 */
			private static Method findDeclaredMethod
				 (Class cl3, String mName, Class retType, int length, Class[] pTypes)
				{
					Method[] arrOfMethods = cl3.getDeclaredMethods();
					for(Method bird : arrOfMethods)
					if( ( bird.getName().equals(mName) )
						&&
						  bird.getReturnType() == retType )
						 {
						
							Class[] pType2 = bird.getParameterTypes();
							if(pType2.length == length)
							{
								int i3 = 0;
								while(i3 < length && pType2[i3] == pTypes[i3]) i3++;
								if(i3 >= length) return bird;
							}
						 }
					return null;
				}
			/**
			 * Resolves a field key whose decoded name has three parts split by char 8: owner class
			 * key in base 36, field name, field type key in base 36.
			 */
			private static Field resolveField65(long key2)
				{
					int index = decodeName(key2);
					Object cachedValue = cache18[index];
					// A non-String slot is a Field cached by an earlier call.
					if(!(cachedValue instanceof String)) return (Field)cachedValue;			
					String yStri;
					int semiIdx;
					// oldDiv marks where the name starts, one past the first separator.
					int oldDiv = (semiIdx = (yStri = names11[index]).indexOf(8))+1;
					
					// Example: a class part of "10" parses in base 36 to 36, which classFor then
					// treats as its own key.
					Class c3 = classFor(Long.parseLong(yStri.substring(0, semiIdx), 36));
					semiIdx = yStri.indexOf(8, oldDiv);
					String fName = yStri.substring(oldDiv, semiIdx);
					Class c4 = classFor(Long.parseLong(yStri.substring(semiIdx+1), 36));
					Field f3;
					cl1:
					{
						// Walks the chain: declared fields of each class, then its interfaces
						// depth-first, then its superclass.
						Class jc = c3;
						do {
							Field f5 = findDeclaredField55(jc, fName, c4);
							if(f5 == null)
							{
								Class[]arr_jc = jc.getInterfaces();
								if(arr_jc != null)
								for(int i = 0; i<arr_jc.length;i++) 
									{
										f5 = findFieldInHierarchy(arr_jc[i],fName,c4);
										if(f5 != null) break ;
										}
								if(f5 != null)
								{
									f3 = f5;
									break cl1;
								}
								// Object is tested only after its own fields and interfaces were
								// searched; the failure names the starting class, field type and
								// field name.
								if(jc.getName().equals("java.lang.Object"))
								{
									StringBuffer sb2 = new StringBuffer();
									sb2.append("NoSuchFieldException in ");
									sb2.append(c3.getName());
									sb2.append(' ');
									sb2.append(c4.getName());
									sb2.append(' ');
									sb2.append(fName);
									throw new RuntimeException(sb2.toString());
								}
								if((jc = jc.getSuperclass()) == null)
									jc = classFor(247352477252932L);
								continue ;
							}
							f3 = f5;
							break cl1;
						}while(true);
					}
					// Later calls with the same key skip parsing and searching.
					cache18[index]=f3;
					return f3;
				}
			/**
			 * Declared fields only, exact name, type matched by identity; first match or null.
			 */
			private static Field findDeclaredField55(Class c7, String fName, Class fType)
				{
					Field[] arrOfFields = c7.getDeclaredFields();
					for(Field f2 : arrOfFields)
						if(f2.getName().equals(fName)&&f2.getType()==fType) {
							
							return f2;
						}
					return null;
				}
			/**
			 * Static entry that hands g to the instance's voidSite through invokeOn.
			 */
			static void forwardTo(LinkBootstrap t5, Object g)
			{
			
				t5.invokeOn(g);
			}
			/**
			 * Returns the String from the call site kept in cell 0, linking it on the first call.
			 */
			private static String stringSite0(int dToken,long pToken)
			{
				CallSiteLinkage linkedCSite4=CallSiteLinkage.cells.get(0);
				// Threads may link concurrently; keep stores only the first result and every
				// caller uses that one.
				if(linkedCSite4==null)
					try {
					    linkedCSite4 = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()),null);    
						} catch (LinkageError e) {
						    // The LinkageError is stored, so every later call rethrows it instead
						    // of retrying.
						    linkedCSite4 = CallSiteLinkage.keep(0, null, e);  
						}			
					try {
						// invokeExact needs exactly (int, long) to String, matching stringType,
						// which site already checked against the target.
						return (String)	((CallSite)linkedCSite4.get()).getTarget().invokeExact(dToken,pToken);
						} catch (Throwable t) {
							// pass rethrows the throwable unchanged, checked or not.
							throw CallSiteLinkage.pass(t);
						}
			}
			public LinkBootstrap()
			{
				// The DynamicMember fields are built only after DynamicLinker5 receives
				// LinkInfo.eR.
				super(LinkInfo.eR);
				// 13 gives boolSite, any other value gives longSite, and 35 or above also gives
				// floatSite.
				if(VersionInfo.d() == 13)
					boolSite = newVarargsFieldRef (stringSite1(1970,302564770549204L) , true, boolean.class,LinkInfo.dW, boolean.class);
				else
					longSite = newVarargsFieldRef (stringSite2(1971,302564770549204L) , true, void.class, long.class);
				try{
				if(VersionInfo.d() >= 35)
					floatSite = newVarargsFieldRef (stringSite3(1972,302564770549204L) , true, void.class,LinkInfo.cd,
																								float.class,
																								long.class,
																								boolean.class,
																								LinkInfo.x,
																								LinkInfo.e7,
																								LinkInfo.bL, 
																								LinkInfo.ey);
				}
				catch(GameException e){
					// identityFault returns its argument, so the same GameException propagates.
					throw identityFault(e);
				}
			}
			/**
			 * Returns the handle in cell 1: a static method of this class taking a Lookup, a
			 * String and a MethodType and returning a CallSite.
			 */
			private static MethodHandle bootstrapHandle0()
			{
			  CallSiteLinkage linkedCSite=CallSiteLinkage.cells.get(1);
			  if (linkedCSite==null)try {
				  linkedCSite = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LinkBootstrap.class, "", bootstrapType0()), null);
				} catch (ReflectiveOperationException e) {
				  // failure turns the reflective exception into the matching LinkageError so it is
				  // stored and rethrown like other link failures.
				  linkedCSite = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));    
				} catch (LinkageError e) { 
				  linkedCSite = CallSiteLinkage.keep(1, null, e);  
				}
			  return(MethodHandle) linkedCSite.get();
			}
			/**
			 * Matches the arguments CallSiteLinkage.site passes: lookup, name and type.
			 */
			private static MethodType bootstrapType0(){Class<?>[] c=new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};return MethodType.methodType(CallSite.class,c); }
			
			private static MethodType stringType()
			{
				Class<?>[] tc9=new Class<?>[]{int.class,long.class};
				return MethodType.methodType(String.class,tc9);
			}
			/**
			 * Depth-first over jc and every interface it extends; the first match is returned.
			 */
			private static Field findFieldInHierarchy(Class jc, String fName, Class fType)
				{
					
					Field f3 = findDeclaredField55(jc, fName, fType);
					if(f3 != null) return f3;
					Class[]arr_jc = jc.getInterfaces();
					if(arr_jc != null)
					for(int i = 0; i<arr_jc.length;i++) 
							{
								f3 = findFieldInHierarchy(arr_jc[i],fName,fType);
								if(f3 != null) return f3;
								}
					return null;
				}
			/**
			 * voidSite is final and set during construction before any caller can reach this.
			 */
			private void invokeOn(Object tObj)
			{
				voidSite.invokeVoid(tObj);
			}
			/**
			 * Handles the first call of a site from makeCallSite; argArr holds every call
			 * argument, the last being the long key.
			 */
			private static Object bootstrapInvoke
			(MethodHandles.Lookup lookFor, MutableCallSite paramMutableCallSite, String paramString, MethodType paramMethodType, Object[] argArr) {
    			
    			try {						
				// A call type whose last parameter is not a long fails here, before any
				// resolution.
				long dToken = ((Long)argArr[argArr.length-1]).longValue();

				MethodHandle m0 = methodHandleFor(lookFor, paramMutableCallSite, paramString, paramMethodType, dToken);

				// Later calls go straight to the member; explicitCastArguments adapts the handle's
				// exact types to the site's declared ones.
				paramMutableCallSite.setTarget(MethodHandles.explicitCastArguments(m0, paramMethodType));
				// This first call still needs a result, so the handle is spread over the same
				// array; it takes argArr.length arguments because methodHandleFor appended the
				// dropped long.
				MethodHandle m1 = m0.asSpreader(Object[].class, argArr.length);
				return m1.invoke(argArr);
				}
				catch(Throwable e7){throw rethrowUnchecked(e7);}}
				/**
				 * Resolves a method key whose decoded name is class key, method name, then type
				 * keys, all base 36 and each followed by char 8; the last type key is the return
				 * type.
				 */
				private static Method resolveMethod65(long key2)
				{
					int index = decodeName(key2);
					Object cachedValue = cache18[index];
					if(!(cachedValue instanceof String)) return (Method)cachedValue;				
					
					Class rType = null,c;
					String pType,yStri;
					int semiIdx, divIdx, oldDiv = (semiIdx = (yStri = names11[index]).indexOf(8)) + 1;
					
					c      = classFor(Long.parseLong(yStri.substring(0, semiIdx), 36));
					semiIdx = yStri.indexOf(8, oldDiv);
					String mName = yStri.substring(oldDiv, semiIdx);
					// count the type entries after the name: parameter types first, return type last
					int pLength = -1;
					divIdx = semiIdx;
					do {
						pLength++;
						divIdx++;
					} while((divIdx = yStri.indexOf(8, divIdx)) > -1);
					// Example: type entries a, b and c give two parameter types a and b and return
					// type c. With no entry the size is -1 and NegativeArraySizeException is
					// thrown.
					Class[] pTypes = new Class[pLength-1];
					oldDiv = semiIdx + 1;
					for(int i = 0; i < pLength; i++)
					{
						divIdx = yStri.indexOf(8, oldDiv);
						
						pType = yStri.substring(oldDiv, divIdx);
						rType = classFor(Long.parseLong(pType, 36));
						// The final entry stays only in rType, which leaves the loop as the return
						// type.
						if(i < pTypes.length)
						pTypes[i] = rType;
						oldDiv = divIdx + 1;
							
					} 
					Method m5;
					Class mClass = c;
					// First pass: declared methods of the class and each superclass up to Object.
					do {
						if((m5 = findDeclaredMethod(mClass, mName, rType, pTypes.length, pTypes)) != null)
						{
							cache18[index] = m5;
							return m5;
						}
						if(mClass.getName().equals("java.lang.Object")) break;
						if((mClass = mClass.getSuperclass()) == null)
						{
							// The first pass ends here; the call only resolves and caches that
							// class.
							classFor(247352477252932L);
							break;
						}
					} while(true);
					// Second pass: restart at the class and search each chain member's interfaces
					// depth-first.
					mClass = c;
					do {
											
					Class[]arr_c = mClass.getInterfaces();
					if(arr_c != null)
					for(int i = 0; i < arr_c.length; i++) 
					{
						if(((m5 = findMethodInHierarchy(arr_c[i],mName,rType,pTypes.length,pTypes)) != null))
						{
							cache18[index] = m5;
							return m5;
						}
					}
					if(mClass.getName().equals("java.lang.Object")) break ;
					mClass = mClass.getSuperclass();
					// At a null superclass the walk continues from the class for the fixed key.
					if(mClass == null)
					mClass = classFor(247352477252932L);
					} while(true);
					// Reached only when both passes fail; the message lists owner, return type,
					// name and parameter types.
					StringBuffer sb2 = new StringBuffer();
					sb2.append("NoSuchMethodException in ");
					sb2.append(c.getName());
					sb2.append(' ');
					sb2.append(rType.getName());
					sb2.append(' ');
					sb2.append(mName);
					sb2.append('(');
					for(int i = 0; i < pTypes.length; )
					{
						sb2.append(pTypes[i].getName());
						if(++i < pTypes.length) sb2.append(", ");
							
					}
					sb2.append(')');
					throw new RuntimeException(sb2.toString());
		}

			/**
			 * Tries the interface itself, then its superinterfaces depth-first; first match or
			 * null.
			 */
			private static Method findMethodInHierarchy
				 (Class iClass0, String mName, Class retType, int length, Class[] pTypes)
				{

					Method m = findDeclaredMethod(iClass0, mName, retType, length, pTypes);
					if(m != null) return m;
					Class[]arr_jc = iClass0.getInterfaces();
					if(arr_jc != null)
					for(int i = 0; i<arr_jc.length; i++)
					{
						m = findMethodInHierarchy(arr_jc[i], mName, retType, length, pTypes);	
						if(m != null) return m;
					}
					return null;
				}
			/**
			 * Returns the exception as is so the constructor can throw it.
			 */
			private final static GameException identityFault(final GameException through)
			{
				return through;
			}
			/**
			 * Builds a MethodHandle for the member named by dToken; the first char of the site
			 * name picks the kind of access.
			 */
			private static MethodHandle methodHandleFor
					(MethodHandles.Lookup foobar, MutableCallSite cSite, String funObjectInterio, MethodType sMType, long dToken)
				{
					char eXey=funObjectInterio.charAt(0);
					Object jMItr = null;
					Field f0 = null;
					Method mem = null;
					try{
						MethodHandle jMH;
						// 'q', 'Ñ', 'R' and 'Y' select a field; any other char selects a method.
						if(eXey != 'q' && eXey != '\u00d1' && eXey != 'R' && eXey != 'Y')
						{
							mem = resolveMethod65(dToken);
							Class owner = mem.getDeclaringClass();
							String name = mem.getName();
							MethodType mType = MethodType.methodType(mem.getReturnType(), mem.getParameterTypes());
							// 'Î' gives a virtual handle, 'n' a static one, any other char a
							// special handle with the declaring class as caller.
							jMH = (eXey=='\u00ce')?foobar.findVirtual(owner, name, mType)
							:(eXey=='n')?foobar.findStatic(owner, name, mType)
							:foobar.findSpecial(owner, name, mType, owner);
						}
						else
						{
							f0 = resolveField65(dToken);
							Class owner = f0.getDeclaringClass();
							String name = f0.getName();
							Class fType = f0.getType();
							// 'q' getter, 'Ñ' setter, 'R' static getter, and 'Y', the remaining
							// case, static setter.
							jMH = (eXey=='q')?foobar.findGetter(owner, name, fType)
							:(eXey=='\u00d1')?foobar.findSetter(owner, name, fType)
							:(eXey=='R')?foobar.findStaticGetter(owner, name, fType)
							:foobar.findStaticSetter(owner, name, fType);
						}
						// The site type ends with the long key, which the member does not take.
						// Example: a getter (Owner)T becomes (Owner,long)T for a two-parameter
						// site.
						return MethodHandles.dropArguments(jMH, sMType.parameterCount() - 1, long.class);
					} catch (final Exception e) {
					
							// The message carries exception class, the resolved member if any, and
							// the exception text; the exception is not kept as cause.
							final StringBuilder sb = new StringBuilder();
							sb.append(e.getClass().getName());
							sb.append(" : ");
							sb.append(f0 != null ? f0.toString() : mem != null ? mem.toString() : " null ");
							sb.append(" : ");
							sb.append(e.toString());
							throw new RuntimeException(sb.toString());
					}
				}
			/**
			 * T is inferred unchecked, so any Throwable escapes undeclared; the RuntimeException
			 * return type only lets callers write throw, and it never returns.
			 */
			private static <T extends Throwable>
				 RuntimeException rethrowUnchecked (Throwable throwable) throws T {
    					throw (T)throwable;		}
			/**
			 * The site's first target collects every call argument into an Object[] and passes it,
			 * after the bound lookup, site, name and type, to the handle from bootstrapHandle1.
			 */
			private static CallSite makeCallSite
								 (MethodHandles.Lookup lookup, String invokedName, MethodType invokedType) {

					MutableCallSite cSite = new MutableCallSite(invokedType);
					try
					{
					MethodHandle bootsMH = 
						MethodHandles.insertArguments(bootstrapHandle1()
											.asCollector(Object[].class, invokedType.parameterCount())
											, 0, lookup, cSite, invokedName, invokedType);
					// explicitCastArguments gives the collector the exact invokedType that
					// setTarget requires.
					cSite.setTarget(MethodHandles.explicitCastArguments(bootsMH, invokedType));		        
					return cSite;
					} catch(final Exception e) {
						throw(new RuntimeException(
						""
						+ " : " + invokedName + " : " + invokedType.toString(), e));
					}}
			/**
			 * Slot 1 starts resolved: names11[1] is set so decodeName skips it, and cache[1] is
			 * int.class so classFor returns it directly. Other slots hold Strings decoded on first
			 * use.
			 */
			private static void initNames3()
			{
				final Object[] cache = cache18;
				cache[0] = "";
				cache[1] = int.class;
				names11[1] = "java/lang/Integer";
				cache[2] = "";
				cache[3] = "";
				cache[4] = "";
			}
			/**
			 * Same linking as stringSite0, using cell 2.
			 */
			private static String stringSite1(int dToken, long pToken)
			{
				CallSiteLinkage linkedCSite6=CallSiteLinkage.cells.get(2);
				if(linkedCSite6==null)
					try {
						linkedCSite6 = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()),null);   
					} catch (LinkageError e) {
						linkedCSite6 = CallSiteLinkage.keep(2, null, e); 
					}			
					try {
							return (String)	((CallSite)linkedCSite6.get()).getTarget().invokeExact(dToken,pToken);
						} catch (Throwable t) {
						throw CallSiteLinkage.pass(t);
					}
			}
			/**
			 * Same linking as stringSite0, using cell 3.
			 */
			private static String stringSite2(int dToken, long pToken)
			{
				CallSiteLinkage linkedCSite9 = CallSiteLinkage.cells.get(3);
				if(linkedCSite9 == null)
					try {
						linkedCSite9 = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()),null);       
					} catch (LinkageError e) {
						linkedCSite9 = CallSiteLinkage.keep(3, null, e); 
					}			
					try {
							return (String)	((CallSite)linkedCSite9.get()).getTarget().invokeExact(dToken,pToken);
					} catch (Throwable t) {
						throw CallSiteLinkage.pass(t);
					}
			}
			/**
			 * Same linking as stringSite0, using cell 4.
			 */
			private static String stringSite3(int dToken, long pToken)
			{
				CallSiteLinkage linkedCSite12 = CallSiteLinkage.cells.get(4);
				if(linkedCSite12 == null)
					try {
						linkedCSite12 = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()),null);      
					} catch (LinkageError e) { 
						linkedCSite12   = CallSiteLinkage.keep(4, null, e); 
					}			
					try {
						return (String)	((CallSite)linkedCSite12.get()).getTarget().invokeExact(dToken,pToken);
					} catch (Throwable t) {
						throw CallSiteLinkage.pass(t);
					}
			}
  /**
   * Returns the handle in cell 5 for a static method of this class typed by bootstrapInvokeType;
   * makeCallSite binds its first four arguments.
   */
  private static MethodHandle bootstrapHandle1()
  {
    CallSiteLinkage linkedCSite=CallSiteLinkage.cells.get(5);
    if (linkedCSite==null) 
		try {
	      	linkedCSite = CallSiteLinkage.keep(5, MethodHandles.lookup().findStatic(LinkBootstrap.class,"", bootstrapInvokeType()), null);     
		} catch (ReflectiveOperationException e) {
	      	linkedCSite   = CallSiteLinkage.keep(5, null, CallSiteLinkage.failure(e));    
		} catch (LinkageError e) {
		      linkedCSite   = CallSiteLinkage.keep(5, null, e);  
			}
    return (MethodHandle) linkedCSite.get();
  }
/**
 * The final Object[] receives the collected call arguments.
 */
private static MethodType bootstrapInvokeType()
{
	Class<?>[] c14=new Class<?>[]{MethodHandles.Lookup.class,MutableCallSite.class, String.class, MethodType.class, Object[].class};
	return MethodType.methodType(Object.class, c14);
}

/**
 * Holds one linking result: a value, or the LinkageError raised while producing it.
 */
private static final class CallSiteLinkage{
	/**
	 * Six cells, 0 to 5, one per stringSite method and bootstrap handle.
	 */
	static final AtomicReferenceArray<CallSiteLinkage> cells=new AtomicReferenceArray<>(6);final Object value;final LinkageError error;CallSiteLinkage(Object value,LinkageError error){this.value=value;this.error=error;}
	/**
	 * compareAndSet keeps only the first stored result; get throws a stored error on every call.
	 * site requires a CallSite whose target type equals arguments[2], the requested type.
	 */
	static CallSiteLinkage keep(int cell,Object value,LinkageError error){cells.compareAndSet(cell,null,new CallSiteLinkage(value,error));return cells.get(cell);}Object get(){if(error!=null)throw error;return value;}static Object site(MethodHandle bootstrap,Object...arguments)
	{Object result;try{result=bootstrap.invokeWithArguments(arguments);if(!(result instanceof java.lang.invoke.CallSite))throw new ClassCastException();if(!((java.lang.invoke.CallSite)result).getTarget().type().equals(arguments[2]))throw new WrongMethodTypeException();}catch(Error error){throw error;}catch(Throwable thrown){throw new BootstrapMethodError(thrown);}return result;}

	/**
	 * Needs a bootstrap taking a Lookup first and at least two parameters; the result is cast to
	 * the class in arguments[2]. Errors pass through; other throwables become
	 * BootstrapMethodError.
	 */
	static Object constant(MethodHandle bootstrap,Object...arguments){try{if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)throw new BootstrapMethodError();return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));}catch(Error error){throw error;}catch(Throwable thrown){throw new BootstrapMethodError(thrown);}}

	/**
	 * A LinkageError cause is returned as is; otherwise IllegalAccessError, NoSuchMethodError,
	 * NoSuchFieldError or, by default, IncompatibleClassChangeError, with the cause attached.
	 */
	static LinkageError failure(ReflectiveOperationException thrown){if(thrown.getCause() instanceof LinkageError)return(LinkageError)thrown.getCause();LinkageError result=new IncompatibleClassChangeError(thrown.getMessage());if(thrown instanceof IllegalAccessException)result=new IllegalAccessError(thrown.getMessage());if(thrown instanceof NoSuchMethodException)result=new NoSuchMethodError(thrown.getMessage());if(thrown instanceof NoSuchFieldException)result=new NoSuchFieldError(thrown.getMessage());result.initCause((thrown.getCause()==null)?thrown:thrown.getCause());return result;}
	/**
	 * Rethrows unchanged, as rethrowUnchecked does.
	 */
	@SuppressWarnings("unchecked")static<T extends Throwable> RuntimeException pass(Throwable thrown)throws T{throw(T)thrown;}}
static{
	// names11 must exist before initNames3 writes slot 1; cache18's field initializer runs earlier
	// in textual order.
	names11 = new String[5];
	initNames3();
	}
}
