/*
 * Abstract base for the verifier's value types, with static helpers that merge an array store into
 * the types involved and that find a common superclass of two Logger2 class descriptions.
 * checkStore feeds a stored value into an AbstractTypeNode target through accept, or stores the
 * target's converted element descriptor into the value. commonSuperType handles arrays, interfaces
 * and mixed cases, and hands plain classes to commonParent, which aligns both parent chains to
 * equal depth and climbs until the names match.
 */
package app.linkage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class VerifierType {
    private static int[] slots;

    static {
        if (slots == null) {
            setSlots(new int[3]);
        }
    }

    public abstract int computeSize(ConstantPool pool);

    public abstract VerifierType elementAt(int i) throws TypeLookupException;

    public abstract String getDescriptor();

    public abstract int getSize();

    public abstract TypeKind getTypeKind();

    public abstract boolean isPrimitive();

    public abstract void store(String name, Scope scope) throws CodecException;

    protected VerifierType() {
    }

    /**
     * The default merges nothing and returns the position unchanged.
     */
    public int mergeInto(List<VerifierType> list, int i, Scope scope) throws TypeLookupException {
        return i;
    }

    abstract String toStringWith(Set<VerifierType> set);

    protected TypeWrapper newSlot(int i) {
        return null;
    }

    public abstract boolean canAssignTo(VerifierType other);

    public VerifierType wrap() {
        return new TypeWrapper(this);
    }

    public boolean isNullType() {
        return false;
    }

    public void setDimension(int i) {
    }

    public boolean isUninitialized() {
        return false;
    }

    public static VerifierType[] newArray(int i) {
        // Every slot starts as Types.TOP rather than null.
        VerifierType[] types = new VerifierType[i];
        for (int index = 0; index < i; index++) {
            types[index] = Types.TOP;
        }
        return types;
    }

    private static void applyTo(VerifierType type, String name, Scope scope) throws CodecException {
        type.store(name, scope);
    }

    public static void setSlots(int[] iArr) {
        slots = iArr;
    }

    public static void checkStore(VerifierType target, VerifierType value, Scope scope) throws CodecException {
        // Uninitialized values are not merged into the target node.
        if ((target instanceof AbstractTypeNode) && !value.isUninitialized()) {
            ((AbstractTypeNode) target).accept(TypeResolver.resolve(value));
        }
        if (!(value instanceof AbstractTypeNode)) {
            return;
        }
        // When both sides are nodes, the target is normalized and no store into the value is made.
        if (target instanceof AbstractTypeNode) {
            TypeDescriptors.normalize(target);
            return;
        }
        if (!(target instanceof TypeBase)) {
            throw new CodecException("bad AASTORE: " + target);
        }
        // The target's descriptor is converted before being stored into the value; an
        // uninitialized target is skipped.
        if (!target.isUninitialized()) {
            value.store(TypeDescriptors.convert(target.getDescriptor()), scope);
        }
    }

    public static int[] getSlots() {
        return slots;
    }

    @Override
    public String toString() {
        // A new empty set is passed on each call, so nothing carries over between toString calls.
        return super.toString() + "(" + toStringWith(new HashSet<>()) + ")";
    }

    public static Logger2 commonParent(Logger2 first, Logger2 second) throws TypeLookupException {
        Logger2 current = first;
        Logger2 other = second;
        Logger2 deeper = first;
        Logger2 shallower;
        // climb both chains together until one of them runs out
        while (true) {
            // The parent check skips a match at the root during the lockstep climb; such a match
            // is left to the final loop.
            if (sameType(current, other) && current.getParent() != null) {
                return current;
            }
            Logger2 parent = current.getParent();
            Logger2 otherParent = other.getParent();
            // The second chain is no longer than the first, so the first is the deeper one and
            // current marks the same depth on it.
            if (otherParent == null) {
                shallower = second;
                break;
            }
            if (parent != null) {
                current = parent;
                other = otherParent;
                continue;
            }
            // The first chain ran out first, so the roles swap and current continues along the
            // second chain.
            shallower = first;
            deeper = second;
            current = other;
            break;
        }
        // advance the start of the longer chain by the remaining depth difference
        while (true) {
            // Each remaining ancestor of current is one level of depth difference. Example: C→B→A
            // against B→A stops the first loop with current at B, so this loop moves deeper from C
            // to B, and the final loop returns B.
            current = current.getParent();
            if (current == null) {
                break;
            }
            deeper = deeper.getParent();
        }
        Logger2 result;
        for (result = deeper; !sameType(result, shallower); result = result.getParent(), shallower = shallower.getParent()) {
        }
        return result;
    }

    public static Logger2 commonSuperType(Logger2 first, Logger2 second) throws TypeLookupException {
        if (first == second) {
            return first;
        }
        // One array and one non-array give Object unless either is an interface, and any interface
        // outside the both-arrays case gives null.
        if (!first.isArray() || !second.isArray()) {
            if (!first.isInterface() && !second.isInterface()) {
                if (!first.isArray() && !second.isArray()) {
                    return commonParent(first, second);
                }
                return first.getClassLoader().getType("java.lang.Object");
            }
            return null;
        }
        Logger2 firstComponent = first.getComponent();
        Logger2 secondComponent = second.getComponent();
        // For two arrays, the answer comes from their components: an array whose component is the
        // shared one is returned directly, otherwise a name ending in [] is built, or Object when
        // the components have no common type.
        Logger2 componentSuper = commonSuperType(firstComponent, secondComponent);
        if (componentSuper == firstComponent) {
            return first;
        }
        if (componentSuper == secondComponent) {
            return second;
        }
        return first.getClassLoader().getType(componentSuper == null ? "java.lang.Object" : componentSuper.getName() + "[]");
    }

    static boolean sameType(Logger2 first, Logger2 second) {
        // Falls back to comparing names, so two distinct Logger2 objects with the same name count
        // as the same type.
        return first == second || (first != null && second != null && first.getName().equals(second.getName()));
    }
}
