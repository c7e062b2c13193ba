/*
 * Contract for a writer whose write may throw IOException and that reports a name.
 */
package app.linkage;

import java.io.IOException;

public interface DataWriter {
    void write() throws IOException;

    String getName();
}
