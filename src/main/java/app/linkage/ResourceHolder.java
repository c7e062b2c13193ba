/*
 * Wraps a value; each read passes it, together with the current renderer's vertex array, to
 * SymbolLinker.applyTo and returns the result.
 */
package app.linkage;

public class ResourceHolder
   extends BindingBase
{
   public ResourceHolder(Object value)
   {
      super(value);
   }
   
   public Object getValue()
   {
      Renderer renderer = AppContext2.context.getRenderer();
      
      VertexArray vertexArray = renderer.vertexArray;
      
      return SymbolLinker.applyTo(vertexArray, source);
   }
}
