/*
 * Spawns white, half-transparent particles from a fixed point at a fixed period and adjusts each
 * particle's life and motion on every tick. handleEvent counts elapsed time down to drive
 * spawning, and handleInput updates each spawned particle. scale both sizes new particles and
 * speeds their fade. Among the handler queries, only isEnabled reports true.
 */
package app.linkage;

public class ParticleEmitter2
   implements RenderHandler {
   private static int phase;
   private int spawnX;
   private int spawnY;
   private int countdown;
   /**
    * Spawn period, in the same units as the delta passed to handleEvent.
    */
   private int interval = 50;
   private float scale = 40.0F;


   @Override
   public boolean isEnabled() {
      return true;
   }

   @Override
   public void reset() {}

   @Override
   public void setVisible(boolean visible) {}

   @Override
   public Drawable getState() {
      return null;
   }

   @Override
   public boolean isVisible() {
      return false;
   }

   @Override
   public boolean isClosed() {
      return false;
   }

   @Override
   public boolean isReady() {
      return false;
   }

   static {
      if(computePhaseCode() == 0) {
         setPhase(5);
      }

   }

   public ParticleEmitter2(int spawnX, int spawnY, float scale) {
      this.spawnX = spawnX;
      this.spawnY = spawnY;
      this.scale = scale;
   }

   public ParticleEmitter2() {}

   public ParticleEmitter2(int spawnX, int spawnY) {
      this.spawnX = spawnX;
      this.spawnY = spawnY;
   }

   @Override
   public void update() {}

   @Override
   public void handleEvent(ParticleLayer particle, int delta) {
      // countdown starts at zero, so the first call with a non-negative delta spawns at once; with
      // interval 50 and delta 20, later spawns come every third call (50, 30, 10, -10).
      this.countdown -= delta;
      if(this.countdown <= 0) {
         this.countdown = this.interval;
         Particle p = particle.createParticle(this, 1000.0F);
         p.setColor(1.0F, 1.0F, 1.0F, 0.5F);
         p.setPosition(this.spawnX, this.spawnY);
         p.setScale(this.scale);
         // The horizontal component is drawn from [-0.02, 0.02) and the vertical one from (-0.15,
         // 0].
         p.setVelocity((float)((double)-0.02F + Math.random() * 0.03999999910593033D), (float)(-(Math.random() * 0.15000000596046448D)), 1.1F);
      }

   }

   @Override
   public boolean accepts(ParticleLayer layer) {
      return false;
   }

   @Override
   public void handleInput(Particle p, int timePassed) {
      try {
         // Above 600, life grows by 0.07 per unit of time; at or below it, life drains by 0.04
         // scaled by scale/40, so scale 80 with timePassed 10 drains 0.8.
         if(p.getLife() > 600.0F) {
            p.addLife(0.07F * (float)timePassed);
         } else {
            p.addLife(-0.04F * (float)timePassed * (this.scale / 40.0F));
         }
      } catch(GameException ex) {
         throw rethrow(ex);
      }

      // timePassed 10 gives vec 0.02 and accelerate components 0, -0.01, -0.04 and -0.005.
      float vec = 0.002F * (float)timePassed;
      p.accelerate(0.0F, -vec / 2.0F, -vec * 2.0F, -vec / 4.0F);
   }
   
   /**
    * Returns its argument so callers can write throw rethrow(ex).
    */
   private static GameException rethrow(GameException game) {
		return game;
	}

   /**
    * Returns 81 only while phase is 0, and 0 otherwise.
    */
   public static int computePhaseCode() {
      int phase = getPhase();

      try {
         if(phase == 0) {
            return 81;
         }
      } catch(GameException ex) {
         throw rethrow(ex);
      }

      return 0;
   }

   public static int getPhase() {
      return phase;
   }

   public static void setPhase(int phase) {
      ParticleEmitter2.phase = phase;
   }

}
