/*
 * Records the callbacks that describe one method and replays them into another CodeWriter. The
 * emit* overrides append instruction objects to a CodeBuilder2 sequence, and the add* overrides
 * collect parameters, annotations, attributes, try-catch blocks and local variables into lists.
 * Labels are mapped to BlockNode values through labelData, so repeated references to one
 * CodeSource share a node. acceptTo asks a ClassProvider for a writer, and acceptAll then replays
 * everything in a fixed order that ends with finishCode. validateAttributes checks the recorded
 * content against a given API level.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

public class ClassEmitter
        extends CodeWriter {
    /**
     * Header values set by the six-argument constructor and handed back unchanged to
     * ClassProvider.createWriter in acceptTo.
     */
    public int access;
    public String name;
    public String descriptor;
    public String signature;
    /**
     * The constructor copies this from its array with Lists.toList, and acceptTo turns it back
     * into an array; a null list is passed on as a null array.
     */
    public List<String> exceptions;
    public List<LabelCount> parameters;
    public Object defaultValue;
    /**
     * Filled by addAnnotation and replayed through the writer's addAnnotation with the same
     * visibility flag.
     */
    public List<ValueCollector> visibleDefaultAnnotations;
    public List<ValueCollector> invisibleDefaultAnnotations;
    /**
     * Filled by addParamAnnotation; each Layer2 keeps the int, Kind and string it was created
     * with, so acceptAll can pass them back in the same order.
     */
    public List<Layer2> visibleAnnotations;
    public List<Layer2> invisibleAnnotations;
    /**
     * Holds one slot per argument type of descriptor and is created on the first
     * addInsnAnnotationDesc call; slots stay null until a collector is added at that position, and
     * acceptAll skips null slots.
     */
    public List<ValueCollector>[] visibleParamAnnotations;
    public List<ValueCollector>[] invisibleParamAnnotations;
    public List<Visitor> attributes;
    public int maxStack;
    public int maxLocals;
    /**
     * Every emit* override appends to this sequence, and acceptAll replays it only when it is
     * non-empty.
     */
    public CodeBuilder2 code;
    /**
     * Positions in this list are the block indices that addTryCatchAnnotation decodes, so
     * reordering blocks after annotations refer to them would attach annotations to the wrong
     * block.
     */
    public List<ModelPart> tryCatchBlocks;
    public List<MemberRef> localVariables;
    public List<LocalVarAnnotation> visibleTypeAnnotations;
    public List<LocalVarAnnotation> invisibleTypeAnnotations;
    /**
     * Set once acceptAll has replayed non-empty code; any later acceptAll then calls
     * code.clearFrames() before replaying again.
     */
    private boolean frameWritten;
    /**
     * Stored by setAnnotableCount and forwarded by acceptAll only when greater than zero, just
     * before the matching parameter annotation array.
     */
    public int visibleAnnotableParamCount;
    public int invisibleAnnotableParamCount;

    /**
     * Replays in this order: parameters, the default value, the two addAnnotation lists, the
     * Layer2 lists, each counted parameter annotation array, attributes, then the code section,
     * with finishCode always last. The code section (finishVisit, try-catch blocks, instructions,
     * local variables, type annotations, setMaxs) runs only when code is non-empty, so a writer
     * sees setMaxs only for a body that has instructions.
     */
    public void acceptAll(CodeWriter writer) {
        if (this.parameters != null) {
            int n;
            int n2 = 0;
            n = this.parameters.size();
            while (n2 < n) {
                this.parameters.get(n2).report(writer);
                ++n2;
            }
        }
        // The default value is written through a fresh buffer from writer.newValueBuffer(), and
        // end() is called on it so the writer receives the value as one finished unit.
        if (this.defaultValue != null) {
            DelegatingVisitor2 valueVisitor = writer.newValueBuffer();
            ValueCollector.writeValue(valueVisitor, null, this.defaultValue);
            if (valueVisitor != null) {
                valueVisitor.end();
            }
        }
        if (this.visibleDefaultAnnotations != null) {
            int n;
            int n3 = this.visibleDefaultAnnotations.size();
            for (n = 0; n < n3; ++n) {
                ValueCollector valueCollector = this.visibleDefaultAnnotations.get(n);
                valueCollector.writeTo(writer.addAnnotation(valueCollector.name, true));
            }
        }
        if (this.invisibleDefaultAnnotations != null) {
            int n;
            int n4 = this.invisibleDefaultAnnotations.size();
            for (n = 0; n < n4; ++n) {
                ValueCollector valueCollector = this.invisibleDefaultAnnotations.get(n);
                valueCollector.writeTo(writer.addAnnotation(valueCollector.name, false));
            }
        }
        if (this.visibleAnnotations != null) {
            int n;
            int n5 = this.visibleAnnotations.size();
            for (n = 0; n < n5; ++n) {
                Layer2 layer2 = this.visibleAnnotations.get(n);
                layer2.writeTo(writer.addParamAnnotation(layer2.layer, layer2.kind, layer2.index, true));
            }
        }
        if (this.invisibleAnnotations != null) {
            int n;
            int n6 = this.invisibleAnnotations.size();
            for (n = 0; n < n6; ++n) {
                Layer2 layer2 = this.invisibleAnnotations.get(n);
                layer2.writeTo(writer.addParamAnnotation(layer2.layer, layer2.kind, layer2.index, false));
            }
        }
        if (this.visibleAnnotableParamCount > 0) {
            writer.setAnnotableCount(this.visibleAnnotableParamCount, true);
        }
        if (this.visibleParamAnnotations != null) {
            int n;
            int n7 = this.visibleParamAnnotations.length;
            n = 0;
            while (n < n7) {
                List<ValueCollector> list = this.visibleParamAnnotations[n];
                if (list != null) {
                    int n8 = list.size();
                    for (int i = 0; i < n8; ++i) {
                        ValueCollector valueCollector = list.get(i);
                        valueCollector.writeTo(writer.addInsnAnnotationDesc(n, valueCollector.name, true));
                    }
                }
                ++n;
            }
        }
        if (this.invisibleAnnotableParamCount > 0) {
            writer.setAnnotableCount(this.invisibleAnnotableParamCount, false);
        }
        if (this.invisibleParamAnnotations != null) {
            int n;
            int n9 = this.invisibleParamAnnotations.length;
            for (n = 0; n < n9; ++n) {
                List<ValueCollector> list = this.invisibleParamAnnotations[n];
                if (list == null) continue;
                int n10 = list.size();
                for (int i = 0; i < n10; ++i) {
                    ValueCollector valueCollector = list.get(i);
                    valueCollector.writeTo(writer.addInsnAnnotationDesc(n, valueCollector.name, false));
                }
            }
        }
        // frameWritten starts false, so code.clearFrames() runs only on the second and later
        // replays of non-empty code.
        if (this.frameWritten) {
            this.code.clearFrames();
        }
        if (this.attributes != null) {
            int n;
            int n11 = 0;
            n = this.attributes.size();
            while (n11 < n) {
                writer.addAttribute(this.attributes.get(n11));
                ++n11;
            }
        }
        // An empty code sequence skips the whole code section, leaving writer with only the data
        // above and the finishCode call below.
        if (this.code.size() > 0) {
            writer.finishVisit();
            if (this.tryCatchBlocks != null) {
                int n;
                int n12 = 0;
                n = this.tryCatchBlocks.size();
                while (n12 < n) {
                    // Each block is given its list position through setColor right before it is
                    // emitted, so the n-th block is replayed with n.
                    this.tryCatchBlocks.get(n12).setColor(n12);
                    this.tryCatchBlocks.get(n12).emit(writer);
                    ++n12;
                }
            }
            this.code.accept(writer);
            if (this.localVariables != null) {
                int n;
                int n13 = 0;
                n = this.localVariables.size();
                while (n13 < n) {
                    this.localVariables.get(n13).emit(writer);
                    ++n13;
                }
            }
            if (this.visibleTypeAnnotations != null) {
                int n;
                int n14 = 0;
                n = this.visibleTypeAnnotations.size();
                while (n14 < n) {
                    this.visibleTypeAnnotations.get(n14).emit(writer, true);
                    ++n14;
                }
            }
            if (this.invisibleTypeAnnotations != null) {
                int n;
                int n15 = 0;
                n = this.invisibleTypeAnnotations.size();
                while (n15 < n) {
                    this.invisibleTypeAnnotations.get(n15).emit(writer, false);
                    ++n15;
                }
            }
            // The sizes come from this recorder's setMaxs and are not recomputed here; if setMaxs
            // was never called, both are replayed as zero.
            writer.setMaxs(this.maxStack, this.maxLocals);
            this.frameWritten = true;
        }
        writer.finishCode();
    }

    /**
     * Both end signals are ignored while recording; acceptAll issues them on the target writer
     * instead.
     */
    @Override
    public void finishVisit() {
    }

    @Override
    public void finishCode() {
    }

    @Override
    public void addTryCatch(CodeSource codeSource, CodeSource codeSource2, CodeSource codeSource3, String string) {
        // All three CodeSource arguments are mapped through labelData, so a label already used
        // elsewhere yields the same BlockNode here.
        ModelPart modelPart = new ModelPart(this.labelData(codeSource), this.labelData(codeSource2), this.labelData(codeSource3), string);
        this.tryCatchBlocks = Lists.append(this.tryCatchBlocks, modelPart);
    }

    @Override
    public void emitLabel(CodeSource codeSource) {
        // Adds the label's BlockNode itself to code, marking the position that other entries
        // holding the same BlockNode refer to.
        this.code.add(this.labelData(codeSource));
    }

    @Override
    public void emitTypeOp(int n, CodeSource codeSource) {
        this.code.add(new Store(n, this.labelData(codeSource)));
    }

    @Override
    public void emit(int n, int n2, CodeSource codeSource, CodeSource... codeSourceArray) {
        this.code.add(new FrameInsn(n, n2, this.labelData(codeSource), this.labelsOf(codeSourceArray)));
    }

    @Override
    public void emit(int n, int n2, Object[] objectArray, int n3, Object[] objectArray2) {
        // Label entries in either array are swapped for BlockNode values by convertObjects; a null
        // array stays null rather than becoming empty.
        this.code.add(new ExpandedFrame(n, n2, objectArray == null ? null : this.convertObjects(objectArray), n3, objectArray2 == null ? null : this.convertObjects(objectArray2)));
    }

    @Override
    public void emitIntOp(int n, int n2) {
        this.code.add(new Insn2(n, n2));
    }

    @Override
    public void emitVarOp(int n, CodeSource codeSource) {
        this.code.add(new LabelInsn(n, this.labelData(codeSource)));
    }

    @Override
    public void emitPoint(int n, int n2) {
        this.code.add(new Point3(n, n2));
    }

    @Override
    public void emitFieldIns(String string, int n) {
        this.code.add(new ConstInsn(string, n));
    }

    @Override
    public void emitFieldRef(int n, String string, String string2, String string3) {
        this.code.add(new FieldInsn(n, string, string2, string3));
    }

    @Override
    public void emitInvoke(int n, String string, String string2, String string3, boolean isInterface) {
        // Bit 0x100 of n is cleared before recording; for example, n = 0x1B6 is stored as 0xB6.
        // Below API level 327680 and without that bit, the call goes to CodeWriter.emitInvoke and
        // is not recorded here.
        if (this.api >= 327680 || (n & 0x100) != 0) {
            this.code.add(new MethodInsn(n & 0xFFFFFEFF, string, string2, string3, isInterface));
            return;
        }
        super.emitInvoke(n, string, string2, string3, isInterface);
    }

    @Override
    public void emitBootstrap(String string, String string2, FormatInfo formatInfo, Object ... objectArray) {
        this.code.add(new BootstrapInsn(string, string2, formatInfo, objectArray));
    }

    @Override
    public void emitSwitch(CodeSource codeSource, int[] nArray, CodeSource[] codeSourceArray) {
        this.code.add(new SwitchInsn(this.labelData(codeSource), nArray, this.labelsOf(codeSourceArray)));
    }

    @Override
    public void emitConstant(Object object) {
        this.code.add(new ConstantInsn(object));
    }

    @Override
    public void emitString(int n, String string) {
        this.code.add(new TypeInsn(n, string));
    }

    @Override
    public void emitPushInt(int n) {
        this.code.add(new StackInsn(n));
    }

    @Override
    public void emitPushLong(int n, int n2) {
        this.code.add(new PushLongInsn(n, n2));
    }

    /**
     * Returns a new array of the same length in which each CodeSource is replaced by its BlockNode
     * and every other element is kept as the same reference.
     */
    private Object[] convertObjects(Object[] objectArray) {
        Object[] objectArray2 = new Object[objectArray.length];
        int n = objectArray.length;
        for (int i = 0; i < n; ++i) {
            Object object = objectArray[i];
            if (object instanceof CodeSource) {
                object = this.labelData((CodeSource) object);
            }
            objectArray2[i] = object;
        }
        return objectArray2;
    }

    /**
     * Only stores the two values; acceptAll forwards them at the end of its code section.
     */
    @Override
    public void setMaxs(int n, int n2) {
        this.maxStack = n;
        this.maxLocals = n2;
    }

    /**
     * Subclasses must use this constructor or the api-only one, because the constructors without
     * an api argument reject any subclass.
     */
    public ClassEmitter(int api, int access, String name, String descriptor, String signature, String[] exceptions) {
        super(api);
        this.access = access;
        this.name = name;
        this.descriptor = descriptor;
        this.signature = signature;
        this.exceptions = Lists.toList(exceptions);
        // The local-variable list is created here only when bit 0x400 of access is clear;
        // otherwise it stays null until addLocalVariable appends a first entry through
        // Lists.append.
        if ((access & 0x400) == 0) {
            this.localVariables = new ArrayList<>(5);
        }
        // acceptAll uses code without a null check, and addTryCatchAnnotation does the same with
        // tryCatchBlocks.
        this.tryCatchBlocks = new ArrayList<>();
        this.code = new CodeBuilder2();
    }

    /**
     * Reuses the BlockNode already attached to the CodeSource and creates one only when the
     * attachment is missing or of another type, so each call for the same label returns the same
     * node; any other attachment is overwritten.
     */
    protected BlockNode labelData(CodeSource codeSource) {
        if (!(codeSource.attachment instanceof BlockNode)) {
            codeSource.attachment = new BlockNode();
        }
        return (BlockNode) codeSource.attachment;
    }

    /**
     * Maps each label in order through labelData; an empty array gives an empty result.
     */
    private BlockNode[] labelsOf(CodeSource[] codeSourceArray) {
        BlockNode[] blockDataArray = new BlockNode[codeSourceArray.length];
        int n = 0;
        int n2 = codeSourceArray.length;
        while (n < n2) {
            blockDataArray[n] = this.labelData(codeSourceArray[n]);
            ++n;
        }
        return blockDataArray;
    }

    @Override
    public DelegatingVisitor2 newValueBuffer() {
        return new ValueCollector(new ValueSink(this, 0));
    }

    @Override
    public void addParameter(String string, int n) {
        // Parameters are kept in call order, duplicates included, and acceptAll replays them one
        // by one through LabelCount.report.
        if (this.parameters == null) {
            this.parameters = new ArrayList<>(5);
        }
        this.parameters.add(new LabelCount(string, n));
    }

    @Override
    public DelegatingVisitor2 addAnnotation(String string, boolean visible) {
        // The caller fills this returned collector, and the same object sits in the list that
        // acceptAll replays later.
        ValueCollector valueCollector = new ValueCollector(string);
        if (visible) {
            this.visibleDefaultAnnotations = Lists.append(this.visibleDefaultAnnotations, valueCollector);
        } else {
            this.invisibleDefaultAnnotations = Lists.append(this.invisibleDefaultAnnotations, valueCollector);
        }
        return valueCollector;
    }

    @Override
    public DelegatingVisitor2 addParamAnnotation(int n, Kind kind, String string, boolean visible) {
        Layer2 layer2 = new Layer2(n, kind, string);
        if (visible) {
            this.visibleAnnotations = Lists.append(this.visibleAnnotations, layer2);
        } else {
            this.invisibleAnnotations = Lists.append(this.invisibleAnnotations, layer2);
        }
        return layer2;
    }

    @Override
    public DelegatingVisitor2 addInsnAnnotationDesc(int n, String string, boolean visible) {
        ValueCollector valueCollector = new ValueCollector(string);
        if (visible) {
            if (this.visibleParamAnnotations == null) {
                // n is a parameter position, and the array is sized from
                // TypeDesc.argumentTypes(descriptor); an n at or above that count throws
                // ArrayIndexOutOfBoundsException, so a descriptor with two arguments accepts only
                // n = 0 or 1.
                this.visibleParamAnnotations = new List[TypeDesc.argumentTypes(this.descriptor).length];
            }
            this.visibleParamAnnotations[n] = Lists.append(this.visibleParamAnnotations[n], valueCollector);
        } else {
            if (this.invisibleParamAnnotations == null) {
                this.invisibleParamAnnotations = new List[TypeDesc.argumentTypes(this.descriptor).length];
            }
            this.invisibleParamAnnotations[n] = Lists.append(this.invisibleParamAnnotations[n], valueCollector);
        }
        return valueCollector;
    }

    @Override
    public DelegatingVisitor2 addInsnAnnotation(int n, Kind kind, String string, boolean visible) {
        // Walks forward from code.first() past entries whose kind() is -1 and attaches the
        // annotation to the first entry of any other kind, so at least one such entry must already
        // be recorded.
        Insn insn = this.code.first();
        while (insn.kind() == -1) {
            insn = insn.next();
        }
        Layer2 layer2 = new Layer2(n, kind, string);
        if (visible) {
            insn.visibleAnnotations = Lists.append(insn.visibleAnnotations, layer2);
        } else {
            insn.invisibleAnnotations = Lists.append(insn.invisibleAnnotations, layer2);
        }
        return layer2;
    }

    @Override
    public void addAttribute(Visitor visitor) {
        this.attributes = Lists.append(this.attributes, visitor);
    }

    @Override
    public void addLocalVariable(String string, String string2, String string3, CodeSource codeSource, CodeSource codeSource2, int n) {
        // The start and end labels go through labelData, so they resolve to the same BlockNode
        // entries that emitLabel placed in code.
        MemberRef memberRef = new MemberRef(string, string2, string3, this.labelData(codeSource), this.labelData(codeSource2), n);
        this.localVariables = Lists.append(this.localVariables, memberRef);
    }

    @Override
    public DelegatingVisitor2 addLocalVarAnnotation(int n, Kind kind, CodeSource[] codeSourceArray, CodeSource[] codeSourceArray2, int[] nArray, String string, boolean visible) {
        // Both label arrays are converted in order through labelsOf, and the int array and string
        // go to LocalVarAnnotation unchanged; acceptAll replays these entries only when code is
        // non-empty.
        LocalVarAnnotation localVarAnnotation = new LocalVarAnnotation(n, kind, this.labelsOf(codeSourceArray), this.labelsOf(codeSourceArray2), nArray, string);
        if (visible) {
            this.visibleTypeAnnotations = Lists.append(this.visibleTypeAnnotations, localVarAnnotation);
        } else {
            this.invisibleTypeAnnotations = Lists.append(this.invisibleTypeAnnotations, localVarAnnotation);
        }
        return localVarAnnotation;
    }

    /**
     * Example: n = 0x000301 gives (0x301 & 0xFFFF00) >> 8 = 3 and selects the fourth block; an
     * index at or above tryCatchBlocks.size() makes get throw.
     */
    @Override
    public DelegatingVisitor2 addTryCatchAnnotation(int n, Kind kind, String string, boolean visible) {
        // bits 8..23 of the reference hold the try-catch block index
        ModelPart modelPart = this.tryCatchBlocks.get((n & 0xFFFF00) >> 8);
        // The Layer2 keeps the full n, not just the index bits; visible entries go to the block's
        // triangles list and invisible ones to quads.
        Layer2 layer2 = new Layer2(n, kind, string);
        if (visible) {
            modelPart.triangles = Lists.append(modelPart.triangles, layer2);
        } else {
            modelPart.quads = Lists.append(modelPart.quads, layer2);
        }
        return layer2;
    }

    @Override
    public void setAnnotableCount(int n, boolean visible) {
        if (visible) {
            this.visibleAnnotableParamCount = n;
        } else {
            this.invisibleAnnotableParamCount = n;
        }
    }

    /**
     * Passes the header to the provider and replays only when it returns a writer; a null writer
     * means nothing is emitted.
     */
    public void acceptTo(ClassProvider classProvider) {
        String[] stringArray;
        stringArray = this.exceptions == null ? null : this.exceptions.toArray(new String[0]);
        CodeWriter codeWriter = classProvider.createWriter(this.access, this.name, this.descriptor, this.signature, stringArray);
        if (codeWriter != null) {
            this.acceptAll(codeWriter);
        }
    }

    // Throws if this holds content that the given API level cannot represent.
    public void validateAttributes(int version) {
        // At exactly this level, GameException is thrown for any recorded parameters, Layer2
        // annotations in either list, annotations on try-catch blocks or instructions, and type
        // annotations in either list.
        if (version == 0x40000) {
            if (this.parameters != null && !this.parameters.isEmpty()) {
                throw new GameException();
            }
            if (this.visibleAnnotations != null && !this.visibleAnnotations.isEmpty()) {
                throw new GameException();
            }
            if (this.invisibleAnnotations != null && !this.invisibleAnnotations.isEmpty()) {
                throw new GameException();
            }
            if (this.tryCatchBlocks != null) {
                for (int n2 = this.tryCatchBlocks.size() - 1; n2 >= 0; --n2) {
                    ModelPart modelPart = this.tryCatchBlocks.get(n2);
                    if (modelPart.triangles != null && !modelPart.triangles.isEmpty()) {
                        throw new GameException();
                    }
                    if (modelPart.quads == null || modelPart.quads.isEmpty()) continue;
                    throw new GameException();
                }
            }
            for (int n2 = this.code.size() - 1; n2 >= 0; --n2) {
                Object object;
                Insn insn = this.code.get(n2);
                if (insn.visibleAnnotations != null && !insn.visibleAnnotations.isEmpty()) {
                    throw new GameException();
                }
                if (insn.invisibleAnnotations != null && !insn.invisibleAnnotations.isEmpty()) {
                    throw new GameException();
                }
                // A MethodInsn fails when its isInterface flag disagrees with whether its opcode
                // is 185, and a ConstantInsn fails when it holds a FormatInfo or a TypeDesc whose
                // getSort() is 11.
                if (insn instanceof MethodInsn) {
                    boolean isInterface = ((MethodInsn) insn).isInterface;
                    boolean isInterfaceCall = insn.opcode == 185;
                    if (isInterface == isInterfaceCall) continue;
                    throw new GameException();
                }
                if (!(insn instanceof ConstantInsn)) continue;
                object = ((ConstantInsn) insn).value;
                if (!(object instanceof FormatInfo)) {
                    if (!(object instanceof TypeDesc)) continue;
                    if (((TypeDesc) object).getSort() != 11) continue;
                }
                throw new GameException();
            }
            if (this.visibleTypeAnnotations != null && !this.visibleTypeAnnotations.isEmpty()) {
                throw new GameException();
            }
            if (this.invisibleTypeAnnotations != null && !this.invisibleTypeAnnotations.isEmpty()) {
                throw new GameException();
            }
        }
        // 0x40000 is 262144, which is below 458752, so that level also runs this check; any
        // ConstantInsn holding a MethodHandleConst throws.
        if (version < 458752) {
            for (int n3 = this.code.size() - 1; n3 >= 0; --n3) {
                Insn insn = this.code.get(n3);
                if (!(insn instanceof ConstantInsn) || !(((ConstantInsn) insn).value instanceof MethodHandleConst))
                    continue;
                throw new GameException();
            }
        }
    }

    /**
     * Creates only code; the header fields, the local-variable list and tryCatchBlocks are left
     * unset.
     */
    public ClassEmitter(int api) {
        super(api);
        this.code = new CodeBuilder2();
    }

    /**
     * Uses API level 589824 and throws IllegalStateException when run for a subclass, whose
     * getClass() differs from ClassEmitter.class.
     */
    public ClassEmitter() {
        this(589824);
        if (this.getClass() != ClassEmitter.class) {
            throw new IllegalStateException();
        }
    }

    /**
     * Delegates to the six-argument constructor with level 589824, then applies the same subclass
     * check as the no-argument constructor.
     */
    public ClassEmitter(int access, String name, String descriptor, String signature, String[] exceptions) {
        this(589824, access, name, descriptor, signature, exceptions);
        if (this.getClass() != ClassEmitter.class) {
            throw new IllegalStateException();
        }
    }
}
