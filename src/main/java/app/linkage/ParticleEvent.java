package app.linkage;

/**
 * The colour fields are mutable, so a module can retint during dispatch. Later modules see colours
 * changed by earlier ones.
 */
public class ParticleEvent extends ForgeEventBase {

   private float red;

   private final ServiceHandle block;
   private float blue;

   private final Entity2 entity;
   private final double partial;
   private float green;
   private final RenderContext renderer;

   /**
    * @param fe
    * @param renderer
    * @param entity
    * @param blockData
    * @param partial
    * @param red
    * @param green
    * @param blue
    */
   public ParticleEvent(FeatureToggle fe, RenderContext renderer, Entity2 entity, ServiceHandle blockData, double partial, float red, float green,
         float blue) {

      super(fe);
      this.renderer = renderer;
      this.entity = entity;
      this.block = blockData;
      this.partial = partial;
      this.red = red;
      this.green = green;
      this.blue = blue;
   }

   /**
    * @return the entity
    */
   public Entity2 getEntity() {
      return entity;
   }

   /**
    * Enabled modules run in getModules order; any of them may cancel.
    */
   @Override
   public boolean fire() {
      for (Module2 m : Client.game.getPointer().getModules()) {
         if (m.isEnabled()) {
            m.dispatch(this);
         }
      }
      return isCancelled();
   }

   /**
    * @return the partial
    */
   public double getPartial() {
      return partial;
   }

   /**
    * @param r
    *           the red to set
    */
   public void setRed(float r) {
      red = r;
   }

   /**
    * @return the blue
    */
   public float getBlue() {
      return blue;
   }

   /**
    * @return the green
    */
   public float getGreen() {
      return green;
   }

   /**
    * @return the blockData
    */
   public ServiceHandle getBlock() {
      return block;
   }

   /**
    * @return the renderer
    */
   public RenderContext getRenderer() {
      return renderer;
   }

   /**
    * @param g
    *           the green to set
    */
   public void setGreen(float g) {
      green = g;
   }

   /**
    * @return the red
    */
   public float getRed() {
      return red;
   }

   /**
    * @param b
    *           the blue to set
    */
   public void setBlue(float b) {
      blue = b;
   }
}
