/*
 * Component holding an owner and a Descriptor built from the raw descriptor once, at construction.
 * A static Widget4 array is shared by all instances and is read or replaced through the static
 * methods.
 */
package app.linkage;

public class ResolvedHolder extends ComponentBase2 {
    private final GroupMember owner;
    private final Descriptor descriptor;
    private static Widget4[] templates;

    static {
        if (ResolvedHolder.getTemplates() != null)
            ResolvedHolder.setTemplates(new Widget4[2]);

    }

    public ResolvedHolder(Dispatcher dispatcher, GroupMember owner, RawDescriptor descriptor) {
        super(dispatcher);
        this.owner = owner;
        this.descriptor = Descriptor.from(descriptor);
    }

    public GroupMember getOwner() {
        return this.owner;
    }

    public Descriptor getDescriptor() {
        return this.descriptor;
    }

    public static Widget4[] getTemplates() {
        return ResolvedHolder.templates;
    }

    public static void setTemplates(Widget4[] templates) {
        ResolvedHolder.templates = templates;
    }
}
