package app.linkage;

import java.util.List;

public class WalkController extends Wrapper4<ModuleRegistry>
{
    private final ModuleRegistry state;

    public WalkController(final Module2 module, final String name)
    {
        super(module, name);
        state = createState();
    }

    @Override
    public void onMove(final Event2 event)
    {
        if (!event.isRunning())
        {
            return;
        }

        final Parameter player = Game.getCachedHandle();

        if (player.isPassenger())
        {
            return;
        }

        if (player.getAlpha() == 0.0f && player.getVerticalSpeed() == 0.0f)
        {
            state.speed = state.computeBase();
        }

        if (state.stage == 1 && player.isRemoved())
        {
            if (player.getAlpha() != 0.0f || player.getVerticalSpeed() != 0.0f)
            {
                state.speed = 0.25d + state.computeBase() - 0.01d;
            }
        }

        if (state.stage == 2 && (player.getAlpha() != 0.0f || player.getVerticalSpeed() != 0.0f) && player.isOnGround())
        {
            double jumpHeight = 0.42f;

            if (player.hasAttribute(Attribute.getJumpBoost()))
            {
                final int level = player.getEffect(Attribute.getJumpBoost()).getLevel();
                jumpHeight += (level + 1) * 0.1f;
            }

            event.setY(jumpHeight);
            player.setMotionY(jumpHeight);
            state.speed *= 2.149d;
        }
        else if (state.stage == 3)
        {
            final double falloff = 0.66d * (state.lastDistance - state.computeBase());
            state.speed = state.lastDistance - falloff;
        }
        else
        {
            AxisAlignedBB box = null;

            if (VersionInfo.getProtocol() == 13)
            {
                box = player.getBoundingBox().copy().offset(0.0d, player.getEyeY(), 0.0d);
            }

            else
            {
                box = player.getBoundingBox().offset(0.0d, player.getEyeY(), 0.0d);
            }

            final List colliding = Game.getTargetView().getCollidingEntities(player, box);

            if (colliding.size() > 0 || player.isRemoved())
            {
                if (state.stage > 0)
                {
                    if ((1.35d * state.computeBase()) - 0.01d > state.speed)
                    {
                        state.stage = 0;
                    }
                    else
                    {
                        state.stage = (player.getAlpha() != 0.0f || player.getVerticalSpeed() != 0.0f) ? 1 : 0;
                    }
                }
            }

            state.speed = state.lastDistance - state.lastDistance / 159.0d;
        }

        if (state.stage > 0)
        {
            state.speed = Math.max(state.speed, state.computeBase());
            state.apply(event, state.speed, player);
        }

        if (player.getAlpha() == 0.0f && player.getVerticalSpeed() == 0.0f)
        {
            return;
        }

        state.stage += 1;
    }
}
