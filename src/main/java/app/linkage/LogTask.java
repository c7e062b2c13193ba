/*
 * When executed, saves the string form of the context's profile through ProfileLoader.saveProfile.
 */
package app.linkage;

class LogTask implements Paintable
{
    final StatusPanel3 owner;
    final ReflectiveLinker2 context;

    LogTask(final StatusPanel3 owner, final ReflectiveLinker2 context) {
        super();
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void execute() {
        ProfileLoader.saveProfile(this.context.getProfile().toString());
    }
}
