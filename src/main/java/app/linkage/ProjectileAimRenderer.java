/*
 * Draws the predicted flight path of a bow arrow or thrown item each 3D render frame. render steps
 * a drag-and-gravity motion model for up to 101 steps and stops at the first block or entity hit.
 * It uses getCollisionBoxes to gather nearby entities on each step, then draws a small cross with
 * renderAxes at the final point, coloured by what was hit. hitLastFrame carries across frames, so
 * the path colour shows the previous frame's outcome. The rest of the class links members at run
 * time: string helpers obtain call sites through a bootstrap handle, and the first call through a
 * site resolves a field or method from an encoded key via decodeString, resolveClass, resolveField
 * or resolveMethod. Results are cached in bootstrapArgs, classNames and Linkage.cells.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

/**
 * Render module with three colour settings and one toggle; hitLastFrame is the only value carried
 * from one frame to the next.
 */
public class ProjectileAimRenderer extends Module2 {
   private final ColorSetting whiteColor;
   /**
    * Set when the previous frame's simulated path ended on an entity; render reads it to pick red
    * over white for the path, then clears it and sets it again during the step loop.
    */
   private boolean hitLastFrame;
   private final ColorSetting blueColor;
   private final BooleanSetting useKey;
   /**
    * Supplies the interpolated viewer coordinates; both the launch point and every drawn vertex
    * are measured relative to them.
    */
   private final Renderer viewer;
   private final ColorSetting redColor;

   /**
    * Per-slot link state: a slot holds a String while unresolved and is overwritten by the
    * resolved Class, Field or Method, which later calls return directly.
    */
   private static final Object[] bootstrapArgs = new Object[5];
   /**
    * Decoded text per slot, filled once by decodeString; a non-null entry means that slot needs no
    * further decoding.
    */
   private static final String[] classNames = new String[5];

   static {
      // Slot 1 starts already resolved to int with its name present, so decodeString and
      // resolveClass return it without work; the other slots start as strings.
      bootstrapArgs[0] = "";
      bootstrapArgs[1] = Integer.TYPE;
      classNames[1] = "java/lang/Integer";
      bootstrapArgs[2] = "";
      bootstrapArgs[3] = "";
      bootstrapArgs[4] = "";
   }

   /**
    * Reports whether any block of the given material lies in the block cells the box covers, with
    * a partial-height test per cell; returns false early when fillRegion reports false.
    */
   public boolean collidesWithBlocks(BoundingBox box, FlagHandle material) {
      int minX = MathUtil.floor(box.getMinX());
      // Upper bounds are exclusive and use floor(max + 1), so the cell holding the max edge is
      // scanned: a max of 10.5 gives 11 and the loop stops at 10, and a max of exactly 10.0 also
      // gives 11, so a touching cell is included.
      int maxX = MathUtil.floor(box.getMaxX() + 1.0d);
      int minY = MathUtil.floor(box.getMinY());
      int maxY = MathUtil.floor(box.getMaxY() + 1.0d);
      int minZ = MathUtil.floor(box.getMinZ());
      int maxZ = MathUtil.floor(box.getMaxZ() + 1.0d);
      try {
         if (!StateFacade.getTargetView().fillRegion(minX, minY, minZ, maxX, maxY, maxZ)) {
            return false;
         }
      } catch (GameException e) {
         throw passThrough(e);
      }
      boolean collides = false;
      Vector32.create(0.0d, 0.0d, 0.0d);
      for (int x = minX; x < maxX; x++) {
         for (int y = minY; y < maxY; y++) {
            for (int z = minZ; z < maxZ; z++) {
               ServiceHandle state = StateFacade.getTargetView().getState(x, y, z);
               try {
                  // Cells that are empty or hold a different material are skipped; the material
                  // test compares handles by reference.
                  if (!state.isPresent() || state.toHandle() != material) {
                     continue;
                  }
               } catch (GameException e) {
                  throw passThrough(e);
               }
               // A cell counts when the integer top bound reaches the cell top minus the height
               // fraction from getCount; a match sets the flag but the loops keep running, so the
               // whole range is scanned.
               if ((double) maxY >= y + 1 - LiquidUtil.getHeightPercent(StateFacade.getTargetView().getCount(x, y, z))) {
                  collides = true;
               }
            }
         }
      }
      return collides;
   }

   /**
    * Draws a flat plus sign of four 0.25-long segments from the origin along -X, -Z, +X and +Z in
    * GL_LINES mode, so it lands wherever the caller's translate and rotate put it; render uses it
    * as the landing marker.
    */
   public void renderAxes() {
      GL11.glBegin(1);
      GL11.glVertex3d(-0.25d, 0.0d, 0.0d);
      GL11.glVertex3d(0.0d, 0.0d, 0.0d);
      GL11.glVertex3d(0.0d, 0.0d, -0.25d);
      GL11.glVertex3d(0.0d, 0.0d, 0.0d);
      GL11.glVertex3d(0.25d, 0.0d, 0.0d);
      GL11.glVertex3d(0.0d, 0.0d, 0.0d);
      GL11.glVertex3d(0.0d, 0.0d, 0.25d);
      GL11.glVertex3d(0.0d, 0.0d, 0.0d);
      GL11.glEnd();
   }

   /**
    * Registers one toggle, off by default, and three colours defaulting to red, blue and white;
    * addSettings receives them in white, red, blue, toggle order. The labels come from the
    * siteString helpers, so the first construction links their call sites.
    */
   public ProjectileAimRenderer() {
      super(Strings.get(2607), -16535661, Category.RENDER, Strings.get(2608));
      this.useKey = BooleanSetting.createLabeled(this, siteString0(2609, 309125191896128L), false, siteString1(2610, 309125191896128L));

      this.redColor = ColorSetting.create(this, siteString2(2611, 309125191896128L), new Color(255, 0, 0, 255));
      this.blueColor = ColorSetting.create(this, siteString3(2612, 309125191896128L), new Color(0, 0, 255, 255));
      this.whiteColor = ColorSetting.create(this, siteString4(2613, 309125191896128L), new Color(255, 255, 255));
      this.addSettings(this.whiteColor, this.redColor, this.blueColor, this.useKey);
      // Fetched once here; render reads the interpolated position from it on every frame.
      this.viewer = StateFacade.getAttribState();
   }

   @Override
   public void render(Render3DEvent event) {
       // The same cached handle is later passed to the block sweep and to entity gathering.
       Parameter player = StateFacade.getCachedHandle();
       double renderYOffset = 0.0d;
       // For version 35 and above, every drawn vertex and the marker are shifted down by 1.6.
       if (VersionInfo.getVersion() >= 35) {
           renderYOffset = -1.6d;
       }
       // Nothing is drawn when the hand is empty or holds anything other than the four listed item
       // kinds.
       if (player.getHeldItem().isPresent()) {
           ItemStack item = player.getHeldItem().get();
           try {
               if (!item.isOf(Settings3.BOW) &&
                       !item.isOf(Settings3.SNOWBALL) &&
                       !item.isOf(Settings3.EGG) &&
                       !item.isOf(Settings3.ENDER_PEARL)) {
                   return;
               }
           } catch (GameException e) {
               throw passThrough(e);
           }

           // True only for the bow; it selects the charge-based speed, gravity 0.05 and box
           // half-width 0.3, against a fixed speed, gravity 0.03 and 0.25 for thrown items.
           boolean charging = item.isOf(Settings3.BOW);

           // Launch point: the viewer position nudged 0.16 sideways by the yaw, with degrees
           // turned to radians by /180*π. y comes from getInterpZ and z from getInterpY; the
           // vertex code below uses the same pairing, so both places must change together.
           double x = viewer.getInterpX() - MathUtil.cos(player.getYaw() / 180.0f * 3.1415927f) * 0.16f;
           double y = viewer.getInterpZ() + player.getEyeHeight() - 0.1f;
           double z = viewer.getInterpY() - MathUtil.sin(player.getYaw() / 180.0f * 3.1415927f) * 0.16f;

           // Direction from yaw and pitch. The shared 1.0 or 0.4 factor scales all three
           // components equally, so the normalisation below cancels it and only the direction
           // survives.
           double motionX = -MathUtil.sin(player.getYaw() / 180.0f * 3.1415927f) *
                   MathUtil.cos(player.getPitch() / 180.0f * 3.1415927f) *
                   (charging ? 1.0 : 0.4);

           double motionY = -MathUtil.sin(player.getPitch() / 180.0f * 3.1415927f) *
                   (charging ? 1.0 : 0.4);

           double motionZ = MathUtil.cos(player.getYaw() / 180.0f * 3.1415927f) *
                   MathUtil.cos(player.getPitch() / 180.0f * 3.1415927f) *
                   (charging ? 1.0 : 0.4);

           // Counter value for thrown items, and for an idle bow when the toggle is on; it gives t
           // = (72000 - 40)/20 = 3598, which clamps to full charge.
           int i = 40;

           // Without the setting, a bow is only traced while it is being drawn.
           if (!useKey.compute() && player.getItemInUseCount() <= 0 && charging) {
               return;
           }

           // While a bow is drawn, its use counter replaces 40.
           if (player.getItemInUseCount() > 0 && charging) {
               i = player.getItemInUseCount();
           }

           // Charge from draw time t = (72000 - counter)/20, eased as (t² + 2t)/3. Example:
           // counter 71990 gives t = 0.5 and charge (0.25 + 1.0)/3 ≈ 0.417; counter 71999 gives t
           // = 0.05 and about 0.034, below 0.1, so nothing is drawn.
           float charge = (72000 - i) / 20.0f;
           charge = (charge * charge + charge * 2.0f) / 3.0f;

           if (charge < 0.1) return;
           // Clamps to 1, so any counter of 71980 or less (t ≥ 1) counts as a full draw.
           if (charge > 1.0f) charge = 1.0f;

           GlDraw.getScaledHeight();

           // GL state is changed from here on; every path after this point reaches the restore
           // steps at the end, and any new early return must too.
           RenderUtil.prepare();

           StateFacade.getSizeView().begin(0.0d);

           // Records depth test (2929), 2D texturing (3553) and blending (3042) so they can be put
           // back after drawing.
           boolean depthEnabled = GL11.glIsEnabled(2929);
           boolean texEnabled = GL11.glIsEnabled(3553);
           boolean blendEnabled = GL11.glIsEnabled(3042);

           if (depthEnabled) GL11.glDisable(2929);
           if (texEnabled) GL11.glDisable(3553);

           // Line smoothing on, with source-alpha, one-minus-source-alpha blending.
           GL11.glEnable(2848);
           GL11.glBlendFunc(770, 771);
           if (!blendEnabled) GL11.glEnable(3042);

           float magnitude = MathUtil.sqrt(motionX * motionX + motionY * motionY + motionZ * motionZ);
           motionX /= magnitude;
           motionY /= magnitude;
           motionZ /= magnitude;

           // Sets the initial speed: 1.5 for thrown items, and charge × 3 for a bow, so charge
           // 0.417 gives 1.25 per step and full charge gives 3.0.
           motionX *= (charging ? charge * 2.0f : 1.0f) * 1.5d;
           motionY *= (charging ? charge * 2.0f : 1.0f) * 1.5d;
           motionZ *= (charging ? charge * 2.0f : 1.0f) * 1.5d;

           GL11.glLineWidth(1.5f);
           // GL_LINE_STRIP (3): each vertex emitted in the loop joins the previous one into a
           // single path.
           GL11.glBegin(3);

           boolean hit = false;
           boolean hitPlayer = false;

           // Starts empty and is replaced by the block or entity hit that ends the loop.
           HitResult landing = new HitResult(null);

           // Half-width of the projectile's own box, used only to size the entity search.
           float size = (float) (charging ? 0.3 : 0.25);

           if (hitLastFrame) {
               GlDraw.setColor(redColor.getColorValue());
           } else {
               GlDraw.setColor(whiteColor.getColorValue());
           }

           // Cleared before the loop so that, when the next frame reads it, it reflects only this
           // frame's result.
           hitLastFrame = false;

           // At most 101 steps (0 through 100); the loop ends after the first step in which
           // anything is hit.
           for (int ticks = 0; ticks <= 100 && !hit; ticks++) {

               Vector32 start = Vector32.create(x, y, z);
               Vector32 end = Vector32.create(x + motionX, y + motionY, z + motionZ);

               // Block sweep along this step's segment, from the current position to position plus
               // motion.
               HitResult blockTrace =
                       StateFacade.getTargetView().sweep(start, end, false, true, false,
                               StateFacade.getCachedHandle());

               // A second pair of vectors for the same segment, used by the entity intercepts.
               Vector32 startVec = Vector32.create(x, y, z);
               Vector32 endVec = Vector32.create(x + motionX, y + motionY, z + motionZ);

               try {
                   // For version 35 and above, a present result also needs a type other than miss
                   // to count as a hit; below that, presence alone counts.
                   if (VersionInfo.getVersion() >= 35) {
                       if (blockTrace.isPresent() && !blockTrace.getType().equals(Kind2.miss())) {
                           hit = true;
                           landing = blockTrace;
                       }
                   } else if (blockTrace.isPresent()) {
                       hit = true;
                       landing = blockTrace;
                   }
               } catch (GameException e) { throw passThrough(e); }

               // Search volume: the projectile box, stretched along this step's motion and grown
               // by 1 on every side, so entities near the segment are gathered.
               BoundingBox box =
                       BoundingBox.create(x - size, y - size, z - size, x + size, y + size, z + size)
                               .addCoord(motionX, motionY, motionZ)
                               .expand(1.0d, 1.0d, 1.0d);

               List collisions = getCollisionBoxes(box);

               for (int i1 = 0; i1 < collisions.size(); i1++) {
                   Entity2 entity2 = new Entity2(collisions.get(i1));

                   try {
                       if (!entity2.canBeCollidedWith() || entity2 == player) {
                           continue;
                       }
                   } catch (GameException e) { throw passThrough(e); }

                   float border = 0.3F;

                   // Each candidate box is grown by 0.3 before the intercept. An entity hit is
                   // checked after the block sweep, so it overrides a block hit from the same step
                   // and decides the landing and the marker colour.
                   BoundingBox entityBox =
                           entity2.getBoundingBox().expand(border, border, border);

                   HitResult entityTrace =
                           entityBox.intercept(startVec, endVec);

                   if (entityTrace.isPresent()) {
                       hit = true;
                       hitPlayer = true;
                       landing = entityTrace;
                   }
               }

               try {
                   // Records the entity hit for the next frame's path colour.
                   if (hit && hitPlayer) {
                       hitLastFrame = true;
                   }
               } catch (GameException e) { throw passThrough(e); }

               // Advances after the checks, so the step that hits still moves and emits its
               // vertex; the path and marker end at that step's end point, not at the intercept
               // point.
               x += motionX;
               y += motionY;
               z += motionZ;

               // Drag removes 1% per step on every axis, then gravity is taken off Y: 0.05 for a
               // bow, 0.03 otherwise. Example: a thrown item moving 1.5 horizontally moves 1.485
               // on the next step.
               float drag = 0.99f;
               motionX *= drag;
               motionY *= drag;
               motionZ *= drag;

               motionY -= (charging ? 0.05 : 0.03);

               // Vertices are viewer-relative, with the same axis pairing as the launch point plus
               // the version offset; the first vertex is already one step past the launch point.
               GL11.glVertex3d(
                       x - viewer.getInterpX(),
                       y - viewer.getInterpZ() + renderYOffset,
                       z - viewer.getInterpY()
               );
           }

           try {
               GL11.glEnd();

               // Depth and blend are turned off before the marker is drawn.
               GL11.glDisable(2929);
               GL11.glDisable(3042);

               // Moves the origin to the final simulated position so that renderAxes draws the
               // marker there.
               GL11.glTranslated(
                       x - viewer.getInterpX(),
                       y - viewer.getInterpZ() + renderYOffset,
                       z - viewer.getInterpY()
               );

               // When a landing result exists, or on version 35 and above when it is a miss, the
               // marker is turned to the hit face and recoloured: blue for an entity, white
               // otherwise. In other cases it keeps the path colour.
               if (landing.isPresent() ||
                       (VersionInfo.getVersion() >= 35 && landing.getType().equals(Kind2.miss()))) {

                   // Turns the marker to lie flat on the face that was hit.
                   switch (landing.getSide()) {
                       case 2:
                       case 3:
                           GL11.glRotatef(90.0F, 1.0F, 0.0F, 0.0F);
                           break;
                       case 4:
                       case 5:
                           GL11.glRotatef(90.0F, 0.0F, 0.0F, 1.0F);
                           break;
                   }

                   if (hitPlayer) {
                       GlDraw.setColor(blueColor.getColorValue());
                   } else {
                       GlDraw.setColor(whiteColor.getColorValue());
                   }
               }
           } catch (GameException e) {
               throw passThrough(e);
           }

           renderAxes();

           GL11.glDisable(2848);

           // Depth and texture return to their recorded states; blend is turned off again when it
           // was off before.
           if (depthEnabled) GL11.glEnable(2929);
           if (texEnabled) GL11.glEnable(3553);
           if (!blendEnabled) GL11.glDisable(3042);

           StateFacade.getSizeView().end(0.0d);

           GlDraw.getScaledWidth();

           // Pops the current matrix, which discards the marker's translate and rotate.
           GL11.glPopMatrix();
       }
   }

    /**
     * Gathers entities from every chunk column the region's selection contains whose 16-block span
     * overlaps the box widened by 2 on X and Z, all appended to one list; the list is empty when
     * no column qualifies. Example: minX 30 and maxX 35 give columns floor(28/16) = 1 through
     * floor(37/16) = 2.
     */
    public List getCollisionBoxes(BoundingBox box) {
         ArrayList list = new ArrayList();
         int minChunkX = MathUtil.floor((box.getMinX() - 2.0d) / 16.0d);
         int maxChunkX = MathUtil.floor((box.getMaxX() + 2.0d) / 16.0d);
         int minChunkZ = MathUtil.floor((box.getMinZ() - 2.0d) / 16.0d);
         int maxChunkZ = MathUtil.floor((box.getMaxZ() + 2.0d) / 16.0d);
         RegionHandle region = StateFacade.getTargetView();
         for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                try {
                    if (region.getSelection().contains(chunkX, chunkZ)) {
                        region.getSpan(chunkX, chunkZ).collectEntities(StateFacade.getCachedHandle(), box, list, null);
                    }
                } catch (GameException e) {
                    throw passThrough(e);
                }
            }
         }
         return list;
    }

    /**
     * Returns its argument unchanged, so call sites can write throw passThrough(e) to rethrow the
     * same exception.
     */
    private static GameException passThrough(GameException e) {
        return e;
    }

    /**
     * Depth-first: the owner's own declared fields, then each interface in declaration order,
     * recursively; superclasses are not visited here, as resolveField walks them itself.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces;
        if ((interfaces = owner.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldInHierarchy(interfaces[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Linear scan of declared fields. A match needs the exact name and the exact field type
     * compared by identity, so a subtype or boxed type does not match. Returns null when nothing
     * matches.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields;
        int count = (fields = owner.getDeclaredFields()).length;
        int i = 0;
        while (true) {
            if (i >= count) {
                return null;
            }
            Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
            i++;
        }
    }

    // Resolves a field from its encoded owner, name and type, searching superclasses and interfaces.
    private static Field resolveField(long key) {
        // Decodes the slot text if needed; a slot still holding a String has not been resolved
        // yet.
        int index = decodeString(key);
        Object cached = bootstrapArgs[index];
        if (cached instanceof String) {
            // The text is the owner key, separator char 8, the field name, another separator, then
            // the type key; both keys are base-36 numbers passed to resolveClass.
            String spec = classNames[index];
            int separator = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
            separator++;
            int nameEnd = spec.indexOf(8, separator);
            String name = spec.substring(separator, nameEnd);
            nameEnd++;
            Class type = resolveClass(Long.parseLong(spec.substring(nameEnd), 36));
            Class current = owner;
            // Walks the class chain, checking each class's own fields, then its interfaces, then
            // moving to the superclass; reaching java.lang.Object without a match throws
            // RuntimeException naming owner, type and field.
            while (true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    // The Field replaces the string in the slot, so later calls return it
                    // directly.
                    bootstrapArgs[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findFieldInHierarchy(interfaces[i], name, type);
                        if (inherited != null) {
                            bootstrapArgs[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }
                current = current.getSuperclass();
                // A null superclass, as for an interface owner, makes the walk continue from the
                // class resolved from a fixed key.
                if (current == null) {
                    current = resolveClass(259593419416737L);
                }
            }
        }
        return (Field) cached;
    }

    /**
     * Resolves a slot by Class.forName on its decoded text and caches the Class in bootstrapArgs;
     * a slot already holding a non-String is returned by cast. Lookup failures become a
     * RuntimeException carrying the original exception's text.
     */
    private static Class resolveClass(long key) {
        int index = decodeString(key);
        Object cached = bootstrapArgs[index];
        Class type;
        try {
            if (cached instanceof String) {
                type = Class.forName(classNames[index]);
                bootstrapArgs[index] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        type = (Class) cached;
        return type;
    }

    // Decodes the entry whose index sits in the key's top bits, once, into classNames.
    private static int decodeString(long key) {
        // The top 18 bits of the key pick the slot.
        int index = (int) (key >>> 46);
        // Slots that are already decoded or already resolved are returned untouched, so each slot
        // is decoded at most once.
        if (classNames[index] != null) {
            return index;
        }
        Object encoded = bootstrapArgs[index];
        if (!(encoded instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 pick one of 64 shift values from this table; selector 63 falls to the
        // default.
        switch ((int) (key >>> 42 & 63L)) {
            case 0:
                shift = 8;
                break;
            case 1:
                shift = 22;
                break;
            case 2:
                shift = 24;
                break;
            case 3:
                shift = 46;
                break;
            case 4:
                shift = 33;
                break;
            case 5:
                shift = 31;
                break;
            case 6:
                shift = 50;
                break;
            case 7:
                shift = 59;
                break;
            case 8:
                shift = 49;
                break;
            case 9:
                shift = 54;
                break;
            case 10:
                shift = 62;
                break;
            case 11:
                shift = 39;
                break;
            case 12:
                shift = 55;
                break;
            case 13:
                shift = 15;
                break;
            case 14:
                shift = 63;
                break;
            case 15:
                shift = 38;
                break;
            case 16:
                shift = 16;
                break;
            case 17:
                shift = 29;
                break;
            case 18:
                shift = 52;
                break;
            case 19:
                shift = 20;
                break;
            case 20:
                shift = 28;
                break;
            case 21:
                shift = 48;
                break;
            case 22:
                shift = 0;
                break;
            case 23:
                shift = 3;
                break;
            case 24:
                shift = 7;
                break;
            case 25:
                shift = 47;
                break;
            case 26:
                shift = 21;
                break;
            case 27:
                shift = 23;
                break;
            case 28:
                shift = 9;
                break;
            case 29:
                shift = 17;
                break;
            case 30:
                shift = 56;
                break;
            case 31:
                shift = 18;
                break;
            case 32:
                shift = 11;
                break;
            case 33:
                shift = 1;
                break;
            case 34:
                shift = 51;
                break;
            case 35:
                shift = 60;
                break;
            case 36:
                shift = 41;
                break;
            case 37:
                shift = 40;
                break;
            case 38:
                shift = 5;
                break;
            case 39:
                shift = 13;
                break;
            case 40:
                shift = 32;
                break;
            case 41:
                shift = 35;
                break;
            case 42:
                shift = 27;
                break;
            case 43:
                shift = 10;
                break;
            case 44:
                shift = 30;
                break;
            case 45:
                shift = 36;
                break;
            case 46:
                shift = 19;
                break;
            case 47:
                shift = 44;
                break;
            case 48:
                shift = 42;
                break;
            case 49:
                shift = 45;
                break;
            case 50:
                shift = 6;
                break;
            case 51:
                shift = 43;
                break;
            case 52:
                shift = 26;
                break;
            case 53:
                shift = 57;
                break;
            case 54:
                shift = 61;
                break;
            case 55:
                shift = 12;
                break;
            case 56:
                shift = 25;
                break;
            case 57:
                shift = 53;
                break;
            case 58:
                shift = 34;
                break;
            case 59:
                shift = 2;
                break;
            case 60:
                shift = 14;
                break;
            case 61:
                shift = 58;
                break;
            case 62:
                shift = 37;
                break;
            default:
                shift = 4;
        }
        // Six 7-bit fields are taken from the low 42 bits, most significant first, and each has
        // the shift subtracted and is wrapped into 0..127; for instance a field of 5 with shift 10
        // gives -5, then 123.
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            keys[i] = (int) (key >>> 7 * (5 - i) & 127L) - shift;
            if (keys[i] < 0) {
                keys[i] += 128;
            }
        }
        char[] chars = ((String) encoded).toCharArray();
        // Characters are XORed with the masks in turn, cycling every six; a zero mask stops the
        // loop and leaves the rest of the text as stored.
        for (int i = 0; i < chars.length; i++) {
            int mask = keys[i % keys.length];
            if (mask == 0) {
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Storing the result makes the check at the top return early on later calls.
        classNames[index] = new String(chars);
        return index;
    }

    /**
     * Creates a mutable call site whose first target packs the call's arguments into an Object[]
     * and passes them, after lookup, site, name and type, to the handle from collectorHandle,
     * which can then retarget the site. Failures are wrapped in RuntimeException with the name and
     * type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(
                            collectorHandle().asCollector(Object[].class, type.parameterCount()),
                            0, lookup, site, name, type),
                    type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    // Caches a lazily linked call site or handle per cell, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Only one of value and error is meaningful; get returns the value or throws the stored
         * error.
         */
        final Object value;
        final LinkageError error;
        /**
         * Seven cells: 0 and 2 to 5 hold the five string call sites, 1 the handle from linkHandle,
         * and 6 the handle from collectorHandle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first stored linkage win; returning the cell's current
         * content gives every racing thread the same value or the same error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link is not retried.
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap handle and checks that it returned a CallSite whose target type
         * equals the requested type in args[2]. Errors propagate as they are, and any other
         * throwable becomes BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first, else
         * BootstrapMethodError; the result goes through an identity handle of the Class in
         * args[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                boolean liveThunk = (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
                        ? true : false;
                if (!liveThunk) {
                    throw new BootstrapMethodError();
                }
                Class type = (Class) args[2];
                MethodHandle identity = MethodHandles.identity(type);
                Object constant = bootstrap.invokeWithArguments(args);
                return identity.invoke(constant);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause directly. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, or IncompatibleClassChangeError
         * for anything else, and attaches the cause, or the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * The unchecked cast to T lets a checked throwable escape without being declared; the
         * method never returns, and its RuntimeException return type only lets callers write throw
         * pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Looks up, once per cell, a static method of this class with the bootstrapType signature;
     * reflective failures are converted to LinkageErrors and kept, so later calls rethrow the same
     * error.
     */
    static private MethodHandle linkHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(ProjectileAimRenderer.class, "", bootstrapType());
                linkage = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, the same shape as bootstrap.
     */
    static private MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Same pattern as linkHandle, for cell 6, using collectorType, which has the same shape as
     * invokeBootstrap.
     */
    static private MethodHandle collectorHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(ProjectileAimRenderer.class, "", collectorType());
                linkage = Linkage.keep(6, handle, null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    static private MethodType collectorType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Links cell 0's call site on first use through the handle from linkHandle, then calls its
     * current target. invokeExact needs the static (int, long) arguments and the String cast to
     * match stringSiteType exactly, or it throws WrongMethodTypeException.
     */
    static private String siteString0(int stringIndex, long classIndex) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                Object site = Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = Linkage.keep(0, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // Any throwable from the target, checked or not, is rethrown unchanged through pass.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, classIndex);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * (int, long) returning String; the trailing long is the key that invokeBootstrap reads and
     * that resolveHandle's dropArguments then ignores.
     */
    static private MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as siteString0 but keeps its own call site in cell 2.
     */
    static private String siteString1(int stringIndex, long classIndex) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                Object site = Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = Linkage.keep(2, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, classIndex);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same as siteString0, with its own call site in cell 3.
     */
    static private String siteString2(int stringIndex, long classIndex) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                Object site = Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = Linkage.keep(3, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, classIndex);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same as siteString0, with its own call site in cell 4.
     */
    static private String siteString3(int stringIndex, long classIndex) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                Object site = Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = Linkage.keep(4, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, classIndex);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same as siteString0, with its own call site in cell 5.
     */
    static private String siteString4(int stringIndex, long classIndex) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                Object site = Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType());
                linkage = Linkage.keep(5, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, classIndex);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Returns the first declared method with the given name, the exact return type and the same
     * parameter types in order, all compared by identity; parameterTypes needs at least
     * parameterCount entries. Returns null when nothing matches.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] arr = owner.getDeclaredMethods();
        for (Method meth : arr) {
            if (meth.getName().equals(name) && meth.getReturnType() == returnType) {
                Class[] paramTypes = meth.getParameterTypes();
                if (paramTypes.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) {
                            return meth;
                        }
                        if (paramTypes[i] != parameterTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    // Resolves a method from its encoded owner, name, parameter types and return type.
    private static Method resolveMethod(long key) {
        // A slot still holding a String is parsed below; a resolved slot returns its cached Method
        // in the else branch.
        int index = decodeString(key);
        Object cached = bootstrapArgs[index];
        if (cached instanceof String) {
            // The text is the owner key, the name, then one key per type, each followed by
            // separator char 8; all keys are in base 36.
            String spec = classNames[index];
            int separator = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
            separator++;
            int nameEnd = spec.indexOf(8, separator);
            String name = spec.substring(separator, nameEnd);
            // Counts the type entries after the name; the last one is the return type.
            int typeCount = -1;
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while ((position = spec.indexOf(8, position)) > -1);
            int parameterCount;
            // Example: two parameter types plus the return type leave three separators after the
            // name, so typeCount is 3 and parameterCount 2; the loop stores the first two keys as
            // parameters and leaves the last in returnType.
            Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            Class returnType = null;
            int start = nameEnd + 1;
            for (int typeIndex = 0; typeIndex < typeCount; typeIndex++) {
                int end = spec.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
                if (typeIndex < parameterCount) {
                    parameterTypes[typeIndex] = returnType;
                }
                start = end + 1;
            }
            Class current = owner;
            // First pass: declared methods up the superclass chain to java.lang.Object; an owner
            // with no superclass ends this pass after resolving the fixed-key class.
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    bootstrapArgs[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(259593419416737L);
                    break;
                }
            }
            // Second pass: the interfaces of each class in the chain, searched recursively; a null
            // superclass continues from the fixed-key class.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            bootstrapArgs[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(259593419416737L);
                }
            }
            // When neither pass finds a match, throws RuntimeException with the full signature.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < parameterCount; i++) {
                message.append(parameterTypes[i].getName());
                if (i + 1 < parameterCount) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        } else {
            return (Method) cached;
        }
    }

    /**
     * Depth-first over the owner's declared methods, then each interface recursively; superclasses
     * are left to resolveMethod.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Runs on the first call through a site. It reads the key from the last argument (a Long is
     * required), retargets the site to the resolved handle so later calls skip this path, then
     * invokes that handle with this call's arguments. Any throwable is rethrown unchanged.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // The first character of the site name selects the kind of member access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        MethodHandle handle = null;
        Method method = null;
        Field field = null;
        try {
            // Field kinds: 'v' instance getter, 'O' instance setter, 'q' static getter, 'r' static
            // setter.
            if (kind == 'v' || kind == 'O' || kind == 'q' || kind == 'r') {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'v') {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (kind == 'O') {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (kind == 'q') {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                // Method kinds: 'è' virtual, 'I' static, and anything else findSpecial with the
                // owner as the caller class.
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'è') {
                    handle = lookup.findVirtual(owner, methodName, methodType);
                } else if (kind == 'I') {
                    handle = lookup.findStatic(owner, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }
            // Adds an ignored long parameter at the last position of the site type, where the key
            // sits, so the handle accepts the key argument.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Lookup failures become a RuntimeException naming the exception class, the member (or
            // null) and the message.
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());

            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Same unchecked-cast rethrow as Linkage.pass; callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
