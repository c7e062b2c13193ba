/*
 * Describes a location as one of three kinds (a block with integer coordinates, a free position
 * with double coordinates, or an entity with an id, an optional user id and double coordinates)
 * and reads or writes it through a PacketBuffer. The static factories choose the kind, and only
 * that kind's fields are set while the rest stay null. The buffer constructor and write must use
 * the same field order for each kind, because the reader relies on the kind tag written first.
 */
package app.linkage;

import org.jetbrains.annotations.Nullable;

public class LocationData {
   @Nullable
   private Double posY;
   private final PositionType type;
   @Nullable
   private Double posZ;
   @Nullable
   private Double posX;
   @Nullable
   private Integer blockZ;
   @Nullable
   private Long entityUserId;
   @Nullable
   private Integer entityId;
   @Nullable
   private Integer blockX;
   @Nullable
   private Integer blockY;

   @Nullable
   public Double getPosY() {
      return this.posY;
   }

   @Nullable
   public Long getEntityUserId() {
      return this.entityUserId;
   }

   public static LocationData ofBlock(int x, int y, int z) {
      return new LocationData(x, y, z);
   }

   @Nullable
   public Double getPosZ() {
      return this.posZ;
   }

   @Nullable
   public Integer getBlockY() {
      return this.blockY;
   }

   public static LocationData ofPosition(double x, double y, double z) {
      return new LocationData(x, y, z);
   }

   LocationData(int x, int y, int z) {
      this.type = PositionType.BLOCK;
      this.blockX = x;
      this.blockY = y;
      this.blockZ = z;
   }

   /**
    * Reads the kind tag first, then only that kind's fields, in the order write emits them; a tag
    * that matches none of the three branches reads nothing more and leaves every coordinate null.
    */
   public LocationData(PacketBuffer buf) {
      this.type = buf.readEnum(PositionType.class);
      if(this.type == PositionType.POSITION) {
         this.posX = buf.readDouble();
         this.posY = buf.readDouble();
         this.posZ = buf.readDouble();
      } else if(this.type == PositionType.BLOCK) {
         this.blockX = buf.readInt();
         this.blockY = buf.readInt();
         this.blockZ = buf.readInt();
      } else if(this.type == PositionType.ENTITY) {
         this.entityId = buf.readInt();
         this.entityUserId = buf.readLong();
         // -1 on the wire stands for a missing user id
         if(this.entityUserId.longValue() == -1L) {
            this.entityUserId = null;
         }

         this.posX = buf.readDouble();
         this.posY = buf.readDouble();
         this.posZ = buf.readDouble();
      }

   }

   @Nullable
   public Double getPosX() {
      return this.posX;
   }

   /**
    * Entity locations carry coordinates too, so getPosX, getPosY and getPosZ return non-null
    * values for both POSITION and ENTITY.
    */
   LocationData(@Nullable Long entityUserId, int entityId, double x, double y, double z) {
      this.type = PositionType.ENTITY;
      this.entityUserId = entityUserId;
      this.entityId = Integer.valueOf(entityId);
      this.posX = Double.valueOf(x);
      this.posY = Double.valueOf(y);
      this.posZ = Double.valueOf(z);
   }

   @Nullable
   public Integer getEntityId() {
      return this.entityId;
   }

   LocationData(double x, double y, double z) {
      this.type = PositionType.POSITION;
      this.posX = Double.valueOf(x);
      this.posY = Double.valueOf(y);
      this.posZ = Double.valueOf(z);
   }

   public static LocationData ofEntity(@Nullable Long entityUserId, int entityId, double x, double y, double z) {
      return new LocationData(entityUserId, entityId, x, y, z);
   }

   /**
    * Writes the kind tag, then that kind's fields; for ENTITY the order is id, user id, x, y, z,
    * matching the buffer constructor.
    */
   public void write(PacketBuffer buf) {
      buf.writeEnum(this.type);
      if(this.type == PositionType.POSITION) {
         assert this.posX != null & this.posY != null & this.posZ != null;

         buf.writeDouble(this.posX.doubleValue());
         buf.writeDouble(this.posY.doubleValue());
         buf.writeDouble(this.posZ.doubleValue());
      } else if(this.type == PositionType.BLOCK) {
         assert this.blockX != null & this.blockY != null & this.blockZ != null;

         buf.writeInt(this.blockX.intValue());
         buf.writeInt(this.blockY.intValue());
         buf.writeInt(this.blockZ.intValue());
      } else if(this.type == PositionType.ENTITY) {
         assert this.entityId != null & this.posX != null & this.posY != null & this.posZ != null;

         buf.writeInt(this.entityId.intValue());
         // A null user id is written as -1; because the reader maps -1 back to null, an explicit
         // user id of -1 also comes back as null.
         buf.writeLong(this.entityUserId == null?-1L:this.entityUserId.longValue());
         buf.writeDouble(this.posX.doubleValue());
         buf.writeDouble(this.posY.doubleValue());
         buf.writeDouble(this.posZ.doubleValue());
      }

   }

   @Nullable
   public Integer getBlockZ() {
      return this.blockZ;
   }

   public PositionType getType() {
      return this.type;
   }

   @Nullable
   public Integer getBlockX() {
      return this.blockX;
   }
}
