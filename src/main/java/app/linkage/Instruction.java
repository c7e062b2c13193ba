/*
 * Provides static factories that build concrete Instruction subclasses for constants, method
 * calls, constructor calls, argument counts, arrays and name lookups. Each factory fills the new
 * node's fields and returns it, and callers run the node through execute or executeWithArgs.
 */
package app.linkage;

public abstract class Instruction
{
    public static Instruction ofLong(final long value) {
        return new LongConstInsn(value);
    }

    /**
     * Booleans are stored as int constants, 1 for true and 0 for false.
     */
    public static Instruction ofBoolean(final boolean value) {
        return new IntConstInsn(value ? 1 : 0);
    }

    public static Instruction ofDouble(final double value) {
        return new DoubleConstInsn(value);
    }

    /**
     * argTypes stays null here, unlike the Args variants, which store the given descriptors.
     */
    public static Instruction ofVirtualMethod(final ClassFile2 owner, final String name) {
        final VirtualCall impl = new VirtualCall();
        impl.owner = owner;
        impl.name = name;
        impl.argTypes = null;
        impl.virtual = true;
        return impl;
    }

    public static Instruction ofIndex(final int index) {
        final ArgCount impl = new ArgCount();
        impl.count = index;
        return impl;
    }

    public static Instruction ofInt(final int value) {
        return new IntConstInsn(value);
    }

    /**
     * The base version ignores its arguments and returns 0.
     */
    int evaluateOn(final ConstantPool pool, final ClassFile2 encoded) {
        return 0;
    }

    public static Instruction ofFloat(final float value) {
        return new ValueCheckNode(value);
    }

    public static Instruction ofField(final ClassFile2 owner, final int index) throws BuildException {
        return new LocalLoad(owner.getType(), index);
    }

    /**
     * The four constructor factories differ only in parameterTypes, null or the given array, and
     * outerInstance, which is false for ofInstance and ofMembers and true for ofStaticInstance and
     * ofStaticMembers.
     */
    public static Instruction ofInstance(final ClassFile2 owner) {
        final ConstructorInsn impl = new ConstructorInsn();
        impl.ownerType = owner;
        impl.parameterTypes = null;
        impl.outerInstance = false;
        return impl;
    }

    /**
     * Empty in the base class, so reporting does nothing unless a subclass replaces it.
     */
    void reportError(final String s) throws CompileException {
    }

    public static Instruction ofIndices(final ClassFile2 wrapper, final int[] second) {
        return new ArrayTypeSignature(wrapper, second);
    }

    public static Instruction ofStaticMembers(final ClassFile2 owner, final String[] encodedFields) {
        final ConstructorInsn impl = new ConstructorInsn();
        impl.ownerType = owner;
        impl.parameterTypes = encodedFields;
        impl.outerInstance = true;
        return impl;
    }

    public static Instruction ofStaticInstance(final ClassFile2 owner) {
        final ConstructorInsn impl = new ConstructorInsn();
        impl.ownerType = owner;
        impl.parameterTypes = null;
        impl.outerInstance = true;
        return impl;
    }

    public static Instruction ofSpecialMethod(final ClassFile2 owner, final String name) {
        final VirtualCall impl = new VirtualCall();
        impl.owner = owner;
        impl.name = name;
        impl.argTypes = null;
        impl.virtual = false;
        return impl;
    }

    /**
     * Subclasses must supply both entry points; this one also receives a ClassFile2 array that
     * execute does not.
     */
    abstract int executeWithArgs(final ClassFile2 p0, final String p1, final CodeBuilder p2, final ClassFile2[] p3, final Emitter p4) throws CompileException;

    abstract int execute(final ClassFile2 p0, final String p1, final CodeBuilder p2, final Emitter p3) throws CompileException;

    public static Instruction ofString(final String name) {
        return new NamedLookup(name);
    }

    public static Instruction ofName(final String value) {
        return new StringConstant(value);
    }

    private static GameException passThrough(final GameException e) {
        return e;
    }

    public static Instruction ofMembers(final ClassFile2 owner, final String[] encodedFields) {
        final ConstructorInsn impl = new ConstructorInsn();
        impl.ownerType = owner;
        impl.parameterTypes = encodedFields;
        impl.outerInstance = false;
        return impl;
    }

    public static Instruction ofSpecialMethodArgs(final ClassFile2 owner, final String name, final String[] paramDescs) {
        final VirtualCall impl = new VirtualCall();
        impl.owner = owner;
        impl.name = name;
        impl.argTypes = paramDescs;
        impl.virtual = true;
        return impl;
    }

    static Instruction ofHandle(final Token impl) {
        return new OperandEvaluation(impl);
    }

    public static Instruction ofVirtualMethodArgs(final ClassFile2 owner, final String name, final String[] paramDescs) {
        final VirtualCall impl = new VirtualCall();
        impl.owner = owner;
        impl.name = name;
        impl.argTypes = paramDescs;
        impl.virtual = false;
        return impl;
    }
}
