package app.linkage;

public class TexturedLayer extends Layer {
    @Override
    public void attach(ClassInfo info, ClassEmitter emitter) {
        loadCode.add(loadInsn = new Insn2(MethodPatcher.loadOpcodeFor(descriptor), varIndex));
        storeCode.add(storeInsn = new Insn2(MethodPatcher.storeOpcodeFor(descriptor), varIndex));
    }

    public TexturedLayer(int n, String descriptor) {
        super(n);
        this.descriptor = descriptor;
    }
}
