package app.linkage;

/**
 *	Represents the manipulation of an attribute to an object.
 *	Can be used to access a static or an instance field.
 */
public class FieldInstruction extends MemberBase
{
// JVM field access opcodes
private static final int GETSTATIC = 178;
private static final int PUTSTATIC = 179;
private static final int GETFIELD = 180;
private static final int PUTFIELD = 181;

/**
 * The opcode should be one of the four get/put field opcodes; isGet and isPut both return false
 * for any other value.
 */
protected FieldInstruction (int firstInsn, Assembler method, ClassFile2 cf, Access modifiers, int opcode)
{
super (firstInsn, method, cf, modifiers);
this.opcode = opcode;
}

/**
 * Only GETSTATIC and PUTSTATIC count as static; instance opcodes and any other value return false.
 */
static boolean isStaticOpcode (int opcode)
{
switch (opcode)
	{
	case GETSTATIC:
	case PUTSTATIC:
		return true;
	}
return false;
}

/**
 *	Returns whether this instruction accesses a static field.
 */
public boolean isStaticAccess ()
{
return isStaticOpcode (opcode);
}

/**
 *	Returns the class entry of the field reference used by this instruction.
 */
public String getFieldName ()
{
// The constant pool index of the field reference starts one byte after the opcode at position.
// This returns the reference's owning class, which resolveClass looks up.
int fieldFirst = VertexAttribArray.readIndex (position + 1);
return getConstantPool ().getRefClass (fieldFirst);
}

/**
 *	Returns the name entry of the field reference used by this instruction.
 */
public String getClassName ()
{
int index = VertexAttribArray.readIndex (position + 1);
// This returns the field's own name entry from the same reference.
return getConstantPool ().getRefName (index);
}

/**
 *	Returns a String describing the type of the field.
 */
public String getDescriptor ()
{
int fieldFirst = VertexAttribArray.readIndex (position + 1);
return getConstantPool ().getRefDescriptor (fieldFirst);
}

/**
 *	 Determines whether this instruction reads the field.
 */
public boolean isGet ()
{
switch (opcode)
	{
	case GETFIELD:
	case GETSTATIC:
		return true;
	}
return false;
}

/**
 *	 Determines whether this instruction writes the field.
 */
public boolean isPut ()
{
switch (opcode)
	{
	case PUTFIELD:
	case PUTSTATIC:
		return true;
	}
return false;
}

/**
 *	 Looks up the field this instruction refers to.
 */
public KeyedEntry resolveField () throws BuildException
{
// The owning class is resolved first, then the member is matched on both name and descriptor.
ClassFile2 cf = resolveClass ();
// now look up name/type stored in that class!
int fieldFirst = VertexAttribArray.readIndex (position + 1);
ConstantPool cpool = getConstantPool ();
String name = cpool.getRefName (fieldFirst);
String type = cpool.getRefDescriptor (fieldFirst);
return cf.findMember (name, type);
}

@Override
public void compile (String statement) throws CompileException
{
// Context state is cleared so nothing from an earlier compile carries into this one.
context.reset ();
ConstantPool cpool = getConstantPool ();
int firstFieldRef = position;
int fieldFirst = VertexAttribArray.readIndex (firstFieldRef + 1);
Emitter genericAsm = new Emitter (context);
BytecodeDetails method = VertexAttribArray.currentDetails ();
try	{
	ClassFile2 fieldType = ArgDescriptor.resolveType
		(cpool.getRefDescriptor (fieldFirst), context.getClassRepository ());
	boolean isGet = isGet ();
	// Is the value of the field accessed, or is it set to something?
	ClassFile2 returnType;
	ClassFile2[] expectedArgs;
	if (isGet)
		{
		returnType = fieldType;
		// A get takes no operand and yields the field's type; a put takes one value of that type
		// and yields void.
		expectedArgs = new ClassFile2[0];
		}
	else	{
		returnType = ClassFile2.VOID_TYPE;
		expectedArgs = new ClassFile2[] {fieldType};
		}
	int firstHere = method.getPosition ();
	genericAsm.begin (
		cpool.getRefClass (fieldFirst), expectedArgs, true,
			firstHere, getLocation ());
	boolean keepValue = usesValue (returnType, statement);
	// A get keeps its value whatever usesValue reports, because the value is reloaded after the
	// statement.
	if (isGet)	keepValue = true;
	int valueStoreArg = genericAsm.reserveResult (returnType, keepValue);
	if (isGet) genericAsm.add (new FieldLoad
		(returnType, opcode, fieldFirst, firstHere));
	else {
		genericAsm.pushValue (fieldType);
		genericAsm.add (new FieldStore
			(expectedArgs[0], opcode, fieldFirst, firstHere));
		}
	CodeBuilder contents = genericAsm.build ();
	prepareOperands (expectedArgs, isStaticAccess (), firstHere,
		contents);
	genericAsm.invoke (method, firstFieldRef);
	//   Retrieve its result, if any
	if (keepValue)
		{
		if (returnType == ClassFile2.VOID_TYPE)
			{
			// If the return type is void, the result variable is set to null.
			contents.emitOpcode (1);
			contents.storeReference (valueStoreArg);
			} else	{
			contents.boxValue (returnType);
			contents.storeValue (valueStoreArg, returnType);
			}
		}
	genericAsm.appendStatement (statement);
	if (isGet)	// if this was "get" wait until afterwards to restore value
		contents.loadValue (valueStoreArg, returnType);
	finishCode (firstFieldRef, contents, 3);
	}
	catch (VisitException ve)	{throw new CompileException (ve);}
	catch (BuildException be)	{throw new CompileException (be);}
	catch (BytecodeException be)
		{throw new CompileException ("broken method");}
}

@Override
public int getSize ()
{
return super.getSize ();
}

@Override
public CodeBuffer getCode ()
{
return super.getCode ();
}

@Override
public String getText ()
{
return super.getText ();
}

@Override
public ClassFile2[] getOperandTypes ()
{
return super.getOperandTypes ();
}

private ClassFile2 resolveClass () throws BuildException
{
return context.getClassRepository ().lookupClass (getFieldName ());
}

/**
 *	Get/put instruction code (GETSTATIC, GETFIELD, PUTSTATIC, PUTFIELD)
 */
int opcode;

}
