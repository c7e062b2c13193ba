package app.linkage;

import java.util.List;

public class TraceUtil {

    public static HitResult traceRay(Entity entity, Rotation rotation, double distance) {
        return traceRayFromEye(entity, rotation, distance, false);
    }

    public static HitResult traceRayFromEye(Entity entity, Rotation rotation, double distance, boolean useFixedEyeHeight) {
        Vec3d start;
        if (useFixedEyeHeight) {
            start = getEyePosition(entity);
        } else {
            start = entity.getPositionEyes(1.0F).toVec3d();
        }
        Vec3d direction = new Vec3d(VectorUtil.toDirection(rotation));
        Vec3d end = new Vec3d(start.getX(), start.getY(), start.getZ());
        Vec3d offset = new Vec3d(direction.x * distance, direction.y * distance, direction.z * distance);
        end.add(offset);
        return entity.getWorld().sweep(Vec32.create(start.x, start.y, start.z), Vec32.create(end.x, end.y, end.z), false, false, true, entity);
    }

    public static Vec3d getEyePosition(Entity entity) {
        return new Vec3d(entity.getX(), entity.getY() + 1.54, entity.getZ());
    }

    public static Creature findClosestEntity(Creature source, double range, double maxDistance) {
        float partialTicks = 1.0F;
        Creature closest = null;
        World world = Game.getWorld();
        if (source.isNull() || world.isNull()) {
            return closest;
        }
        float reach = (float) range;
        Vec32 eyes = source.getEyePos(partialTicks);
        double limit = source.rayTrace((double) reach, partialTicks).getHitVec().distanceTo(eyes);
        if (limit > maxDistance) {
            limit = maxDistance;
        }
        Vec32 look = source.getLook(partialTicks);
        Vec32 end = eyes.addComponents(look.getX() * reach, look.getY() * reach, look.getZ() * reach);
        double closestDistance = limit;
        LocalPlayer player = Game.getPlayer();
        for (Object o : world.findEntities(source, source.getBoundingBox().addCoord(look.getX() * reach, look.getY() * reach, look.getZ() * reach).expand(partialTicks, partialTicks, partialTicks))) {
            if (!LinkConfig.targetType.isInstance(o)) {
                continue;
            }
            Creature candidate = new Creature(o);
            if (candidate.equals(player)) continue;
            boolean priority = candidate.isOfType(LinkConfig.priorityType);
            if (candidate.isInvisible() && !priority) continue;
            if (!candidate.canBeCollidedWith()) continue;
            boolean moving = priority && (candidate.getMotionX() != 0.0 || candidate.getMotionY() != 0.0 || candidate.getMotionZ() != 0.0);
            float grow = (float) Math.min(DistanceUtil.distance(source, candidate) / 100.0, 1.0);
            // moving priority targets get a doubled extra margin
            if (moving) {
                grow *= 2.0f;
            }
            float size = candidate.getCollisionBorderSize() + grow;
            AABB box = candidate.getBoundingBox().expand(size, size, size).addCoord(candidate.getMotionX(), candidate.getMotionY(), candidate.getMotionZ());
            HitResult hitResult = box.calculateIntercept(eyes, end);
            if (box.isVecInside(eyes)) {
                if (!(0.0 < closestDistance) && closestDistance != 0.0) continue;
                closest = candidate;
                closestDistance = 0.0;
                continue;
            }
            if (!hitResult.isNotNull()) continue;
            double hitDistance = eyes.distanceTo(hitResult.getHitVec());
            if (!(hitDistance < closestDistance) && closestDistance != 0.0) continue;
            if (candidate.equals(source.getRidingEntity())) {
                if (!candidate.canRiderInteract()) {
                    if (closestDistance != 0.0) continue;
                    closest = candidate;
                    continue;
                }
            }
            closest = candidate;
            closestDistance = hitDistance;
        }
        if (closestDistance < limit && closest != null) {
            return closest.isNull() ? null : closest;
        }
        return null;
    }

    public static Entity findClosestPlayer(Creature source, double range, float border, boolean skipInvisible) {
        float partialTicks = 1.0F;
        Entity closest = null;
        World world = Game.getWorld();
        GameSettings settings = Game.getSettings();
        if (!source.isNotNull() || !world.isNotNull()) {
            return closest;
        }
        Vec32 eyes = source.getEyePos(partialTicks);
        float reach;
        if (settings.hasExtendedReach()) {
            reach = 6.0F;
        } else {
            reach = (float) range;
        }
        double limit;
        if (!settings.hasExtendedReach()) {
            limit = source.rayTrace(4.5 + (reach - 3.0F), partialTicks).getHitVec().distanceTo(eyes);
        } else {
            limit = source.rayTrace((double) reach, partialTicks).getHitVec().distanceTo(eyes);
        }
        if (limit > 6.0) {
            limit = 6.0;
        }
        Vec32 look = source.getLook(partialTicks);
        Vec32 end = eyes.addComponents(look.getX() * reach, look.getY() * reach, look.getZ() * reach);
        double closestDistance = limit;
        float grow = 1.0F;
        List list = world.findEntities(source, source.getBoundingBox().addCoord(look.getX() * reach, look.getY() * reach, look.getZ() * reach).expand(grow, grow, grow));
        for (int i = 0; i < list.size(); ++i) {
            Entity candidate = new Entity(list.get(i));
            if (candidate.equals(Game.getPlayer())) continue;
            if (candidate.isInvisible() && skipInvisible) continue;
            if (candidate.canBeCollidedWith()) {
                float size = candidate.getCollisionBorderSize() + border;
                AABB box = candidate.getBoundingBox().expand(size, size, size);
                HitResult hitResult = box.calculateIntercept(eyes, end);
                if (box.isVecInside(eyes)) {
                    if (!(0.0 < closestDistance) && closestDistance != 0.0) continue;
                    closest = candidate;
                    closestDistance = 0.0;
                    Vec32 hitVec = hitResult.isNull() ? eyes : hitResult.getHitVec();
                    continue;
                }
                if (!hitResult.isNotNull()) continue;
                double hitDistance = eyes.distanceTo(hitResult.getHitVec());
                if (!(hitDistance < closestDistance) && closestDistance != 0.0) continue;
                if (candidate.equals(source.getRidingEntity())) {
                    if (!candidate.canRiderInteract()) {
                        if (closestDistance != 0.0) continue;
                        closest = candidate;
                        hitResult.getHitVec();
                        continue;
                    }
                }
                closest = candidate;
                closestDistance = hitDistance;
                Vec32 hitVec = hitResult.getHitVec();
            }
        }
        if (closestDistance < limit) {
            return closest.isNull() ? null : (closest.isOfType(LinkConfig.targetType) || closest.isOfType(LinkConfig.secondaryType) ? closest : null);
        }
        return null;
    }
}
