/*
 * Follows one entity in the world by its slot index and copies its position into the render state
 * on each update. The held reference is dropped once the entity is removed or on the ground, and
 * update fetches the slot again until an active entity not on the ground appears there; while none
 * is held, or the held one is inactive, the last position stays.
 */
package app.linkage;

import org.jetbrains.annotations.Nullable;

public class TrackedEntity extends SphereRenderState {
   private final int slotIndex;
   @Nullable
   private Long uniqueId;
   @Nullable
   private Entity2 entity;

   private static GameException rethrow(GameException cause) {
      return cause;
   }

   /**
    * Array order is lerped X alt, then lerped Z raised by eye height plus 0.15, then lerped Y;
    * e.g. Z 64 and eye height 1.62 give 65.77.
    */
   public static double[] toPositionArray(Entity2 entity) {
      return new double[]{entity.getLerpedXAlt(), entity.getLerpedZ() + (entity.getEyeHeight() + 0.15), entity.getLerpedY()};
   }

   @Override
   public void update(World world) {
      if (entity != null && (entity.isRemoved() || entity.isOnGround())) {
         entity = null;
      }

      if (entity == null) {
         Entity2 newEntity = world.getEntry(slotIndex);
         if (newEntity != null && newEntity.isActive() && !newEntity.isOnGround()) {
            entity = newEntity;
         }
      }

      if (entity == null) {
         return;
      }

      if (!entity.isActive()) {
         return;
      }

      this.setPosition(toPositionArray(entity));
   }

   @Override
   public LocationData toLocationData() {
      return LocationData.ofEntity(this.uniqueId, this.slotIndex, this.getPosition(), this.getWidth(), this.getHeight());
   }

   public TrackedEntity(Session4 session, @Nullable Long uniqueId, Entity2 entity) {
      super(session, toPositionArray(entity));
      this.uniqueId = uniqueId;
      // The slot index comes from getInvulnerableTime, and update later looks entities up by this
      // value.
      this.slotIndex = entity.getInvulnerableTime();
      this.entity = entity;
      this.setWidth(18.0D);
      this.setHeight(18.0D);
   }

   /**
    * Starts with no entity, so the first update has to find one in the slot.
    */
   public TrackedEntity(Session4 session, @Nullable Long uniqueId, int slotIndex, double[] position) {
      super(session, position);
      this.uniqueId = uniqueId;
      this.slotIndex = slotIndex;
      this.setWidth(18.0D);
      this.setHeight(18.0D);
   }
}
