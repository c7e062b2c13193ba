package app.linkage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class ByteArrayConnection extends URLConnection
{

    protected ByteArrayConnection(ByteArraySource source, URL url)
    {
        super(url);
        holder = source;
    }

    /**
     * Nothing to open, because the data is already held in memory.
     */
    public void connect()
        throws IOException
    {
    }

    public int getContentLength()
    {
        return holder.classBytes.length;
    }

    /**
     * Each call returns a new stream that starts at the first byte.
     */
    public InputStream getInputStream()
        throws IOException
    {
        return new ByteArrayInputStream(holder.classBytes);
    }

    final ByteArraySource holder;
}
