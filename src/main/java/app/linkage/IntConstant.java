/*
 * Holds an int constant as a value node and stores it in the pool's encoded form. setValue encodes
 * through pool.encodeInt, and getValue decodes; write, toString and evaluate all read through
 * getValue, so they see the plain number.
 */
package app.linkage;

import java.io.IOException;
import java.lang.reflect.Method;

public class IntConstant extends ValueNode {

	// stored in the pool's encoded form
	int value;

	/**
	 * Stores value as given, so the caller must pass an already-encoded value. The (cp, value)
	 * constructor encodes it instead.
	 */
	public IntConstant(int value, ConstantPool cp) {
		super('I', cp);
		this.value = value;
	}

	public IntConstant(ConstantPool cp, int value) {
		super('I', cp);
		setValue(value);
	}

	public IntConstant(ConstantPool cp) {
		super('I', cp);
		setValue(0);
	}
	@Override
	public void write(DataOut out) throws IOException {
		out.writeInt(getValue());
	}
	public void setValue(int x) {
		value = pool.encodeInt(x);
	}

	@Override
	Class<?> getJavaType(ClassLoader cl) {
		return Integer.TYPE;
	}

	@Override
	public void accept(Visitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return Integer.toString(getValue());
	}

	public int getValue() {
		return pool.decodeInt(value);
	}
	@Override
	Object evaluate(ClassLoader cl, Scope scope, Method entryMethod) {
		return getValue();
	}
}
