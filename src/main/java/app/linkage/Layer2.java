/*
 * Adds a layer number and a Kind to the api value and description that ValueCollector holds.
 */
package app.linkage;

public class Layer2 extends ValueCollector
{
  public int  layer;
  public Kind kind;

    // Constructor
  public Layer2(int api, int layer, Kind kind, String desc)
  {
    super(api, desc);
    this.layer = layer;
    this.kind = kind;
  }

  public Layer2(int layer, Kind kind, String desc)
  {
    this(589824, layer, kind, desc);
    // The short constructor accepts only exact Layer2 instances, so subclasses must pass the api
    // value themselves.
    if (getClass() != Layer2.class) throw new IllegalStateException();
  }
    
}
