/*
 * Holds five shared graphics service objects as public static fields. All of them are created once
 * in the static initializer when the class is first used.
 */
package app.linkage;

public class Services
{
    public static RenderQueue renderQueue;
    
    public static RenderStates states;
    
    public static ToggleView shaders;
    
    public static GlState2 textures;
    
    public static Extension buffers;
    
    /**
     * The fields are not final, so any code can replace one after this block runs.
     */
    static
    {
        renderQueue = new RenderQueue();
        states = new RenderStates();
        shaders = new ToggleView();
        textures = new GlState2();
        buffers = new Extension();
    }
}
