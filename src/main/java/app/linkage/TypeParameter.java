/*
 * Models a generic type parameter with a name, an optional class bound and an array of interface
 * bounds. It renders the parameter either as Java source text or as a JVM generic signature.
 * toString gives forms such as T extends A & B. appendTypeParameters joins several parameters
 * inside angle brackets, and appendSignature writes the name followed by colon-prefixed bounds.
 */
package app.linkage;

public class TypeParameter {
    String name;

    ExceptionType classBound;

    ExceptionType[] interfaceBounds;

    public ExceptionType[] getInterfaceBounds() {
        return interfaceBounds;
    }

    public String getName() {
        return name;
    }

    TypeParameter(String param, int st1, int en1, ExceptionType classBound, ExceptionType[] interfaceBounds) {
        // The name is the slice of param from st1 up to but not including en1. interfaceBounds is
        // kept exactly as passed, without the null-to-empty step of the public constructor.
        this.name = param.substring(st1, en1);
        this.classBound = classBound;
        this.interfaceBounds = interfaceBounds;
    }

    public TypeParameter(String name, ExceptionType type, ExceptionType[] arguments) {
        this.name = name;
        this.classBound = type;
        // A null array becomes empty, so toString and appendSignature can read its length
        // directly.
        if (arguments == null) {
            this.interfaceBounds = new ExceptionType[0];
        } else {
            this.interfaceBounds = arguments;
        }
    }

    public TypeParameter(String name) {
        this(name, null, null);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(getName());
        if (this.classBound != null) {
            buffer.append(" extends ").append(this.classBound.toString());
        }
        int ie = this.interfaceBounds.length;
        if (ie > 0) {
            for (int i = 0; i < ie; ++i) {
                // The first interface bound uses "extends" only when there is no class bound. For
                // example, bounds [A, B] with no class bound give T extends A & B.
                if (i > 0 || this.classBound != null) {
                    buffer.append(" & ");
                } else {
                    buffer.append(" extends ");
                }
                buffer.append(this.interfaceBounds[i].toString());
            }
        }
        return buffer.toString();
    }

    public ExceptionType getClassBound() {
        return classBound;
    }

    static void appendTypeParameters(StringBuilder sb, TypeParameter[] types) {
        sb.append('<');
        for (int i = 0; i < types.length; ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(types[i]);
        }
        sb.append('>');
    }

    void appendSignature(StringBuilder sb) {
        sb.append(this.name);
        // An absent class bound is written as Object, so a T with no bounds yields
        // T:Ljava/lang/Object;.
        if (this.classBound == null) {
            sb.append(":Ljava/lang/Object;");
        } else {
            sb.append(':');
            this.classBound.appendSignature(sb);
        }
        for (int i = 0; i < this.interfaceBounds.length; ++i) {
            sb.append(':');
            this.interfaceBounds[i].appendSignature(sb);
        }
    }
}
