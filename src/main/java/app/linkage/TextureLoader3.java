package app.linkage;

import java.io.IOException;
import java.io.InputStream;

public class TextureLoader3
{

    /**
     * The resource name is the stream's toString plus "." plus s.
     */
    public static Texture loadTexture(String s, InputStream inputstream, boolean flag, int i)
        throws IOException
    {
        return Options.getInstance().load(inputstream, inputstream.toString() + "." + s, flag, i);
    }

    public static Texture loadTexture(String s, InputStream inputstream)
        throws IOException
    {
        // The shorter overloads default flag to false and the int to 9729.
        Texture texture = loadTexture(s, inputstream, false, 9729);
        return texture;
    }

    public static Texture loadTexture(String s, InputStream inputstream, boolean flag)
        throws IOException
    {
        Texture texture = loadTexture(s, inputstream, flag, 9729);
        return texture;
    }

    public static Texture loadTexture(String s, InputStream inputstream, int i)
        throws IOException
    {
        Texture texture = loadTexture(s, inputstream, false, i);
        return texture;
    }
}
