package app.linkage;

public class Animator implements Handler2
{
  private int  steps;
  private Color3 scale;

  @Override
  public void swap(Event first, Event second) {}

  // Done once the color has faded in fully
  @Override
  public boolean isValid() {  return this.scale.alpha >= 1.0f;  }

  @Override
  public void update(Context6 scene, Bounds2 next, Canvas2 canvas) {}

  public Animator() {  this(Color3.defaultColor, 500);  }

  public Animator(Color3 scale) {  this(scale, 500);  }

  // Advances the fade by the given amount, capped at full
  @Override
  public void processIndexed(Context6 scene, Bounds2 next, int index) {
    this.scale.alpha += index * (1.0f / this.steps);
    if (this.scale.alpha > 1.0f) {  this.scale.alpha = 1.0f;  }
  }


  // Fills twice the bounds with the fading color, then restores the canvas color
  @Override
  public void process(Context6 scene, Bounds2 next, Canvas2 canvas) {
    Color3 backup = canvas.getColor();
    canvas.setColor(this.scale);
    canvas.fillRect(0.0f, 0.0f, next.getWidth() * 2, next.getHeight() * 2);
    canvas.setColor(backup);
  }

  public Animator(Color3 scale, int max) {
    this.scale = new Color3(scale);
    this.scale.alpha = 0.0f;
    this.steps = max;
  }

}
