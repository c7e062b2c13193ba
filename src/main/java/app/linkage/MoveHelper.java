package app.linkage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Drives the four movement bindings toward a target given as an offset from the player, pressing
 * the useful ones and releasing the rest.
 */
public class MoveHelper
{
    public static void moveTowards(double d, double d1, ArrayList<Inventory> excluded, boolean flag)
    {
        Parameter player = StateFacade.getPlayer();
        RotationController rotation = (RotationController)RideController.instance.getTarget();
        // Angles line up with the directions list below: forward, right, back, left. E.g. 300
        // gives 300, 30, 120, 210.
        double d2 = Clock.currentAngle();
        // Both lists are wrapped in ArrayList because the list from Arrays.asList has a fixed size
        // and remove would throw.
        ArrayList<Double> angles = new ArrayList<Double>(Arrays.asList(new Double[] {
                d2, (d2 + 90D) % 360D, (d2 + 180D) % 360D, (d2 + 270D) % 360D
            }));
        ArrayList<Inventory> directions = new ArrayList<Inventory>(Arrays.asList(new Inventory[] {
                StateFacade.getSettings().getForward(), StateFacade.getSettings().getRight(), StateFacade.getSettings().getBack(), StateFacade.getSettings().getLeft()
            }));
        ArrayList<Boolean> chosen = new ArrayList<Boolean>();
        for (Inventory direction : excluded)
        {
            // The index is read before the direction is removed, so both lists stay aligned.
            // indexOf returns an int, so this removes by position, not by Double value.
            angles.remove(directions.indexOf(direction));
            directions.remove(direction);
        }

        // Each remaining direction is taken when its step brings the predicted position closer to the target
        double[] predicted = new double[] {
            player.getPosX() + player.getMotionX(), player.getPosZ() + player.getMotionZ()
        };
        // The baseline is the predicted position with no key pressed. The target is the player
        // position plus (d, d1).
        double best = distance(player, predicted, new double[] { 0.0D, 0.0D }, d, d1);
        for (int i = 0; i < angles.size(); i++)
        {
            // Steps add up in list order, so a later direction is judged from the position the
            // earlier chosen ones already reach.
            double[] step = getMotion(player, angles.get(i), directions.get(i));
            double d4 = distance(player, predicted, step, d, d1);
            if (d4 < best)
            {
                chosen.add(Boolean.valueOf(true));
                predicted = new double[] { predicted[0] + step[0], predicted[1] + step[1] };
                best = d4;
            }
            else
            {
                chosen.add(Boolean.valueOf(false));
            }
        }

        if (flag)
        {
            double d6 = player.getPosX();
            double d8 = player.getPosZ();
            // The live entity is moved to the predicted spot for the collision query and put back
            // below. Both coordinates must be restored after the query.
            player.setPosX(predicted[0]);
            player.setPosZ(predicted[1]);
            BoundingBox box = null;
            if (VersionInfo.getVersion() >= 15)
            {
                box = player.getBoundingBox();
            }
            else
            {
                box = player.getBoundingBox().copy();
            }
            // Shrinks the box by 0.15 on each horizontal side, shifts it by the current motion and
            // lowers it one block to probe the ground below.
            box = box.expand(-0.150000000000000002D, 0.0D, -0.150000000000000002D).offset(player.getMotionX(), -1D, player.getMotionZ());
            // Nothing to stand on at the predicted position: take no direction
            if (StateFacade.getWorld().getCollisions(player, box).size() == 0)
            {
                for (int j = 0; j < chosen.size(); j++)
                {
                    chosen.set(j, Boolean.valueOf(false));
                }

            }
            player.setPosX(d6);
            player.setPosZ(d8);
        }
        // Only changes in state are sent: a chosen key is pressed only if it is not already open,
        // and any other key is released only if it is open.
        for (int k = 0; k < chosen.size(); k++)
        {
            if (chosen.get(k).booleanValue())
            {
                if (!directions.get(k).isOpen())
                {
                    Inventory.sync(directions.get(k), true);
                    Inventory.syncAll(directions.get(k));
                }
                continue;
            }
            if (directions.get(k).isOpen())
            {
                directions.get(k).reset();
            }
        }

    }

    /**
     * Walk 0.2, sneaking on ground 0.06, sprinting 0.3 but only for forward. In the air the value
     * is scaled by 0.02, e.g. 0.2 becomes 0.004.
     */
    private static double getSpeed(Entity entity, Inventory inventory)
    {
        double d = 0.2D;
        if (entity.isSneaking() && entity.isOnGround())
        {
            d = 0.06D;
        }
        else if (entity.isSprinting() && inventory.equals(StateFacade.getSettings().getForward()))
        {
            d = 0.3D;
        }
        if (!entity.isOnGround())
        {
            d *= 0.02D;
        }
        return d;
    }

    /**
     * Angle 0 gives (0, speed) on Z. Angle 90 with speed 0.2 gives about (-0.2, 0).
     */
    public static double[] getMotion(Parameter player, double angle, Inventory inventory)
    {
        double speed = getSpeed(player, inventory);
        double radians = Math.toRadians(angle);
        return new double[] { speed * -Math.sin(radians), speed * Math.cos(radians) };
    }

    /**
     * Horizontal distance only, since both Y values are 0. It compares the target at entity
     * position plus (d2, d3) with d plus d1.
     */
    public static double distance(Entity entity, double d[], double d1[], double d2, double d3)
    {
        return Clock.distance(entity.getPosX() + d2, 0.0D, entity.getPosZ() + d3, d[0] + d1[0], 0.0D, d[1] + d1[1]);
    }

    /**
     * Presses when flag is true and releases otherwise. From version 35 on, a press also sets slot
     * 1.
     */
    public static void applyState(Inventory inventory, boolean flag)
    {
        if (VersionInfo.getVersion() >= 35 && flag)
        {
            Inventory.sync(inventory, true);
            Inventory.syncAll(inventory);
            inventory.setSlot(1);
        }
        else if (flag)
        {
            Inventory.sync(inventory, true);
            Inventory.syncAll(inventory);
        }
        else
        {
            inventory.reset();
        }
    }

    /**
     * Copies the physical down state of all seven bindings onto them.
     */
    public static void toggleAll()
    {
        boolean flag = false;
        boolean flag1 = false;
        boolean flag2 = false;
        boolean flag3 = false;
        boolean flag4 = false;
        boolean flag5 = false;
        boolean flag6 = false;
        Inventory left = StateFacade.getSettings().getLeft();
        Inventory right = StateFacade.getSettings().getRight();
        Inventory forward = StateFacade.getSettings().getForward();
        Inventory back = StateFacade.getSettings().getBack();
        Inventory jump = StateFacade.getSettings().getJump();
        Inventory sneak = StateFacade.getSettings().getSneak();
        Inventory sprint = StateFacade.getSettings().getSprint();
        flag = Config.isDown(left);
        flag1 = Config.isDown(right);
        flag2 = Config.isDown(forward);
        flag3 = Config.isDown(back);
        flag4 = Config.isDown(jump);
        flag5 = Config.isDown(sneak);
        flag6 = Config.isDown(sprint);
        applyState(left, flag);
        applyState(right, flag1);
        applyState(forward, flag2);
        applyState(back, flag3);
        applyState(jump, flag4);
        applyState(sneak, flag5);
        applyState(sprint, flag6);
    }

    /**
     * Releases all seven bindings.
     */
    public static void refreshAll()
    {
        Inventory left = StateFacade.getSettings().getLeft();
        Inventory right = StateFacade.getSettings().getRight();
        Inventory forward = StateFacade.getSettings().getForward();
        Inventory back = StateFacade.getSettings().getBack();
        Inventory jump = StateFacade.getSettings().getJump();
        Inventory sneak = StateFacade.getSettings().getSneak();
        Inventory sprint = StateFacade.getSettings().getSprint();
        left.reset();
        right.reset();
        forward.reset();
        back.reset();
        jump.reset();
        sneak.reset();
        sprint.reset();
    }

    /**
     * Releases only the four movement bindings. Jump, sneak and sprint keep their state.
     */
    public static void refreshSubset()
    {
        Inventory left = StateFacade.getSettings().getLeft();
        Inventory right = StateFacade.getSettings().getRight();
        Inventory forward = StateFacade.getSettings().getForward();
        Inventory back = StateFacade.getSettings().getBack();
        left.reset();
        right.reset();
        forward.reset();
        back.reset();
    }

    /**
     * True when any of the four movement keys is physically down.
     */
    public static boolean hasAnyTarget()
    {
        return Config.isDown(StateFacade.getSettings().getLeft()) || Config.isDown(StateFacade.getSettings().getRight())
            || Config.isDown(StateFacade.getSettings().getForward()) || Config.isDown(StateFacade.getSettings().getBack());
    }

}
