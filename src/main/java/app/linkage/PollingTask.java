package app.linkage;

public class PollingTask
    implements Runnable
{

    public PollingTask(Module2 target, long interval, boolean repeat)
    {
        running = true;
        this.target = target;
        this.interval = interval;
        this.repeat = repeat;
    }

    public void setRunning(boolean flag)
    {
        running = flag;
    }

    /**
     * Sleeps before each poll, so the first poll comes one interval after start. Exceptions from
     * sleep or poll are swallowed and the loop goes on.
     */
    public void run()
    {
        do
        {
            try
            {
                Thread.sleep(interval);
                if (target.isReady())
                {
                    target.poll();
                }
            }
            catch (Exception exception) { }
            // Client shutdown ends the loop in both modes. A task that does not repeat runs
            // exactly once.
            if (Client.instance.isClosing())
            {
                return;
            }
            if (repeat)
            {
                if (!running)
                {
                    return;
                }
            }
            else
            {
                return;
            }
        }
        while (true);
    }

    public boolean isRunning()
    {
        return running;
    }

    private final Module2 target;
    private final long interval;
    private final boolean repeat;
    private boolean running;
}
