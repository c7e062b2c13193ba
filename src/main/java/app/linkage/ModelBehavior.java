package app.linkage;

public class ModelBehavior extends Module2 {
   private Class type;
   private Choice handler;
   private String name;
   private boolean enabled;

   public String getName() {
      return this.name;
   }

   public Class getType() {
      return this.type;
   }

   public Choice getHandler() {
      return this.handler;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public ModelBehavior(String title, Choice handler, String name) {
      this(title, handler, name, (Class)null);
   }

   @Override
   public void onStart() {
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public ModelBehavior(String title, Choice handler, String name, Class type) {
      this(title, handler, name, type, 0);
   }

   public ModelBehavior(String title, Choice handler, String name, Class type, int priority) {
      super(title, priority);
      this.handler = handler;
      this.name = name;
      this.type = type;
   }

   public ModelBehavior(String title, Choice handler, String name, int priority) {
      this(title, handler, name, (Class)null, priority);
   }
}
