package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

@SuppressWarnings({"unused", "Duplicates", "ALL"})
public class DistanceUtil {

    private static final Object[] cache = new Object[5];
    private static final String[] cacheNames = new String[5];
    private static final boolean highVersion;

    static
    {
        initCache();
        boolean b;
        try
        {
            b = VersionInfo.getVersion() > 13;
        }
        catch (GameException e)
        {
            throw wrapError(e);
        }
        highVersion = b;
    }

    public static Camera2 findTarget(double range, float expand, Camera2 origin, Camera2 skip) {
        double bestDist = range;
        Entity2 best = null;

        try {
            if(Game.getViewEntity().getHandle() == null) return null;
            if(Game.getWorld().getHandle() == null) return null;
        } catch(GameException e) {
            throw wrapError(e);
        }

        double r2 = range;
        Vec32 eye = origin.getEyePosition(0F);
        Vec32 delta = skip.getLook(0F);
        Vec32 look = eye.addVector(delta.getX() * r2, delta.getY() * r2, delta.getZ() * r2);
        BoundingBox sb = origin.getBoundingBox().addCoord(delta.getX() * r2, delta.getY() * r2, delta.getZ() * r2).expand(1, 1, 1);
        List<Object> ll = Game.getWorld().getEntitiesInBox(origin, sb);

        for(int index = 0; index < ll.size(); index++) {
            Object mcEntity = ll.get(index);
            Entity2 entity = new Entity2(mcEntity);
            if(!entity.canBeCollidedWith()) continue;
            BoundingBox bb = entity.getBoundingBox().expand(entity.getCollisionBorderSize() + expand, entity.getCollisionBorderSize() + expand, entity.getCollisionBorderSize() + expand);
            HitResult traceHit = bb.calculateIntercept(eye, look);

            try {
                if(bb.isVecInside(eye)) {
                    if(bestDist >= 0 || bestDist == 0) {
                        best = entity;
                        bestDist = 0;
                    }
                    continue;
                }
            } catch(GameException e) {
                throw wrapError(e);
            }

            if(traceHit.getTypeOfHit() != null) {
                double dist = eye.distanceTo(traceHit.getHitVec());
                try {
                    if((dist < bestDist || bestDist == 0)) {
                        if(entity.getHandle() == origin.getRidingEntity().getHandle() && !entity.canRiderInteract()) {
                            if(bestDist == 0) {
                                best = entity;
                            }
                        } else {
                            best = entity;
                            bestDist = dist;
                        }
                    }
                } catch(GameException e) {
                    throw wrapError(e);
                }
            }
        }

        try {
            if(best != null && (bestDist < range || Game.getMouseOver().getHandle() == null)) {
                if(Game.getPlayer().canSee(best)) {
                    if(!Settings3.LIVING.isInstance(best.getHandle())) return null;
                    Camera2 friendly = new Camera2(best.getHandle());
                    if(!friendly.isDead()) return friendly;
                    else return null;
                }
            }
        } catch(GameException e) {
            throw wrapError(e);
        }
        return null;
    }

    public static boolean isTargetOnLeft(Entity2 entity, double x, double z, float partialTicks) {
        double yaw = 0;
        double divX = x - (entity.getPrevX() + (entity.getX() - entity.getPrevX()) * partialTicks);
        double divZ = z - (entity.getPrevZ() + (entity.getZ() - entity.getPrevZ()) * partialTicks);

        try {
            if (divZ > 0 && divX > 0) yaw = Math.toDegrees(-Math.atan(divX / divZ));
            else if (divZ > 0 && divX < 0) yaw = Math.toDegrees(-Math.atan(divX / divZ));
            else if (divZ < 0 && divX > 0) yaw = -90 + Math.toDegrees(Math.atan(divZ / divX));
            else if (divZ < 0 && divX < 0) yaw = 90 + Math.toDegrees(Math.atan(divZ / divX));
        } catch (GameException e) { throw wrapError(e); }

        return MathUtil.wrapDegrees((yaw - entity.getYaw()) % 360.0) < 0.0;
    }

    public static boolean hasNearbyTarget(double posX, double posZ, double rotationYaw, double targetX, double targetZ) {
        double yaw = 0;
        double divX = (targetX - posX);
        double divZ = (targetZ - posZ);

        try {
            if (divZ > 0 && divX > 0) yaw = Math.toDegrees(-Math.atan(divX / divZ));
            else if (divZ > 0 && divX < 0) yaw = Math.toDegrees(-Math.atan(divX / divZ));
            else if (divZ < 0 && divX > 0) yaw = -90 + Math.toDegrees(Math.atan(divZ / divX));
            else if (divZ < 0 && divX < 0) yaw = 90 + Math.toDegrees(Math.atan(divZ / divX));
        } catch (GameException e) { throw wrapError(e); }

        return (int) MathUtil.wrapDegrees((yaw - rotationYaw) % 360) < 0;
    }

    public static boolean isPointOnLeft(Entity2 entity, double x, double z) {
        return hasNearbyTarget(entity.getX(), entity.getZ(), entity.getYaw(), x, z);
    }

    public static float getPlayerYaw() {
        float yaw = Game.getPlayer().getYaw() % 360.0F;
        return yaw < 0.0F ? 360.0F + yaw : yaw;
    }

    public static float getLocalYaw() {
        float yaw = Game.getViewEntity().getYaw() % 360.0F;
        return yaw < 0.0F ? 360.0F + yaw : yaw;
    }

    public static boolean isGroundedOrFlying(Entity2 entity) {
        if(entity instanceof Camera2) {
            Camera2 livingBase = (Camera2) entity;
            try {
                return entity.isDead() || livingBase.getHealth() <= 0.0F;
            } catch (GameException e) { throw wrapError(e); }
        }
        return entity.isDead();
    }

    public static boolean isTrackable(Camera2 entity3) {
        try {if(entity3.isInvisible()) return false;} catch (GameException e) { throw wrapError(e); }
        if(entity3.isOfType(Settings3.PLAYER)) {
            EntityRef c = new EntityRef(entity3);
            boolean b = false;
            for(Object p : c.getInventory().getArmor()) {
                try {
                    if(p == null) continue;
                    // older versions count any present piece, newer ones only a real item
                    if(VersionInfo.getVersion() < 23) b = true; else { ReflectiveHandle item = new ReflectiveHandle(p); if (item.getItem().getId() != 0) b = true; }
                } catch (GameException e) { throw wrapError(e); }
            }
            try {
                return entity3.getHeldItem().isEmpty() && !b;
            } catch (GameException e) { throw wrapError(e); }

        }
        return false;
    }

    public static boolean isIgnoredEntity(Entity2 entity3) {
        try {
            if(entity3.isOfType(Settings3.LIVING)) {
                return(entity3.isOfType(Settings3.IGNORED_LIVING));
            }
        } catch(GameException e) { throw wrapError(e); }
        return false;
    }

    public static boolean isTargetableNear(Entity2 entity) {
        return hasNearbyEnemy(entity, 6, 60, true);
    }

    public static boolean hasNearbyEnemy(Entity2 playerIn, double hitRangeIn, double maxDistanceIn, boolean a) {
        for(Object object : Game.getWorld().getLoadedEntities()) {
            if(!Settings3.OTHER_PLAYER.isInstance(object)) continue;
            Candidate livingBase = new Candidate(object);
            try {
                if(livingBase.equals(playerIn)) continue;
            } catch (GameException e) { throw wrapError(e); }
            try {
                if(a && ClientMain.INSTANCE.getFriendManager().isFriend(livingBase)) continue;
            } catch (GameException e) { throw wrapError(e); }
            try {
                if(livingBase.distanceTo(playerIn) >= hitRangeIn) continue;
            } catch (GameException e) { throw wrapError(e); }
            try {
                if(getDistanceQuadrant(livingBase, playerIn) < maxDistanceIn) {
                    return true;
                }
            } catch (GameException e) { throw wrapError(e); }
        }

        return false;
    }

    public static boolean hasBlockingEntity(Entity2 playerIn, double hitRangeIn, double maxDistanceIn, boolean a) {
        for(Object object : Game.getWorld().getLoadedEntities()) {
            if(!Settings3.OTHER_PLAYER.isInstance(object)) continue;
            Candidate livingBase = new Candidate(object);
            try {
                if(livingBase.equals(playerIn)) continue;
            } catch (GameException e) { throw wrapError(e); }
            try {
                if(a && ClientMain.INSTANCE.getFriendManager().isFriend(livingBase)) continue;
            } catch (GameException e) { throw wrapError(e); }
            try {
                if(livingBase.distanceTo(playerIn) >= hitRangeIn) continue;
            } catch (GameException e) { throw wrapError(e); }
            try {
                if(getDistanceQuadrant(playerIn, livingBase) < maxDistanceIn) {
                    return true;

                }
            } catch (GameException e) { throw wrapError(e); }
        }

        return false;
    }


    public static int countNearby(Entity2 playerIn, int maxDistanceIn) {
        return countNearbyChecked(playerIn, maxDistanceIn, true);
    }

    public static int countNearbyChecked(Entity2 playerIn, int maxDistanceIn, boolean checkTarget) {
        int count = 0;

        for(Object object : Game.getWorld().getLoadedEntities()) {
            if(!Settings3.OTHER_PLAYER.isInstance(object)) continue;
            Candidate livingBase = new Candidate(object);
            try {
                if(checkTarget && ClientMain.INSTANCE.getFriendManager().isFriend(livingBase)) continue;
            } catch (GameException e) { throw wrapError(e); }
            try {
                if(livingBase.distanceTo(playerIn) <= maxDistanceIn) count++;
            } catch (GameException e) { throw wrapError(e); }
        }

        return count;
    }

    public static int getHitDistance(Entity2 rayTraceResult, Entity2 entity2, int maxLength, int maxEuclideanDistance) {
        double rayTraceResultX = rayTraceResult.getX();
        double rayTraceResultY = rayTraceResult.getZ();
        double rayTraceResultHitX = rayTraceResult.getLastTickX();
        double rayTraceResultHitY = rayTraceResult.getLastTickZ();
        double entity2X = entity2.getX();
        double entity2Y = entity2.getZ();
        try {
            if(rayTraceResultHitX - rayTraceResultX == 0 && rayTraceResultHitY - rayTraceResultY == 0)
                return -11;
        } catch (GameException e) { throw wrapError(e); }
        //Get the perpendicular distance of entity2 from the rayTraceResult ray trace
        double perpDistance = Math.abs(
                (rayTraceResultHitX - rayTraceResultX) * (rayTraceResultY - entity2Y) -
                        (rayTraceResultX - entity2X) * (rayTraceResultHitY - rayTraceResultY)) /
                Math.sqrt(
                        Math.pow(rayTraceResultHitX - rayTraceResultX, 2) + Math.pow(rayTraceResultHitY - rayTraceResultY, 2));
        double entityDistance = Math.sqrt(Math.pow(rayTraceResultX - entity2X, 2) + Math.pow(rayTraceResultY - entity2Y, 2));
        double arrowDistance = Math.sqrt(Math.pow(rayTraceResultHitX - entity2X, 2) + Math.pow(rayTraceResultHitY - entity2Y, 2));
        try {
            if (arrowDistance > entityDistance && perpDistance < maxLength && entityDistance < maxEuclideanDistance
            ) {
                return (int) entityDistance;
            } else return -99;
        } catch (GameException e) {
            throw wrapError(e);
        }
    }

    public static double getYawTo(Entity2 playerIn, double x1, double y1) {
        double yaw = 0;
        double divX = (x1 - playerIn.getServerX());
        double divZ = (y1 - playerIn.getServerZ());

        try {
            if (divZ > 0 && divX > 0) yaw = Math.toDegrees(-Math.atan(divX / divZ));
            else if (divZ > 0 && divX < 0) yaw = Math.toDegrees(-Math.atan(divX / divZ));
            else if (divZ < 0 && divX > 0) yaw = -90 + Math.toDegrees(Math.atan(divZ / divX));
            else if (divZ < 0 && divX < 0) yaw = 90 + Math.toDegrees(Math.atan(divZ / divX));
        } catch (GameException e) { throw wrapError(e); }

        return Math.abs(yaw - playerIn.getYaw()) % 360F > 180F ? 360F - (Math.abs(yaw - playerIn.getYaw()) % 360F) : Math.abs(yaw - playerIn.getYaw()) % 360F;
    }

    public static double getAngleDifferenceTo(Entity2 entity, double x, double z) {
        return getAngleDifference(entity.getX(), entity.getZ(), entity.getYaw(), x, z);
    }

    public static double getDistanceTo(Entity2 entity1, Entity2 entity) {
        double xzDistance = entity1.distanceTo(entity);
        double azimuth = entity1.getYaw() + 90;
        double xDiff = Math.cos(Math.toRadians(azimuth)) * xzDistance;
        double zDiff = Math.sin(Math.toRadians(azimuth)) * xzDistance;

        return distance3DRaw(entity1.getX() + xDiff, 0, entity1.getZ() + zDiff, entity.getX(), 0, entity.getZ());
    }

    public static boolean isIgnored(Camera2 entity) {
        try {if(entity == null) return false;} catch (GameException e) { throw wrapError(e); }
        if(Settings3.PLAYER.isInstance(entity)) {
            EntityRef ref = (EntityRef) entity;
            boolean select = false;
            for(Object i : ref.getInventory().getArmor()) {
                if(!new ReflectiveHandle(i).isEmpty()) {
                    select = true;
                }
            }
            try {
                return (entity.isOnGround() && entity.getHeldItem().isEmpty()) && !select;
            } catch (GameException e) { throw wrapError(e); }

        }
        try {
            return (entity.isOnGround() && entity.getHeldItem().isEmpty());
        } catch (GameException e) { throw wrapError(e); }
    }

    public static boolean isBeyondFace(Facing facing, IntTriple block) {
        EntityV1 player = Game.getPlayer();
        BlockCoord previous = BlockCoord.of(MathUtil.floor(player.getX() - player.getMotionX() * 1.0),
                MathUtil.floor(player.getY() - player.getMotionY() * 1.0),
                MathUtil.floor(player.getZ() - player.getMotionZ() * 1.0));
        try {
            if (facing.getName().equals(stringSite0(723, 350668184888754L))) {
                return previous.getZ() > block.getZ();
            }
        } catch (GameException e) { throw wrapError(e); }
        try {
            if (facing.getName().equals(stringSite1(724, 350668184888754L))) {
                return previous.getZ() < block.getZ();
            }
        } catch (GameException e) { throw wrapError(e); }
        try {
            if (facing.getName().equals(stringSite2(725, 350668184888754L))) {
                return previous.getX() > block.getX();
            }
        } catch (GameException e) { throw wrapError(e); }
        try {
            if (!facing.getName().equals(stringSite3(726, 350668184888754L))) {
                return false;
            }
            return previous.getX() < block.getX();
        } catch (GameException e) { throw wrapError(e); }
    }

    public static double distanceTo3D(Entity2 entity, double x, double y, double z) {
        double f = (entity.getX() - x);
        double f1 = (entity.getY() - y);
        double f2 = (entity.getZ() - z);

        return MathUtil.sqrt(f * f + f1 * f1 + f2 * f2);
    }

    public static void updateKeyBindings() {
        Inventory forward = Game.getSettings().getForwardKey();
        Inventory back = Game.getSettings().getBackKey();
        Inventory left = Game.getSettings().getLeftKey();
        Inventory right = Game.getSettings().getRightKey();
        Inventory jump = Game.getSettings().getJumpKey();
        Inventory sneak = Game.getSettings().getSneakKey();
        Inventory sprint = Game.getSettings().getSprintKey();

        boolean forwardDown = Config.isKeyDown(Game.getSettings().getForwardKey());
        boolean backDown = Config.isKeyDown(Game.getSettings().getBackKey());
        boolean leftDown = Config.isKeyDown(Game.getSettings().getLeftKey());
        boolean rightDown = Config.isKeyDown(Game.getSettings().getRightKey());
        boolean jumpDown = Config.isKeyDown(Game.getSettings().getJumpKey());
        boolean sneakDown = Config.isKeyDown(Game.getSettings().getSneakKey());
        boolean sprintDown = Config.isKeyDown(Game.getSettings().getSprintKey());

        try {
            Inventory.sync(forward, forwardDown);
            if(forwardDown) {
                Inventory.syncAll(forward);
            }
        } catch (GameException e) { throw wrapError(e); }

        try {
            Inventory.sync(back, backDown);
            if(backDown) {
                Inventory.syncAll(back);
            }
        } catch (GameException e) { throw wrapError(e); }

        try {
            Inventory.sync(left, leftDown);
            if(leftDown) {
                Inventory.syncAll(left);
            }
        } catch (GameException e) { throw wrapError(e); }

        try {
            Inventory.sync(right, rightDown);
            if(rightDown) {
                Inventory.syncAll(right);
            }
        } catch (GameException e) { throw wrapError(e); }

        try {
            Inventory.sync(jump, jumpDown);
            if(jumpDown) {
                Inventory.syncAll(jump);
            }
        } catch (GameException e) { throw wrapError(e); }

        try {
            Inventory.sync(sneak, sneakDown);
            if(sneakDown) {
                Inventory.syncAll(sneak);
            }
        } catch (GameException e) { throw wrapError(e); }

        try {
            Inventory.sync(sprint, sprintDown);
            if(sprintDown) {
                Inventory.syncAll(sprint);
            }
        } catch (GameException e) { throw wrapError(e); }


    }


    public static float getYawAngle(double posX, double posZ, double posX1, double posZ1) {
        double diffX = (posX1 - posX);
        double diffZ = (posZ1 - posZ);
        float f = (float) Math.toDegrees(-Math.atan(diffX / diffZ));

        try {
            if (diffZ < 0) { if (diffX < 0) { return (float) (90 + Math.toDegrees(Math.atan(diffZ / diffX))); } }
        } catch (GameException e) { throw wrapError(e); }

        try {
            if (diffZ < 0) { if (diffX > 0) { f = (float) (-90 + Math.toDegrees(Math.atan(diffZ / diffX))); return f; } }
        } catch (GameException e) { throw wrapError(e); }

        return f;
    }

    public static boolean isTargetInRange(
            Camera2 from,
            Camera2 to,
            double turn,
            double lineOfSight,
            double fov) {
        try {
            if(to.isDead()) return false;
            if(to.getName().equals("")) return false;
            if(from.distanceTo(to) > turn) return false;
        } catch(GameException e) { throw wrapError(e); }
        try {
        if(!from.canSee(to)) return false; } catch(GameException e) { throw wrapError(e); }

        double quadrant = getDistanceQuadrant(to, from);
        double rotation = getRelativeYaw(to, from);
        return (quadrant < lineOfSight && rotation < fov);
    }

    public static boolean isTargetable() {
        try {
            return (Config.isKeyDown(Game.getSettings().getForwardKey()) ||
                    Config.isKeyDown(Game.getSettings().getBackKey()) ||
                    Config.isKeyDown(Game.getSettings().getLeftKey()) ||
                    Config.isKeyDown(Game.getSettings().getRightKey()));
        } catch (GameException e) {
            throw wrapError(e);
        }
    }

    public static int getRelativeYaw(Entity2 entity, Entity2 targetEntity2)  {
        double posX = 0.0D;
        try {
            posX = (targetEntity2.getX() - entity.getX());
        } catch (GameException e) {
            throw wrapError(e);
        }
        double posY = 0.0D;
        try {
        posY = (targetEntity2.getY() - entity.getY() + (targetEntity2.getHeight() / 2.0F) + 0.2D);
        if (VersionInfo.getVersion() > 13)
            posY = (targetEntity2.getY() - 0.3D - entity.getY());
        } catch(GameException e) { throw wrapError(e); }
        double posZ = 0.0D;
        try {
            posZ = (targetEntity2.getZ() - entity.getZ());
        } catch(GameException e) { throw wrapError(e); }
        float yaw = entity.getPitch();
        float pitch = (float)-(Math.atan2(posY, MathUtil.sqrt(posX * posX + posZ * posZ)) * 180.0D / Math.PI);

        return (int) (float) MathUtil.wrapDegrees(yaw - pitch);
    }
    public static double getPitchTo(Entity2 entity, double posX, double posY, double posZ) {
        double f = (entity.getX() - posX);
        double f2 = (entity.getZ() - posZ);
        double f1 = (entity.getY() - posY);
        if (VersionInfo.getVersion() > 13)
            f1 = (entity.getBoundingBox().getMinY() + 1.6D - posY);
        return Math.atan2(f1, MathUtil.sqrt(f * f + f2 * f2)) * 180.0D / Math.PI;
    }
    public static boolean isLookingAt(Entity2 entity, double posX, double posY, double posZ)  {
        double posX1 = posX - entity.getX();
        double posY1 = posY - entity.getY();
        if (VersionInfo.getVersion() > 13)
           posY1 = (posY - 0.3D) - entity.getY();
        double posZ1 = posZ - entity.getZ();
        float yaw = entity.getPitch();
        float pitch = (float)-(Math.atan2(posY1, MathUtil.sqrt(posX1 * posX1 + posZ1 * posZ1)) * 180.0D / Math.PI);

        try {
            return ((int) (float) MathUtil.wrapDegrees(yaw - pitch) < 0);
        } catch (GameException e) {
            throw wrapError(e);
        }

    }

    public static double getYawDifferenceTo(Entity2 entity, double posX, double posY, double posZ) {
        double posX1 = posX - entity.getX();
        double posY1 = posY - entity.getY();
        if (VersionInfo.getVersion() > 13)
            posY1 = (posY - 0.3D) - entity.getY();
        double posZ1 = posZ - entity.getZ();
        float yaw = entity.getPitch();
        float pitch = (float)-(Math.atan2(posY1, MathUtil.sqrt(posX1 * posX1 + posZ1 * posZ1)) * 180.0D / Math.PI);

        return (float) MathUtil.wrapDegrees(yaw - pitch);

    }

    public static int getYawOffset(Entity2 entityPlayer, double posX, double posY, double posZ)  {
            double posX1 = posX - entityPlayer.getX();
            double posY1 = posY - entityPlayer.getY();
            if (VersionInfo.getVersion() > 13)
               posY1 = (posY - 0.3D) - entityPlayer.getY();
            double posZ1 = posZ - entityPlayer.getZ();
            float yaw = entityPlayer.getPitch();
            float pitch = (float)-(Math.atan2(posY1, MathUtil.sqrt(posX1 * posX1 + posZ1 * posZ1)) * 180.0D / Math.PI);

            int delta = (int) (float) MathUtil.wrapDegrees(yaw - pitch);
            return delta;
    }


    public static double getPitchTo(Entity2 entity1, Entity2 entity) {
        return getYawTo(entity1, entity.getServerX(), entity.getServerZ());
    }

    public static int getYawToEntity(Entity2 entity1, Entity2 entity2, boolean backwards)  {
        double yaw = 0;
        double divX = (entity2.getX() - entity1.getX());
        double divZ = (entity2.getZ() - entity1.getZ());

        try {
            if (divZ > 0 && divX > 0) yaw = Math.toDegrees(-Math.atan(divX / divZ));
            else if (divZ > 0 && divX < 0) yaw = Math.toDegrees(-Math.atan(divX / divZ));
            else if (divZ < 0 && divX > 0) yaw = -90 + Math.toDegrees(Math.atan(divZ / divX));
            else if (divZ < 0 && divX < 0) yaw = 90 + Math.toDegrees(Math.atan(divZ / divX));
        } catch (GameException e) { throw wrapError(e); }

        int wrapped = (int) (yaw % 360.0);
        int yawOffset = 0;

        yawOffset = (wrapped > 180) ? 360 - wrapped : wrapped;
        yawOffset = (wrapped < -180) ? 360 + wrapped : yawOffset;

        if(backwards) yawOffset += 180;

        return yawOffset;
    }

    public static int getYawToward(Entity2 entity1, Entity2 entity2, boolean reverse)  {
        double yaw = 0;
        double divX = (entity2.getX() - entity1.getX());
        double divZ = (entity2.getZ() - entity1.getZ());

        double k = getLocalYaw();

        try {
            yaw = Math.toDegrees(Math.atan(Math.abs(divZ) / Math.abs(divX)));
            try {
                if (divZ > 0 && divX > 0) yaw = (reverse) ? 90 - yaw + 180 - k : 90 - yaw - k;
            } catch (GameException e) { throw wrapError(e); }
            try {
                if (divZ < 0 && divX > 0) yaw = (reverse) ? 180 - yaw +180 - k : 180 - yaw - k;
            } catch (GameException e) { throw wrapError(e); }
            try {
                if (divZ < 0 && divX < 0) yaw = (reverse) ? 270 - yaw +180 - k : 270 - yaw - k;
            } catch (GameException e) { throw wrapError(e); }
            try {
                if (divZ > 0 && divX < 0) yaw = (reverse) ? 360 - yaw +180 - k : 360 - yaw - k;
            } catch (GameException e) { throw wrapError(e); }
        } catch (GameException e) { throw wrapError(e); }

        double wrapped = yaw % 360.0;
        double yawOffset = 0;

        yawOffset = (wrapped < 0) ? 360 + wrapped : wrapped;

        return (int) yawOffset;
    }

    public static int getYawDelta(Entity2 entityPlayer, double posX, double posZ, boolean reverse)  {
        double yaw = 0;
        double divX = (posX - entityPlayer.getX());
        double divZ = (posZ - entityPlayer.getZ());

        try {
            if (divZ > 0 && divX > 0) yaw = Math.toDegrees(-Math.atan(divX / divZ));
            else if (divZ > 0 && divX < 0) yaw = Math.toDegrees(-Math.atan(divX / divZ));
            else if (divZ < 0 && divX > 0) yaw = -90 + Math.toDegrees(Math.atan(divZ / divX));
            else if (divZ < 0 && divX < 0) yaw = 90 + Math.toDegrees(Math.atan(divZ / divX));
        } catch (GameException e) {
            throw wrapError(e);
        }

        int wrapped = (int) (yaw % 360.0);
        int yawOffset = 0;

        yawOffset = (wrapped > 180) ? 360 - wrapped : wrapped;
        yawOffset = (wrapped < -180) ? 360 + wrapped : yawOffset;

        if(reverse) yawOffset += 180;

        return yawOffset;
    }


    public static int getYawBetween(double posX, double posZ, double posX1, double posZ1, boolean reverse)  {
        double yaw = 0;
        double divX = (posX1 - posX);
        double divZ = (posZ1 - posZ);

        try {
            if (divZ > 0 && divX > 0) yaw = Math.toDegrees(-Math.atan(divX / divZ));
            else if (divZ > 0 && divX < 0) yaw = Math.toDegrees(-Math.atan(divX / divZ));
            else if (divZ < 0 && divX > 0) yaw = -90 + Math.toDegrees(Math.atan(divZ / divX));
            else if (divZ < 0 && divX < 0) yaw = 90 + Math.toDegrees(Math.atan(divZ / divX));
        } catch (GameException e) { throw wrapError(e); }

        int wrapped = (int) (yaw % 360.0);
        int yawOffset = 0;

        yawOffset = (wrapped > 180) ? 360 - wrapped : wrapped;
        yawOffset = (wrapped < -180) ? 360 + wrapped : yawOffset;

        if(reverse) yawOffset += 180;

        return yawOffset;
    }

    public static int getDistanceQuadrant(Entity2 targetA, Entity2 targetB) {
        double divX = (targetB.getX() - targetA.getX());
        double divZ = (targetB.getZ() - targetA.getZ());

        double k = targetA.getYaw();
        double resultantYaw = 0;
        try {
            if (divZ > 0 && divX > 0) {
                resultantYaw = Math.toDegrees(-Math.atan(divX / divZ));
            }
            else if (divZ > 0 && divX < 0) {
                resultantYaw = Math.toDegrees(-Math.atan(divX / divZ));
            }
            else if (divZ < 0 && divX > 0) {
                resultantYaw = -90 + Math.toDegrees(Math.atan(divZ / divX));
            }
            else if (divZ < 0 && divX < 0) {
                resultantYaw = 90 + Math.toDegrees(Math.atan(divZ / divX));
            }
        } catch (GameException e) { throw wrapError(e); }

        int j = (int) (Math.abs(resultantYaw - k) % 360);

        return (j > 180) ? 360 - j : j;
    }

    public static boolean isValidTarget(Camera2 origin, Camera2 target, double maxDistance) {
        return isTargetInRange(origin, target, 6, maxDistance, 360);
    }

    public static boolean isStationaryEntity(Entity2 entityIn) {
        try {
            return !(entityIn.getMotionX() != 0) && !(entityIn.getMotionZ() != 0);
        } catch (GameException e) {
            throw wrapError(e);
        }
    }

    public static boolean isStationary(Entity2 a) {
        return hasBlockingEntity(a, 6, 60, true);
    }

    public static boolean isAimable(Entity2 entity) {
        try {
            if(!entity.isOfType(Settings3.LIVING)) return false;
            if(isIgnoredEntity(entity)) return false;
            if(entity.isOfType(Settings3.PLAYER)) return false;
            return true;
        } catch (GameException e) { throw wrapError(e); }
    }

    public static int getQuadrantOf(Entity2 x) {
        try {
            double entX = x.getMotionX();
            double entZ = x.getMotionZ();
            if (entX > entZ) {
                if (entX > 0) return 2;
                if (entX < 0) return 4;
            } else {
                if (entZ > 0) return 3;
                if (entZ < 0) return 1;
            }
        } catch (GameException e) { throw wrapError(e); }

        return 0;
    }

    public static int getQuadrant(Entity2 targetA) {
        EntityV1 player = Game.getPlayer();
        double divX = (targetA.getX() - player.getX());
        double divZ = (targetA.getZ() - player.getZ());

        double k = getPlayerYaw();
        double resultantYaw = Math.toDegrees(Math.atan(Math.abs(divZ) / Math.abs(divX)));
        try {
            if (divZ > 0 && divX > 0) {
                resultantYaw = 90 - resultantYaw;
            }
            else if (divZ < 0 && divX > 0) {
                resultantYaw = 180 - resultantYaw;
            }
            else if (divZ < 0 && divX < 0) {
                resultantYaw = 270 - resultantYaw;
            }
            else if (divZ > 0 && divX < 0) {
                resultantYaw = 360 - resultantYaw;
            }
        } catch (GameException e) { throw wrapError(e); }

        double j = resultantYaw % 360 - k;
        if (j > 180) j = j - 360;
        if( j < -180 ) j = j + 360;

        return (int) j;

    }

    public static Vec33 clampToBox(Camera2 origin, BoundingBox box, double x, double y, double z) {
        double minX = box.getMinX() + x;
        double minY = box.getMinY() + y;
        double minZ = box.getMinZ() + z;
        double maxX = box.getMaxX() + x;
        double maxY = box.getMaxY() + y;
        double maxZ = box.getMaxZ() + z;

        double originX = origin.getX();
        double originY = origin.getEyePosition(0F).getY();
        double originZ = origin.getZ();

        double targetX = clamp(originX, minX, maxX);
        double targetY = clamp(originY, minY, maxY);
        double targetZ = clamp(originZ, minZ, maxZ);

        if (targetX == originX) targetX += .01;
        if (targetZ == originZ) targetZ += .01;

        return new Vec33(targetX, targetY, targetZ);
    }

    public static IntQuad findBlockInBox(BoundingBox box) {
        int minX = MathUtil.floor(box.getMinX());
        int maxX = MathUtil.floor(box.getMaxX() + 1);
        int minY = MathUtil.floor(box.getMinY());
        int maxY = MathUtil.floor(box.getMaxY() + 1);
        int minZ = MathUtil.floor(box.getMinZ());
        int maxZ = MathUtil.floor(box.getMaxZ() + 1);

        for (int y = maxY; y > minY; y--) {
            for (int x = minX; x < maxX; x++) {
                for (int z = minZ; z < maxZ; z++) {
                    FlagHandle block = Game.getWorld().getBlockState(x, y, z).getBlock();
                    try { if(block.isSolid()) return new IntQuad(x, y, z, 0);} catch (GameException e) { throw wrapError(e); }
                }
            }
        }

        return null;
    }

    public static IntTriple findSolidBlock(BoundingBox box) {
        int minX = MathUtil.floor(box.getMinX());
        int maxX = MathUtil.floor(box.getMaxX() + 1);
        int minY = MathUtil.floor(box.getMinY());
        int maxY = MathUtil.floor(box.getMaxY() + 1);
        int minZ = MathUtil.floor(box.getMinZ());
        int maxZ = MathUtil.floor(box.getMaxZ() + 1);

        for (int y = maxY; y > minY; y--) {
            for (int x = minX; x < maxX; x++) {
                for (int z = minZ; z < maxZ; z++) {
                    FlagHandle block = Game.getWorld().getBlockState(x, y, z).getBlock();
                    try { if(block.isSolid()) return new IntTriple(x, y, z);} catch (GameException e) {throw wrapError(e);}
                }
            }
        }

        return null;
    }

    public static double distance2D(double x1, double z1, double x2, double z2) {
        double xD = x1 - x2;
        double zD = z1 - z2;
        return Math.sqrt(xD * xD + zD * zD);
    }

    public static double blockDistance2D(int x1, int z1, int x2, int z2) {
        double xD = x1 - x2;
        double zD = z1 - z2;
        return Math.sqrt(xD * xD + zD * zD);
    }

    public static Double[] getOffsetPosition(Entity2 entity, double angle, double distance) {
        double radians = Math.toRadians(angle);
        double x = entity.getX();
        double z = entity.getZ();
        double offsetX = x - distance * Math.sin(radians);
        double offsetZ = z + distance * Math.cos(radians);
        return new Double[]{offsetX, offsetZ};
    }

    public static int getPlayerPing(EntityRef player) {
        int ping = 0;
        if (Config.enabled) {
            NetHandler handler = Game.getPlayer().getNetHandler();
            for (Object o : PlayerList.getInstance().getEntries(handler.getHandle())) {
                PlayerEntry entry = new PlayerEntry(o);
                try {
                    if (!entry.getProfile().isComplete()) continue;
                    if (player.getProfile().equals(entry.getProfile())
                            || player.getName().equals(entry.getProfile().getName())) {
                        return Math.max(entry.getPing(), 0);
                    }
                } catch (GameException e) { throw wrapError(e); }
            }
        }
        return ping;
    }

    public static Camera2 findNearestTarget(double maxRange, float expand) {
        try {
            if(Game.getViewEntity().getHandle() == null) return null;
            if(Game.getWorld().getHandle() == null) return null;
        } catch(GameException e) { throw wrapError(e); }

        return findTarget(maxRange, expand, Game.getViewEntity(), Game.getViewEntity());
    }

    public static Camera2 findTargetAt(double range, float expand, float yaw, float pitch) {
        try {
            if(Game.getViewEntity().getHandle() == null) return null;
            if(Game.getWorld().getHandle() == null) return null;
        } catch(GameException e) { throw wrapError(e); }

        Camera2 entity = Game.getViewEntity();
        Candidate fakeRotation = Candidate.create(entity.getWorld(), Game.getPlayer().getProfile());
        fakeRotation.setYaw(yaw);
        fakeRotation.setPitch(pitch);
        fakeRotation.setPrevYaw(yaw);
        fakeRotation.setPrevPitch(pitch);

        return findTarget(range, expand, entity, fakeRotation);
    }

    public static void reloadConfig() {
        ConfigLoader.load();
    }

    public static double clamp(double val, double min, double max) {

        try { if(val < max && val > min) return val; } catch (GameException e) { throw wrapError(e); }
        try { if(val > max) return max; } catch (GameException e) { throw wrapError(e); }
        try { if(val < min) return min; } catch (GameException e) { throw wrapError(e); }
        return val;
    }

    public static boolean isNearEntity(Entity2 target, Entity2 entity) {
        double posX = 0.0D;
        try {
            posX = (entity.getX() - target.getX());
        } catch (GameException e) {
            throw wrapError(e);
        }
        double posY = 0.0D;
        try {
            posY = (entity.getY() - target.getY() + (entity.getHeight() / 2.0F) + 0.2D);
            if (VersionInfo.getVersion() > 13)
                posY = (entity.getY() - 0.3D - target.getY());
        } catch(GameException e) { throw wrapError(e); }
        double posZ = 0.0D;
        try {
            posZ = (entity.getZ() - target.getZ());
        } catch(GameException e) { throw wrapError(e); }
        float yaw = target.getPitch();
        float pitch = (float)-(Math.atan2(posY, MathUtil.sqrt(posX * posX + posZ * posZ)) * 180.0D / Math.PI);

        try {
            return ((float) MathUtil.wrapDegrees(yaw - pitch) < 0.0f);
        } catch (GameException e) {
            throw wrapError(e);
        }

    }

    public static double getDistance2D(Entity2 entityA, Entity2 entityB) {
        double xD = entityA.getX() - entityB.getX();
        double zD = entityA.getZ() - entityB.getZ();
        return MathUtil.sqrt(xD * xD + zD * zD);
    }

    public static double distance3DRaw(double x1, double y1, double z1, double x2, double y2, double z2) {
        double xD = x1 - x2;
        double yD = y1 - y2;
        double zD = z1 - z2;
        return MathUtil.sqrt(xD * xD + yD * yD + zD * zD);
    }

    public static double distance3D(double[] from, double[] to) {
        return distance3DRaw(from[0], from[1], from[2], to[0], to[1], to[2]);
    }

    public static double getPitchBetween(double x1, double y1, double z1, double x2, double y2, double z2) {
        double xD = x1 - x2;
        double zD = z1 - z2;
        double yD = y1 - y2;
        if (VersionInfo.getVersion() > 13)
            yD = y1 + 1.6D - y2;
        return Math.atan2(yD, MathUtil.sqrt(xD * xD + zD * zD)) * 180.0D / Math.PI;
    }

    public static double getAngleDifference(double posX, double posZ, double yaw, double targetX, double targetZ) {
        double posXDiff = targetX - posX;
        double posZDiff = targetZ - posZ;
        double posAngle = 0;
        try {
        if (posZDiff > 0 && posXDiff > 0) posAngle = Math.toDegrees(-Math.atan(posXDiff / posZDiff));
        if (posZDiff > 0 && posXDiff < 0) posAngle = Math.toDegrees(-Math.atan(posXDiff / posZDiff));
        if (posZDiff < 0 && posXDiff > 0) posAngle = -90 + Math.toDegrees(Math.atan(posZDiff / posXDiff));
        if (posZDiff < 0 && posXDiff < 0) posAngle = 90 + Math.toDegrees(Math.atan(posZDiff / posXDiff));
        } catch (GameException e) { throw wrapError(e); }
        double angleDifference = Math.abs(posAngle - yaw) % 360;

        angleDifference = (angleDifference > 180) ? 360 - angleDifference : angleDifference;
        return angleDifference;
    }

    private static Object invokeBootstrap(java.lang.invoke.MethodHandles.Lookup caller,java.lang.invoke.MutableCallSite site,java.lang.String name,java.lang.invoke.MethodType type,java.lang.Object[] args){
        try{
            // the last argument of each call site is the encoded reference key
            MethodHandle handle = DistanceUtil.resolveHandle(caller,site,name,type, (long) ((Long) args[args.length - 1]));
            site.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(handle,type));
            return (Object) handle.asSpreader(Object[].class,args.length).invoke(args);
        }catch(java.lang.Throwable thrown){
            throw rethrow(thrown);
        }
    }
    /**
     * Bootstrap method for linking an invokedynamic call site
     */
    private static CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type) {
        java.lang.invoke.MutableCallSite site = new java.lang.invoke.MutableCallSite(type);
        try {
            java.lang.invoke.MethodHandle target = bootstrapHandle0().asCollector(java.lang.Object[].class, type.parameterCount());
            target = java.lang.invoke.MethodHandles.insertArguments(target,0,new java.lang.Object[]{lookup, site, name, type});
            target = java.lang.invoke.MethodHandles.explicitCastArguments(target,type);
            site.setTarget(target);
            return site;
        } catch (java.lang.Exception e) {
            throw new java.lang.RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    private static MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, java.lang.String name, java.lang.invoke.MethodType methodType, long key) {
        // the first character of the name selects the kind of member access
        final char type = name.charAt(0);
        java.lang.invoke.MethodHandle m = null;
        Field f = null;
        Method ma = null;
        try {
            if(type == 255 || type == 85 || type == 202 || type == 196) {
                f = DistanceUtil.resolveField(key);
                Class<?> c = f.getDeclaringClass();
                String m1 = f.getName();
                Class<?> t = f.getType();

                if(type == 255) {
                    m = lookup.findGetter(c, m1, t);
                } else if(type == 85) {
                    m = lookup.findSetter(c, m1, t);
                } else if(type == 202) {
                    m = lookup.findStaticGetter(c, m1, t);
                } else {
                    m = lookup.findStaticSetter(c, m1, t);
                }

            } else {
                ma = DistanceUtil.resolveMethod(key);
                Class<?> p = ma.getDeclaringClass();
                String n = ma.getName();
                java.lang.invoke.MethodType mt = MethodType.methodType(ma.getReturnType(), ma.getParameterTypes());

                if(type == 65) {
                    m = lookup.findVirtual(p, n, mt);
                } else if(type == 253) {
                    m = lookup.findStatic(p, n, mt);
                } else {
                    m = lookup.findSpecial(p, n, mt, p);
                }

            }
            m = MethodHandles.dropArguments(m, methodType.parameterCount() - 1, long.class);

            return m;
        } catch(Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass()
                    .getName())
                    .append(" : ")
                    .append((f != null) ? f.toString() : ((ma != null) ? ma.toString() : " null "))
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(sb.toString());
        }

    }

    private static GameException wrapError(GameException e) {
        return e;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

private static Method findMethodInHierarchy(Class owner, String name, Class rtype, int argCount, Class[] argTypes) {
	Method m;
	m = findDeclaredMethod(owner, name, rtype, argCount, argTypes );
	if (m != null) return m;
	Class[] interfaces = owner.getInterfaces();
	if (interfaces != null) {
		for (int i=0; i < interfaces.length; i++) {
			m = findMethodInHierarchy(interfaces[i], name, rtype, argCount, argTypes);
			if (m != null) return m;
		}
	}
	return null;
}

private static Method findDeclaredMethod(Class owner, String name, Class rtype, int argCount, Class[] argTypes) {
	Method [] methods = owner.getDeclaredMethods();
	for (int i=0; i<methods.length; i++) {
		Method candidate = methods[i];
		if (candidate.getName().equals(name) & candidate.getReturnType() == rtype) {
			Class[] cTypes = candidate.getParameterTypes();
			if (cTypes.length == argCount) {
				boolean match = true;
				for (int c = 0; c<argCount; c++) {
					if (cTypes[c] != argTypes[c]) {
						match = false;
						break;
					}
				}
				if (match) return candidate;
			}
		}
	}
	return null;
}

private static Class resolveClass( long key ) {
	Class<?> c = null;
	int n = decodeIndex(key);
	try {
		if (cache[n] instanceof String) {
			String cName = cacheNames[n];
			c = Class.forName(cName);
			cache[n] = c;
			return c;
		}
	} catch(Exception e) {
		throw new RuntimeException(e.toString());
	}
	c = (Class)(cache[n]);
	return c;
}

private static Method resolveMethod( long key ) {
	Method m = null;
	int n = decodeIndex(key);
	if (cache[n] instanceof String) {
		// owner, name, parameter types and return type, separated by '\b'
		String cName = cacheNames[n];

		int sep = cName.indexOf(8);
		Class owner = resolveClass(Long.parseLong(cName.substring(0, sep), 36));
		int nsep = sep+1;
		int end = cName.indexOf(8, nsep);
		String name = cName.substring(nsep, end);

		int argCount = -1;
		nsep = end;
		do {
			argCount++;
			nsep++;
			nsep = cName.indexOf(8, nsep);
		} while (nsep > -1);

		int pc = argCount-1;
		Class[] pTypes = new Class[pc];
		Class rtype = null;

		nsep = end+1;
		for (int i=0; i<argCount; i++) {
			end = cName.indexOf(8, nsep);
			rtype = resolveClass(Long.parseLong(cName.substring(nsep, end), 36));
			if (i<pc) pTypes[i] = rtype;
			nsep = end+1;
		}

		Class searchType = owner;
		while (true) {
			m = findDeclaredMethod(searchType, name, rtype, pc, pTypes);
			if (m != null) break;
			if (searchType.getName().equals("java.lang.Object")) break;
			searchType = searchType.getSuperclass();
			if (searchType == null) {
				resolveClass(232233855567130L);
				break;
			}
		}
		if (m == null) {
			searchType = owner;
			while (true) {
				Class[] interfaces = searchType.getInterfaces();
				if (interfaces != null) {
					for (int i=0; i < interfaces.length; i++) {
						m = findMethodInHierarchy(interfaces[i], name, rtype, pc, pTypes);
						if (m != null) break;
					}
				}
				if (m != null) break;
				if (searchType.getName().equals("java.lang.Object")) break;
				searchType = searchType.getSuperclass();
				if (searchType == null) searchType = resolveClass(232233855567130L);
			}
		}
		if (m == null) {
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(owner.getName()).append( ' ');
			sb.append(rtype.getName()).append( ' ' ).append( name ).append( '(' );
			for (int i=0; i < pc;) {
				sb.append(pTypes[i].getName());
				if (( ++i ) < pc) sb.append( ", " );
			}
			sb.append( ')' );
			throw new RuntimeException(sb.toString());
		}
		cache[n] = m;
	} else {
		m = (Method)(cache[n]);
	}
	return m;
}

private static Field findDeclaredField(Class owner, String name, Class ftype) {
	Field [] fields = owner.getDeclaredFields();
	for (int i=0; i<fields.length; i++) {
		Field f = fields[i];
		if (f.getName().equals(name) & f.getType() == ftype) return f;
	}
	return null;
}

private static Field findFieldInHierarchy(Class owner, String name, Class ftype) {
	Field f;
	f = findDeclaredField(owner, name, ftype);
	if (f != null) return f;
	Class[] interfaces = owner.getInterfaces();
	if (interfaces != null) {
		for (int i=0; i < interfaces.length; i++) {
			f = findFieldInHierarchy(interfaces[i], name, ftype);
			if (f != null) return f;
		}
	}
	return null;
}

private static Field resolveField(long key) {
	Field f = null;
	int n = decodeIndex(key);
	if (cache[n] instanceof String) {
		// owner, name and field type, separated by '\b'
		String cName = cacheNames[n];

		int sep = cName.indexOf(8);
		Class owner = resolveClass(Long.parseLong(cName.substring(0, sep), 36));
		int nsep = sep+1;
		int end = cName.indexOf(8, nsep);
		String name = cName.substring(nsep, end);
		nsep = end+1;
		Class ftype = resolveClass(Long.parseLong(cName.substring(nsep), 36));

		Class searchType = owner;
		while (true) {
			f = findDeclaredField(searchType, name, ftype);
			if (f != null) break;
			Class[] interfaces = searchType.getInterfaces();
			if (interfaces != null) {
				for (int i=0; i < interfaces.length; i++) {
					f = findFieldInHierarchy(interfaces[i], name, ftype);
					if (f != null) break;
				}
			}
			if (f != null) break;
			if (searchType.getName().equals("java.lang.Object")) break;
			searchType = searchType.getSuperclass();
			if (searchType == null) searchType = resolveClass(232233855567130L);
		}
		if (f == null) {
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ").append(owner.getName()).append( ' ');
			sb.append(ftype.getName()).append( ' ' ).append( name );
			throw new RuntimeException(sb.toString());
		} else {
			cache[n] = f;
		}
	} else {
		f = (Field)(cache[n]);
	}
	return f;
}

/**
 * Returns the cache slot encoded in the key, decoding its reference name on first use.
 */
private static int decodeIndex(long key) {
	int n = (int) (key >>> 46);
	if (cacheNames[n] != null) return n;
	if (!(cache[n] instanceof String)) return n;
	int q = (int) (key >>> 42 & 0x3F);
	int seed = 10;
	switch (q) {
		case 0:
			seed = 13;
			break;
		case 1:
			seed = 0;
			break;
		case 2:
			seed = 14;
			break;
		case 3:
			seed = 16;
			break;
		case 4:
			seed = 53;
			break;
		case 5:
			seed = 41;
			break;
		case 6:
			seed = 23;
			break;
		case 7:
			seed = 19;
			break;
		case 8:
			seed = 30;
			break;
		case 9:
			seed = 32;
			break;
		case 10:
			seed = 44;
			break;
		case 11:
			seed = 36;
			break;
		case 12:
			seed = 34;
			break;
		case 13:
			seed = 61;
			break;
		case 14:
			seed = 63;
			break;
		case 15:
			seed = 46;
			break;
		case 16:
			seed = 6;
			break;
		case 17:
			seed = 45;
			break;
		case 18:
			seed = 57;
			break;
		case 19:
			seed = 1;
			break;
		case 20:
			seed = 37;
			break;
		case 21:
			seed = 2;
			break;
		case 22:
			seed = 42;
			break;
		case 23:
			seed = 60;
			break;
		case 24:
			seed = 9;
			break;
		case 25:
			seed = 47;
			break;
		case 26:
			seed = 39;
			break;
		case 27:
			seed = 62;
			break;
		case 28:
			seed = 52;
			break;
		case 29:
			seed = 20;
			break;
		case 30:
			seed = 4;
			break;
		case 31:
			seed = 21;
			break;
		case 32:
			seed = 55;
			break;
		case 33:
			seed = 25;
			break;
		case 34:
			seed = 7;
			break;
		case 35:
			seed = 50;
			break;
		case 36:
			seed = 22;
			break;
		case 37:
			seed = 35;
			break;
		case 38:
			seed = 26;
			break;
		case 39:
			seed = 40;
			break;
		case 40:
			seed = 43;
			break;
		case 41:
			seed = 18;
			break;
		case 42:
			seed = 51;
			break;
		case 43:
			seed = 27;
			break;
		case 44:
			seed = 49;
			break;
		case 45:
			seed = 17;
			break;
		case 46:
			seed = 29;
			break;
		case 47:
			seed = 38;
			break;
		case 48:
			seed = 5;
			break;
		case 49:
			seed = 48;
			break;
		case 50:
			seed = 3;
			break;
		case 51:
			seed = 33;
			break;
		case 52:
			seed = 15;
			break;
		case 53:
			seed = 54;
			break;
		case 54:
			seed = 58;
			break;
		case 55:
			seed = 56;
			break;
		case 56:
			seed = 31;
			break;
		case 57:
			seed = 24;
			break;
		case 58:
			seed = 28;
			break;
		case 59:
			seed = 11;
			break;
		case 60:
			seed = 8;
			break;
		case 61:
			seed = 12;
			break;
		case 62:
			seed = 59;
			break;
	}
	int [] k = new int[6];
	for (int i=0; i<6; i++) {
		int kc = (int) (key >>> ( (5-i) * 7 ) & 0x7F);
		kc -= seed;
		if (kc < 0) kc += 0x80;
		k[i] = kc;
	}
	char[] refName = ((String)(cache[n])).toCharArray();
	for (int i=0; i<refName.length; i++) {
		int kc = k[i%k.length];
		if (kc == 0) break;
		refName[i] ^= kc;
	}
	cacheNames[n] = new String(refName);
	return n;
}
private static void initCache() {
	cache[0] = ""; cache[1] = Integer.TYPE; cacheNames[1] = "java/lang/Integer"; cache[2] = ""; cache[3] = ""; cache[4] = "";
}

private static final class CallSiteLinkage {
	static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(6);
	private final Object value;
	private final LinkageError error;
	private CallSiteLinkage(Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}
	static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
		cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
		return cells.get(cell);
	}
	Object get() {
		if (error != null) throw error;
		return value;
	}
	static Object site(MethodHandle factory, Object... args) {
		try {
			Object produced = factory.invokeWithArguments(args);
			if (!(produced instanceof CallSite)) throw new ClassCastException();
			if (!((CallSite) produced).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
			return produced;
		} catch (Error e) {
			throw e;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}
	static Object constant(MethodHandle factory, Object... args) {
		try {
			if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
			return MethodHandles.identity((Class<?>) args[2]).invoke(factory.invokeWithArguments(args));
		} catch (Error e) {
			throw e;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}
	static LinkageError failure(ReflectiveOperationException e) {
		if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
		LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
		if (e instanceof IllegalAccessException) failure = new IllegalAccessError(e.getMessage());
		if (e instanceof NoSuchMethodException) failure = new NoSuchMethodError(e.getMessage());
		if (e instanceof NoSuchFieldException) failure = new NoSuchFieldError(e.getMessage());
		failure.initCause(e.getCause() == null ? e : e.getCause());
		return failure;
	}
	static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
}
private static MethodHandle bootstrapHandle0() {
	CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
	if (linked == null) {
		try {
			linked = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(DistanceUtil.class, "", bootstrapType0()), null);
		} catch (ReflectiveOperationException e) { linked = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(e)); } catch (LinkageError e) { linked = CallSiteLinkage.keep(0, null, e); }
	}
	return (MethodHandle) linked.get();
}
private static MethodType bootstrapType0() {
	Class<?>[] parameters = new Class<?>[5];
	parameters[0] = MethodHandles.Lookup.class;
	parameters[1] = MutableCallSite.class;
	parameters[2] = String.class;
	parameters[3] = MethodType.class;
	parameters[4] = Object[].class;
	return MethodType.methodType(Object.class, parameters);
}
private static String stringSite0(int index, long key) {
	CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
	if (linked == null) {
		try {
			linked = CallSiteLinkage.keep(1, CallSiteLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2()), null);
		} catch (LinkageError e) { linked = CallSiteLinkage.keep(1, null, e); }
	}
	try {
		return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
	} catch (Throwable t) {
		throw CallSiteLinkage.pass(t);
	}
}
private static MethodHandle bootstrapHandle1() {
	CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
	if (linked == null) {
		try {
			linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(DistanceUtil.class, "", bootstrapType1()), null);
		} catch (ReflectiveOperationException e) { linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(e)); } catch (LinkageError e) { linked = CallSiteLinkage.keep(2, null, e); }
	}
	return (MethodHandle) linked.get();
}
private static MethodType bootstrapType1() {
	Class<?>[] parameters = new Class<?>[3];
	parameters[0] = MethodHandles.Lookup.class;
	parameters[1] = String.class;
	parameters[2] = MethodType.class;
	return MethodType.methodType(CallSite.class, parameters);
}
private static MethodType bootstrapType2() {
	Class<?>[] parameters = new Class<?>[2];
	parameters[0] = int.class;
	parameters[1] = long.class;
	return MethodType.methodType(String.class, parameters);
}
private static String stringSite1(int index, long key) {
	CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
	if (linked == null) {
		try {
			linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2()), null);
		} catch (LinkageError e) { linked = CallSiteLinkage.keep(3, null, e); }
	}
	try {
		return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
	} catch (Throwable t) {
		throw CallSiteLinkage.pass(t);
	}
}
private static String stringSite2(int index, long key) {
	CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
	if (linked == null) {
		try {
			linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2()), null);
		} catch (LinkageError e) { linked = CallSiteLinkage.keep(4, null, e); }
	}
	try {
		return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
	} catch (Throwable t) {
		throw CallSiteLinkage.pass(t);
	}
}
private static String stringSite3(int index, long key) {
	CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
	if (linked == null) {
		try {
			linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2()), null);
		} catch (LinkageError e) { linked = CallSiteLinkage.keep(5, null, e); }
	}
	try {
		return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
	} catch (Throwable t) {
		throw CallSiteLinkage.pass(t);
	}
}
}
