/*
 * Runs the owning job's client update, then its refresh, then reports completion to UpdateJob.
 */
package app.linkage;

class UpdateTask implements Runnable
{
    final UpdateJob owner;

    @Override
    public void run() {
        try {
            this.owner.client.update();
        }
        catch (final LoadException e) {
            // A LoadException is printed and swallowed, so refresh and onComplete still run; any
            // other exception skips both.
            e.printStackTrace();
        }
        this.owner.client.refresh();
        UpdateJob.onComplete(this.owner);
    }

    UpdateTask(final UpdateJob owner) {
        this.owner = owner;
    }
}
