/*
 * Symbol reference built from a method instruction's opcode and its x, y and z strings.
 */
package app.linkage;

public class ResourceEntry extends SymbolRef {
    public static ResourceEntry create(MethodInsn node) {
        return new ResourceEntry(node.getOpcode(), node.x, node.y, node.z);
    }

    public ResourceEntry(int opcode, String x, String y, String z) {
        super(opcode, x, y, z);
    }
}
