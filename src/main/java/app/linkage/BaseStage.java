/*
 * Provides a template stage for Handler2: process runs beforeRun, then has the shared Event chain
 * dispatch, then runs afterRun, while update only forwards to handleMain. Every hook does nothing
 * by default, so subclasses override only what they need, and they must supply isValid.
 */
package app.linkage;

public abstract class BaseStage implements Handler2 {
    private Event chain;

    @Override
    public abstract boolean isValid();

    public void handleMain(Context6 context, Bounds2 bounds, Canvas2 canvas) throws LoadException {}

    public void afterRun(Context6 context, Bounds2 bounds, Canvas2 canvas) throws LoadException {}

    @Override
    public void processIndexed(Context6 context, Bounds2 bounds, int index) throws LoadException {}

    @Override
    public void update(Context6 context, Bounds2 bounds, Canvas2 canvas) throws LoadException {
        handleMain(context, bounds, canvas);
    }

    public void beforeRun(Context6 context, Bounds2 bounds, Canvas2 canvas) throws LoadException {}

    public BaseStage(Event chain) {
        this.chain = chain;
    }

    @Override
    public void process(Context6 context, Bounds2 bounds, Canvas2 canvas) throws LoadException {
        this.beforeRun(context, bounds, canvas);

        chain.dispatch(bounds, context, canvas);

        this.afterRun(context, bounds, canvas);
    }
}
