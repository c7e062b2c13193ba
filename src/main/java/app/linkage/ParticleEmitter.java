/*
 * Configurable particle emitter driven by a ParticleLayer. handleEvent runs once per tick and
 * spawns batches of particles at the origin, while handleInput runs per particle to move, colour,
 * size and rotate it over its life. Emission stops when the emitter is paused by reset, when an
 * enabled duration timer runs out, or when an enabled emission limit is used up. After that, the
 * emitter marks itself ready once an event window passes with no particle handled. restart rearms
 * the counters and calls stop, which asks the layer to remove the emitter; checkAndReset calls
 * restart when the emitter is ready and the layer is empty.
 */
package app.linkage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ParticleEmitter implements RenderHandler {
   /**
    * Shared by all emitters and prepended to name when the image loads; setPathPrefix guarantees
    * it ends with a slash.
    */
   private static String pathPrefix;
   private static String[] imageNames;
   public String id;
   /**
    * ColorStop list. handleInput scans adjacent pairs in list order, so stops must be added in
    * increasing position for it to find the right span.
    */
   public ArrayList stops;
   public Curve alphaCurve;
   public Curve sizeCurve;
   public Curve rotationCurve;
   public Curve scaleCurve;
   /**
    * Drives accepts: mode 1 accepts only a full layer, mode 2 accepts any layer, and other values
    * accept none. The mode is also handed to each spawned particle.
    */
   public int mode;
   public EmitterValue spawnInterval;
   public EmitterValue emission;
   public EmitterValue particleLife;
   public EmitterValue particleSize;
   public EmitterValue offsetX;
   public EmitterValue offsetY;
   public EmitterValue radialSpeed;
   public EmitterValue orbitSpeed;
   public FloatValue velocityX;
   public FloatValue velocityY;
   public FloatValue speed;
   public FloatValue heading;
   public AngleRange angleRange;
   public EmitterValue duration;
   public FloatValue startAlpha;
   public FloatValue endAlpha;
   public EmitterValue emissionLimit;
   public String name;
   public boolean visible;
   public boolean closed;
   /**
    * Counts down by delta; a batch spawns when it drops below zero.
    */
   private int spawnTimer;
   /**
    * Number of particles handled since the last handleEvent.
    */
   private int updateCount;
   /**
    * Particles still allowed while emissionLimit is enabled.
    */
   private int emissionRemaining;
   private int durationTimer;
   private boolean enabled;
   protected boolean paused;
   protected boolean ready;
   protected boolean moved;
   /**
    * Origin movement not yet applied to particles; handleInput adds it to every particle it
    * handles.
    */
   protected float pendingDx;
   protected float pendingDy;
   private float originX;
   private float originY;
   private ParticleLayer layer;
   private Drawable image;
   /**
    * Set by setName so the image loads on the next handleEvent rather than at once.
    */
   private boolean imageDirty;

   public ParticleEmitter(String id) {
      this.spawnInterval = new EmitterValue(this, 100.0F, 100.0F, null);
      this.emission = new EmitterValue(this, 5.0F, 5.0F, null);
      this.particleLife = new EmitterValue(this, 1000.0F, 1000.0F, null);
      this.particleSize = new EmitterValue(this, 10.0F, 10.0F, null);
      this.offsetX = new EmitterValue(this, 0.0F, 0.0F, null);
      this.offsetY = new EmitterValue(this, 0.0F, 0.0F, null);
      this.angleRange = new AngleRange(this, 360.0F, null);
      this.heading = new FloatValue(this, 0.0F, null);
      this.radialSpeed = new EmitterValue(this, 0.0F, 0.0F, null);
      this.orbitSpeed = new EmitterValue(this, 50.0F, 50.0F, null);
      this.speed = new FloatValue(this, 0.0F, null);
      this.velocityY = new FloatValue(this, 0.0F, null);
      this.velocityX = new FloatValue(this, 0.0F, null);
      this.duration = new EmitterValue(this, 1000.0F, 1000.0F, null);
      this.stops = new ArrayList();
      this.startAlpha = new FloatValue(this, 255.0F, null);
      this.endAlpha = new FloatValue(this, 0.0F, null);
      this.emissionLimit = new EmitterValue(this, 1000.0F, 1000.0F, null);
      this.mode = 1;
      this.closed = false;
      this.visible = false;
      this.name = "";
      this.enabled = true;
      this.spawnTimer = 0;
      this.paused = false;
      this.ready = false;
      this.id = id;
      // Counters are seeded from the defaults, the same way restart seeds them.
      this.emissionRemaining = (int)this.emissionLimit.getValue();
      this.durationTimer = (int)this.duration.getValue();
      // The default gradient runs from white at age 0 to black at age 1.
      this.stops.add(new ColorStop(this, 0.0F, Color3.WHITE));
      this.stops.add(new ColorStop(this, 1.0F, Color3.BLACK));
      ArrayList alphaPoints = new ArrayList();
      alphaPoints.add(new Offset(0.0F, 0.0F));
      alphaPoints.add(new Offset(1.0F, 255.0F));
      // Each curve gets points at age 0 and age 1; alpha and size span 0 to 255, while rotation
      // and scale span 0 to 1.
      this.alphaCurve = new Curve(this, alphaPoints, 0, 255);
      ArrayList sizePoints = new ArrayList();
      sizePoints.add(new Offset(0.0F, 0.0F));
      sizePoints.add(new Offset(1.0F, 255.0F));
      this.sizeCurve = new Curve(this, sizePoints, 0, 255);
      ArrayList rotationPoints = new ArrayList();
      rotationPoints.add(new Offset(0.0F, 0.0F));
      rotationPoints.add(new Offset(1.0F, 1.0F));
      this.rotationCurve = new Curve(this, rotationPoints, 0, 1);
      ArrayList scalePoints = new ArrayList();
      scalePoints.add(new Offset(0.0F, 0.0F));
      scalePoints.add(new Offset(1.0F, 1.0F));
      this.scaleCurve = new Curve(this, scalePoints, 0, 1);
   }

   public float getOriginX() {
      return this.originX;
   }

   public float getOriginY() {
      return this.originY;
   }

   public void setPosition(float x, float y) {
      this.setPosition(x, y, true);
   }

   public void setPosition(float x, float y, boolean moveParticles) {
      if(moveParticles) {
         this.moved = true;
         // Moves in the same tick accumulate: going from 10 to 25 and then from 25 to 30 gives
         // pendingDx 20.
         this.pendingDx -= this.originX - x;
         this.pendingDy -= this.originY - y;
      }

      // With moveParticles false, the origin jumps without shifting existing particles.
      this.originX = x;
      this.originY = y;
   }

   public void addColorStop(float position, Color3 color) {
      this.stops.add(new ColorStop(this, position, color));
   }

   public String getName() {
      return this.name;
   }

   @Override
   public void reset() {
      // Pausing stops spawning, but handleEvent still checks whether the emitter has become ready.
      this.paused = true;
   }

   public void setName(String name) {
      // An empty name is treated as null and clears the image immediately; a non-empty name only
      // marks the image for reload.
      if(name.length() == 0) {
         name = null;
      }

      this.name = name;
      if(name == null) {
         this.image = null;
      } else {
         this.imageDirty = true;
      }

   }

   @Override
   public void update() {
      // Unpauses the emitter and rearms it through restart.
      this.paused = false;
      this.restart();
   }

   @Override
   public boolean accepts(ParticleLayer target) {
      return this.mode == 1 && target.isFull()?true:this.mode == 2;
   }

   @Override
   public void handleEvent(ParticleLayer layer, int delta) {
      // Remembered so stop can ask the layer to remove this emitter, and so isReady can tell
      // whether any event has arrived.
      this.layer = layer;
      // After a move, pendingDx and pendingDy are kept for this tick's handleInput calls;
      // otherwise they are zeroed so particles are not shifted again.
      if(this.moved) {
         this.moved = false;
      } else {
         this.pendingDx = 0.0F;
         this.pendingDy = 0.0F;
      }

      if(this.imageDirty) {
         this.imageDirty = false;

         // A load failure is logged and leaves the emitter without an image instead of failing the
         // tick.
         try {
            this.image = new Drawable(pathPrefix + this.name);
         } catch (LoadException e) {
            this.image = null;
            Log.logThrowable(e);
         }
      }

      // Emission is over: become ready once no particle was updated since the last event
      if(this.paused || this.duration.isEnabled() && this.durationTimer < 0 || this.emissionLimit.isEnabled() && this.emissionRemaining <= 0) {
         if(this.updateCount == 0) {
            this.ready = true;
         }
      }

      this.updateCount = 0;
      // A paused emitter still updates its readiness above but spawns nothing.
      if(this.paused) {
         return;
      }

      if(this.duration.isEnabled()) {
         // With duration 1000 and delta 16, the 63rd event takes the timer to -8 and still spawns;
         // from the 64th event on, nothing spawns.
         if(this.durationTimer < 0) {
            return;
         }

         this.durationTimer -= delta;
      }

      if(this.emissionLimit.isEnabled() && this.emissionRemaining <= 0) {
         return;
      }

      this.spawnTimer -= delta;
      // The timer is reloaded from spawnInterval and any overshoot below zero is dropped rather
      // than carried over.
      if(this.spawnTimer < 0) {
         this.spawnTimer = (int)this.spawnInterval.getValue();
         int count = (int)this.emission.getValue();

         for(int index = 0; index < count; ++index) {
            Particle particle = layer.getParticle(this, this.particleLife.getValue());
            particle.setSize(this.particleSize.getValue());
            particle.setPosition(this.originX + this.offsetX.getValue(), this.originY + this.offsetY.getValue());
            particle.setOrbit(0.0F, 0.0F, 0.0F);
            float radial = this.radialSpeed.getValue();
            float orbit = this.orbitSpeed.getValue();
            if(radial != 0.0F || orbit != 0.0F) {
               // The angle in degrees is the angleRange value plus heading, minus half the range,
               // minus 90. If angleRange.map gives 180 with range 360 and heading 0, the angle is
               // 180 + 0 - 180 - 90 = -90.
               float angle = this.angleRange.map(0.0F) + this.heading.map(0.0F) - this.angleRange.getRange() / 2.0F - 90.0F;
               float vx = radial * (float)FastTrig.cos(Math.toRadians((double)angle));
               float vy = radial * (float)FastTrig.sin(Math.toRadians((double)angle));
               particle.setVelocity(vx, vy);
               // The orbit gets the unit direction and the orbit speed times 0.001, so 50 becomes
               // 0.05.
               particle.setOrbit((float)FastTrig.cos(Math.toRadians((double)angle)), (float)FastTrig.sin(Math.toRadians((double)angle)), orbit * 0.001F);
            }

            if(this.image != null) {
               particle.setImage(this.image);
            }

            // New particles take the first stop's colour, so stops must not be empty; startAlpha
            // is scaled from 0..255 down to 0..1.
            ColorStop first = (ColorStop)this.stops.get(0);
            particle.setColor(first.color.red, first.color.green, first.color.blue, this.startAlpha.map(0.0F) / 255.0F);
            particle.setMode(this.mode);
            particle.setClosed(this.closed);
            // The limit can cut a batch short: with 2 remaining and emission 5, only 2 particles
            // are made.
            if(this.emissionLimit.isEnabled()) {
               --this.emissionRemaining;
               if(this.emissionRemaining <= 0) {
                  break;
               }
            }
         }
      }
   }

   public void restart() {
      // stop clears ready and asks the layer to remove this emitter. spawnTimer 0 makes the next
      // event with a positive delta spawn at once.
      this.stop();
      this.spawnTimer = 0;
      this.emissionRemaining = (int)this.emissionLimit.getValue();
      this.durationTimer = (int)this.duration.getValue();
   }

   public void stop() {
      this.ready = false;
      if(this.layer != null) {
         this.layer.remove(this);
      }

   }

   @Override
   public boolean isEnabled() {
      return this.enabled;
   }

   @Override
   public void setVisible(boolean enabled) {
      this.enabled = enabled;
   }

   @Override
   public void handleInput(Particle particle, int delta) {
      // A nonzero count tells handleEvent that this emitter still has particles being updated.
      ++this.updateCount;
      particle.x += this.pendingDx;
      particle.y += this.pendingDy;
      // The velocity change scales with delta: velocityX 100 over delta 20 adds 5e-5 * 100 * 20 =
      // 0.1.
      particle.addVelocity(5.0E-5F * this.velocityX.map(0.0F) * (float)delta, 5.0E-5F * this.velocityY.map(0.0F) * (float)delta);
      // life is remaining life as a fraction of start life, and age is the elapsed fraction.
      float life = particle.getLife() / particle.getStartLife();
      float age = 1.0F - life;
      float startWeight = 0.0F;
      float endWeight = 1.0F;
      Color3 startColor = null;
      Color3 endColor = null;

      // Picks the adjacent pair of stops that brackets age, with a later match overwriting an
      // earlier one. For stops at 0 and 1 and age 0.25, startWeight is 0.75 and endWeight is 0.25.
      for(int index = 0; index < this.stops.size() - 1; ++index) {
         ColorStop current = (ColorStop)this.stops.get(index);
         ColorStop next = (ColorStop)this.stops.get(index + 1);
         if(age >= current.position && age <= next.position) {
            startColor = current.color;
            endColor = next.color;
            float span = next.position - current.position;
            startWeight = (age - current.position) / span;
            startWeight = 1.0F - startWeight;
            endWeight = 1.0F - startWeight;
         }
      }

      // If no pair brackets age, the particle's colour is left unchanged.
      if(startColor != null) {
         float red = startColor.red * startWeight + endColor.red * endWeight;
         float green = startColor.green * startWeight + endColor.green * endWeight;
         float blue = startColor.blue * startWeight + endColor.blue * endWeight;
         float alpha;
         if(this.alphaCurve.isEnabled()) {
            alpha = this.alphaCurve.map(age) / 255.0F;
         } else {
            // Without the curve, alpha blends linearly: startAlpha 255, endAlpha 0 and age 0.25
            // give 0.75.
            alpha = this.startAlpha.map(0.0F) / 255.0F * life + this.endAlpha.map(0.0F) / 255.0F * age;
         }

         particle.setColor(red, green, blue, alpha);
      }

      // With the size curve disabled, the particle's speed is set instead, from delta times speed
      // times 0.001.
      if(this.sizeCurve.isEnabled()) {
         particle.setSize(this.sizeCurve.map(age));
      } else {
         particle.setSpeed((float)delta * this.speed.map(0.0F) * 0.001F);
      }

      if(this.rotationCurve.isEnabled()) {
         particle.setRotation(this.rotationCurve.map(age));
      }

      if(this.scaleCurve.isEnabled()) {
         particle.setScale(this.scaleCurve.map(age));
      }

   }

   @Override
   public boolean isClosed() {
      return this.closed;
   }

   @Override
   public boolean isReady() {
      // Not ready before the first handleEvent. Duration outranks the emission limit, which
      // outranks pause; if none applies, the emitter is never ready.
      if(this.layer == null) {
         return false;
      } else if(this.duration.isEnabled()) {
         return this.durationTimer > 0 ? false : this.ready;
      } else if(this.emissionLimit.isEnabled()) {
         return this.emissionRemaining > 0 ? false : this.ready;
      } else if(this.paused) {
         return this.ready;
      } else {
         return false;
      }
   }

   @Override
   public boolean isVisible() {
      return this.visible;
   }

   @Override
   public Drawable getState() {
      return this.image;
   }

   public void checkAndReset() {
      if(this.isReady()) {
         if(this.layer == null) {
            return;
         }

         // Restarts only when the layer reports no particles.
         if(this.layer.getCount() == 0) {
            this.restart();
         }
      }

   }

   public ParticleEmitter duplicate() {
      // Copies by writing this emitter through EmitterSerializer and reading it back; an
      // IOException is logged and yields null.
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         EmitterSerializer.write(out, this);
         ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
         ParticleEmitter copy = EmitterSerializer.read(in);
         return copy;
      } catch (IOException e) {
         Log.warn("Slick: ConfigurableEmitter.duplicate(): caught exception " + e.toString());
         return null;
      }
   }

   @Override
   public String toString() {
      return "[" + this.id + "]";
   }

   public static String[] getImageNames() {
      return imageNames;
   }

   public static void setImageNames(String[] names) {
      imageNames = names;
   }

   public static void setPathPrefix(String prefix) {
      // A missing trailing slash is added, so "images" becomes "images/".
      if(!prefix.endsWith("/")) {
         prefix = prefix + "/";
      }

      pathPrefix = prefix;
   }

   static {
      // Image names default to a one-slot array whose entry is null.
      String[] names = new String[1];
      pathPrefix = "";
      setImageNames(names);
   }
}
