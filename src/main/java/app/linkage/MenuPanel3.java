/*
 * Builds a fixed-size panel with a title label, a bar control and a rounded button, each wired to
 * a listener, and paints its own background and border on each update. The fixed text parts come
 * from readString0 to readString6, which link a call site once through the shared Linkage cells
 * and then invoke it with an index and a token. The rest of the class resolves packed long tokens
 * into fields and methods by reflection: bootstrapCallSite installs a MutableCallSite whose first
 * call reaches linkCallSite, which uses resolveHandle to build the real handle and rebind the
 * site. Entries in resolved and strings are decoded and then replaced by Class, Field or Method
 * objects on first use, so later lookups hit the cache.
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

public class MenuPanel3 extends CenteredView {

	/**
	 * Turns off the hierarchy's bounding, scrolling, pinning, fixed size and drawing before any
	 * child is added; each child is then added with a one-element argument array taken from a
	 * readString call.
	 */
	public MenuPanel3(String module, String moduleDesc) {
		getHierarchy().setBounded(false);
		getHierarchy().setScrolling(false);
		getHierarchy().setPinned(false);
		getHierarchy().setFixedSize(false);
		getHierarchy().setDrawEnabled(false);
		
		// The seven readString calls use consecutive indexes 527 to 533 with one shared token, and
		// each goes through its own Linkage cell, so each links its call site separately on first
		// use.
		TextLabel9 moduleTitle = new TextLabel9(readString0(527, 334638634441679L) + module + readString1(528, 334638634441679L), 1.0, Defaults.primary, true);
		this.addChild(moduleTitle, new Object[]{readString2(529, 334638634441679L)});
		
		GaugeBar disableButt = new GaugeBar(readString3(530, 334638634441679L) + moduleDesc, 0.9, Defaults.primary, Defaults.secondary);
		this.addChild(disableButt, new Object[]{readString4(531, 334638634441679L)});
		// WindowClose and StatusNotifier both receive this panel as their constructor argument.
		disableButt.addListener(new WindowClose(this));
		
		RoundedShape closeButton = new RoundedShape(readString5(532, 334638634441679L), 1.3, Defaults.accent, Defaults.accent.brighter(), 7.0, 7.0);
		closeButton.addListener(new StatusNotifier(this));
		
		this.addChild(closeButton, new Object[]{readString6(533, 334638634441679L)});
	}
	
	@Override
	public double getHeight17() {
		// Fixed height, independent of the children added in the constructor.
		return 68;
	}

	@Override
	public double getWidth16() {
		// Fixed width, independent of the children added in the constructor.
		return 120;
	}
	
	@Override
	public void update() {
		// The background and border are set before super.update, so they are in place before the
		// superclass update runs.
		setBackground(new Color(26, 26, 26, 255));
		// The border starts one unit up and left, and the size arguments are getHeight()+2 then
		// getWidth()+4; for a height of 68 and a width of 120 that gives 70 and 124.
		Draw.drawRoundedBorder(getPosX() - 1, getPosY() - 1, this.getHeight() + 2, this.getWidth() + 2 + 2, new Color(38, 38, 38, 255), 1, 2, 1);
		super.update();
	}
	
	@Override
	public void tick() {
		super.tick();
	}
	/**
	 * Per-index cache: an entry starts as a String and is replaced by the resolved Class, Field or
	 * Method; any non-String entry means resolution already happened.
	 */
	private static final Object[] resolved=new Object[5];
	/**
	 * Decoded text per index; a non-null entry makes decryptString return at once, so each index
	 * is decoded at most once.
	 */
	private static final String[] strings=new String[5];
	static{initTables();}
	/**
	 * Index 1 is preset as already resolved to the primitive int class with its text filled in, so
	 * resolveClass returns it without loading; the other entries start as String values and go
	 * through decoding.
	 */
	private static void initTables(){
		resolved[0]="";
		resolved[1]=Integer.TYPE; strings[1]="java/lang/Integer";
		resolved[2]="";
		resolved[3]="";
		resolved[4]="";
	}
	/**
	 * Creates a MutableCallSite of the requested type whose first target is linkCallSite,
	 * collecting the call's arguments into an Object[] with the lookup, site, name and type bound
	 * in front; explicitCastArguments adapts that handle to the site's exact type.
	 */
	private static java.lang.invoke.CallSite bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup caller,java.lang.String name,java.lang.invoke.MethodType type){
		java.lang.invoke.MutableCallSite callSite=new java.lang.invoke.MutableCallSite(type);
		try{
			java.lang.invoke.MethodHandle handle=linkCallSiteHandle().asCollector(Object[].class,type.parameterCount());
			handle=java.lang.invoke.MethodHandles.insertArguments(handle,0,caller,callSite,name,type);
			handle=java.lang.invoke.MethodHandles.explicitCastArguments(handle,type);
			callSite.setTarget(handle);
			return callSite;
		}catch(Exception e){
			// Wraps any setup failure with the site name and type to aid diagnosis.
			throw new RuntimeException(""+" : "+name+" : "+type.toString(),e);
		}
	}
	/**
	 * Runs on the first call through a site: the last argument must be a Long token, the resolved
	 * handle replaces the site's target so later calls skip this method, and this call is then
	 * served by spreading the same arguments into that handle.
	 */
	private static Object linkCallSite(MethodHandles.Lookup lookup,MutableCallSite callSite,String name,MethodType type,Object[]args){
		try{
			MethodHandle handle=resolveHandle(lookup,callSite,name,type,(Long)args[args.length-1]);
			// The site is retargeted before the invocation, so it stays linked even if this first
			// call throws.
			callSite.setTarget(MethodHandles.explicitCastArguments(handle,type));
			return handle.asSpreader(Object[].class,args.length).invoke(args);
		}catch(Throwable t){
			// Any Throwable, checked or not, is rethrown unwrapped.
			throw sneakyThrow(t);
		}
	}
	/**
	 * The first character of name selects the access kind: four characters pick getter, setter,
	 * static getter or static setter on a resolved Field; otherwise one character picks a virtual
	 * method, one a static method, and any other falls back to findSpecial with the declaring
	 * class as caller.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,MutableCallSite callSite,String name,MethodType type,long tokens){
		char kind=name.charAt(0);
		Field field=null;
		Method method=null;
		try{
			MethodHandle handle;
			if(kind=='\u00fc'||kind=='$'||kind=='\u00cc'||kind=='\u00d5'){
				field=resolveField(tokens);
				Class declaring=field.getDeclaringClass();
				String fieldName=field.getName();
				Class fieldType=field.getType();
				if(kind=='\u00fc') handle=lookup.findGetter(declaring,fieldName,fieldType);
				else if(kind=='$') handle=lookup.findSetter(declaring,fieldName,fieldType);
				else if(kind=='\u00cc') handle=lookup.findStaticGetter(declaring,fieldName,fieldType);
				else handle=lookup.findStaticSetter(declaring,fieldName,fieldType);
			}else{
				method=resolveMethod(tokens);
				Class declaring=method.getDeclaringClass();
				String methodName=method.getName();
				MethodType methodType=MethodType.methodType(method.getReturnType(),method.getParameterTypes());
				if(kind=='\u00d2') handle=lookup.findVirtual(declaring,methodName,methodType);
				else if(kind=='\u00c3') handle=lookup.findStatic(declaring,methodName,methodType);
				else handle=lookup.findSpecial(declaring,methodName,methodType,declaring);
			}
			// The looked-up handle lacks the trailing long token the site passes, so an ignored
			// long parameter is inserted last; a site of type (Object,long) over a getter of type
			// (Object) thus becomes (Object,long).
			return MethodHandles.dropArguments(handle,type.parameterCount()-1,Long.TYPE);
		}catch(Exception e){
			StringBuilder sb=new StringBuilder();
			// The message names the field or method if one was found before the failure, else "
			// null ".
			sb.append(e.getClass().getName()).append(" : ").append(field!=null?field.toString():method!=null?method.toString():" null ").append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}
	/**
	 * Matches both name and exact field type among declared fields only, returning null when
	 * nothing matches.
	 */
	private static Field findDeclaredField(Class clazz,String name,Class type){
		Field[]fields=clazz.getDeclaredFields();
		for(Field field:fields) if(field.getName().equals(name)&&field.getType()==type) return field;
		return null;
	}
	/**
	 * Searches the class and then its interfaces depth-first; superclasses are not visited here
	 * because resolveField walks them.
	 */
	private static Field findFieldInHierarchy(Class clazz,String name,Class type){
		Field field=findDeclaredField(clazz,name,type);
		if(field!=null) return field;
		Class[]interfaces=clazz.getInterfaces();
		if(interfaces!=null) for(int i=0;i<interfaces.length;i++){ field=findFieldInHierarchy(interfaces[i],name,type); if(field!=null) return field; }
		return null;
	}
	/**
	 * Decodes the entry and splits it at backspace characters into an owner class token in base
	 * 36, the field name and a field type token in base 36, each class token resolved through
	 * resolveClass.
	 */
	private static Field resolveField(long tokens){
		int index=decryptString(tokens);
		Object value=resolved[index];
		if(value instanceof String){
			String encoded=strings[index];
			int cursor=0;
			int end=encoded.indexOf('\b');
			Class owner=resolveClass(Long.parseLong(encoded.substring(cursor,end),36));
			cursor=end+1;
			end=encoded.indexOf('\b',cursor);
			String name=encoded.substring(cursor,end);
			cursor=end+1;
			Class fieldType=resolveClass(Long.parseLong(encoded.substring(cursor),36));
			// At each level of the superclass chain, declared fields are checked before the
			// interface trees, and the first match is cached in resolved.
			Class scan=owner;
			Field field;
			while(true){
				field=findDeclaredField(scan,name,fieldType);
				if(field!=null){
					resolved[index]=field;
					return field;
				}
				Class[]interfaces=scan.getInterfaces();
				if(interfaces!=null) for(int i=0;i<interfaces.length;i++){ field=findFieldInHierarchy(interfaces[i],name,fieldType); if(field!=null){ resolved[index]=field; return field; } }
				// Reaching Object without a match throws a RuntimeException naming owner, type and
				// field name.
				if(scan.getName().equals("java.lang.Object")){
					StringBuffer sb=new StringBuffer();
					sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
					throw new RuntimeException(sb.toString());
				}
				Class next=scan.getSuperclass();
				// When getSuperclass returns null, as for an interface, the scan continues from
				// the class resolved from a fixed token.
				if(next==null){
					long classToken=224644224521940L;
					next=resolveClass(classToken);
				}
				scan=next;
			}
		}
		// An already resolved entry is returned straight from the cache.
		return (Field)value;
	}
	// Decodes the table entry selected by the token in place and returns its index.
	private static int decryptString(long tokens){
		// The top 18 bits of the token give the table index; a token holding 5 in those bits
		// selects index 5.
		int index=(int)(tokens>>>46);
		// Already decoded or already resolved entries return without work.
		if(strings[index]!=null) return index;
		Object value=resolved[index];
		if(!(value instanceof String)) return index;
		int salt=0;
		// Bits 42 to 47 select a salt from the fixed mapping below; cases 0 to 62 are listed and
		// 63 falls to default.
		int saltToken=(int)((tokens>>>42)&63L);
		switch(saltToken){
			case 0: salt=9; break;
			case 1: salt=2; break;
			case 2: salt=33; break;
			case 3: salt=29; break;
			case 4: salt=17; break;
			case 5: salt=13; break;
			case 6: salt=31; break;
			case 7: salt=22; break;
			case 8: salt=50; break;
			case 9: salt=16; break;
			case 10: salt=1; break;
			case 11: salt=10; break;
			case 12: salt=24; break;
			case 13: salt=7; break;
			case 14: salt=11; break;
			case 15: salt=48; break;
			case 16: salt=37; break;
			case 17: salt=32; break;
			case 18: salt=15; break;
			case 19: salt=26; break;
			case 20: salt=38; break;
			case 21: salt=34; break;
			case 22: salt=25; break;
			case 23: salt=63; break;
			case 24: salt=28; break;
			case 25: salt=14; break;
			case 26: salt=59; break;
			case 27: salt=20; break;
			case 28: salt=49; break;
			case 29: salt=35; break;
			case 30: salt=54; break;
			case 31: salt=23; break;
			case 32: salt=6; break;
			case 33: salt=12; break;
			case 34: salt=60; break;
			case 35: salt=43; break;
			case 36: salt=21; break;
			case 37: salt=36; break;
			case 38: salt=41; break;
			case 39: salt=62; break;
			case 40: salt=4; break;
			case 41: salt=57; break;
			case 42: salt=45; break;
			case 43: salt=30; break;
			case 44: salt=5; break;
			case 45: salt=55; break;
			case 46: salt=58; break;
			case 47: salt=8; break;
			case 48: salt=56; break;
			case 49: salt=19; break;
			case 50: salt=53; break;
			case 51: salt=3; break;
			case 52: salt=40; break;
			case 53: salt=46; break;
			case 54: salt=52; break;
			case 55: salt=42; break;
			case 56: salt=0; break;
			case 57: salt=44; break;
			case 58: salt=27; break;
			case 59: salt=39; break;
			case 60: salt=61; break;
			case 61: salt=47; break;
			case 62: salt=51; break;
			default: salt=18; break;
		}
		// Six 7-bit groups from the low 42 bits, highest group first, each minus the salt modulo
		// 128, form the XOR key; a group of 10 with salt 13 gives 10 - 13 + 128 = 125.
		int[]key=new int[6];
		for(int i=0;i<6;i++){
			int token=(int)((tokens>>>(7*(5-i)))&127L);
			int byteKey=token-salt;
			if(byteKey<0) byteKey+=128;
			key[i]=byteKey;
		}
		char[]chars=((String)value).toCharArray();
		for(int i=0;i<chars.length;i++){
			int byteKey=key[i%key.length];
			// A zero key value stops decoding at that position, leaving the remaining characters
			// as they were.
			if(byteKey==0) break;
			chars[i]^=byteKey;
		}
		// The decoded text goes to strings, while resolved keeps the original String until a
		// resolve method replaces it.
		strings[index]=new String(chars);
		return index;
	}
	/**
	 * Loads the decoded name with Class.forName on first use and caches the Class; a load failure
	 * becomes a RuntimeException carrying only the exception's string form, without the cause.
	 */
	private static Class resolveClass(long tokens){
		int index=decryptString(tokens);
		Object value=resolved[index];
		try{
			if(value instanceof String){
				value=Class.forName(strings[index]);
				resolved[index]=value;
			}
		}catch(Exception e){
			throw new RuntimeException(e.toString());
		}
		return (Class)value;
	}
	/**
	 * Requires the exact name, identical return type, same parameter count and identical parameter
	 * classes in order; the first match in declared order wins.
	 */
	private static Method findDeclaredMethod(Class clazz,String name,Class returnType,int argumentCount,Class[]argumentTypes){
		Method[]methods=clazz.getDeclaredMethods();
		for(Method method:methods){
			if(!method.getName().equals(name)||method.getReturnType()!=returnType) continue;
			Class[]types=method.getParameterTypes();
			if(types.length!=argumentCount) continue;
			boolean matches=true;
			for(int i=0;i<argumentCount;i++) if(types[i]!=argumentTypes[i]){ matches=false; break; }
			if(matches) return method;
		}
		return null;
	}
	/**
	 * Checks declared methods and then the interface trees depth-first; superclasses are walked by
	 * resolveMethod.
	 */
	private static Method findMethodInHierarchy(Class clazz,String name,Class returnType,int argumentCount,Class[]argumentTypes){
		Method method=findDeclaredMethod(clazz,name,returnType,argumentCount,argumentTypes);
		if(method!=null) return method;
		Class[]interfaces=clazz.getInterfaces();
		if(interfaces!=null) for(int i=0;i<interfaces.length;i++){ method=findMethodInHierarchy(interfaces[i],name,returnType,argumentCount,argumentTypes); if(method!=null) return method; }
		return null;
	}
	/**
	 * The entry holds the owner token, the name, then one base-36 token per parameter type
	 * followed by the return type token, each ended by a backspace.
	 */
	private static Method resolveMethod(long tokens){
		int index=decryptString(tokens);
		Object value=resolved[index];
		if(value instanceof String){
			String encoded=strings[index];
			int cursor=0;
			int end=encoded.indexOf('\b');
			Class owner=resolveClass(Long.parseLong(encoded.substring(cursor,end),36));
			cursor=end+1;
			end=encoded.indexOf('\b',cursor);
			String name=encoded.substring(cursor,end);
			// Counts the separators after the name's own; for owner, name, A, B and R each ending
			// in one, the count is 3, giving 2 arguments and return type R.
			int signatureCount=-1;
			cursor=end;
			do{
				signatureCount++;
				cursor++;
			}while((cursor=encoded.indexOf('\b',cursor))>-1);
			// The last type in the signature is the return type.
			int argumentCount=signatureCount-1;
			Class[]argumentTypes=new Class[argumentCount];
			Class returnType=null;
			cursor=end+1;
			for(int i=0;i<signatureCount;i++){
				end=encoded.indexOf('\b',cursor);
				// Every token is stored in returnType, so after the loop it holds the last one,
				// and the earlier ones are also copied into argumentTypes.
				returnType=resolveClass(Long.parseLong(encoded.substring(cursor,end),36));
				if(i<argumentCount) argumentTypes[i]=returnType;
				cursor=end+1;
			}
			// The first pass checks only declared methods up the whole superclass chain, and the
			// second checks interface trees level by level, so a class method is always preferred
			// over an interface one.
			Class scan=owner;
			Method method;
			while(true){
				method=findDeclaredMethod(scan,name,returnType,argumentCount,argumentTypes);
				if(method!=null){
					resolved[index]=method;
					return method;
				}
				if(scan.getName().equals("java.lang.Object")) break;
				Class next=scan.getSuperclass();
				if(next==null){
					// At a null superclass, the class at the fixed token is resolved but the first
					// pass ends there.
					resolveClass(224644224521940L);
					break;
				}
				scan=next;
			}
			scan=owner;
			while(true){
				Class[]interfaces=scan.getInterfaces();
				if(interfaces!=null) for(int i=0;i<interfaces.length;i++){ method=findMethodInHierarchy(interfaces[i],name,returnType,argumentCount,argumentTypes); if(method!=null){ resolved[index]=method; return method; } }
				if(scan.getName().equals("java.lang.Object")) break;
				Class next=scan.getSuperclass();
				if(next==null) next=resolveClass(224644224521940L);
				scan=next;
			}
			// If neither pass matches, the thrown message lists owner, return type, name and
			// argument types.
			StringBuffer sb=new StringBuffer();
			sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
			for(int i=0;i<argumentCount;){
				sb.append(argumentTypes[i].getName());
				i++;
				if(i<argumentCount) sb.append(", ");
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method)value;
	}
	/**
	 * The unchecked cast lets checked exceptions escape without wrapping; it never returns, and
	 * the return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T{
		throw (T)error;
	}
	/**
	 * Caches in cell 0 a handle of linkCallSiteType found on this class; a lookup failure is
	 * stored as a LinkageError and thrown again on this and every later call.
	 */
	private static MethodHandle linkCallSiteHandle(){
		Linkage linkage=Linkage.cells.get(0);
		if(linkage==null){
			try{
				linkage=Linkage.keep(0,MethodHandles.lookup().findStatic(MenuPanel3.class,"",linkCallSiteType()),null);
			}catch(ReflectiveOperationException error){
				linkage=Linkage.keep(0,null,Linkage.failure(error));
			}catch(LinkageError error){
				linkage=Linkage.keep(0,null,error);
			}
		}
		return (MethodHandle)linkage.get();
	}
	/**
	 * Mirrors linkCallSite's parameters: lookup, site, name, type and the collected argument
	 * array, returning Object.
	 */
	private static MethodType linkCallSiteType(){
		Class<?>[]types=new Class<?>[]{MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class};
		return MethodType.methodType(Object.class,types);
	}
	/**
	 * Holds a one-time result per cell, either a value or a LinkageError, in a fixed array shared
	 * by the whole class.
	 */
	private static final class Linkage{
		/**
		 * Cell 0 holds the link handle, cell 2 the string bootstrap handle, and cells 1 and 3 to 8
		 * the call sites of readString0 to readString6.
		 */
		static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<Linkage>(9);
		final Object value;
		final LinkageError error;
		Linkage(Object value,LinkageError error){
			this.value=value;
			this.error=error;
		}
		static Linkage keep(int index,Object value,LinkageError error){
			// compareAndSet keeps only the first stored result when threads race, and reading the
			// cell back makes every caller use that winner.
			cells.compareAndSet(index,null,new Linkage(value,error));
			return cells.get(index);
		}
		Object get(){
			// A stored error is thrown again on each get, so a failed link stays failed.
			if(error!=null) throw error;
			return value;
		}
		/**
		 * Invokes a bootstrap factory and requires a CallSite whose target type equals the third
		 * argument; Errors pass through and other failures become BootstrapMethodError.
		 */
		static Object site(MethodHandle factory,Object...arguments){
			try{
				Object value=factory.invokeWithArguments(arguments);
				if(!(value instanceof CallSite)) throw new ClassCastException();
				CallSite site=(CallSite)value;
				if(!site.getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return value;
			}catch(Error error){
				throw error;
			}catch(Throwable error){
				throw new BootstrapMethodError(error);
			}
		}
		/**
		 * Requires a factory whose first of at least two parameters is Lookup, then casts its
		 * result to the class given as the third argument through an identity handle.
		 */
		static Object constant(MethodHandle factory,Object...arguments){
			try{
				if(factory.type().parameterCount()<2||factory.type().parameterType(0)!=MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(factory.invokeWithArguments(arguments));
			}catch(Error error){
				throw error;
			}catch(Throwable error){
				throw new BootstrapMethodError(error);
			}
		}
		/**
		 * Returns the cause itself if it is already a LinkageError; otherwise maps the exception
		 * to the matching LinkageError subtype, keeping its message and cause.
		 */
		static LinkageError failure(ReflectiveOperationException error){
			if(error.getCause() instanceof LinkageError) return (LinkageError)error.getCause();
			LinkageError out=new IncompatibleClassChangeError(error.getMessage());
			if(error instanceof IllegalAccessException) out=new IllegalAccessError(error.getMessage());
			if(error instanceof NoSuchMethodException) out=new NoSuchMethodError(error.getMessage());
			if(error instanceof NoSuchFieldException) out=new NoSuchFieldError(error.getMessage());
			out.initCause(error.getCause()==null?error:error.getCause());
			return out;
		}
		static <T extends Throwable> RuntimeException pass(Throwable error) throws T{
			throw (T)error;
		}
	}
	/**
	 * Same caching scheme as linkCallSiteHandle, using cell 2 and the bootstrapSiteType shape.
	 */
	private static MethodHandle stringSiteHandle(){
		Linkage linkage=Linkage.cells.get(2);
		if(linkage==null){
			try{
				linkage=Linkage.keep(2,MethodHandles.lookup().findStatic(MenuPanel3.class,"",bootstrapSiteType()),null);
			}catch(ReflectiveOperationException error){
				linkage=Linkage.keep(2,null,Linkage.failure(error));
			}catch(LinkageError error){
				linkage=Linkage.keep(2,null,error);
			}
		}
		return (MethodHandle)linkage.get();
	}
	/**
	 * The usual call-site bootstrap shape of lookup, name and type returning a CallSite.
	 */
	private static MethodType bootstrapSiteType(){
		Class<?>[]types=new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class};
		return MethodType.methodType(CallSite.class,types);
	}
	/**
	 * Shape (int,long) to String, which invokeExact in each readString method relies on matching
	 * exactly.
	 */
	private static MethodType stringSiteType(){
		Class<?>[]types=new Class<?>[]{java.lang.Integer.TYPE,java.lang.Long.TYPE};
		return MethodType.methodType(String.class,types);
	}
	/**
	 * Links its own call site once through stringSiteHandle and Linkage.site, caches it in cell 1,
	 * then invokes the site's current target with the index and token.
	 */
	private static String readString0(int index,long tokens){
		Linkage linkage=Linkage.cells.get(1);
		if(linkage==null){
			try{
				linkage=Linkage.keep(1,Linkage.site(stringSiteHandle(),MethodHandles.lookup(),"",stringSiteType()),null);
			}catch(LinkageError error){
				linkage=Linkage.keep(1,null,error);
			}
		}
		try{
			MethodHandle handle=((CallSite)linkage.get()).getTarget();
			return (String)handle.invokeExact(index,tokens);
		}catch(Throwable error){
			// Failures from the target are rethrown unwrapped.
			throw Linkage.pass(error);
		}
	}
	/**
	 * Same as readString0, cached in cell 3.
	 */
	private static String readString1(int index,long tokens){
		Linkage linkage=Linkage.cells.get(3);
		if(linkage==null){
			try{
				linkage=Linkage.keep(3,Linkage.site(stringSiteHandle(),MethodHandles.lookup(),"",stringSiteType()),null);
			}catch(LinkageError error){
				linkage=Linkage.keep(3,null,error);
			}
		}
		try{
			MethodHandle handle=((CallSite)linkage.get()).getTarget();
			return (String)handle.invokeExact(index,tokens);
		}catch(Throwable error){
			throw Linkage.pass(error);
		}
	}
	/**
	 * Same as readString0, cached in cell 4.
	 */
	private static String readString2(int index,long tokens){
		Linkage linkage=Linkage.cells.get(4);
		if(linkage==null){
			try{
				linkage=Linkage.keep(4,Linkage.site(stringSiteHandle(),MethodHandles.lookup(),"",stringSiteType()),null);
			}catch(LinkageError error){
				linkage=Linkage.keep(4,null,error);
			}
		}
		try{
			MethodHandle handle=((CallSite)linkage.get()).getTarget();
			return (String)handle.invokeExact(index,tokens);
		}catch(Throwable error){
			throw Linkage.pass(error);
		}
	}
	/**
	 * Same as readString0, cached in cell 5.
	 */
	private static String readString3(int index,long tokens){
		Linkage linkage=Linkage.cells.get(5);
		if(linkage==null){
			try{
				linkage=Linkage.keep(5,Linkage.site(stringSiteHandle(),MethodHandles.lookup(),"",stringSiteType()),null);
			}catch(LinkageError error){
				linkage=Linkage.keep(5,null,error);
			}
		}
		try{
			MethodHandle handle=((CallSite)linkage.get()).getTarget();
			return (String)handle.invokeExact(index,tokens);
		}catch(Throwable error){
			throw Linkage.pass(error);
		}
	}
	/**
	 * Same as readString0, cached in cell 6.
	 */
	private static String readString4(int index,long tokens){
		Linkage linkage=Linkage.cells.get(6);
		if(linkage==null){
			try{
				linkage=Linkage.keep(6,Linkage.site(stringSiteHandle(),MethodHandles.lookup(),"",stringSiteType()),null);
			}catch(LinkageError error){
				linkage=Linkage.keep(6,null,error);
			}
		}
		try{
			MethodHandle handle=((CallSite)linkage.get()).getTarget();
			return (String)handle.invokeExact(index,tokens);
		}catch(Throwable error){
			throw Linkage.pass(error);
		}
	}
	/**
	 * Same as readString0, cached in cell 7.
	 */
	private static String readString5(int index,long tokens){
		Linkage linkage=Linkage.cells.get(7);
		if(linkage==null){
			try{
				linkage=Linkage.keep(7,Linkage.site(stringSiteHandle(),MethodHandles.lookup(),"",stringSiteType()),null);
			}catch(LinkageError error){
				linkage=Linkage.keep(7,null,error);
			}
		}
		try{
			MethodHandle handle=((CallSite)linkage.get()).getTarget();
			return (String)handle.invokeExact(index,tokens);
		}catch(Throwable error){
			throw Linkage.pass(error);
		}
	}
	/**
	 * Same as readString0, cached in cell 8.
	 */
	private static String readString6(int index,long tokens){
		Linkage linkage=Linkage.cells.get(8);
		if(linkage==null){
			try{
				linkage=Linkage.keep(8,Linkage.site(stringSiteHandle(),MethodHandles.lookup(),"",stringSiteType()),null);
			}catch(LinkageError error){
				linkage=Linkage.keep(8,null,error);
			}
		}
		try{
			MethodHandle handle=((CallSite)linkage.get()).getTarget();
			return (String)handle.invokeExact(index,tokens);
		}catch(Throwable error){
			throw Linkage.pass(error);
		}
	}
}
