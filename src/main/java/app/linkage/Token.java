/*
 * Base for serializable tree nodes that accept a NodeVisitor. By default a node has no parent or
 * child, ignores attach and detach, and prints as its class name in angle brackets. A static flag
 * is set when the class loads and is shared by all nodes.
 */
package app.linkage;

import java.io.Serializable;

public abstract class Token implements Serializable {


    private static final long serialVersionUID = 1L;
    private static boolean flag;

    public void attachChild(Token e) {

    }

    private static GameException unwrapGuard(GameException b) {
        return b;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('<');
        sb.append(getSimpleName());
        sb.append('>');
        return sb.toString();
    }

    public static void setFlag(boolean value) {
        flag = value;
    }

    /**
     * Returns true only while flag is false, which after the static block means only after
     * setFlag(false).
     */
    public static boolean isInactive() {
        boolean f = isFlag();
        try {
            if (!f) {
                return true;
            }
        } catch (GameException e) {
            throw unwrapGuard(e);
        }
        return false;
    }

    public void detachChild(Token e) {
    }

    public static boolean isFlag() {
        return flag;
    }

    public Token getParent() {
        return null;
    }

    protected String getSimpleName() {
        String cl = getClass().getName();
        return cl.substring(cl.lastIndexOf('.') + 1);
    }

    public Token getChild() {
        return null;
    }

    public abstract void visit(NodeVisitor v) throws VisitException;

    static {
        if (!isFlag()) {
            setFlag(true);
        }
    }
}
