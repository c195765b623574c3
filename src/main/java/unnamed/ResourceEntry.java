/*
 * Pairs the file name for an extracted resource with its open stream.
 */
package unnamed;

import java.io.InputStream;

final class ResourceEntry {

    final String name;
    final InputStream stream;

    public ResourceEntry(String name, InputStream stream) {
        this.name = name;
        this.stream = stream;
    }
}
