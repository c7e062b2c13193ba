package app.linkage;

import java.util.concurrent.atomic.AtomicInteger;

public class RideController extends Module2
{
    private AimCallback target;
    double accumulated;
    Timer clock;
    private int pendingFall = 0;
    public static RideController instance;
    private AtomicInteger tickCount = new AtomicInteger(0);

    public void setTarget(AimCallback newTarget)
    {
        setActive(true);
        target = newTarget;
    }

    public int getTickCount()
    {
        return tickCount.get();
    }

    public RideController()
    {
        super(Strings.lookup(3),0, Category.MOVEMENT);
        clock = new Timer();
        instance = this;
        setActive(true);
    }

    public boolean isTargetValid()
    {
        return target != null && !target.isComplete();
    }

    @Override
	public void onReset(final TickEvent2 event)
    {
        tickCount.set(pendingFall);
        pendingFall = 0;
    }

    public AimCallback getTarget()
    {
        return target;
    }

    @Override
	public void onUpdate(final ScreenRenderEvent event)
    {
        if (target == null || Game.getCachedHandle().isBusy())
        {
            clock.reset();
            return;
        }

        if (target.isComplete() && !target.isAvailable())
        {
            target = null;
        }

        if (target == null)
        {
            clock.reset();
            return;
        }

        if (clock.elapsed() > 50L)
        {
            clock.reset();
            return;
        }

        // Scale the elapsed time by the cubic sensitivity curve relative to the default of 0.5
        final float scaledSensitivity = 0.6F * Game.getPointerView().getSensitivity() + 0.2F;
        final float sensitivityCubed = scaledSensitivity * scaledSensitivity * scaledSensitivity * 8.0F;

        final float defaultSensitivity = 0.5F;
        final float rate = (defaultSensitivity * defaultSensitivity * defaultSensitivity * 8.0F) / sensitivityCubed;
        accumulated += clock.elapsed() * rate;
        final int wholeTicks = MathHelper.floor(accumulated);

        for (int tick = 0; tick < accumulated; tick++)
        {
            try
            {
                target.tick();
            }

            catch (final Exception ignored)
            {
            }
        }

        clock.reset();

        accumulated -= wholeTicks;

        if (target != null && Game.getCachedHandle().isInWater())
        {
            try
            {
                target.update(event);
            }

            catch (final NullPointerException exception)
            {
                Client.report(exception);
            }
        }

        pendingFall++;
    }
}
