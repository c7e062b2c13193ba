package app.linkage;

public class SwimController extends Module2
{
    public SwimController()
    {
        super(Strings.lookup(2445),-256, Category.WATER, Strings.lookup(2446));
    }

    private boolean inWater;

    @Override
	public int getColor()
    {
        if (inWater)
        {
            return 0xFFFFFF00;
        }

        return ColorUtils.grayOpaque(160);
    }

    private boolean hasMotion(final Parameter player)
    {
        return player.getSpeed() != 0.0d || player.getFallDistance() != 0.0d;
    }

    @Override
    public boolean isPersistent()
    {
        return true;
    }

    @Override
    public void onPacket(final PacketEvent event)
    {
        final Parameter player = Game.getCachedHandle();

        if (player.isInWater() && !player.getPassengers().isEmpty() && !hasMotion(player) && (player.isOnGround() || player.isRemoved()))
        {
            if (!event.getPacket().isType(Settings3.SWIMMING))
            {
                return;
            }

            inWater = true;
            event.setCancelled(true);
        }

        else
        {
            inWater = false;
        }
    }
}
