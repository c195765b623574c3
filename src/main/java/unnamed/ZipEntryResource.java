/*
 * Presents one entry of an open ZipFile as a Plexus resource, so that file selectors and
 * extraction can inspect it. Name, directory flag, time and size come straight from the entry. It
 * never reports a symbolic link or a URL, and it always reports that it exists.
 */
package unnamed;

import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;
import org.codehaus.plexus.components.io.resources.PlexusIoResource;

final class ZipEntryResource implements PlexusIoResource {
    private final ZipFile zipFile;
    private final ZipEntry zipEntry;

    ZipEntryResource(ZipFile zipFile, ZipEntry zipEntry){
        this.zipFile = zipFile;
        this.zipEntry = zipEntry;
    }

    @Override public final String getName(){
        return this.zipEntry.getName();
    }

    @Override public final boolean isDirectory(){
        return this.zipEntry.isDirectory();
    }

    @Override public final boolean isFile(){
        return !this.zipEntry.isDirectory();
    }

    @Override public final boolean isSymbolicLink(){
        return false;
    }

    @SneakyThrows
    @Nonnull @Override public final InputStream getContents(){
        // Opens a new stream from the shared ZipFile on each call; the stream is usable only while
        // that ZipFile is open, and the caller must close it.
        return this.zipFile.getInputStream(this.zipEntry);
    }

    @Override public final long getLastModified(){
        long time = this.zipEntry.getTime();
        // An unknown time (-1 from the entry) becomes 0, the unknown date of a resource; an
        // unknown size stays -1, the unknown size of a resource.
        if(time == -1L){
            return 0L;
        }
        return time;
    }

    @Override public final long getSize(){
        long size = this.zipEntry.getSize();
        if(size == -1L){
            return -1L;
        }
        return size;
    }

    @Override public final URL getURL(){
        return null;
    }

    @Override public final boolean isExisting(){
        return true;
    }
}
