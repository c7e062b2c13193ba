/*
 * Resolves a shader program's name in a way that depends on the game version. From version 35 up
 * the name comes from the name data as a string. Older versions read it from a NameResolver that
 * wraps the target.
 */
package app.linkage;

public class ProgramInfo extends ShaderProgram {
    public ProgramInfo(Object target) {
        super(target);
    }

    /**
     * Gets the name.
     */
    public String getName() {
        try {
            // From version 35 up the name data alone supplies the name; the NameResolver path at
            // the end runs only on older versions.
            if (VersionInfo.version() >= 35) {
                return getNameData().asString();
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        return getNameView().getName();
    }

    /**
     * Returns the argument unchanged, so the catch rethrows the original exception.
     */
    private static GameException wrapError(GameException ex) { return ex; }

    /**
     * Gets the name view.
     */
    public NameResolver getNameView() {
        // From version 35 up the target is first resolved through the programInfo linkage, and
        // that handle rather than the target is wrapped with the names linkage.
        if (VersionInfo.version() >= 35) {
            Object handle = Runtime.current().programInfo.resolve(target);
            return new NameResolver(LinkageHolder.wrapWith(Runtime.current().names, handle));
        }
        return new NameResolver(LinkageHolder.wrapWith(Runtime.current().names, target));
    }

}
